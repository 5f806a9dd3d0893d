/*
 * Mutable record whose public fields AudioCacheMap reads and writes directly; a new item is
 * uncached, READY, at progress 0 with an empty filename, and empty() returns a fresh one on every
 * call.
 */
package com.cydevia.lagupapinka;

/**
 * One track in an AudioCacheMap: the name of its file in the cache folder, whether it is cached,
 * its download status and progress.
 */
public class CacheItem {
	public enum Status {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String filename = "";
	public boolean cached;
	public Status status = Status.READY;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
