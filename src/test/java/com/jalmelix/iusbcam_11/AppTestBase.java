package com.jalmelix.iusbcam_11;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import devicestub.AppStart;
import devicestub.DeviceStandIn;

/**
 * Starts the stand-in device on the app's own address (10.77.0.1, in the project's network
 * namespace) before each test, serving a fresh sample folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected DeviceStandIn device;
	protected File storage;

	@Before
	public void startDevice() throws Exception {
		storage = AppStart.sampleFolder();
		device = new DeviceStandIn(storage, AppStart.ADDRESS, "WD603");
		device.start();
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	protected static void waitFor(Activity act, BooleanSupplier done) throws InterruptedException {
		assertTrue("timed out", AppStart.waitFor(act, done, 30000));
	}

	/** Picks an options menu item as a user does: it must be enabled. */
	protected static void menu(Activity act, int id) throws Exception {
		MenuItem mi = optionsMenu(act).findItem(id);
		assertTrue("menu "+id+" is disabled", mi.isEnabled());
		act.onOptionsItemSelected(mi);
	}

	/** The action bar's options menu, made by the window as on its first frame. */
	protected static Menu optionsMenu(Activity act) throws Exception {
		Window w = act.getWindow();
		Method get = w.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		get.setAccessible(true);
		Object st = get.invoke(w, Window.FEATURE_OPTIONS_PANEL, true);
		Field menu = st.getClass().getDeclaredField("menu");
		menu.setAccessible(true);
		if(menu.get(st)==null) {
			Method prepare = w.getClass().getDeclaredMethod("preparePanel", st.getClass(), KeyEvent.class);
			prepare.setAccessible(true);
			prepare.invoke(w, st, null);
		}
		return (Menu) menu.get(st);
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static CharSequence message(AlertDialog d) {
		return shadowOf(d).getMessage();
	}

	/** Runs the action with System.exit turned into an exception; true when it called exit. */
	protected static boolean callsExit(Runnable action) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit "+status);
			}
		});
		try {
			action.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			System.setSecurityManager(old);
		}
	}

}
