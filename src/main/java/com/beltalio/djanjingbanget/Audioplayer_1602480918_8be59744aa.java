package com.beltalio.djanjingbanget;

/**
 * The player screen with this variant's own info fields and callbacks. No anonymous or inner
 * classes here: their binary names would clash with the $16..$19 classes.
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
        return getString(R.string.track_info_genre_path,
            infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    @Override
    TrackResolver.ItemListener createItemListener(AudioItem item) {
        return new Audioplayer_1602480918_8be59744aa$16(this, item);
    }

    @Override
    InfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1602480918_8be59744aa$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1602480918_8be59744aa$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorNotifier() {
        return new Audioplayer_1602480918_8be59744aa$19(this);
    }
}
