package com.jalmelix.iusbcam_11;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Shows the activity_camset_hdr layout; returning true lets the camset_hdr options menu be
 * displayed.
 */
public class CamsetHdrActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camset_hdr);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.camset_hdr, menu);
		return true;
	}

}
