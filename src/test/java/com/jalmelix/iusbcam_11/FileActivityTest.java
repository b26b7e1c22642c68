/*
 * Drives FileActivity under Robolectric against the device server that AppTestBase starts over a
 * sample folder, and against phone storage under the shadow external storage directory. Each test
 * opens the activity with an "ip" extra, then acts as a user would: it taps rows, presses back,
 * picks numbered options menu items and clicks dialog buttons. After each step it waits until the
 * folder list is loaded again. It checks the shown rows, the path text and the dialog messages,
 * and reads the files that end up on the device or the phone.
 */
package com.jalmelix.iusbcam_11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.awt.Color;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import devicestub.AppStart;

/**
 * The menu ids used here, as the tests exercise them: 1 switches between device and phone, 2
 * enters edit mode, 3 copies, 4 pastes, 5 makes a folder, 6 deletes, 7 and 8 change the checks, 9
 * refreshes and 10 swaps list and grid.
 */
public class FileActivityTest extends AppTestBase {

	private FileActivity act;
	private File phone;

	@Before
	public void phoneStorage() {
		// Storage must read as mounted and the public folders must exist, because the phone side
		// lists them as Camera Roll, Downloads, Movies, Music and Pictures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for(String d : new String [] {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS,
				Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_PICTURES})
			Environment.getExternalStoragePublicDirectory(d).mkdirs();
		// phone is the storage root, the parent of DCIM, and the tests write phone files under it.
		phone = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile();
	}

	/** Opens the file manager as MainActivity does for a row, and waits for its list. */
	private void open(String ip) throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), FileActivity.class);
		Bundle bdl = new Bundle();
		bdl.putString("ip", ip);
		it.putExtras(bdl);
		// Only create runs first, so the options menu can be built before start and resume; later
		// menu() calls then find its items.
		ActivityController<FileActivity> ac = Robolectric.buildActivity(FileActivity.class, it).create();
		act = ac.get();
		optionsMenu(act);
		ac.start().postCreate(null).resume().visible();
		waitLoaded();
	}

	/** The folder's list is fetched and shown, and nothing is being opened. */
	private boolean loaded() {
		GridView gv = (GridView) act.findViewById(R.id.gV_file);
		// Loaded means all four hold: last_err is not 1, nothing is being opened, the list or the
		// grid carries the activity's own adapter, and the hourglass is hidden. While any of them
		// fails, waitFor keeps polling.
		return (act.last_err!=1)&&!act.inOpening&&((list().getAdapter()==act.list_adp)||(gv.getAdapter()==act.icon_adp))
				&&(act.findViewById(R.id.pB_fm_hourglass).getVisibility()!=View.VISIBLE);
	}

	private void waitLoaded() throws InterruptedException {
		waitFor(act, this::loaded);
		// Runs the main looper's queued tasks so that posted view updates are in place before the
		// test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list() {
		return (ListView) act.findViewById(R.id.lV_file);
	}

	private View row(int i) {
		// Each row view is made fresh from the adapter, so every position can be read, including
		// rows not laid out on screen.
		return list().getAdapter().getView(i, null, list());
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private List<String> names() {
		List<String> n = new ArrayList<String>();
		for(int i = 0; i<list().getAdapter().getCount(); i++)
			n.add(text(row(i), R.id.file_name));
		return n;
	}

	private String path() {
		return ((TextView) act.findViewById(R.id.tV_path)).getText().toString();
	}

	/** Taps the row of that name, and waits for what it opens to load. */
	private void tap(String name) throws InterruptedException {
		// The index in names() is also the click position, so ".." is position 0 whenever it is
		// shown.
		int i = names().indexOf(name);
		assertTrue(name+" in "+names(), i!=-1);
		list().performItemClick(row(i), i, i);
		waitLoaded();
	}

	private void back() throws InterruptedException {
		// A real key press sends both a down and an up event, so both are dispatched.
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitLoaded();
	}

	@Test
	public void browsesTheDevice() throws Exception {
		open("10.77.0.1");
		// The root has no ".." row, while every subfolder starts with one.
		assertEquals("[DCIM, readme.txt]", names().toString());
		assertEquals("/", path());
		tap("DCIM");
		assertEquals("/DCIM/", path());
		assertEquals("[.., IMG_0001.JPG]", names().toString());
		tap("..");
		assertEquals("/", path());
		tap("DCIM");
		// Back from a subfolder returns to its parent, just as tapping ".." does.
		back();
		assertEquals("[DCIM, readme.txt]", names().toString());
	}

	@Test
	public void browsesPhoneStorage() throws Exception {
		Files.write(new File(phone, "DCIM/photo.jpg").toPath(), new byte [10]);
		open("Local Files");
		// The fixed rows come first in this order; more rows may follow Internal SD Card, so only
		// the first six are compared.
		assertEquals("[Camera Roll, Downloads, Movies, Music, Pictures, Internal SD Card]",
				names().subList(0, 6).toString());
		tap("Camera Roll");
		// On the phone the path shows the full file-system path, ending with a slash.
		assertEquals(phone.getPath()+"/DCIM/", path());
		assertEquals("[.., photo.jpg]", names().toString());
	}

	@Test
	public void menuOneSwitchesBetweenDeviceAndPhone() throws Exception {
		open("10.77.0.1");
		// Menu 1 toggles: the first pick shows phone storage, the second returns to the device
		// root.
		menu(act, 1);
		waitLoaded();
		assertTrue(names().contains("Camera Roll"));
		menu(act, 1);
		waitLoaded();
		assertEquals("[DCIM, readme.txt]", names().toString());
	}

	private boolean checked(int i) {
		CheckBox cb = (CheckBox) row(i).findViewById(R.id.file_cb);
		// A row counts as checked only while its check box is shown, so rows outside edit mode
		// never count.
		return (cb.getVisibility()==View.VISIBLE)&&cb.isChecked();
	}

	@Test
	public void editModeSelectsAllAndInverts() throws Exception {
		// A second image puts rows 1 and 2 after "..", so the check states can differ between
		// them.
		Files.write(new File(storage, "DCIM/IMG_0002.JPG").toPath(), new byte [10]);
		open("10.77.0.1");
		tap("DCIM");
		menu(act, 2);
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.file_cb).getVisibility());
		// In edit mode a tap checks the row instead of opening the image.
		tap("IMG_0001.JPG");
		assertTrue(checked(1));
		assertFalse(checked(2));
		menu(act, 7);
		// Menu 7 also checks the row that was not tapped, while ".." at row 0 stays unchecked.
		assertArrayEquals(new boolean [] {false, true, true}, new boolean [] {checked(0), checked(1), checked(2)});
		menu(act, 8);
		// From all rows checked, menu 8 leaves none checked.
		assertArrayEquals(new boolean [] {false, false, false}, new boolean [] {checked(0), checked(1), checked(2)});
	}

	@Test
	public void ptpCameraFolderShowsTheCameraAndLocksEditing() throws Exception {
		new File(storage, "PTP").mkdir();
		Files.write(new File(storage, "PTP/IMG_0100.JPG").toPath(), new byte [10]);
		open("10.77.0.1");
		assertEquals("[DCIM, readme.txt]", names().toString());	// no camera attached
		// The camera name is set after the root has been listed, so the PTP row can only appear
		// once the root is fetched again by going back.
		device.ptpCamera = "EOS 5D";
		tap("DCIM");
		// Copying puts an item on the clipboard, so paste has something to paste. Its disabled
		// state in the camera folder therefore does not come from an empty clipboard.
		copy("IMG_0001.JPG");
		back();
		// The camera folder is listed under the camera's name with " (PTP)" added, and tapping it
		// opens /PTP/.
		assertEquals("[DCIM, EOS 5D (PTP), readme.txt]", names().toString());
		tap("EOS 5D (PTP)");
		assertEquals("/PTP/", path());
		menu(act, 2);
		tap("IMG_0100.JPG");
		// Paste, new folder, delete and refresh all stay disabled in the camera folder, even with
		// an item selected.
		for(int id : new int [] {4, 5, 6, 9})
			assertFalse("menu "+id, optionsMenu(act).findItem(id).isEnabled());
	}

	@Test
	public void cameraControlFolderOpensCameraControl() throws Exception {
		new File(storage, "CameraControl").mkdir();
		open("10.77.0.1");
		tap("CameraControl");
		// The CameraControl folder is not listed into. Tapping it starts CamctlActivity and passes
		// on the same ip extra.
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(CamctlActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("10.77.0.1", it.getStringExtra("ip"));
	}

	/** Selects the named rows in edit mode. */
	private void select(String... items) throws Exception {
		// Edit mode is picked before each selection, and menu() asserts that the item is enabled.
		menu(act, 2);
		for(String name : items)
			tap(name);
	}

	private void copy(String... items) throws Exception {
		select(items);
		menu(act, 3);
	}

	/** Pastes, and waits for the copy to end and the folder to be shown again. */
	private void paste() throws Exception {
		menu(act, 4);
		// The progress dialog closing marks the end of the transfer itself.
		waitFor(act, () -> !act.pdiag.isShowing());
		Thread.sleep(300);	// the copy's last message, which reloads the folder
		waitLoaded();
	}

	private byte [] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void copiesDeviceFoldersToThePhone() throws Exception {
		File trip = new File(storage, "Photos/Trip");
		trip.mkdirs();
		Files.write(new File(trip, "b.CR2").toPath(), "raw".getBytes());
		// The trip folder holds a real JPEG and a non-JPEG file, so the two can be pasted
		// differently.
		Files.write(new File(trip, "IMG_0001.JPG").toPath(), bytes(new File(storage, "DCIM/IMG_0001.JPG")));
		open("10.77.0.1");
		tap("Photos");
		copy("Trip");
		// The clipboard survives switching to the phone and opening Downloads.
		menu(act, 1);
		waitLoaded();
		tap("Downloads");
		File dst = new File(phone, "Download/Trip");
		// The folder is pasted under Downloads with its own name, so dst points at where its files
		// should land.
		paste();
		assertArrayEquals(bytes(new File(trip, "IMG_0001.JPG")), bytes(new File(dst, "IMG_0001.JPG")));
		// The JPEG keeps its name, while b.CR2 is saved as b.CR2.JPG with the same bytes.
		assertArrayEquals("raw".getBytes(), bytes(new File(dst, "b.CR2.JPG")));
		assertTrue(names().contains("Trip"));
	}

	@Test
	public void copiesOnTheDevice() throws Exception {
		new File(storage, "Photos").mkdir();
		open("10.77.0.1");
		tap("DCIM");
		copy("IMG_0001.JPG");
		tap("..");
		tap("Photos");
		File src = new File(storage, "DCIM/IMG_0001.JPG");
		paste();
		assertArrayEquals(bytes(src), bytes(new File(storage, "Photos/IMG_0001.JPG")));
		// After the paste the target folder is reloaded, so the new copy is listed.
		assertEquals("[.., IMG_0001.JPG]", names().toString());
	}

	@Test
	public void copiesPhoneFilesToTheDeviceAndThePhone() throws Exception {
		File note = new File(phone, "Download/note.txt");
		Files.write(note.toPath(), "a note".getBytes());
		open("10.77.0.1");
		menu(act, 1);
		waitLoaded();
		tap("Downloads");
		copy("note.txt");
		menu(act, 1);
		waitLoaded();
		tap("DCIM");
		paste();
		assertArrayEquals("a note".getBytes(), bytes(new File(storage, "DCIM/note.txt")));

		// Switching back to the phone returns to Downloads, the folder left there before. That is
		// why note.txt can be copied without tapping Downloads again.
		menu(act, 1);
		waitLoaded();
		copy("note.txt");	// a paste ends the copy
		// One back goes from Downloads to the phone root, where Camera Roll is listed.
		back();
		tap("Camera Roll");
		paste();
		assertArrayEquals("a note".getBytes(), bytes(new File(phone, "DCIM/note.txt")));
	}

	private void assertError(int id) {
		// Reads the latest alert's message and dismisses it, so the next failure raises a dialog
		// of its own.
		assertEquals(act.getString(id), message(dialog()).toString());
		dialog().dismiss();
	}

	@Test
	public void pasteFailuresAreShown() throws Exception {
		Files.write(new File(phone, "Download/note.txt").toPath(), "a note".getBytes());
		new File(phone, "DCIM/note.txt").mkdir();	// no file can be made there
		open("10.77.0.1");
		copy("readme.txt");
		new File(storage, "readme.txt").delete();	// gone from the device before the paste
		menu(act, 1);
		waitLoaded();
		tap("Downloads");
		paste();
		// A device source that has gone away gives the device error.
		assertError(R.string.str_iusb_err);

		copy("note.txt");
		back();
		tap("Camera Roll");
		paste();
		// A phone target that cannot be written, because a folder holds that name, gives the local
		// error.
		assertError(R.string.str_local_err);

		back();
		tap("Downloads");
		copy("note.txt");
		new File(phone, "Download/note.txt").delete();	// gone before the paste
		back();
		tap("Pictures");
		paste();
		// A phone source that has gone away also gives the local error.
		assertError(R.string.str_local_err);
	}

	@Test
	public void pasteIsRefusedWhereItCannotGo() throws Exception {
		new File(storage, "Photos/Trip").mkdirs();
		new File(storage, "PTP").mkdir();
		Files.write(new File(storage, "PTP/IMG_0100.JPG").toPath(), new byte [10]);
		device.ptpCamera = "EOS 5D";
		open("10.77.0.1");
		tap("Photos");
		copy("Trip");
		menu(act, 4);
		assertError(R.string.str_cannot_paste);	// the same folder
		tap("Trip");
		menu(act, 4);
		assertError(R.string.str_cannot_paste);	// into the copied folder itself
		back();
		back();
		tap("EOS 5D (PTP)");
		copy("IMG_0100.JPG");
		back();
		tap("Photos");
		menu(act, 4);
		assertError(R.string.str_cannot_paste);	// from the camera to the device
		// A refused paste writes nothing on the device.
		assertFalse(new File(storage, "Photos/IMG_0100.JPG").exists());
	}

	private void newFolder(String name) throws Exception {
		menu(act, 5);
		AlertDialog d = dialog();
		((TextView) d.findViewById(R.id.eT_folder_name)).setText(name);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The name dialog must close before the folder list is waited on.
		waitFor(act, () -> !d.isShowing());
		waitLoaded();
	}

	@Test
	public void newFolderOnTheDeviceAndThePhone() throws Exception {
		open("10.77.0.1");
		tap("DCIM");
		newFolder("Album");
		// The new name only appears after a reload, so the wait includes it rather than ending on
		// the old list.
		waitFor(act, () -> loaded()&&names().contains("Album"));
		assertTrue(new File(storage, "DCIM/Album").isDirectory());
		menu(act, 1);
		waitLoaded();
		tap("Downloads");
		newFolder("Album");
		waitFor(act, () -> loaded()&&names().contains("Album"));
		assertTrue(new File(phone, "Download/Album").isDirectory());
	}

	@Test
	public void newFolderNeedsAPlainName() throws Exception {
		open("10.77.0.1");
		tap("DCIM");
		for(String name : new String [] {"", ".hidden", "a/b"})
			newFolder(name);
		// None of the three made a folder, so DCIM on the device still holds only the sample
		// image.
		assertEquals("[IMG_0001.JPG]", List.of(new File(storage, "DCIM").list()).toString());
	}

	@Test
	public void newFolderFailureIsShown() throws Exception {
		Files.write(new File(storage, "DCIM/taken").toPath(), new byte [1]);
		open("10.77.0.1");
		tap("DCIM");
		// The name is taken by a file, so the device cannot create the folder.
		newFolder("taken");
		// The failure dialog appears only when the device reply arrives, so the test polls for it.
		waitFor(act, () -> (dialog()!=null)&&dialog().isShowing());
		assertEquals(act.getString(R.string.str_fail_create), message(dialog()).toString());
	}

	private void delete(String... items) throws Exception {
		select(items);
		menu(act, 6);
		// A delete asks for confirmation first. OK is clicked, then the queued main-thread work is
		// run.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deletesOnTheDeviceAndThePhone() throws Exception {
		new File(storage, "DCIM/Old/sub").mkdirs();
		Files.write(new File(storage, "DCIM/Old/sub/a.txt").toPath(), new byte [1]);
		new File(phone, "Download/Old").mkdirs();
		Files.write(new File(phone, "Download/Old/a.txt").toPath(), new byte [1]);
		open("10.77.0.1");
		tap("DCIM");
		// A non-empty folder tree and a file are deleted together, which leaves only "..".
		delete("Old", "IMG_0001.JPG");
		waitFor(act, () -> loaded()&&names().equals(List.of("..")));
		assertEquals(0, new File(storage, "DCIM").list().length);
		menu(act, 1);
		waitLoaded();
		tap("Downloads");
		// The same delete on the phone removes the folder along with the file inside it.
		delete("Old");
		waitFor(act, () -> loaded()&&names().equals(List.of("..")));
		assertFalse(new File(phone, "Download/Old").exists());
	}

	@Test
	public void deleteFailureIsShown() throws Exception {
		open("10.77.0.1");
		tap("DCIM");
		new File(storage, "DCIM/IMG_0001.JPG").delete();	// gone before the device is asked
		delete("IMG_0001.JPG");
		// The failure dialog comes with the device reply, so the test polls instead of reading it
		// at once.
		waitFor(act, () -> act.getString(R.string.str_fail_delete).equals(String.valueOf(message(dialog()))));
	}

	@Test
	public void refreshShowsNewFiles() throws Exception {
		open("10.77.0.1");
		tap("DCIM");
		Files.write(new File(storage, "DCIM/new.txt").toPath(), new byte [1]);
		// Menu 9 fetches the folder again, and the file written after loading shows up only then.
		menu(act, 9);
		waitFor(act, () -> loaded()&&names().contains("new.txt"));
	}

	@Test
	public void iconViewAndBack() throws Exception {
		open("10.77.0.1");
		// Menu 10 hides the list and shows the grid, whose first cell is the same first entry,
		// DCIM. Picking it again swaps back.
		menu(act, 10);
		waitLoaded();
		GridView gv = (GridView) act.findViewById(R.id.gV_file);
		assertEquals(View.VISIBLE, gv.getVisibility());
		assertEquals(View.INVISIBLE, list().getVisibility());
		assertEquals("DCIM", text(gv.getAdapter().getView(0, null, gv), R.id.iv_file_name));
		menu(act, 10);
		waitLoaded();
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(View.INVISIBLE, gv.getVisibility());
	}

	private String shownImage() {
		return shadowOf((WebView) act.findViewById(R.id.wV_file)).getLastLoadedUrl();
	}

	private String cached(String name) {
		// An opened device image is saved in the app's files folder under its device path, with
		// slashes turned into underscores. For example, /DCIM/IMG_0001.JPG becomes
		// _DCIM_IMG_0001.JPG, and the web view loads that file's URI.
		return Uri.fromFile(new File(act.getFilesDir(), name)).toString();
	}

	private void swipe(int from, int to) {
		View gov = act.findViewById(R.id.gOV_fm);
		long t = SystemClock.uptimeMillis();
		// A 500-pixel leftward drag at a fixed height, sent as down, move and up events 50 ms
		// apart to the view over the image.
		gov.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
		gov.dispatchTouchEvent(MotionEvent.obtain(t, t+50, MotionEvent.ACTION_MOVE, (from+to)/2, 300, 0));
		gov.dispatchTouchEvent(MotionEvent.obtain(t, t+100, MotionEvent.ACTION_UP, to, 300, 0));
	}

	@Test
	public void viewsImagesWithNextPreviousSwipesAndBack() throws Exception {
		// IMG_0002 is a real 200x150 JPEG, and IMG_0003 is 100 zero bytes.
		Files.write(new File(storage, "DCIM/IMG_0002.JPG").toPath(), AppStart.jpeg(200, 150, Color.BLUE));
		Files.write(new File(storage, "DCIM/IMG_0003.JPG").toPath(), new byte [100]);	// no thumbnail can be made
		open("10.77.0.1");
		tap("DCIM");
		tap("IMG_0001.JPG");
		WebView wv = (WebView) act.findViewById(R.id.wV_file);
		waitFor(act, () -> cached("_DCIM_IMG_0001.JPG").equals(shownImage()));
		assertEquals(View.VISIBLE, wv.getVisibility());
		assertArrayEquals(bytes(new File(storage, "DCIM/IMG_0001.JPG")), bytes(new File(act.getFilesDir(), "_DCIM_IMG_0001.JPG")));
		ImageView preview = (ImageView) act.findViewById(R.id.iV_preview);
		assertEquals(32, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());	// the device's thumbnail

		View next = act.findViewById(R.id.iB_next_item);
		// Next and previous become visible only after the image is shown, so each press first
		// waits for its button.
		waitFor(act, () -> next.getVisibility()==View.VISIBLE);
		next.performClick();
		waitFor(act, () -> cached("_DCIM_IMG_0002.JPG").equals(shownImage()));
		View prev = act.findViewById(R.id.iB_prev_item);
		waitFor(act, () -> prev.getVisibility()==View.VISIBLE);
		prev.performClick();
		waitFor(act, () -> cached("_DCIM_IMG_0001.JPG").equals(shownImage()));
		waitFor(act, () -> next.getVisibility()==View.VISIBLE);
		// The leftward swipe acts like next and goes from the first image to the second.
		swipe(600, 100);
		waitFor(act, () -> cached("_DCIM_IMG_0002.JPG").equals(shownImage()));

		back();
		// Back from the viewer hides the image and shows the list again without finishing the
		// activity.
		assertEquals(View.INVISIBLE, wv.getVisibility());
		assertEquals(View.VISIBLE, list().getVisibility());
		assertFalse(act.isFinishing());

		tap("IMG_0003.JPG");
		// An image with no thumbnail is still cached and shown.
		waitFor(act, () -> cached("_DCIM_IMG_0003.JPG").equals(shownImage()));
	}

	@Test
	public void opensOtherFilesInOtherApps() throws Exception {
		Files.write(new File(storage, "song.mp3").toPath(), new byte [10]);
		Files.write(new File(phone, "Download/doc.pdf").toPath(), new byte [10]);
		Files.write(new File(storage, "gone.txt").toPath(), new byte [10]);
		new RandomAccessFile(new File(phone, "Download/big.mp4"), "rw").setLength(3L<<30);	// over 2 GiB
		open("10.77.0.1");
		tap("song.mp3");
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		// A media file on the device is not downloaded. It is viewed through its device URL, with
		// the path's slash percent-encoded, and given an audio type.
		assertEquals("http://10.77.0.1/fs%2Fsong.mp3", it.getDataString());
		assertEquals("audio/*", it.getType());

		tap("readme.txt");
		it = shadowOf(act).getNextStartedActivity();
		// Other device files are copied into the app's files first and offered through a chooser,
		// with the type taken from the extension.
		assertEquals(Intent.ACTION_CHOOSER, it.getAction());
		Intent view = (Intent) it.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(cached("_readme.txt"), view.getDataString());
		assertEquals("text/plain", view.getType());
		assertArrayEquals(bytes(new File(storage, "readme.txt")), bytes(new File(act.getFilesDir(), "_readme.txt")));
		new File(storage, "gone.txt").delete();	// listed, then gone from the device
		tap("gone.txt");
		// A file that is listed but gone from the device gives the device error.
		assertError(R.string.str_iusb_err);

		menu(act, 1);
		waitLoaded();
		tap("Downloads");
		tap("doc.pdf");
		view = (Intent) shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Phone files are offered straight from their file URI, with no cached copy, and this
		// holds even past 2 GiB.
		assertEquals(Uri.fromFile(new File(phone, "Download/doc.pdf")), view.getData());
		assertEquals("application/pdf", view.getType());
		tap("big.mp4");
		view = (Intent) shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(phone, "Download/big.mp4")), view.getData());
	}

	@Test
	public void longPressOpensInAnotherApp() throws Exception {
		open("10.77.0.1");
		int i = names().indexOf("readme.txt");
		// A long press skips the cache and views the device URL, even for the text file that a tap
		// would cache.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(i), i, i);
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("http://10.77.0.1/fs%2Freadme.txt", it.getDataString());
	}

	private int iconWidth(View row, int id) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(id)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void jpegRowsGetThumbnailsInListAndGrid() throws Exception {
		Files.write(new File(phone, "DCIM/photo.jpg").toPath(), AppStart.jpeg(320, 240, Color.GREEN));
		open("10.77.0.1");
		tap("DCIM");
		View row = row(1);
		// Thumbnails arrive after the row is made, so the test waits for the icon bitmap to become
		// 32 pixels wide.
		waitFor(act, () -> iconWidth(row, R.id.file_icon)==32);
		menu(act, 1);
		waitLoaded();
		tap("Camera Roll");
		menu(act, 10);
		waitLoaded();
		GridView gv = (GridView) act.findViewById(R.id.gV_file);
		View cell = gv.getAdapter().getView(1, null, gv);
		// The 320-pixel phone photo also shows as a 32-pixel icon in the grid.
		waitFor(act, () -> iconWidth(cell, R.id.iv_file_icon)==32);
	}

	@Test
	public void backAtTheTopClearsTheCacheAndCloses() throws Exception {
		open("10.77.0.1");
		act.openFileOutput("_DCIM_IMG_0001.JPG", 0).close();
		act.openFileOutput("__iUSBport.cfg", 0).close();
		tap("DCIM");
		back();
		assertEquals("/", path());
		// Back from a subfolder deletes nothing from the app's files.
		assertEquals(2, act.fileList().length);
		back();
		assertTrue(act.isFinishing());
		// Back at the root finishes the activity and removes the cached image, while
		// __iUSBport.cfg stays.
		assertArrayEquals(new String [] {"__iUSBport.cfg"}, act.fileList());
	}

	@Test
	public void folderListShowsSizesDatesAndHidesReservedEntries() throws Exception {
		Files.write(new File(storage, "DCIM/small.txt").toPath(), new byte [100]);
		File k = new File(storage, "DCIM/k.bin");
		Files.write(k.toPath(), new byte [1536]);
		// k.bin gets a fixed modification time so that its date text can be checked exactly.
		k.setLastModified(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2013-06-20 12:30:45").getTime());
		// 3584 KiB and 1536 MiB are sizes that fall between whole units.
		new RandomAccessFile(new File(storage, "DCIM/m.bin"), "rw").setLength(3584L*1024);
		new RandomAccessFile(new File(storage, "DCIM/g.bin"), "rw").setLength(1536L*1024*1024);
		for(String r : new String [] {"CameraControl.html", "CameraControl.thm", "CameraCache", "webdav", "App"}) {
			new File(storage, r).mkdir();
			new File(storage, "DCIM/"+r).mkdir();
		}
		open("10.77.0.1");
		// The reserved names are hidden at the root.
		assertEquals("[DCIM, readme.txt]", names().toString());
		tap("DCIM");
		// Inside DCIM the reserved names are listed, and names sort with capitals before lowercase
		// letters.
		assertEquals("[.., App, CameraCache, CameraControl.html, CameraControl.thm, IMG_0001.JPG, g.bin, k.bin, m.bin, small.txt, webdav]",
				names().toString());
		// The expected size texts drop the fraction: 1536 bytes reads 1.0 KB, 3584 KiB reads 3.0
		// MB, 1536 MiB reads 1024.0 MB, and 100 bytes reads 100 B.
		String [][] expect = {{"g.bin", "1024.0 MB"}, {"k.bin", "1.0 KB"}, {"m.bin", "3.0 MB"}, {"small.txt", "100 B"}};
		for(String [] e : expect)
			assertEquals(e[0], e[1], text(row(names().indexOf(e[0])), R.id.file_info));
		// Dates read as month abbreviation, day, year and 24-hour time.
		assertEquals("Jun.20,2013 12:30:45", text(row(names().indexOf("k.bin")), R.id.file_date));
	}

}
