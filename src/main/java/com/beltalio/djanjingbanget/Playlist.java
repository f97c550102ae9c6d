/*
 * Holds a playlist as plain public fields and a track list, with two nested helpers.
 * PlaylistLoader turns a playlist into a java.util.Properties file in the app's private storage
 * and back. Its LoaderState can be polled from another thread, and a cancel set from outside
 * outlives finish. PlaylistExpander is itself a Playlist: addTracks appends one AudioItem per
 * index of four parallel arrays, and build returns the same object. Only id and name are fixed at
 * construction; every other field starts as zero, false or "".
 */
package com.beltalio.djanjingbanget;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id, its name, the properties that the playlist managers carry from a summary
 * playlist into the expanded one, and its tracks.
 */
public class Playlist {
    /**
     * read passes whatever the file holds here, or null when the key is absent.
     */
    public final String id;
    public final String name;
    public String description = "";
    public long created;
    public int version;
    public long modified;
    public int currentIndex;
    public boolean repeat;
    public boolean shuffle;
    public String order = "";
    public int flags;
    public String options = "";
    public String extras = "";
    public String settings = "";
    public String artworkUrl = "";
    public String author = "";
    public String genre = "";
    public String creator = "";
    public String info = "";
    public String annotation = "";
    public String image = "";
    public String category = "";
    public String artwork = "";
    public String groupName = "";
    public String groupId = "";
    public String groupType = "";
    public boolean groupFlag;
    public String metadata = "";
    /**
     * Final, so callers and addTracks add to this one list in place.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from the app's files (new PlaylistLoader()) or saves one there
     * (new PlaylistLoader(playlist)). The file is a properties file: the playlist's fields, the
     * time it was saved, and the tracks as track.N.url, .title, .description and .type.
     */
    public static class PlaylistLoader {
        /**
         * The state is READY before any call, LOADING or SAVING while working, DONE or FAILED
         * afterwards, and CANCELLED only when set from outside.
         */
        public enum LoaderState { READY, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread while the worker thread loads or saves. */
        public volatile LoaderState state = LoaderState.READY;
        /** The time the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Given by the constructor for save, or replaced by load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the app has no such file, and IOException when the
         * file cannot be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            Properties properties = new Properties();
            // A missing file throws FileNotFoundException, an IOException, which is rethrown
            // unchanged after the state is set to FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
                // A missing or non-numeric count throws NumberFormatException, a RuntimeException
                // that the handler below turns into an IOException; for example, a file with no
                // tracks key fails this way.
                playlist = read(properties);
                // timestamp has no default, so a file without it fails even though playlist has
                // already been replaced by the one read.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (RuntimeException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + " is not a playlist file", e);
            }
            finish();
        }

        /** Writes the playlist and the time it is saved, which load reads back into timestamp. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // Taken before writing, so timestamp is the time of the save call, not of the finished
            // write.
            timestamp = System.currentTimeMillis();
            Properties properties = write(playlist);
            properties.setProperty("timestamp", String.valueOf(timestamp));
            // MODE_PRIVATE replaces any existing file with this content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        /** Gives the playlist that load read. */
        public Playlist createPlaylist(Context context) {
            // Returns null for a loader made without a playlist until load succeeds; context is
            // not used.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        // A cancel that came in while loading or saving stays.
        private void finish() {
            // A FAILED state never reaches this point, because the failing paths throw before
            // calling finish.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        private static Properties write(Playlist playlist) {
            Properties p = new Properties();
            // Properties is a Hashtable, so a null id, name or string field throws
            // NullPointerException here. The "" defaults keep the other string fields non-null.
            p.setProperty("id", playlist.id);
            p.setProperty("name", playlist.name);
            p.setProperty("description", playlist.description);
            p.setProperty("created", String.valueOf(playlist.created));
            p.setProperty("version", String.valueOf(playlist.version));
            p.setProperty("modified", String.valueOf(playlist.modified));
            p.setProperty("currentIndex", String.valueOf(playlist.currentIndex));
            p.setProperty("repeat", String.valueOf(playlist.repeat));
            p.setProperty("shuffle", String.valueOf(playlist.shuffle));
            p.setProperty("order", playlist.order);
            p.setProperty("flags", String.valueOf(playlist.flags));
            p.setProperty("options", playlist.options);
            p.setProperty("extras", playlist.extras);
            p.setProperty("settings", playlist.settings);
            p.setProperty("artworkUrl", playlist.artworkUrl);
            p.setProperty("author", playlist.author);
            p.setProperty("genre", playlist.genre);
            p.setProperty("creator", playlist.creator);
            p.setProperty("info", playlist.info);
            p.setProperty("annotation", playlist.annotation);
            p.setProperty("image", playlist.image);
            p.setProperty("category", playlist.category);
            p.setProperty("artwork", playlist.artwork);
            p.setProperty("groupName", playlist.groupName);
            p.setProperty("groupId", playlist.groupId);
            p.setProperty("groupType", playlist.groupType);
            p.setProperty("groupFlag", String.valueOf(playlist.groupFlag));
            p.setProperty("metadata", playlist.metadata);
            // The count tells read how many track.N groups to read. For three tracks this writes
            // tracks=3 and keys track.0.* to track.2.*.
            p.setProperty("tracks", String.valueOf(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                AudioItem track = playlist.tracks.get(i);
                p.setProperty("track." + i + ".url", track.url);
                p.setProperty("track." + i + ".title", track.title);
                p.setProperty("track." + i + ".description", track.description);
                // trackType is stored under the key "type".
                p.setProperty("track." + i + ".type", track.trackType);
            }
            return p;
        }

        private static Playlist read(Properties p) {
            Playlist playlist = new Playlist(p.getProperty("id"), p.getProperty("name"));
            playlist.description = p.getProperty("description", "");
            // Numeric fields default to "0" when the key is missing, but a value that is present
            // and not a number still throws.
            playlist.created = Long.parseLong(p.getProperty("created", "0"));
            playlist.version = Integer.parseInt(p.getProperty("version", "0"));
            playlist.modified = Long.parseLong(p.getProperty("modified", "0"));
            playlist.currentIndex = Integer.parseInt(p.getProperty("currentIndex", "0"));
            // parseBoolean gives false for a missing key and for any text other than "true" in any
            // case.
            playlist.repeat = Boolean.parseBoolean(p.getProperty("repeat"));
            playlist.shuffle = Boolean.parseBoolean(p.getProperty("shuffle"));
            playlist.order = p.getProperty("order", "");
            playlist.flags = Integer.parseInt(p.getProperty("flags", "0"));
            playlist.options = p.getProperty("options", "");
            playlist.extras = p.getProperty("extras", "");
            playlist.settings = p.getProperty("settings", "");
            playlist.artworkUrl = p.getProperty("artworkUrl", "");
            playlist.author = p.getProperty("author", "");
            playlist.genre = p.getProperty("genre", "");
            playlist.creator = p.getProperty("creator", "");
            playlist.info = p.getProperty("info", "");
            playlist.annotation = p.getProperty("annotation", "");
            playlist.image = p.getProperty("image", "");
            playlist.category = p.getProperty("category", "");
            playlist.artwork = p.getProperty("artwork", "");
            playlist.groupName = p.getProperty("groupName", "");
            playlist.groupId = p.getProperty("groupId", "");
            playlist.groupType = p.getProperty("groupType", "");
            playlist.groupFlag = Boolean.parseBoolean(p.getProperty("groupFlag"));
            playlist.metadata = p.getProperty("metadata", "");
            // There is no default here, so a file without a tracks key fails to load.
            int count = Integer.parseInt(p.getProperty("tracks"));
            for (int i = 0; i < count; i++) {
                AudioItem track = new AudioItem();
                // A missing track key gives a track with "" in that field rather than fewer
                // tracks.
                track.url = p.getProperty("track." + i + ".url", "");
                track.title = p.getProperty("track." + i + ".title", "");
                track.description = p.getProperty("track." + i + ".description", "");
                track.trackType = p.getProperty("track." + i + ".type", "");
                playlist.tracks.add(track);
            }
            return playlist;
        }
    }

    /**
     * Builds the expanded playlist: the id, name and properties of the summary it is given (the
     * managers set them on the expander), and one track per entry of the arrays passed to
     * addTracks.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * These flags are volatile so a thread that polls or cancels sees the writes made by the
         * thread running addTracks.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /** Adds one track per entry of files; a cancel stops it before the next track. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // pending becomes false on the first call and never goes back to true.
            pending = false;
            running = true;
            // files sets the count, and the other three arrays must be at least as long or
            // ArrayIndexOutOfBoundsException is thrown. With 5 files and a cancel arriving just
            // after the second track is added, the check at i=2 stops the loop and tracks gains 2.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem track = new AudioItem();
                track.url = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.trackType = trackTypes[i];
                tracks.add(track);
            }
            // running is reset after a cancel too, so isCancelled is what tells a pass cut short
            // from a full one.
            running = false;
            return this;
        }

        public Playlist build() {
            // No copy is made: the result is this expander, and later addTracks calls change it.
            return this;
        }

        public void cancel() {
            // Only sets the flag; addTracks checks it before each track, and nothing clears it.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
