/*
 * Starts the app as a phone does, against the stand-in device: MainActivity through the launcher
 * intent of AndroidManifest.xml, under Robolectric (the host), in the project's network namespace.
 * Run as `mvn test -Dtest=AppStart [-Dfolder=DIR] [-Dmodel=WD603]`; it waits for the scan to end
 * and prints each row of the device list. Without -Dfolder the device serves a sample folder.
 */
package devicestub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelix.iusbcam_11.R;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** The app's own address in the project's network namespace. */
	public static final String ADDRESS = "10.77.0.1";

	@Test
	public void start() throws Exception {
		String dir = System.getProperty("folder");
		File folder = (dir!=null) ? new File(dir) : sampleFolder();
		DeviceStandIn device = new DeviceStandIn(folder, ADDRESS, System.getProperty("model", "WD603"));
		device.start();
		System.out.println("Device at "+ADDRESS+" serves "+folder);
		try {
			ActivityController<Activity> ac = launch();
			Activity act = ac.get();
			waitFor(act, () -> act.findViewById(R.id.pB_hourglass).getVisibility()!=View.VISIBLE, 60000);
			for(String row : rows((ListView) act.findViewById(android.R.id.list)))
				System.out.println(row);
			ac.pause();
		} finally {
			device.stop();
		}
	}

	/** Builds the Activity that the launcher intent of the manifest names, and starts it. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> launch() throws ClassNotFoundException {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent it = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<Activity> cls = (Class<Activity>) Class.forName(it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup();
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean waitFor(Activity act, java.util.function.BooleanSupplier done, long ms)
			throws InterruptedException {
		long end = System.currentTimeMillis()+ms;
		while(System.currentTimeMillis()<end) {
			shadowOf(Looper.getMainLooper()).idle();
			if(done.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** Each row as shown: its caption and the name of its icon. */
	public static String [] rows(ListView lv) {
		ListAdapter ad = lv.getAdapter();
		String [] rows = new String[ad.getCount()];
		for(int i = 0; i<rows.length; i++) {
			View v = ad.getView(i, null, lv);
			CharSequence caption = ((TextView) v.findViewById(R.id.item_caption)).getText();
			BitmapDrawable icon = (BitmapDrawable) ((ImageView) v.findViewById(R.id.item_icon)).getDrawable();
			int res = shadowOf(icon.getBitmap()).getCreatedFromResId();
			rows[i] = caption+" ["+lv.getResources().getResourceEntryName(res)+"]";
		}
		return rows;
	}

	/** A folder with a sub-folder, a JPEG (with an EXIF thumbnail) and a text file. */
	public static File sampleFolder() throws IOException {
		File root = Files.createTempDirectory("device").toFile();
		File dcim = new File(root, "DCIM");
		dcim.mkdir();
		Files.write(new File(dcim, "IMG_0001.JPG").toPath(), jpeg(320, 240, Color.ORANGE));
		Files.write(new File(root, "readme.txt").toPath(), "A text file on the device.\n".getBytes());
		return root;
	}

	/** A JPEG of one colour whose APP1 (EXIF) segment holds a 32x24 thumbnail. */
	public static byte [] jpeg(int w, int h, Color c) throws IOException {
		byte [] img = plainJpeg(w, h, c), th = plainJpeg(32, 24, c);
		ByteArrayOutputStream seg = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(seg);
		d.writeBytes("Exif\0\0MM");
		d.writeShort(42);
		d.writeInt(8);				// IFD0 at 8: no entries, IFD1 at 14
		d.writeShort(0);
		d.writeInt(14);
		d.writeShort(2);			// IFD1: thumbnail offset (44) and length
		d.writeShort(0x201); d.writeShort(4); d.writeInt(1); d.writeInt(44);
		d.writeShort(0x202); d.writeShort(4); d.writeInt(1); d.writeInt(th.length);
		d.writeInt(0);
		d.write(th);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte [] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1});
		out.write((seg.size()+2)>>8);
		out.write((seg.size()+2)&0xff);
		seg.writeTo(out);
		out.write(img, 2, img.length-2);
		return out.toByteArray();
	}

	private static byte [] plainJpeg(int w, int h, Color c) throws IOException {
		System.setProperty("java.awt.headless", "true");
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(bi, "jpg", bos);
		return bos.toByteArray();
	}

}
