/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, and saving a playlist to private app
 * storage. Load, expand and save each record a LoadStatus both in a volatile field and in shared
 * preferences, so other components can poll it through readStatus and the isExpanding, isLoading
 * and isBusySaving helpers. Each outcome is reported by a local broadcast carrying the status,
 * filename or playlist id. The latest loaded or expanded playlist lives in a static field, so
 * expand and save act on whatever a load or an earlier expand left there. A CANCEL intent is
 * caught in onStartCommand on the main thread, which flags the current loader or expander while
 * the worker is still busy.
 */
package com.cydevia.lagupapinka;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio495704_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.cydevia.lagupapinka.Audio495704.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cydevia.lagupapinka.Audio495704.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cydevia.lagupapinka.Audio495704.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cydevia.lagupapinka.Audio495704.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent back to receivers; ERROR and PLAYLIST_NOT_LOADED carry
     * EXTRA_STATUS with the LoadStatus name, so receivers can tell the causes apart.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.cydevia.lagupapinka.Audio495704.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.cydevia.lagupapinka.Audio495704.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.cydevia.lagupapinka.Audio495704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.cydevia.lagupapinka.Audio495704.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.cydevia.lagupapinka.Audio495704.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "com.cydevia.lagupapinka.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cydevia.lagupapinka.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.cydevia.lagupapinka.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cydevia.lagupapinka.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.cydevia.lagupapinka.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cydevia.lagupapinka.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_DESCRIPTIONS_RES_ID = "com.cydevia.lagupapinka.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cydevia.lagupapinka.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cydevia.lagupapinka.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which setStatus stores the LoadStatus name for readStatus.
     */
    private static final String PLAYLIST_MANAGER_STATUS_PREFERENCES = "com.cydevia.lagupapinka.Audio495704.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_PREF_STATUS = "STATUS";

    /**
     * Default maximum age, 24 × 60 × 60 × 1000 ms, used by LOAD only when the intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives a service instance and other classes can reach it through
     * getLoadedPlaylist and setLoadedPlaylist; it is replaced only by a successful load or expand.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and each side must see the other's latest writes.
     */
    private volatile boolean cancelled;

    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Current loader and expander, kept so that a cancel or onDestroy can mark the operation in
     * progress as cancelled.
     */
    private volatile Playlist.PlaylistFile fileLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio495704_PlaylistManager() {
        super("Audio495704_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio495704_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Common prefix of this service's action strings, usable for matching its broadcasts.
     */
    public static String getActionPrefix() {
        return "com.cydevia.lagupapinka.Audio495704.PlaylistManager.";
    }

    // The status is also persisted so that other components can query it.
    private void setStatus(LoadStatus s) {
        status = s;

        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS_PREF_STATUS, s.name());
                // commit writes synchronously, so a readStatus right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the preferences or the key are absent, as before any status has been
        // written.
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PLAYLIST_MANAGER_STATUS_PREF_STATUS)) {
                status = LoadStatus.valueOf(sharedPreferences.getString(PLAYLIST_MANAGER_STATUS_PREF_STATUS, LoadStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        LoadStatus l = readStatus(contextWrapper);
        // EXPANDING counts as busy both for loading and for saving, since an expand can end with a
        // save.
        return l == LoadStatus.LOADING || l == LoadStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        LoadStatus l = readStatus(contextWrapper);
        return l == LoadStatus.SAVING || l == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled here, so stopping the service does not abort
        // a write; loads and pending or running expansions are cancelled.
        if (status != LoadStatus.SAVING && fileLoader != null && (fileLoader.state == Playlist.PlaylistFile.FileState.LOADING || fileLoader.state == Playlist.PlaylistFile.FileState.SAVING)) {
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is missing; createLoadIntent always
            // sets 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
            // A missing or empty filename skips the load and is reported as ERROR_LOADING.
            if (filename != null && "".equals(filename) == false) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked before the null test, so a cancelled load reports CANCELLED_LOADING
                // rather than PLAYLIST_NOT_LOADED.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status was left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING). It is
                // sent along so receivers can tell a stale file from a missing one.
                if (playlist == null) {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    return;
                }

                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published only after a successful load, so a failed load leaves the previous
                    // playlist in place.
                    loadedPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // The static field is read once, so later changes to it do not affect this expansion.
            Playlist sourcePlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            boolean saveAfterExpansion = false;

            if (sourcePlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is kept for the error broadcasts sent after the expansion attempt.
            final String sourcePlaylistId = sourcePlaylist.id;

            // Resource ids of the four string arrays that are passed together to addTracks.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int trackDescriptionsResId = intent.getIntExtra(EXTRA_TRACK_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still sets the flag; savePlaylist then reports ERROR_SAVING after
            // the expanded broadcast has been sent.
            if (!"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                saveAfterExpansion = true;

            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                expandedPlaylist = null;
                return;
            } else if (sourcePlaylist == null) {
                expandedPlaylist = null;
            } else {
                Resources res = getResources();
                if (res == null)
                    expandedPlaylist = null;
                else {
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                    if (playlistExpander == null)
                        expandedPlaylist = null;
                    else {
                        String[] filesArray = res.getStringArray(filesResId);
                        String[] titlesArray = res.getStringArray(titlesResId);
                        String[] descsArray = res.getStringArray(trackDescriptionsResId);
                        String[] typesArray = res.getStringArray(trackTypesResId);
                        // The source metadata is copied so that the expanded playlist keeps the
                        // same title, description, subtitle and artwork.
                        playlistExpander.title = sourcePlaylist.title;
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.subtitle = sourcePlaylist.subtitle;
                        playlistExpander.artwork = sourcePlaylist.artwork;

                        expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descsArray, typesArray)
                                .build();
                    }
                }
            }
            // A cancel that arrives during addTracks or build is caught here, before the null
            // check, so it reports CANCELLED_EXPANDING instead of ERROR_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                // AudioService is told first; then the shared playlist is replaced and
                // PLAYLIST_EXPANDED is broadcast.
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
            }
            if (expandedPlaylist != null) {
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = expandedPlaylist;
                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(playlistExpandedIntent);
            }
            // The save comes after the expanded broadcast; savePlaylist moves the status from
            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpansion)
                savePlaylist(expandedPlaylist, expandedFilename);

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is currently shared; a null playlist or a null or empty
            // filename becomes ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Loads the file through a PlaylistFile, then checks the file's timestamp against
     * maxAgeMillis. Returns null on failure, cancellation, staleness or a missing file, and leaves
     * the reason in status for the caller's broadcast. Example: with maxAgeMillis 86400000 and a
     * file stamped two days ago, ageMillis is 172800000, which exceeds the limit, so status
     * becomes STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        fileLoader = new Playlist.PlaylistFile();

        if (fileLoader != null) {
            try {
                // The time is taken before loading, so the load's own duration is not added to the
                // age.
                long timeMillis = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (fileLoader.state == Playlist.PlaylistFile.FileState.FAILED)
                    setStatus(LoadStatus.ERROR_LOADING);
                if (fileLoader.isCancelled() || (fileLoader.state == Playlist.PlaylistFile.FileState.FAILED))
                    return null;

                long ageMillis = timeMillis - fileLoader.timestamp;

                // A negative age means the timestamp is later than now, and it is treated as stale
                // too; maxAgeMillis 0 skips the whole check.
                if (maxAgeMillis > 0 && (ageMillis<0 || ageMillis > maxAgeMillis)) {
                    setStatus(LoadStatus.STALE);
                    return null;
                }

                Playlist p = new Playlist(fileLoader, this);
                setStatus(LoadStatus.FRESH);

                // AudioService is notified before the caller stores the playlist in loadedPlaylist
                // and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(p);

                return p;
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes the playlist to the app's private file storage through a PlaylistFile wrapper, ending
     * in SAVED with a PLAYLIST_SAVED broadcast or in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        fileLoader = new Playlist.PlaylistFile(playlist);

        if (fileLoader != null) {
            DataOutputStream os = null;
            try {
                // While in SAVING state, a cancel from onStartCommand can still overwrite the file
                // state, but onDestroy leaves it alone because status is SAVING.
                fileLoader.state = Playlist.PlaylistFile.FileState.SAVING;
                try {
                    os = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    fileLoader.write(os);
                    fileLoader.state = Playlist.PlaylistFile.FileState.SAVED;
                } catch (IOException ex) {
                    // Marks the file failed, then rethrows so the outer catch sets ERROR_SAVING
                    // and broadcasts.
                    fileLoader.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw ex;
                } finally {
                    // Flushes before closing, with close in its own finally so the stream is
                    // closed even if flushing throws; an exception here also reaches the outer
                    // catch.
                    if (os!=null) {
                        try {
                            os.flush();
                        } finally {
                            os.close();
                        }
                    }
                }

                setStatus(LoadStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename,null);
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would only
        // see CANCEL after the queued work had finished, so the cancel flags are set here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
