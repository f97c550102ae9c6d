package com.beltalio.djanjingbanget;

/**
 * Told by the playlist managers about each playlist they load or expand; it keeps the one it was
 * given last.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The managers pass the expanded playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
