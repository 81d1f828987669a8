package com.dormeria.lagu_tiktok_2020_lengkap;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id and title, the settings that the playlist managers carry over when they
 * expand it, and its tracks.
 */
public class Playlist {

    public final String id;
    public final String title;

    public int filesResource;
    public int titlesResource;
    public int descriptionsResource;
    public int trackTypesResource;

    public String description;
    public String artwork;
    public String author;
    public String copyright;

    public boolean autoRepeat;
    public boolean shuffle;
    public int expectedItemCount;
    /**
     * The track playing, or to play next; AudioService moves it on.
     */
    public int currentIndex;

    public final List<AudioItem> tracks;

    /**
     * An incomplete playlist: an id and a title, no tracks.
     */
    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.tracks = new ArrayList<>();
    }

    private Playlist(Playlist source) {
        this(source.id, source.title);
        filesResource = source.filesResource;
        titlesResource = source.titlesResource;
        descriptionsResource = source.descriptionsResource;
        trackTypesResource = source.trackTypesResource;
        description = source.description;
        artwork = source.artwork;
        author = source.author;
        copyright = source.copyright;
        autoRepeat = source.autoRepeat;
        shuffle = source.shuffle;
        expectedItemCount = source.expectedItemCount;
        currentIndex = source.currentIndex;
        tracks.addAll(source.tracks);
    }

    /**
     * Gathers a playlist's settings and tracks, then builds it. A cancel, from another thread,
     * stops the tracks being added.
     */
    public static class PlaylistBuilder extends Playlist {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;

        public PlaylistBuilder(String id, String title) {
            super(id, title);
        }

        /**
         * Adds a track for each file, with the title, description and track type at the same index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            moveTo(State.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled
         */
        public Playlist build() {
            moveTo(State.DONE);
            return isCancelled() ? null : new Playlist(this);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private synchronized void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }
    }

    /**
     * A playlist file in the app's private files, in java.util.Properties' text format: the time
     * it was written, the playlist's id, title and settings, and its tracks. readHeader() reads the
     * file and its time, readPlaylist() the playlist; write() writes one.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a read.
         */
        public volatile LoadState state = LoadState.PENDING;

        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;

        private final Playlist playlist;
        private Properties properties;

        /**
         * A file to read.
         */
        public PlaylistFile() {
            this(null);
        }

        /**
         * A file to write the given playlist to.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A file without a readable timestamp leaves this
         * failed; a cancelled one is not read.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read
         */
        public void readHeader(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            moveTo(LoadState.READING);
            Properties read = new Properties();
            try (FileInputStream in = context.openFileInput(filename)) {
                read.load(in);
            }
            try {
                timestamp = Long.parseLong(read.getProperty("timestamp"));
            } catch (NumberFormatException e) {
                moveTo(LoadState.FAILED);
                return;
            }
            properties = read;
            moveTo(LoadState.PENDING);
        }

        /**
         * Reads the playlist whose header readHeader() read.
         *
         * @return the playlist, or null when cancelled
         * @throws IOException when a number in the file can't be read
         */
        public Playlist readPlaylist(Context context) throws IOException {
            moveTo(LoadState.READING);
            PlaylistBuilder builder = new PlaylistBuilder(properties.getProperty("id"), properties.getProperty("title"));
            try {
                builder.filesResource = readInt("filesResource");
                builder.titlesResource = readInt("titlesResource");
                builder.descriptionsResource = readInt("descriptionsResource");
                builder.trackTypesResource = readInt("trackTypesResource");
                builder.expectedItemCount = readInt("expectedItemCount");
                builder.currentIndex = readInt("currentIndex");
                int count = readInt("tracks");
                for (int i = 0; i < count && !isCancelled(); i++) {
                    String track = "track." + i + ".";
                    builder.tracks.add(new AudioItem(properties.getProperty(track + "path"),
                            properties.getProperty(track + "name"), properties.getProperty(track + "description"),
                            properties.getProperty(track + "trackType")));
                }
            } catch (NumberFormatException e) {
                moveTo(LoadState.FAILED);
                throw new IOException(e);
            }
            builder.description = properties.getProperty("description");
            builder.artwork = properties.getProperty("artwork");
            builder.author = properties.getProperty("author");
            builder.copyright = properties.getProperty("copyright");
            builder.autoRepeat = Boolean.parseBoolean(properties.getProperty("autoRepeat"));
            builder.shuffle = Boolean.parseBoolean(properties.getProperty("shuffle"));
            if (isCancelled()) {
                return null;
            }
            moveTo(LoadState.DONE);
            return builder.build();
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            moveTo(LoadState.WRITING);
            Properties written = new Properties();
            put(written, "timestamp", System.currentTimeMillis());
            put(written, "id", playlist.id);
            put(written, "title", playlist.title);
            put(written, "filesResource", playlist.filesResource);
            put(written, "titlesResource", playlist.titlesResource);
            put(written, "descriptionsResource", playlist.descriptionsResource);
            put(written, "trackTypesResource", playlist.trackTypesResource);
            put(written, "description", playlist.description);
            put(written, "artwork", playlist.artwork);
            put(written, "author", playlist.author);
            put(written, "copyright", playlist.copyright);
            put(written, "autoRepeat", playlist.autoRepeat);
            put(written, "shuffle", playlist.shuffle);
            put(written, "expectedItemCount", playlist.expectedItemCount);
            put(written, "currentIndex", playlist.currentIndex);
            put(written, "tracks", playlist.tracks.size());
            for (int i = 0; i < playlist.tracks.size(); i++) {
                AudioItem item = playlist.tracks.get(i);
                String track = "track." + i + ".";
                put(written, track + "path", item.path);
                put(written, track + "name", item.name);
                put(written, track + "description", item.description);
                put(written, track + "trackType", item.trackType);
            }
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                written.store(out, "playlist");
            }
            moveTo(LoadState.DONE);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        private int readInt(String key) {
            return Integer.parseInt(properties.getProperty(key, "0"));
        }

        private synchronized void moveTo(LoadState next) {
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }

        private static void put(Properties properties, String key, Object value) {
            if (value != null) {
                properties.setProperty(key, String.valueOf(value));
            }
        }
    }
}
