package com.beltalio.djanjingbanget;

/**
 * The player screen with this variant's own info fields and callbacks. No anonymous or inner
 * classes here: their binary names would clash with the $16..$19 classes.
 */
public class Audioplayer_1602480918_6e12552544 extends PlayerActivity {

    String failedItemId;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean infoDialogPending;

    static void access$3300(Audioplayer_1602480918_6e12552544 a, AudioItem item, ResolvedTrack resolvedTrack) {
        a.onTrackResolved(item, resolvedTrack);
    }

    static void access$5300(Audioplayer_1602480918_6e12552544 a) {
        a.cancelTrackInfoTimeout();
    }

    static void access$5100(Audioplayer_1602480918_6e12552544 a) {
        a.adjustShowAlbum();
    }

    static void access$5500(Audioplayer_1602480918_6e12552544 a) {
        a.freeResolvedObjects();
    }

    @Override
    String infoText() {
        return getString(R.string.track_info_year_description,
            infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    @Override
    TrackResolver.ItemListener createItemListener(AudioItem item) {
        return new ItemResolveListener(this, item);
    }

    @Override
    InfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorNotifier() {
        return new TrackInfoErrorRunnable(this);
    }
}
