/*
 * Its TrackInfoCallback and TrackInfoFallback fill these strings: mDescription from
 * item.description, album, art URL and info URL from the TrackInfo (blank when absent), an always
 * blank mCopyrightNumber, and mLicenseUrl from item.licenseUrl. Both then set mInfoShown and show
 * dialog 2. Its ItemTrackListener stores errorMessage for codes -1 and -3.
 */
package com.beltalio.djanjingbanget;

/**
 * The player screen with this variant's own info fields and callbacks.
 */
public class Audioplayer_1602480921_c7b96a35b8 extends PlayerActivity {

    String errorMessage;

    String mDescription;
    String mAlbum;
    String mArtUrl;
    String mInfoUrl;
    String mCopyrightNumber;
    String mLicenseUrl;
    boolean mInfoShown;

    @Override
    String infoText() {
        // The argument order must match the placeholders of track_info_license.
        return getString(R.string.track_info_license,
            mDescription, mAlbum, mArtUrl, mInfoUrl, mCopyrightNumber, mLicenseUrl);
    }

    @Override
    TrackResolver.ItemListener createItemListener(AudioItem item) {
        return new Audioplayer_1602480921_c7b96a35b8_ItemTrackListener(this, item);
    }

    @Override
    InfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1602480921_c7b96a35b8_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1602480921_c7b96a35b8_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoErrorNotifier() {
        return new Audioplayer_1602480921_c7b96a35b8_TrackInfoErrorNotifier(this);
    }
}
