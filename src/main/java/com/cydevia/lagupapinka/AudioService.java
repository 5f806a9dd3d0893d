/*
 * Holds in a volatile static field the latest playlist that was loaded or expanded, so every
 * thread sees it; each callback simply replaces the previous one.
 */
package com.cydevia.lagupapinka;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only keeps the
 * playlist that playback would use.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
