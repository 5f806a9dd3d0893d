/*
 * Reads a saved cache map from a private app file on the IntentService worker thread and hands it
 * to AudioCacheService.registerMap. It then reports the result as a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Every reply echoes FILENAME and the
 * MERGE_AND_DELETE flag, false when absent, so the receiver can tie it to its request.
 */
package com.cydevia.lagupapinka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache map saved in FILENAME and registers it with AudioCacheService under that name.
 * FILENAME and MERGE_AND_DELETE are sent back with the reply.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set in onDestroy and checked after the read, so a map read while the service shuts down is
	 * never registered.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra("com.cydevia.lagupapinka.extra.FILENAME");
		String reply;
		if (filename == null || filename.length() == 0) {
			reply = "ERROR";
		} else if (AudioCacheService.isNotFound(this, filename) || !getFileStreamPath(filename).exists()) {
			reply = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheMap map = AudioCacheMap.read(this, filename);
				if (cancelled) {
					reply = "CANCELLED";
				} else {
					AudioCacheService.registerMap(filename, map);
					reply = "LOADED";
				}
			} catch (IOException | IllegalArgumentException e) {
				reply = "ERROR";
			}
		}
		Intent replyIntent = new Intent("com.cydevia.lagupapinka.AudioCacheLoader.broadcast." + reply);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra("com.cydevia.lagupapinka.extra.FILENAME", filename);
		replyIntent.putExtra("com.cydevia.lagupapinka.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.cydevia.lagupapinka.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
	}
}
