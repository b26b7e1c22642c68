package com.jalmelix.iusbcam_11;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Shows the activity_iconview_item layout; returning true lets the iconview_item options menu be
 * displayed.
 */
public class Iconview_item extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iconview_item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.iconview_item, menu);
		return true;
	}

}
