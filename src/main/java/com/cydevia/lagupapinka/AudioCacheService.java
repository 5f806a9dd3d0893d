/*
 * Keeps an in-memory AudioCacheMap of audio files for the current cache file and drives
 * downloading, saving and loading of it through the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Clients call the AudioCacheApi methods through
 * the LocalBinder or send action intents to onStartCommand. The four inner receivers take the
 * helpers' local broadcasts, update item status, the pending-URI set and the active-download
 * counter, and re-broadcast results as AudioCache.broadcast actions. When the counter falls back
 * to zero the cache is saved if it changed and the service leaves the foreground. The
 * loadingFileName and savingFileName markers match replies to the load or save in progress, and a
 * static registry maps cache file names to their maps.
 */
package com.cydevia.lagupapinka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	
	// Data:
	
	private static Map<String, AudioCacheMap> cacheMaps;
	
	// References:
	
	LocalBroadcastManager broadcastManager;
	
    /**
     * Used to repost the progress notification under R.id.audio_download_notification, the same id
     * passed to startForeground, so each update replaces the foreground notification rather than
     * adding one.
     */
    private NotificationManager notificationManager;
	
	// Receivers:
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.cydevia.lagupapinka.extra.AUDIO_CACHE_FILENAME");
			// Downloads started by download() carry the value currentFile had at that moment, so
			// this is false once the current file has changed since, even for a download this
			// service started.
			boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(currentFile);
			if ("com.cydevia.lagupapinka.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.cydevia.lagupapinka.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isTracked(fromUri))) {
					String toPath = intent.getStringExtra("com.cydevia.lagupapinka.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// download() already adds the URI; the set ignores duplicates, so adding it
					// again here is harmless and also covers downloads that reach this receiver
					// only through tracking.
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.cydevia.lagupapinka.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cydevia.lagupapinka.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isTracked(fromUri))) {
					String toPath = intent.getStringExtra("com.cydevia.lagupapinka.extra.TO_PATH");
					// The cached flag is set before the status so a listener reacting to
					// DOWNLOADED already sees the item as cached.
					cacheMap.setCached(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					
					// If "auto-play", execute pending intent (for another cache file the updater's reply does)...
		            boolean autoPlay = intent.getBooleanExtra("com.cydevia.lagupapinka.extra.AUTOPLAY", false);
					if (autoPlay && forCurrentFile) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagupapinka.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								// A cancelled PendingIntent throws CanceledException, which is
								// swallowed, so playback is simply skipped.
								pendingIntent.send();
							} catch (final PendingIntent.CanceledException e) {
								
							}
						}
					}
					boolean release;
					// The release decision must be read before the pending entry below is removed,
					// since isPending looks at the same set; swapping the steps would make release
					// false for a download that was only pending.
					if (forCurrentFile || isPending(fromUri)) {
						release = true;
					} else {
						release = false;
					}
					
					// Remove from pending list:
					if (pendingDownloads != null) {
						// The set is dropped when empty so that isPending short-circuits on null
						// and addPending recreates it for the next download.
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					
					// Broadcast downloaded message (for another cache file the updater's reply does):
					if (forCurrentFile) {
						broadcastDownloaded(fromUri, toPath);
					}
					
					// Update number of active downloads:
					if (release) {
						// Example: with one download running the counter goes 1 to 0, the cache is
						// saved if it changed and stopForeground(true) removes the notification;
						// an extra release from 0 would give -1, which the clamp puts back to 0.
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Automatically save cache!
							saveIfChanged();

							// We're no longer needed:
							stopForeground(true);
						}
					}
				}
				
				// If the download belongs to another cache file, let the updater record it in that file:
				if (!forCurrentFile) {
					// Read again because the earlier toPath lives only inside the block above; the
					// forwarded intent copies every extra of the downloader broadcast, including
					// AUTOPLAY and AUTOPLAY_INTENT, and adds the KEY and PATH names that the
					// updater receiver below reads.
					String toPath = intent.getStringExtra("com.cydevia.lagupapinka.extra.TO_PATH");
					if (
						   cacheFileName != null
						&& !cacheFileName.isEmpty()
						&& fromUri != null
						&& !fromUri.isEmpty()
						&& toPath != null
						&& !toPath.isEmpty()
						) {
						Intent copyUriSetDownloadedIntent = new Intent("com.cydevia.lagupapinka.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							copyUriSetDownloadedIntent.putExtras(intent.getExtras());
						}
						copyUriSetDownloadedIntent.putExtra("com.cydevia.lagupapinka.extra.AUDIO_CACHE_FILENAME", cacheFileName);
						copyUriSetDownloadedIntent.putExtra("com.cydevia.lagupapinka.extra.KEY", fromUri);
						copyUriSetDownloadedIntent.putExtra("com.cydevia.lagupapinka.extra.PATH", toPath);
						// Started as a foreground service because the updater runs for a file that
						// is not loaded here.
						ContextCompat.startForegroundService(AudioCacheService.this, copyUriSetDownloadedIntent);
					}
				}
			}
			if ("com.cydevia.lagupapinka.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.cydevia.lagupapinka.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isTracked(fromUri))) {
		            // Both values default to 0 when the extras are absent.
		            long progress = intent.getLongExtra("com.cydevia.lagupapinka.extra.PROGRESS_BYTES", 0);
		            long total    = intent.getLongExtra("com.cydevia.lagupapinka.extra.TOTAL_BYTES", 0);
		            String text = "";
		            String toPath = intent.getStringExtra("com.cydevia.lagupapinka.extra.TO_PATH");
					if (toPath != null) {
						// The notification shows only the last path segment: "/music/a/song.mp3"
						// gives "song.mp3"; a path without '/' falls back to '\\', and a path with
						// neither is shown whole.
						int i = toPath.lastIndexOf('/');
						if (i < 0) {
							i = toPath.lastIndexOf('\\');
						}
						if (i >= 0) {
							text = toPath.substring(i + 1);
						} else {
							text = toPath;
						}
					}
					// The shared builder keeps the title, icon and ongoing flag set in
					// getNotificationBuilder, so each progress broadcast changes only the text and
					// the bar.
					NotificationCompat.Builder builder = getNotificationBuilder();
					Notification notification = builder.setContentText(text)
					.setProgress((int) total, (int) progress, false)
					.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.cydevia.lagupapinka.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cydevia.lagupapinka.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isTracked(fromUri))) {
					// The status is only set for a URI this service follows; the counter release
					// below has its own, different condition.
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
				}
				// A pending download is released even when the current file no longer tracks its URI:
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || isPending(fromUri))) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					// Same release rule as for a finished download: decrement, and at zero save if
					// changed and leave the foreground.
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						// Automatically save cache!
						saveIfChanged();

						// We're no longer needed:
						stopForeground(true);
					}
				}
			}
			if ("com.cydevia.lagupapinka.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cydevia.lagupapinka.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || cacheMap.isTracked(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.cydevia.lagupapinka.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// The message is passed in the file extra:
						Intent errorIntent = new Intent();
						// With a message present it goes in the FILE extra, while broadcastError
						// sends an empty FILE extra, so listeners cannot tell the URI from this
						// broadcast.
						errorIntent.setAction("com.cydevia.lagupapinka.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.cydevia.lagupapinka.extra.FILE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
				}
				// A pending download is released even when the current file no longer tracks its URI:
				if (fromUri != null && fromUri.length() > 0 && (forCurrentFile || isPending(fromUri))) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					// Lowers the counter once per failed download, mirroring the CANCELLED branch.
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						// Automatically save cache!
						saveIfChanged();

						// We're no longer needed:
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Non-null while registered; onCreate registers it only when null and onDestroy unregisters
	 * and clears it, so it is never registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Handles replies from AudioCacheSaver; only a reply whose FILENAME equals savingFileName
	 * counts, so replies for any other save are ignored. Each end of the save clears the marker
	 * and then loads a waiting queuedFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cydevia.lagupapinka.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.lagupapinka.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Only a successful save advances lastSaveTime; after a cancel or error
					// hasChanges stays true, so the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFileName = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						// loadFile clears queuedFile itself when it starts that load; clearing it
						// here as well covers the case where loadFile skipped it because the same
						// file is already loading.
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.cydevia.lagupapinka.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.lagupapinka.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.cydevia.lagupapinka.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.lagupapinka.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Handles replies from AudioCacheLoader in two modes chosen by MERGE_AND_DELETE: merging
	 * another file's map into the current one and deleting that file, or applying a normal load of
	 * the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cydevia.lagupapinka.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.lagupapinka.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
		            boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagupapinka.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Load the cache map and make it the current one, registered under the current cache file,
						// and then delete the file that was just loaded:
						boolean mergedAndDeleted = false;
						// The loaded map is looked up in the static registry under its own file
						// name; if it is absent nothing is merged, and the reply falls through the
						// remaining action checks without any broadcast.
						if (
							   filename != null
							&& filename.length() != 0
							&& !filename.equals(currentFile)
							) {
							AudioCacheMap cacheMap = getMap(filename);
								if (cacheMap != null) {
								cacheMap.deleteCallback = deleteCallback;
								cacheMap.statusListener = statusCallback;
								// No merge when the loaded map is already the current one or there
								// is no current map; otherwise the loaded map absorbs the current
								// map's values before replacing it.
								if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
									// Merge values from the current cache map with the newly loaded cache:
									cacheMap.merge(AudioCacheService.this.cacheMap);
								}
								AudioCacheService.this.cacheMap = cacheMap;
								// The loaded map is now registered under currentFile too, so the
								// registry holds it under both names until the removal below.
								registerMap(currentFile, AudioCacheService.this.cacheMap);
								
								// Delete file that was just loaded from disk:
								File file = getFileStreamPath(filename);
									// getFileStreamPath resolves the name inside the app's private
									// files directory; the delete runs in FileDeleteTask and its
									// result is ignored.
									final String path = file.getAbsolutePath();
								if (file.exists()) {
									// (This callback isn't used...)
									FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onComplete(boolean ok) {
	
										}
									});
									deleteFile.execute(path);
								}
								
								// Mark file as "not found" so that it isn't tried to be reloaded again:
								markNotFound(AudioCacheService.this, filename);
								
								// Remove the old map associated with its file from the list of
								// registered cache maps so that the memory is freed up:
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									// After this the map is reachable only under currentFile.
									cacheMaps.remove(filename);
								}
								
								mergedAndDeleted = true;
							}
						}
						// The change stamp makes hasChanges true, so the next saveIfChanged writes
						// the merged map to the current file.
						if (mergedAndDeleted) {
							// Set the last change time to now so that the current state of the cache is persisted (saved)
							// at the next save:
							lastChangeTime = System.currentTimeMillis();
							
							broadcastLoaded(filename);
							return;
						}
					} else {
						// Without merge, only a load of the current file is applied, and results
						// for other files only end their load.
						if (filename.equals(currentFile)) {
							// If the registry now holds a different map under this name, the
							// in-memory map's values are merged into it and it becomes current; if
							// it holds the same object, only the listeners are reattached.
							setCurrentFile(filename, true);
							if (filename.equals(queuedFile)) {
								queuedFile = "";
							}
							// Set the last change time to now so that the current state of the cache is persisted (saved)
							// at the next save:
							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);

							loadingFileName = "";
						} else if (filename.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}
			}
			if ("com.cydevia.lagupapinka.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.lagupapinka.extra.FILENAME");
	            // In merge mode the file is marked so it is not loaded again, and no error is
	            // reported; otherwise only the load being tracked reports an error.
	            boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagupapinka.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// Mark file as "not found" so that it isn't tried to be reloaded again:
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			// Cancels are matched against loadingFileName whatever the mode, so a merge load that
			// is cancelled is reported only if it is the tracked load.
			if ("com.cydevia.lagupapinka.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.lagupapinka.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			}
			if ("com.cydevia.lagupapinka.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.lagupapinka.extra.FILENAME");
	            boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagupapinka.extra.MERGE_AND_DELETE", false);
				// Errors of merge loads are dropped, and unlike FILE_NOT_FOUND the file is not
				// marked not found.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles replies from AudioCacheUpdater, started above for downloads finished under another
	 * cache file; the URI arrives in the KEY extra.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cydevia.lagupapinka.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.cydevia.lagupapinka.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.cydevia.lagupapinka.extra.PATH");
					
					// If "auto-play", execute pending intent...
		            boolean autoPlay = intent.getBooleanExtra("com.cydevia.lagupapinka.extra.AUTOPLAY", false);
					// Autoplay for another cache file's download is sent from here, since the
					// downloader receiver sends it only for the current file.
					if (autoPlay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagupapinka.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (final PendingIntent.CanceledException e) {
								
							}
						}
					}
					
					// A download of another file is released either here or in the downloader
					// receiver, whichever first finds it in the pending set; removing it from the
					// set makes the other see it as not pending, so the counter drops once.
					if (isPending(uri)) {
						// Remove from pending list:
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast downloaded message:
						broadcastDownloaded(uri, path);

						// Update number of active downloads:
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Automatically save cache!
							saveIfChanged();

							// We're no longer needed:
							stopForeground(true);
						}
					} else {
						// Not pending here, but still report the download:
						broadcastDownloaded(uri, path);
					}
				}
			}
			if ("com.cydevia.lagupapinka.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.cydevia.lagupapinka.extra.KEY");
				if (uri != null && uri.length() > 0) {
					// Only a pending URI lowers the counter, which keeps a cancel for a download
					// released elsewhere from decrementing twice.
					if (isPending(uri)) {
						// Remove from pending list:
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Automatically save cache!
							saveIfChanged();

							// We're no longer needed:
							stopForeground(true);
						}
					}
				}
			}
			if ("com.cydevia.lagupapinka.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.cydevia.lagupapinka.extra.KEY");
				if (uri != null && uri.length() > 0) {
					// Same rule as the cancel branch: release only what is still pending.
					if (isPending(uri)) {
						// Remove from pending list:
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Automatically save cache!
							saveIfChanged();

							// We're no longer needed:
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	// Private data:
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Milliseconds from System.currentTimeMillis; both start at 0, so there are no unsaved changes
	 * until a status change or a load stamps lastChangeTime.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Name of the file whose save or load is in progress, "" when idle; null until onCreate sets
	 * them, and used both to drop duplicate requests and to match replies.
	 */
	private String savingFileName, loadingFileName;
	private String queuedFile = "";
	/**
	 * URIs whose download has started and not yet been released; null whenever empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised once per download started in download() and lowered by the release branches of the
	 * receivers, never below 0.
	 */
	private int activeDownloads;
	
	// Shared data:
	String currentFile = "";
	
    /**
     * Attached to every map made current; each status change stamps lastChangeTime so the next
     * saveIfChanged writes it, then is broadcast and forwarded to the client listener if one is
     * set.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
    	@Override
		public void onStatusChanged(String uri, CacheItem.Status status) {
        	lastChangeTime = System.currentTimeMillis();
        	broadcastStatusChange(uri, status);
        	if (clientStatusListener != null) {
        		clientStatusListener.onStatusChanged(uri, status);
        	}
		}
    };
    
    /**
     * Reports the result of deletions started by a map: a DELETED broadcast on success, otherwise
     * an error message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteFinished(String uri, String path, boolean ok) {
			if (ok) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
    };

	/**
	 * Created at field initialisation; onCreate attaches the status listener and replaces it only
	 * if it is null or the shared EMPTY map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    
    private AudioCacheApi.StatusListener clientStatusListener;

	// Interface methods:

	@Override
	public boolean startDownload(String uri) {
		// A plain download request: not forced, no autoplay and no PendingIntent.
		return download(uri, false, false, null);
	}
    
	@Override
	public boolean deleteCachedFile(String uri) {
		// Returns false when there is no map, no URI, no storage or the item is not cached; true
		// means the request was accepted, and the outcome of a real file delete arrives later as a
		// broadcast.
		if (cacheMap == null || uri == null || uri.length() == 0 || !StorageUtils.isStorageAvailable()) {
			return false;
		}
		if (!cacheMap.isCached(uri)) {
			return false;
		}
		String path = cacheMap.getPath(uri);
		// With no recorded path there is nothing on disk to delete, and the map is left unchanged.
		if (path == null || path.length() == 0) {
			return true;
		}
		File file = new File(path);
		if (file.exists()) {
			FileDeleteTask deleteFile = new FileDeleteTask(new FileDeleteTask.Callback() {
				@Override
				public void onComplete(final boolean ok) {
					if (ok) {
						// The map is updated only after the file is really gone, so a failed
						// delete leaves the item cached.
						cacheMap.setCached(uri, false);
						cacheMap.setStatus(uri, CacheItem.Status.READY);
						broadcastDeleted(uri, path);
					} else {
						broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
					}
				}
			});
			deleteFile.execute(path);
		} else {
			// A cached entry whose file is already missing is reset at once, without a DELETED
			// broadcast.
			cacheMap.setCached(uri, false);
			cacheMap.setStatus(uri, CacheItem.Status.READY);
		}
		return true;
	}

	@Override
	public boolean download(String uri, boolean force, boolean autoPlay, final PendingIntent pendingIntent) {
		// Returns true when the URI is already pending, when a non-forced request finds the file
		// on disk, or when a download is started; false for a null or empty URI, no map, or
		// unavailable storage.
		if (isPending(uri)) {
			// Already downloading...
			return true;
		}
        
		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {
				// force skips the cache check; a cached entry whose file is missing also falls
				// through to a new download.
				if (!force && cacheMap.isCached(uri)) {
					String path = cacheMap.getPath(uri);
					// Make sure the file actually exists:
					File file = new File(path);
					if (file.exists()) {
						// Ok, we already have the file on disk, so just mark it as done:
						cacheMap.setStatus(uri, CacheItem.Status.READY);
						broadcastAlreadyInCache(uri, path);
						return true;
					}
				}
				if (StorageUtils.isStorageAvailable()) {
					cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
					File dir = new File(cacheMap.getDirectory());
					//noinspection ResultOfMethodCallIgnored
					dir.mkdirs();
					// TO_PATH below is read after setFilename, so it points at the name created
					// here.
					String filename = cacheMap.createFilename(uri);
					cacheMap.setFilename(uri, filename);
					Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					intent.putExtra("com.cydevia.lagupapinka.extra.FROM_URI", uri);
					intent.putExtra("com.cydevia.lagupapinka.extra.TO_PATH", cacheMap.getPath(uri));
					//noinspection SpellCheckingInspection
					intent.putExtra("com.cydevia.lagupapinka.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.cydevia.lagupapinka.extra.AUTOPLAY", autoPlay);
					// Stamps the current file so the downloader's broadcasts can be matched in
					// forCurrentFile, even if the current file changes before they arrive.
					intent.putExtra("com.cydevia.lagupapinka.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.cydevia.lagupapinka.extra.TIMESTAMP", System.currentTimeMillis());
					if (pendingIntent != null) {
						intent.putExtra("com.cydevia.lagupapinka.extra.AUTOPLAY_INTENT", pendingIntent);
					}
					// OVERWRITE false, the audio Accept header and the text/html entry are all
					// handed to FileDownloader with the request.
					intent.putExtra("com.cydevia.lagupapinka.extra.OVERWRITE", false);
		        	ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		        	//noinspection SpellCheckingInspection
					unacceptableMimeTypes.add("text/html");
		        	intent.putStringArrayListExtra("com.cydevia.lagupapinka.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		        	// Empty text clears the file name left on the shared builder by an earlier
		        	// progress update.
		        	Notification notification = getNotificationBuilder().setContentText("").build();

		        	// The counter and the foreground state are raised only for a download that starts,
		        	// since only its end lowers them.
		        	++activeDownloads;

		        	// Goes to the foreground before the downloader starts, and the URI is marked
		        	// pending so a repeated request returns early.
		        	startForeground(R.id.audio_download_notification, notification);
		        	startService(intent);
		        	addPending(uri);
		        	return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getCachePath(String uri) {
		if (cacheMap != null) {
			// Outside a map the path is "", and the same empty value is returned when there is no
			// map at all.
			return cacheMap.getPath(uri);
		}
		return "";
	}

	@Override
	public boolean isCached(String uri) {
		if (cacheMap != null) {
			return cacheMap.isCached(uri);
		}
		return false;
	}

	@Override
	public boolean isTracked(String uri) {
		if (cacheMap != null) {
			return cacheMap.isTracked(uri);
		}
		return false;
	}

	@Override
	public CacheItem getItem(String uri) {
		if (cacheMap != null) {
			return cacheMap.getItem(uri);
		}
		// A missing map yields CacheItem.empty() rather than null, so callers need no null check.
		return CacheItem.empty();
	}

	@Override
	public void setPinned(String uri, boolean pinned) {
		if (cacheMap != null) {
			// Pinning is stored through setCached, so pinned and cached share one flag in the map.
			cacheMap.setCached(uri, pinned);
		}
	}

	@Override
	public void setStatus(String uri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

	@Override
	public void setProgress2(String uri, int progress2) {
		if (cacheMap != null) {
			// Only the method name differs from the map call.
			cacheMap.setProgress(uri, progress2);
		}
	}

	@Override
	public void setStatusListener(AudioCacheApi.StatusListener listener) {
		// One client listener at a time; a later call replaces it and null removes it.
		clientStatusListener = listener;
	}

	// Helper methods:

	public static void registerMap(String filename, AudioCacheMap cacheMap) {
		if (
			   filename == null
			|| filename.length() == 0
			) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (cacheMaps == null) {
			return;
		}
		if (cacheMap != null) {
			cacheMaps.put(filename, cacheMap);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns the flag stored by markNotFound, and false for an empty name or a name never marked.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				return preferences.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Saves to currentFile only when something changed since the last successful save; with
	 * currentFile "" startSaver ignores the call.
	 */
	private void saveIfChanged() {
		if (hasChanges()) {
			saveFile(currentFile);
		}
	}

	/**
	 * Does nothing if this same file is already being saved; otherwise the map is registered under
	 * the name before the saver starts, so getMap(filename) returns it from then on.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (
			   filename == null
			|| filename.length() == 0
			|| cacheMap == null
			|| filename.equals(savingFileName)
			) {
			return;
		}
		Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		registerMap(filename, cacheMap);
		intent.putExtra("com.cydevia.lagupapinka.extra.FILENAME", filename);
		// Set before the service starts so the saver receiver can match the reply by name.
		savingFileName = filename;
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}

	public static AudioCacheMap getMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}
	
	/**
	 * Writes "notfound_" plus the name as true in the "AudioCacheService" preferences; apply()
	 * writes asynchronously, and isNotFound reads the same key.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	private boolean hasChanges() {
		// True only when a status change or load was stamped after the last successful save.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused by every notification update, on the "audio_cache" channel that
		// onCreate creates on API 26 and above.
		if (notificationBuilder == null) {
	        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	            .setContentTitle(getString(R.string.status_downloading))
	            .setCategory(NotificationCompat.CATEGORY_SERVICE)
	            .setSmallIcon(android.R.drawable.stat_sys_download)
	            .setTicker("")
	            .setOnlyAlertOnce(true)
	            .setOngoing(true)
	            .setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	private void addPending(String uri) {
		if (pendingDownloads == null) {
			// ArraySet keeps each URI at most once, so adding a URI twice is harmless.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}
	
	boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}
	
	void broadcastError() {
		// The FILE extra is "", so no file or URI is named.
		Intent intent = new Intent();
		intent.setAction("com.cydevia.lagupapinka.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydevia.lagupapinka.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.cydevia.lagupapinka.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries both the message and the URI, unlike broadcastError.
		intent.putExtra("com.cydevia.lagupapinka.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.cydevia.lagupapinka.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cydevia.lagupapinka.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydevia.lagupapinka.extra.FROM_URI", uri);
		intent.putExtra("com.cydevia.lagupapinka.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cydevia.lagupapinka.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydevia.lagupapinka.extra.FROM_URI", uri);
		intent.putExtra("com.cydevia.lagupapinka.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastCancelled(String uri) {
		Intent intent = new Intent();
		intent.setAction("com.cydevia.lagupapinka.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers pass a cache file name here, which goes in FILENAME.
		intent.putExtra("com.cydevia.lagupapinka.extra.FILENAME", uri);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cydevia.lagupapinka.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydevia.lagupapinka.extra.FROM_URI", uri);
		intent.putExtra("com.cydevia.lagupapinka.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.cydevia.lagupapinka.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydevia.lagupapinka.extra.FROM_URI", uri);
		intent.putExtra("com.cydevia.lagupapinka.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastStatusChange(String uri, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.cydevia.lagupapinka.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum constant name.
		intent.putExtra("com.cydevia.lagupapinka.extra.STATUS", status.name());
		intent.putExtra("com.cydevia.lagupapinka.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cydevia.lagupapinka.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydevia.lagupapinka.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.cydevia.lagupapinka.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cydevia.lagupapinka.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Without a registered map a fresh empty map becomes current, the previous map's values are
	 * not carried over, and a load is started; with one, that map is reused, and when load is true
	 * the previous map is merged into it. Example: setCurrentFile("a", false) with "a" registered
	 * only switches maps.
	 */
	void setCurrentFile(final String filename, final boolean load) {
		// Load cache map if not already done:
		AudioCacheMap cacheMap = getMap(filename);
		if (cacheMap == null) {
			this.cacheMap = new AudioCacheMap(deleteCallback);
			this.cacheMap.statusListener = statusCallback;
			registerMap(filename, this.cacheMap);
			loadFile(filename);
		} else {
			cacheMap.deleteCallback = deleteCallback;
			cacheMap.statusListener = statusCallback;
			if (load && this.cacheMap != null && cacheMap != this.cacheMap) {
				// Merge values from the current cache map with the newly loaded cache:
				cacheMap.merge(this.cacheMap);
			}
			this.cacheMap = cacheMap;
		}
		// currentFile changes last, after the map switch, so loadFile above still sees the
		// previous name in currentFile.
		currentFile = filename;
	}
	
    void saveFile(String filenameToSave) {
		// Always saves the current map, whatever file name is given.
		startSaver(filenameToSave, cacheMap);
    }

	void loadFile(String filenameToLoad) {
		// Ignores a null or empty name and a file that is already loading; uses startService, not
		// a foreground start.
		if (
			   filenameToLoad != null
			&& filenameToLoad.length() > 0
			&& !filenameToLoad.equals(loadingFileName)
			) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.cydevia.lagupapinka.extra.FILENAME", filenameToLoad);

			loadingFileName = filenameToLoad;
			startService(intent);
			// A queued load of the same file is covered by this one:
			if (filenameToLoad.equals(queuedFile)) {
				// A queued load of the same file is covered by this one, so it is cleared here.
				queuedFile = "";
			}
		}
	}
	
	// Service methods:
	
	@Override
    public IBinder onBind(Intent intent) {
        // Hands out the service itself through LocalBinder, so bound clients call the
        // AudioCacheApi methods directly.
        return new LocalBinder<>(this);
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
        // Notification channels exist only from API 26; the low-importance channel shows no badge,
        // lights or vibration and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	NotificationChannel mChannel = new NotificationChannel(
        		"audio_cache",
        		getString(R.string.audio_manager_notification_channel),
        		NotificationManager.IMPORTANCE_LOW
        		);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
    	}
        
        // Create audio cache map if not already done:
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
        	cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusCallback;
        
        // Each receiver is registered once and listens only for the actions its onReceive handles;
        // the saver and loader markers are reset as their receivers are registered.
        if (downloaderReceiver == null) {
	        IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.cydevia.lagupapinka.FileDownloader.broadcast.DOWNLOADED");
	        fileDownloaderIntentFilter.addAction("com.cydevia.lagupapinka.FileDownloader.broadcast.DOWNLOADING");
	        fileDownloaderIntentFilter.addAction("com.cydevia.lagupapinka.FileDownloader.broadcast.PROGRESS");
	        fileDownloaderIntentFilter.addAction("com.cydevia.lagupapinka.FileDownloader.broadcast.CANCELLED");
	        fileDownloaderIntentFilter.addAction("com.cydevia.lagupapinka.FileDownloader.broadcast.ERROR");
	        fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null) {
	        	broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderIntentFilter);
	        }
        }
        
        if (saverReceiver == null) {
	        IntentFilter audioCacheSaverIntentFilter = new IntentFilter("com.cydevia.lagupapinka.AudioCacheSaver.broadcast.SAVED");
	        audioCacheSaverIntentFilter.addAction("com.cydevia.lagupapinka.AudioCacheSaver.broadcast.CANCELLED");
	        audioCacheSaverIntentFilter.addAction("com.cydevia.lagupapinka.AudioCacheSaver.broadcast.ERROR");
	        audioCacheSaverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null) {
	        	broadcastManager.registerReceiver(saverReceiver, audioCacheSaverIntentFilter);
	            savingFileName = "";
	        }
        }
        
        if (loaderReceiver == null) {
	        IntentFilter audioCacheLoaderIntentFilter = new IntentFilter("com.cydevia.lagupapinka.AudioCacheLoader.broadcast.LOADED");
	        audioCacheLoaderIntentFilter.addAction("com.cydevia.lagupapinka.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	        audioCacheLoaderIntentFilter.addAction("com.cydevia.lagupapinka.AudioCacheLoader.broadcast.CANCELLED");
	        audioCacheLoaderIntentFilter.addAction("com.cydevia.lagupapinka.AudioCacheLoader.broadcast.ERROR");
	        audioCacheLoaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null) {
	        	broadcastManager.registerReceiver(loaderReceiver, audioCacheLoaderIntentFilter);
	        	loadingFileName = "";
	        }
        }
        
        if (updaterReceiver == null) {
	        IntentFilter updaterIntentFilter = new IntentFilter("com.cydevia.lagupapinka.AudioCacheUpdater.broadcast.SAVED");
	        updaterIntentFilter.addAction("com.cydevia.lagupapinka.AudioCacheUpdater.broadcast.CANCELLED");
	        updaterIntentFilter.addAction("com.cydevia.lagupapinka.AudioCacheUpdater.broadcast.ERROR");
	        updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        updaterReceiver = new AudioCacheUpdaterReceiver();
	        if (updaterReceiver != null) {
	        	broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
	        }
        }
    }
    
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper reply reaches a destroyed service; a save
        // started just below therefore has no one to receive its reply.
        if (downloaderReceiver != null) {
        	broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
        	broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before the final save so a save of the same file still in progress does not
            // block it.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
        	broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
        	broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
		// Automatically save cache!
		saveIfChanged();
        if (cacheMap != null) {
        	// The map may stay reachable through the static registry, so its callbacks are
        	// detached to stop it from calling back into this destroyed service.
        	cacheMap.statusListener = null;
        	cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {         
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, @SuppressWarnings({ "UnusedParameters", "RedundantSuppression" }) int flags, @SuppressWarnings({ "UnusedParameters", "RedundantSuppression" }) int startId) {
        String action = intent.getAction();
        // Dispatches on the intent's action; START and SET_ITEM do nothing, and an unknown action
        // does nothing either.
        if (action.equals("com.cydevia.lagupapinka.AudioCache.action.START")) {
        	// Nothing to do here...
        } else if (action.equals("com.cydevia.lagupapinka.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.cydevia.lagupapinka.extra.FILENAME");
			// Without a FILENAME extra the current file is used; if both are empty, saveFile
			// ignores the empty name.
			if (
				   (filename == null || filename.length() == 0)
				&& currentFile != null
				&& currentFile.length() > 0
				) {
				filename = currentFile;
			}
			// Example: ONLY_IF_CHANGED true and no change since the last save skips the save;
			// without that extra the save always runs.
			if (
				   !intent.getBooleanExtra("com.cydevia.lagupapinka.extra.ONLY_IF_CHANGED", false)
				|| hasChanges()
				) {
				saveFile(filename);
			}
		} else if (action.equals("com.cydevia.lagupapinka.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cydevia.lagupapinka.extra.FILENAME");
			if (
				   (filename == null || filename.length() == 0)
				&& currentFile != null
				&& currentFile.length() > 0
				) {
				filename = currentFile;
			}
			loadFile(filename);
		} else if (action.equals("com.cydevia.lagupapinka.AudioCache.action.SET_ITEM")) {
			// Nothing to do here...
		} else if (action.equals("com.cydevia.lagupapinka.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.cydevia.lagupapinka.extra.FROM_URI");
		    boolean overwrite = intent.getBooleanExtra("com.cydevia.lagupapinka.extra.OVERWRITE", false);
		    boolean autoPlay = intent.getBooleanExtra("com.cydevia.lagupapinka.extra.AUTOPLAY", false);
			final PendingIntent pendingIntent = intent.getParcelableExtra("com.cydevia.lagupapinka.extra.AUTOPLAY_INTENT");
			// OVERWRITE is passed as force, so true re-downloads even when the file is cached.
			download(uri, overwrite, autoPlay, pendingIntent);
		} else if (action.equals("com.cydevia.lagupapinka.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.cydevia.lagupapinka.extra.FROM_URI");
			deleteCachedFile(uri);
		}
        // START_NOT_STICKY: the system does not restart the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

	@Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
