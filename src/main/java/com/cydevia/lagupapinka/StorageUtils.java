/*
 * Compares the external storage state with MEDIA_MOUNTED, so every other state, including mounted
 * read-only, gives false.
 */
package com.cydevia.lagupapinka;

import android.os.Environment;

public class StorageUtils {
	/**
	 * True when external storage, where the audio cache lives, is mounted read-write.
	 */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
