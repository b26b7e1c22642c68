/*
 * Launches the main screen through AppStart and checks it against the device server that
 * AppTestBase starts. The tests cover the network scan, the listed rows, the menu items, the
 * add-by-hand dialog, the firmware check and update, and the back key. The scan probes addresses
 * in the background, so tests poll with waitFor until the device row appears or the hourglass
 * hides. After each test the activity is paused. Each row reads as an address or name followed by
 * its icon name in brackets.
 */
package com.jalmelix.iusbcam_11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import devicestub.AppStart;

public class MainActivityTest extends AppTestBase {

	/**
	 * The row the scan adds for the device server: its address together with the camera model's
	 * icon.
	 */
	private static final String DEVICE_ROW = "10.77.0.1 [iusbport_cam_icon]";
	private ActivityController<Activity> ac;
	private Activity act;

	private void launch() throws Exception {
		ac = AppStart.launch();
		act = ac.get();
	}

	@After
	public void stopScan() throws InterruptedException {
		if(ac==null) return;
		// Pausing stops the scan, and the wait lets any probe already under way time out before
		// the next test starts its own device.
		ac.pause();
		Thread.sleep(1200);	// a probe under way ends within its 1 s timeout
	}

	private ListView list() {
		return (ListView) act.findViewById(android.R.id.list);
	}

	private String [] rows() {
		return AppStart.rows(list());
	}

	private void waitForDevice() throws InterruptedException {
		waitFor(act, () -> Arrays.asList(rows()).contains(DEVICE_ROW));
	}

	private void clickRow(int position) {
		ListView lv = list();
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	private String str(int id) {
		return act.getString(id);
	}

	@Test
	public void scanListsLocalFilesThenTheDeviceAndRescanStartsAgain() throws Exception {
		launch();
		waitFor(act, () -> act.findViewById(R.id.pB_hourglass).getVisibility()!=View.VISIBLE);
		assertArrayEquals(new String [] {"Local Files [android_icon_128]", DEVICE_ROW}, rows());
		// Once the scan is done, the scan bar stands at 250 or more.
		assertTrue(((ProgressBar) act.findViewById(R.id.pB_scan)).getProgress()>=250);

		menu(act, 1);
		// Menu 1 rescans and shows the hourglass again.
		assertEquals(View.VISIBLE, act.findViewById(R.id.pB_hourglass).getVisibility());
		waitForDevice();
		assertEquals("ok\nWD603\n", new WD700Command("10.77.0.1", 1000).Execute("SINF"));	// the reply alone
	}

	@Test
	public void rescanDuringAScanCountsEachAddressOnce() throws Exception {
		launch();
		waitForDevice();	// the other addresses are still being probed
		menu(act, 1);
		waitFor(act, () -> act.findViewById(R.id.pB_hourglass).getVisibility()!=View.VISIBLE);
		int reported = 0;
		// scaned_ip holds a count for each address. The sum shows at least 250 addresses reported,
		// and the rows show the device only once.
		for(int s : MainActivity.scaned_ip) reported += s;
		assertTrue(reported+" addresses reported", reported>=250);
		assertArrayEquals(new String [] {"Local Files [android_icon_128]", DEVICE_ROW}, rows());
	}

	@Test
	public void noNetworkShowsTheReason() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		assertEquals(str(R.string.str_err_no_wifi), message(dialog()).toString());
		// With no active network, an error dialog is shown and no rows are listed, not even Local
		// Files.
		assertArrayEquals(new String [] {}, rows());
	}

	@Test
	public void aboutShowsDialogOne() throws Exception {
		launch();
		menu(act, 2);
		assertEquals(str(R.string.str_about_msg), message(dialog()).toString());
	}

	private AlertDialog addByHand(int model, String ip) throws Exception {
		menu(act, 3);
		AlertDialog d = dialog();
		EditText et = (EditText) d.findViewById(R.id.eT_main_ip);
		// The address field starts with the first three parts of the app's own address.
		assertEquals("10.77.0.", et.getText().toString());
		((Spinner) d.findViewById(R.id.sP_main_model)).setSelection(model);
		et.setText(ip);
		d.findViewById(R.id.b_main_add).performClick();
		return d;
	}

	@Test
	public void addByHandListsTheChosenModel() throws Exception {
		launch();
		AlertDialog d = addByHand(2, "10.77.0.9");
		assertFalse(d.isShowing());
		assertTrue(Arrays.asList(rows()).contains("10.77.0.9 [iusbport_mini_icon]"));
	}

	@Test
	public void addByHandRefusesBadAddresses() throws Exception {
		launch();
		// A non-numeric last part, a three-part address and an address outside 10.77.0 are each
		// refused with the address error, and none is listed.
		for(String ip : new String [] {"10.77.0.x", "10.77.0", "10.77.1.9"}) {
			AlertDialog d = addByHand(0, ip);
			assertEquals(ip, str(R.string.str_err_ip), message(dialog()).toString());
			dialog().dismiss();
			d.dismiss();
		}
		for(String row : rows())
			assertFalse(row, row.startsWith("10.77.0.x")||row.startsWith("10.77.1.9")||row.startsWith("10.77.0 "));
	}

	@Test
	public void openingRowsStartsTheFileManager() throws Exception {
		launch();
		waitForDevice();
		clickRow(0);
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(FileActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("Local Files", it.getStringExtra("ip"));
		clickRow(1);
		assertEquals("10.77.0.1", shadowOf(act).getNextStartedActivity().getStringExtra("ip"));
	}

	@Test
	public void oldCameraFirmwareAsksForTheUpdate() throws Exception {
		launch();
		// Major version 33 asks for the update whatever its date. With 34 the date decides, so
		// 34.20130619 asks and 34.20130620 opens. Version 35 opens even with an older date.
		String [][] cases = {{"33.20140101", "ask"}, {"34.20130619", "ask"}, {"34.20130620", "open"}, {"35.20000101", "open"}};
		for(String [] c : cases) {
			device.firmware = c[0];
			// Earlier dialogs are cleared so that the message read belongs to this case.
			ShadowDialog.reset();
			menu(act, 1);
			waitForDevice();
			clickRow(1);
			Intent it = shadowOf(act).getNextStartedActivity();
			if(c[1].equals("ask")) {
				assertNull(c[0], it);
				assertEquals(str(R.string.str_confirm_update), message(dialog()).toString());
			} else
				assertEquals(c[0], "10.77.0.1", it.getStringExtra("ip"));
		}
	}

	private byte [] asset(String name) throws Exception {
		InputStream is = act.getAssets().open(name);
		byte [] b = is.readAllBytes();
		is.close();
		return b;
	}

	private void update(String shows) throws Exception {
		device.firmware = "34.20130101";
		launch();
		waitForDevice();
		clickRow(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(act, () -> String.valueOf(message(dialog())).endsWith(shows));
	}

	@Test
	public void firmwareUpdateUploadsTheFilesThenEnds() throws Exception {
		update(RuntimeEnvironment.getApplication().getString(R.string.str_update_ok));
		AlertDialog done = dialog();
		// The update writes two assets under C/.update and a script under C on the device storage,
		// matching the assets byte for byte.
		assertArrayEquals(asset("iusbportcamera.sef"), Files.readAllBytes(new File(storage, "C/.update/iusbportcamera.sef").toPath()));
		assertArrayEquals(asset("iusbportautoupdate"), Files.readAllBytes(new File(storage, "C/.update/iusbportautoupdate").toPath()));
		assertArrayEquals(asset("__sanhotest__.sh"), Files.readAllBytes(new File(storage, "C/__sanhotest__.sh").toPath()));
		// Confirming the final dialog calls System.exit, which is caught here, and the activity
		// finishes.
		assertTrue(callsExit(() -> {
			done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}));
		assertTrue(act.isFinishing());
	}

	@Test
	public void failedUpdateStageShowsTheError() throws Exception {
		Files.write(new File(storage, "C").toPath(), new byte [1]);	// no folder can be made there
		update("(Stage 1)");
		Thread.sleep(1000);	// a later stage or the reboot would have reported by now
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(message(dialog()).toString().endsWith("(Stage 1)"));
		// A failed stage closes the progress dialog, and no later stage replaces its message.
		assertFalse(MainActivity.pdiag.isShowing());
		dialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A later error, here no network, shows its own text rather than the stage message.
		shadowOf(cm).setActiveNetworkInfo(null);
		menu(act, 1);
		assertEquals(str(R.string.str_err_no_wifi), message(dialog()).toString());	// the new error's own text
	}

	@Test
	public void settingButtonOpensSettingsForTheRow() throws Exception {
		launch();
		waitForDevice();
		// The settings button on the device row opens SettingActivity for that row's address.
		list().getAdapter().getView(1, null, list()).findViewById(R.id.iB_setting).performClick();
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("10.77.0.1", it.getStringExtra("ip"));
	}

	@Test
	public void backEndsTheApp() throws Exception {
		launch();
		// Back on the main screen calls System.exit and finishes the activity.
		assertTrue(callsExit(() -> act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
		assertTrue(act.isFinishing());
	}

}
