/*
 * Handles only the SET_DOWNLOADED action. It takes the map registered with AudioCacheService for
 * AUDIO_CACHE_FILENAME, else reads that file, else starts an empty map. It marks the KEY URI
 * cached and DOWNLOADED under PATH's file name and writes the map back. Each reply is a local
 * broadcast ending in SAVED, CANCELLED or ERROR that copies all request extras.
 */
package com.cydevia.lagupapinka;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records in another cache file that a track was downloaded: SET_DOWNLOADED marks KEY cached at
 * PATH in the map of AUDIO_CACHE_FILENAME and saves that file. Replies carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Uses the saver's id and notification, so both services show the same single
		// notification.
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents and other actions are dropped without any reply.
		if (intent == null || !"com.cydevia.lagupapinka.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.cydevia.lagupapinka.extra.AUDIO_CACHE_FILENAME");
		String uri = intent.getStringExtra("com.cydevia.lagupapinka.extra.KEY");
		String path = intent.getStringExtra("com.cydevia.lagupapinka.extra.PATH");
		String reply = "ERROR";
		if (filename != null && filename.length() > 0 && uri != null && path != null) {
			try {
				AudioCacheMap map = AudioCacheService.getMap(filename);
				if (map == null) {
					// A missing file starts an empty map, so the first recorded download for a
					// cache file creates that file.
					map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
				}
				// Only the last path component is kept, because getPath joins filenames onto the
				// cache folder.
				map.setFilename(uri, new File(path).getName());
				map.setCached(uri, true);
				// When the map is a registered one, its statusListener hears this change on this
				// worker thread.
				map.setStatus(uri, CacheItem.Status.DOWNLOADED);
				// By now the map is already changed in memory; a cancel only skips the write.
				if (cancelled) {
					reply = "CANCELLED";
				} else {
					map.write(this, filename);
					reply = "SAVED";
				}
			} catch (IOException | IllegalArgumentException e) {
				reply = "ERROR";
			}
		}
		Intent replyIntent = new Intent("com.cydevia.lagupapinka.AudioCacheUpdater.broadcast." + reply);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
	}
}
