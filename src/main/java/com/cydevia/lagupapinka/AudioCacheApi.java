/*
 * Declares what a client bound to AudioCacheService may call: queries on whether a URI is tracked
 * or cached, its item and file path, requests to start, force or delete a download, and setters
 * for an item's pinned flag, status and second progress value, plus one listener slot for status
 * changes.
 */
package com.cydevia.lagupapinka;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}

	boolean startDownload(String uri);

	boolean deleteCachedFile(String uri);

	boolean download(String uri, boolean force, boolean autoPlay, PendingIntent pendingIntent);

	String getCachePath(String uri);

	boolean isCached(String uri);

	boolean isTracked(String uri);

	CacheItem getItem(String uri);

	void setPinned(String uri, boolean pinned);

	void setStatus(String uri, CacheItem.Status status);

	void setProgress2(String uri, int progress2);

	/**
	 * The listener hears of every status change of the current cache map; null removes it.
	 */
	void setStatusListener(StatusListener listener);
}
