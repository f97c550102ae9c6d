/*
 * Fills in the player screen's hooks for one variant: dialog 2's text is built from title, artist,
 * album, year, comment and url. Each factory method returns a new helper holding this activity,
 * and those helpers write the package-private fields below directly before showing dialog 2, whose
 * text infoText then reads.
 */
package com.beltalio.djanjingbanget;

/**
 * The player screen with this variant's own info fields and callbacks.
 */
public class Audioplayer_1602480922_993697f396 extends PlayerActivity {

    /**
     * Set by the item listener's onError, only for error codes -3 and -1.
     */
    String trackInfoMessage;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoUrl;
    /**
     * Set to true by the info callback and by the fallback, just before each shows dialog 2.
     */
    boolean trackInfoDialogShown;

    @Override
    String infoText() {
        return getString(R.string.track_info_year_url,
            infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoUrl);
    }

    @Override
    TrackResolver.ItemListener createItemListener(AudioItem item) {
        return new Audioplayer_1602480922_993697f396_ItemTrackListener(this, item);
    }

    @Override
    InfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1602480922_993697f396_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1602480922_993697f396_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoErrorNotifier() {
        return new Audioplayer_1602480922_993697f396_TrackInfoErrorNotifier(this);
    }
}
