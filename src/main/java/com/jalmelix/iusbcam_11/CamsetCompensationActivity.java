package com.jalmelix.iusbcam_11;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Shows the activity_camset_compensation layout; returning true lets the camset_compensation
 * options menu be displayed.
 */
public class CamsetCompensationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camset_compensation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.camset_compensation, menu);
		return true;
	}

}
