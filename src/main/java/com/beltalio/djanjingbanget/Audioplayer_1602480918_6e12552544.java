/*
 * Gives PlayerActivity six info strings for infoText and builds its four per-item callbacks, each
 * bound to this activity and, where one applies, to the item.
 */
package com.beltalio.djanjingbanget;

/**
 * The player screen with this variant's own info fields and callbacks.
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

    @Override
    String infoText() {
        // The fields are passed by position, so their order must match the placeholders of
        // track_info_year_description.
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
