/*
 * Keeps a thread-safe map from URI to CacheItem and derives each cached file's path from a folder
 * on external storage. Mutators go through track, which creates an item for an unknown URI, so
 * setting any field starts tracking it; readers go through find and return a fresh empty item
 * rather than null for unknown URIs. Only setStatus notifies statusListener, and only on a real
 * change. read and write share one binary layout: an item count, then per URI its key, filename,
 * cached flag, status name and progress. merge folds another map in and deletes duplicate files
 * through FileDeleteTask.
 */
package com.cydevia.lagupapinka;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem for each tracked URI, its file in the cache folder on external
 * storage. The map is saved to and read from one of the app's private files.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleteFinished(String uri, String path, boolean ok);
	}

	/**
	 * Shared instance with no delete callback; its setters add items to it like any other map, so
	 * a change made through EMPTY is seen by every holder of it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Package-private so the owner can attach or clear it; while it is null, status changes go
	 * unreported.
	 */
	AudioCacheApi.StatusListener statusListener;
	/**
	 * Told the outcome of each file deletion that merge starts; may be null, in which case results
	 * are dropped.
	 */
	DeleteCallback deleteCallback;

	// Read by the helper services' threads while the main thread changes it.
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	private CacheItem find(String uri) {
		return uri == null ? null : items.get(uri);
	}

	/**
	 * The URI's item, tracking the URI first when it is unknown.
	 */
	private CacheItem track(String uri) {
		CacheItem item = find(uri);
		if (item == null && uri != null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		// A null URI is never stored: it gets a throwaway item, so a setter called with null
		// changes nothing.
		return item == null ? CacheItem.empty() : item;
	}

	public boolean isTracked(String uri) {
		return find(uri) != null;
	}

	public boolean isCached(String uri) {
		CacheItem item = find(uri);
		return item != null && item.cached;
	}

	public void setCached(String uri, boolean cached) {
		track(uri).cached = cached;
	}

	public void setStatus(String uri, CacheItem.Status status) {
		CacheItem item = track(uri);
		// Setting the same status twice notifies once; an untracked URI starts at READY, so
		// setStatus(uri, READY) tracks it without notifying.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	public void setProgress(String uri, int progress) {
		track(uri).progress = progress;
	}

	public void setFilename(String uri, String filename) {
		track(uri).filename = filename;
	}

	public CacheItem getItem(String uri) {
		CacheItem item = find(uri);
		return item == null ? CacheItem.empty() : item;
	}

	/**
	 * The full path of the URI's file, or "" when it has none.
	 */
	public String getPath(String uri) {
		CacheItem item = find(uri);
		// A null or an empty filename both count as no file; read gives back "" wherever write met
		// a null filename.
		if (item == null || item.filename == null || item.filename.length() == 0) {
			return "";
		}
		return new File(getDirectory(), item.filename).getAbsolutePath();
	}

	public String getDirectory() {
		// Recomputed on every call from the current external storage root, so no path is stored in
		// the items themselves.
		return new File(Environment.getExternalStorageDirectory(), "lagupapinka/audio_cache").getAbsolutePath();
	}

	/**
	 * A file name for the URI, from its last path segment, that no file in the cache folder has
	 * yet: "song.mp3", else "song-1.mp3", "song-2.mp3" ...
	 */
	public String createFilename(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "track";
		}
		// dot > 0 keeps a leading dot in the base: ".mp3" has base ".mp3" and no extension, so a
		// taken ".mp3" becomes ".mp3-1".
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String filename = name;
		// Existing files are probed in order: with song.mp3 and song-1.mp3 present, i=1 gives
		// song-1.mp3, which is taken, and i=2 gives song-2.mp3, which is returned. Only files in
		// the folder count, not names held by other items.
		for (int i = 1; new File(getDirectory(), filename).exists(); i++) {
			filename = base + "-" + i + extension;
		}
		return filename;
	}

	/**
	 * Takes over other's items that this map lacks or holds uncached. Where both hold a URI cached
	 * in different files, this map keeps its own and other's file is deleted.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String uri = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(uri);
			// Their item object itself is stored, so both maps then hold the same instance. An
			// uncached item here is replaced even when theirs is uncached too.
			if (mine == null || !mine.cached) {
				items.put(uri, theirs);
			} else if (theirs.cached && !mine.filename.equals(theirs.filename)) {
				// The path is resolved against the same cache folder before the delete starts on
				// its background thread.
				final String path = other.getPath(uri);
				new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public void onComplete(boolean ok) {
						if (deleteCallback != null) {
							deleteCallback.onDeleteFinished(uri, path, ok);
						}
					}
				}).execute(path);
			}
		}
	}

	/**
	 * Reads the map saved in the app's private file; FileNotFoundException when there is none.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// A count of zero or less reads no items; a file cut short throws EOFException, an
			// IOException, so no map is returned.
			for (int count = in.readInt(); count > 0; count--) {
				String uri = in.readUTF();
				CacheItem item = new CacheItem();
				item.filename = in.readUTF();
				item.cached = in.readBoolean();
				// An unknown status name makes valueOf throw IllegalArgumentException, which
				// callers catch as a load error.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(uri, item);
			}
		}
		return map;
	}

	void write(Context context, String filename) throws IOException {
		// A copy, so the count written matches the items that follow it.
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				// writeUTF cannot take null, so null is written as "", which getPath then treats
				// as no file.
				out.writeUTF(item.filename == null ? "" : item.filename);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
	}
}
