package com.jalmelix.iusbcam_11;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Shows the activity_setting layout; returning true lets the setting options menu be displayed.
 */
public class SettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setting, menu);
		return true;
	}

}
