/*
 * Reads the kernel mount table once, when the lazily made singleton is first requested, and keeps
 * two mount points. Internal is the point equal to the external storage directory. External is the
 * first other line with a card file system type under /storage/ or /mnt/. Either stays null when
 * no line matches or the table cannot be read.
 */
package com.jalmelix.iusbcam_11;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Storage mounts read once from the mount table: internal is the mount at the external storage
 * directory, external the first other card file system under /storage or /mnt.
 */
public class Dev_MountInfo implements IDev {

	private static final String MOUNTS = "/proc/mounts";
	private static final List<String> CARD_FS = Arrays.asList("vfat","exfat","fuse","sdcardfs");
	private static Dev_MountInfo instance;
	private DevInfo internal, external;

	public static synchronized Dev_MountInfo getInstance() {
		if(instance==null) instance = new Dev_MountInfo();
		return instance;
	}

	private Dev_MountInfo() {
		String int_path = Environment.getExternalStorageDirectory().getPath();
		try {
			BufferedReader br = new BufferedReader(new FileReader(MOUNTS));
			String line;
			while((line = br.readLine())!=null) {
				// "<device> <mount point> <type> <options> ..."
				String [] col = line.split(" ");
				// Lines with fewer than three space-separated columns have no type column and are
				// skipped.
				if(col.length<3) continue;
				// This check comes first, so the internal mount can never also be picked as
				// external.
				if(col[1].equals(int_path)) {
					// Only the first match is kept, and later lines for the same point are
					// ignored.
					if(internal==null) internal = new DevInfo(col[1]);
				} else if((external==null)&&CARD_FS.contains(col[2])
						&&(col[1].startsWith("/storage/")||col[1].startsWith("/mnt/"))) {
					external = new DevInfo(col[1]);
				}
			}
			br.close();
		} catch (IOException e) {
			Log.d("Dev_MountInfo()","Cannot read "+MOUNTS);
		}
	}

	@Override
	public DevInfo getInternalInfo() {
		return internal;
	}

	@Override
	public DevInfo getExternalInfo() {
		return external;
	}

	public static class DevInfo {
		private String path;

		DevInfo(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}
	}
}
