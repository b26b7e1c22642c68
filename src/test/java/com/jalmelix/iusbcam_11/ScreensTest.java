/*
 * Builds each listed screen class under Robolectric and runs it through setup(), which creates,
 * starts and resumes it and makes it visible. It then checks that its content frame holds exactly
 * one root view and that its options menu has the settings item. AddIusbActivity is then built
 * once more to check that its model spinner is present.
 */
package com.jalmelix.iusbcam_11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void eachScreenShowsItsLayoutAndMenu() throws Exception {
		Class<?> [] screens = {AddIusbActivity.class, CamctlFunctionActivity.class, CamctlThumbsLayoutActivity.class,
				CameraDialogActivity.class, CameraLongclickActivity.class, CamsetAutoShotActivity.class,
				CamsetAvActivity.class, CamsetCompensationActivity.class, CamsetHdrActivity.class,
				CamsetListviewActivity.class, CamsetTimelapseActivity.class, Fileview_item.class,
				FolderChooserActivity.class, HdrStatusActivity.class, Iconview_item.class, SettingActivity.class,
				CamctlActivity.class};
		for(Class<?> c : screens) {
			@SuppressWarnings("unchecked")
			Activity act = Robolectric.buildActivity((Class<Activity>) c).setup().get();
			ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
			// A count of zero means no content view was set, and two or more means views were
			// added on top of it; the class name labels which screen failed.
			assertEquals(c.getName(), 1, content.getChildCount());
			assertNotNull(c.getName(), AppTestBase.optionsMenu(act).findItem(R.id.action_settings));
		}
		Activity add = Robolectric.buildActivity(AddIusbActivity.class).setup().get();
		assertNotNull(add.findViewById(R.id.sP_main_model));
	}

}
