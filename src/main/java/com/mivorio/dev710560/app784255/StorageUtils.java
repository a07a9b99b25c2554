package com.mivorio.dev710560.app784255;

import android.os.Environment;

public final class StorageUtils {

	/** True while the shared storage that holds the audio cache is mounted writable. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
