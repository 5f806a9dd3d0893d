/*
 * Writes the map that AudioCacheService holds under the requested FILENAME into the private file
 * of that name, on the worker thread. It reports SAVED, CANCELLED or ERROR through a local
 * broadcast carrying FILENAME. In onCreate it enters the foreground with an ongoing notification
 * that AudioCacheUpdater shares.
 */
package com.cydevia.lagupapinka;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that app file.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Foreground id of the saver and the updater; the downloads' notification keeps its own.
	 */
	static final int NOTIFICATION_ID = 2;

	/**
	 * Set in onDestroy so that intents still queued after that are answered CANCELLED without
	 * writing.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so it has to go to the foreground at once.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate, before any intent is handled, so the service is in the foreground as
		// soon as it exists.
		startForeground(NOTIFICATION_ID, notification(this));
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
		// When getMap gives null, the reply stays ERROR and no file is touched.
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String reply = "ERROR";
		// Checked before writing, so a saver destroyed mid-queue leaves the file as it was.
		if (map != null && cancelled) {
			reply = "CANCELLED";
		} else if (map != null) {
			try {
				map.write(this, filename);
				reply = "SAVED";
			} catch (IOException e) {
				reply = "ERROR";
			}
		}
		Intent replyIntent = new Intent("com.cydevia.lagupapinka.AudioCacheSaver.broadcast." + reply);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra("com.cydevia.lagupapinka.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
	}
}
