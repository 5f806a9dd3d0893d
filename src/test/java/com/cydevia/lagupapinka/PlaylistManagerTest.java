/*
 * Tests the playlist manager end to end through ExampleHost. Each test sets the static loaded
 * playlist, runs SAVE, LOAD, EXPAND and CANCEL lines, then checks the broadcast replies in order
 * and the static state left behind. Files saved earlier in a test stay readable later in it, so a
 * SAVE then a LOAD of the same FILENAME round-trips a playlist. replies() consumes the host's
 * broadcast list, so each assertion sees only what arrived since the previous call.
 */
package com.cydevia.lagupapinka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends in TRACK_TYPES_RES_ID= with no value, so each caller appends the track type array; the
     * app's three arrays give the three tracks the expand test expects.
     */
    private static final String EXPAND = "Audio495704_PlaylistManager EXPAND FILES_RES_ID=@array/playlist_files TITLES_RES_ID=@array/playlist_titles"
            + " DESCRIPTIONS_RES_ID=@array/playlist_descriptions TRACK_TYPES_RES_ID=";

    private ExampleHost host;

    @Before
    public void setUp() {
        // A new host per test also resets LocalBroadcastManager, so no receiver from an earlier
        // test stays registered.
        host = new ExampleHost();
        // The loaded playlist is static and outlives a test.
        Audio495704_PlaylistManager.setLoadedPlaylist(null);
    }

    private static Playlist samplePlaylist() {
        // Id pl-1, name Morning, one track; subtitle is never set, so it is still null after a
        // round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl-1", "Morning");
        expander.title = "Morning songs";
        expander.description = "To wake up";
        return expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
    }

    /** The short names of the broadcasts since the last call, each with its STATUS when it has one. */
    private List<String> replies() {
        List<String> replies = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            // Playlist manager extras use their own key prefix, the same one run gives keys for
            // that class.
            String status = intent.getStringExtra("com.cydevia.lagupapinka.PlaylistManager.extra.STATUS");
            // Example: PLAYLIST_NOT_LOADED with STATUS STALE becomes "PLAYLIST_NOT_LOADED STALE";
            // broadcasts of other services keep their full action.
            replies.add(intent.getAction().replace("com.cydevia.lagupapinka.Audio495704.PlaylistManager.broadcast.", "") + (status == null ? "" : " " + status));
        }
        host.broadcasts.clear();
        return replies;
    }

    private static List<String> files(Playlist playlist) {
        List<String> files = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            // Joins the four track fields so two playlists compare by value with assertEquals.
            files.add(track.file + "|" + track.title + "|" + track.description + "|" + track.type);
        }
        return files;
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() throws Exception {
        Playlist saved = samplePlaylist();
        Audio495704_PlaylistManager.setLoadedPlaylist(saved);
        host.run("Audio495704_PlaylistManager SAVE FILENAME=morning.playlist");
        // Clearing before LOAD proves the asserted playlist came from the file and not from
        // memory.
        Audio495704_PlaylistManager.setLoadedPlaylist(null);
        host.run("Audio495704_PlaylistManager LOAD FILENAME=morning.playlist");

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), replies());
        Playlist loaded = Audio495704_PlaylistManager.getLoadedPlaylist();
        assertEquals("pl-1", loaded.id);
        assertEquals("Morning songs", loaded.title);
        assertNull(loaded.subtitle);
        assertEquals(files(saved), files(loaded));
        assertEquals(LoadStatus.FRESH, Audio495704_PlaylistManager.readStatus(host.app));
        // Loading also hands the same object to AudioService's static field.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingAndEmptyName() throws Exception {
        Audio495704_PlaylistManager.setLoadedPlaylist(samplePlaylist());
        host.run("Audio495704_PlaylistManager SAVE FILENAME=old.playlist");
        // Sleeps past the 10 ms max age, so the first LOAD finds the file stale while the 600000
        // ms one accepts it.
        Thread.sleep(20);
        host.run("Audio495704_PlaylistManager LOAD FILENAME=old.playlist MAX_AGE_MILLISECS=10");
        host.run("Audio495704_PlaylistManager LOAD FILENAME=old.playlist MAX_AGE_MILLISECS=600000");
        host.run("Audio495704_PlaylistManager LOAD FILENAME=none.playlist");
        // An empty FILENAME gives ERROR, not NOT_FOUND.
        host.run("Audio495704_PlaylistManager LOAD FILENAME=");

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), replies());
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        Audio495704_PlaylistManager.setLoadedPlaylist(samplePlaylist());
        // The sample had one track, yet the result holds only the three array tracks while keeping
        // name and description; SAVE_AFTER_EXPANDING=true adds the save and its broadcast.
        host.run(EXPAND + "@array/playlist_track_types SAVE_AFTER_EXPANDING=true FILENAME=long.playlist");

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), replies());
        assertEquals(LoadStatus.SAVED, Audio495704_PlaylistManager.readStatus(host.app));
        Playlist expanded = Audio495704_PlaylistManager.getLoadedPlaylist();
        assertEquals("Morning", expanded.name);
        assertEquals("To wake up", expanded.description);
        assertEquals(List.of("track01.mp3|Track 1|First track|audio", "track02.mp3|Track 2|Second track|audio", "track03.mp3|Track 3|Third track|audio"), files(expanded));
        assertSame(expanded, AudioService.playlist);

        host.run("Audio495704_PlaylistManager LOAD FILENAME=long.playlist");
        assertEquals(files(expanded), files(Audio495704_PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylistOrWithUnequalArrays() throws Exception {
        // No playlist is loaded, so both this EXPAND and the following SAVE fail.
        host.run(EXPAND + "@array/playlist_track_types");
        host.run("Audio495704_PlaylistManager SAVE FILENAME=x.playlist");
        Audio495704_PlaylistManager.setLoadedPlaylist(samplePlaylist());
        // The framework's phone types are more than the three tracks of the other arrays.
        host.run(EXPAND + "@android:array/phoneTypes");
        // Even with a playlist loaded, an empty FILENAME fails the save.
        host.run("Audio495704_PlaylistManager SAVE FILENAME=");

        assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), replies());
    }

    @Test
    public void cancelEndsTheInstancesLaterLoad() throws Exception {
        Audio495704_PlaylistManager.setLoadedPlaylist(samplePlaylist());
        host.run("Audio495704_PlaylistManager SAVE FILENAME=c.playlist");
        Audio495704_PlaylistManager.setLoadedPlaylist(null);
        // & stops the host from settling, so CANCEL and LOAD reach the same IntentService
        // instance. Without it, settle would destroy that instance and LOAD would run on a fresh
        // one.
        host.run("Audio495704_PlaylistManager CANCEL &");
        host.run("Audio495704_PlaylistManager LOAD FILENAME=c.playlist");
        assertEquals(List.of("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING"), replies());
        assertNull(Audio495704_PlaylistManager.getLoadedPlaylist());

        Audio495704_PlaylistManager.setLoadedPlaylist(samplePlaylist());
        host.run("Audio495704_PlaylistManager CANCEL &");
        host.run(EXPAND + "@array/playlist_track_types");
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), replies());
        // The cancel is also recorded in the status that readStatus returns.
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio495704_PlaylistManager.readStatus(host.app));
    }
}
