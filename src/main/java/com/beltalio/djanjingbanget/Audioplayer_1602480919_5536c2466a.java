/*
 * Gives PlayerActivity six info strings for infoText and builds its four per-item callbacks. Its
 * helpers are the unprefixed ItemTrackListener, TrackInfoCallback, TrackInfoFallback and
 * TrackInfoErrorNotifier classes.
 */
package com.beltalio.djanjingbanget;

/**
 * The player screen with this variant's own info fields and callbacks.
 */
public class Audioplayer_1602480919_5536c2466a extends PlayerActivity {

    String errorMessage;

    String itemTitle;
    String artist;
    String album;
    String genre;
    String notes;
    String path;
    boolean infoLoaded;

    @Override
    String infoText() {
        // This uses the same format as the genre-and-path variant, so the argument order must
        // match its placeholders.
        return getString(R.string.track_info_genre_path,
            itemTitle, artist, album, genre, notes, path);
    }

    @Override
    TrackResolver.ItemListener createItemListener(AudioItem item) {
        return new ItemTrackListener(this, item);
    }

    @Override
    InfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoErrorNotifier() {
        return new TrackInfoErrorNotifier(this);
    }
}
