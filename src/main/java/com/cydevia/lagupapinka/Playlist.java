/*
 * Holds a playlist's texts and track list, and offers two ways to fill one. PlaylistFile reads and
 * writes a binary form in a private file; PlaylistExpander builds a playlist from parallel track
 * arrays. Both keep a volatile state that another thread can set to CANCELLED, which is checked
 * between tracks, and only a finished, uncancelled run hands out its playlist. Every string is
 * stored as a presence flag followed by UTF text, so nulls survive a round trip.
 */
package com.cydevia.lagupapinka;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name and texts, and its tracks.
 */
public class Playlist {
    /**
     * Its fields are final, and only code in this package can create tracks.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    /**
     * The reference is final, but the list itself is public and mutable.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used only by load and PlaylistExpander, which fill in the fields themselves.
     */
    private Playlist() {
    }

    /**
     * The playlist that the file loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Requires a file that finished a load or was built with a playlist; otherwise
        // file.playlist is null.
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        description = loaded.description;
        subtitle = loaded.subtitle;
        artwork = loaded.artwork;
        // The Track objects are shared with the source playlist; their fields are final.
        tracks.addAll(loaded.tracks);
    }

    /**
     * A playlist in one of the app's private files: the time it was written, the playlist's texts
     * and its tracks.
     */
    public static class PlaylistFile {
        public enum FileState {
            NEW,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        // Set from other threads to cancel.
        public volatile FileState state = FileState.NEW;
        /**
         * Set by load from the file, and by write to the time it wrote.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A cancel stops the load
         * between tracks.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The order here must match write exactly: timestamp, six strings, track count,
                // then four strings per track.
                timestamp = in.readLong();
                Playlist loaded = new Playlist();
                loaded.id = readString(in);
                loaded.name = readString(in);
                loaded.title = readString(in);
                loaded.description = readString(in);
                loaded.subtitle = readString(in);
                loaded.artwork = readString(in);
                for (int count = in.readInt(); count > 0; count--) {
                    // On cancel, load returns at once without setting playlist or LOADED, so any
                    // earlier playlist stays in place.
                    if (isCancelled()) {
                        return;
                    }
                    loaded.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                // Assigned only after every track is read, so a failed or cancelled load never
                // exposes a partial playlist.
                playlist = loaded;
            } catch (IOException e) {
                // A cancel that races with an I/O error keeps the CANCELLED state, while the
                // exception still propagates.
                if (!isCancelled()) {
                    state = FileState.FAILED;
                }
                throw e;
            }
            // Reached only after a full read; a cancel that arrives after the loop still wins over
            // LOADED.
            if (!isCancelled()) {
                state = FileState.LOADED;
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            // The written time is also kept in timestamp. A playlist must be present, from the
            // second constructor or a finished load.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.title);
            writeString(out, playlist.description);
            writeString(out, playlist.subtitle);
            writeString(out, playlist.artwork);
            // The size is written ahead of the tracks, matching the count that load reads first.
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            // A false flag means the string was null and no UTF data follows.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // writeUTF throws on null, hence the flag; a string longer than 65535 encoded bytes
            // throws UTFDataFormatException.
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }
    }

    /**
     * Builds a playlist from the source's id, name and texts, and tracks given as four arrays with
     * one entry per track.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING,
            EXPANDING,
            EXPANDED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so that a cancel from another thread is seen by the addTracks loop and by
         * build.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;
        /**
         * Filled across addTracks calls and returned by build as this same object.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Arrays of different lengths fail the expansion.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, later calls add nothing.
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.EXPANDING;
            // Lengths of 2, 2, 2 and 1 set FAILED before any track from this call is added.
            if (files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
                state = ExpandState.FAILED;
                return this;
            }
            // A cancel in mid-loop stops adding but keeps the tracks already added; build then
            // returns null anyway.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * The playlist, or null when the expansion was cancelled or failed.
         */
        public Playlist build() {
            // The texts are copied in only here, so they may be set at any time before build.
            if (isCancelled() || state == ExpandState.FAILED) {
                return null;
            }
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            state = ExpandState.EXPANDED;
            return playlist;
        }
    }
}
