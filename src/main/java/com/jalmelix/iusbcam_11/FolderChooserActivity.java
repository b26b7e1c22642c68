package com.jalmelix.iusbcam_11;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Shows the activity_folder_chooser layout; returning true lets the folder_chooser options menu be
 * displayed.
 */
public class FolderChooserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_chooser);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.folder_chooser, menu);
		return true;
	}

}
