/*
 * Holds a playlist whose track list is read-only once built and moves it to and from a private app
 * file. Builder collects tracks from parallel string arrays and copies them into a Playlist.
 * Serializer writes a timestamp, the six optional fields and the tracks in a fixed order, and
 * reads them back in the same order. Both can be stopped from another thread through volatile
 * flags, and Serializer reports through state how far it got.
 */
package com.talrotix.djbadliar;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String artwork;
    public final String artist;
    public final String album;
    public final List<AudioItem> tracks;

    Playlist(String id, String title, String description, String artwork, String artist, String album,
             List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artwork = artwork;
        this.artist = artist;
        this.album = album;
        // The list is wrapped, not copied; Builder and Serializer both pass a list nothing else
        // holds.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * A presence flag before each value lets null survive a round trip; writeUTF limits a value to
     * 65535 encoded bytes.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Reads and writes a playlist as the app's private file of a given name. Setting state to
     * CANCELLED from another thread stops a read or write under way.
     */
    public static class Serializer {

        public enum State {
            IDLE, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so a CANCELLED set from another thread is seen by the loops that check it.
         */
        public volatile State state = State.IDLE;
        /** When the playlist was written. */
        public long timestamp;
        /**
         * Given by the second constructor for write, or set by read.
         */
        private Playlist playlist;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * A cancel given before the work starts wins: the call does nothing and state stays
         * CANCELLED.
         */
        private boolean begin(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * Changes state only if it still holds from, so a cancel that came in during the work is
         * kept rather than overwritten by DONE or FAILED.
         */
        private void end(State from, State to) {
            if (state == from) {
                state = to;
            }
        }

        /**
         * A missing file is a FileNotFoundException; content that can't be read makes
         * hasFailed() true.
         */
        public void read(Context context, String filename) throws IOException {
            if (!begin(State.READING)) {
                return;
            }
            // Opened before the try, so the FileNotFoundException for a missing file goes to the
            // caller instead of setting FAILED.
            DataInputStream in = new DataInputStream(context.openFileInput(filename));
            try {
                // Fields come back in the order write put them: timestamp, id, title, description,
                // artwork, artist, album, count, then four strings per track.
                timestamp = in.readLong();
                String id = readString(in);
                String title = readString(in);
                String description = readString(in);
                String artwork = readString(in);
                String artist = readString(in);
                String album = readString(in);
                int count = in.readInt();
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                // A cancel stops the loop early; the tracks read so far still go into the
                // playlist.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // Java evaluates arguments left to right, so the four reads fill title, url,
                    // description and type, matching write's order.
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = new Playlist(id, title, description, artwork, artist, album, tracks);
                end(State.READING, State.DONE);
            } catch (IOException e) {
                // Any IOException, including the EOFException of a truncated file, is caught here
                // and shows only through hasFailed().
                end(State.READING, State.FAILED);
            } finally {
                in.close();
            }
        }

        /**
         * A cancelled write leaves the file as it was.
         */
        public void write(Context context, String filename) throws IOException {
            if (!begin(State.WRITING)) {
                return;
            }
            // Data goes to a side file first, so the named file changes only through the rename
            // below.
            String partName = filename + ".part";
            timestamp = System.currentTimeMillis();
            DataOutputStream out = new DataOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE));
            try {
                out.writeLong(timestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.artwork);
                writeString(out, playlist.artist);
                writeString(out, playlist.album);
                // The count is written before the loop, so a cancelled loop leaves fewer tracks
                // than it says; that side file is deleted below, never renamed.
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    if (isCancelled()) {
                        break;
                    }
                    writeString(out, track.title);
                    writeString(out, track.url);
                    writeString(out, track.description);
                    writeString(out, track.type);
                }
            } finally {
                out.close();
            }
            File part = context.getFileStreamPath(partName);
            if (isCancelled()) {
                part.delete();
            } else if (!part.renameTo(context.getFileStreamPath(filename))) {
                end(State.WRITING, State.FAILED);
                throw new IOException("Unable to write " + filename);
            }
            // After a cancel this changes nothing, leaving CANCELLED.
            end(State.WRITING, State.DONE);
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist from its details and string arrays of tracks. cancel() from another
     * thread makes a build under way end cancelled.
     */
    public static class Builder {
        private final String id;
        private final String title;
        public String description;
        public String artwork;
        public String artist;
        public String album;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * These flags are volatile so another thread can watch them or cancel while a build runs.
         */
        private volatile boolean addingTracks;
        private volatile boolean building;
        private volatile boolean cancelled;

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Each array must be at least as long as files; element i of every array becomes track i,
         * so files of length 3 give three tracks titled titles[0] to titles[2]. A cancel stops
         * adding and keeps the tracks added so far.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addingTracks = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            addingTracks = false;
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            building = true;
            Playlist playlist = cancelled ? null
                    : new Playlist(id, title, description, artwork, artist, album, new ArrayList<AudioItem>(tracks));
            building = false;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isAddingTracks() {
            return addingTracks;
        }

        public boolean isBuilding() {
            return building;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
