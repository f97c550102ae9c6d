/*
 * Holds the info strings that its TrackInfoCallback and TrackInfoFallback fill before they set
 * trackInfoReady and show dialog 2. It also holds errorMessage, which its ItemTrackListener sets
 * for error codes -1 and -3, and it hands PlayerActivity one instance of each helper per item.
 */
package com.beltalio.djanjingbanget;

/**
 * The player screen with this variant's own info fields and callbacks.
 */
public class Audioplayer_1602480918_8be59744aa extends PlayerActivity {

    String errorMessage;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean trackInfoReady;

    @Override
    String infoText() {
        // The argument order must match the placeholders of track_info_genre_path.
        return getString(R.string.track_info_genre_path,
            infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    @Override
    TrackResolver.ItemListener createItemListener(AudioItem item) {
        return new Audioplayer_1602480918_8be59744aa_ItemTrackListener(this, item);
    }

    @Override
    InfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1602480918_8be59744aa_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1602480918_8be59744aa_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoErrorNotifier() {
        return new Audioplayer_1602480918_8be59744aa_TrackInfoErrorNotifier(this);
    }
}
