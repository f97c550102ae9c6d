/*
 * Its TrackInfoCallback and TrackInfoFallback fill these strings: mTitle from item.title, artist,
 * album and description from the TrackInfo (blank when absent), an always blank mLabel, and
 * mStationName from item.stationName. Both then set mInfoShown and show dialog 2. Its
 * ItemTrackListener stores mErrorMessage for codes -1 and -3.
 */
package com.beltalio.djanjingbanget;

/**
 * The player screen with this variant's own info fields and callbacks.
 */
public class Audioplayer_1602480920_c9c5ec2f49 extends PlayerActivity {

    String mErrorMessage;

    String mTitle;
    String mArtist;
    String mAlbum;
    String mTrackDesc;
    String mLabel;
    String mStationName;
    boolean mInfoShown;

    @Override
    String infoText() {
        // The argument order must match the placeholders of track_info_station.
        return getString(R.string.track_info_station,
            mTitle, mArtist, mAlbum, mTrackDesc, mLabel, mStationName);
    }

    @Override
    TrackResolver.ItemListener createItemListener(AudioItem item) {
        return new Audioplayer_1602480920_c9c5ec2f49_ItemTrackListener(this, item);
    }

    @Override
    InfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1602480920_c9c5ec2f49_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1602480920_c9c5ec2f49_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoErrorNotifier() {
        return new Audioplayer_1602480920_c9c5ec2f49_TrackInfoErrorNotifier(this);
    }
}
