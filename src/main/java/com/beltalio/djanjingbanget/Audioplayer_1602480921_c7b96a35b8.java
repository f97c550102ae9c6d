package com.beltalio.djanjingbanget;

/**
 * The player screen with this variant's own info fields and callbacks. No anonymous or inner
 * classes here: their binary names would clash with the $16..$19 classes.
 */
public class Audioplayer_1602480921_c7b96a35b8 extends PlayerActivity {

    String errorMessage;

    String mDescription;
    String mAlbum;
    String mArtUrl;
    String mInfoUrl;
    String mCopyrightNumber;
    String mLicenseUrl;
    boolean mFingerprinted;

    @Override
    String infoText() {
        return getString(R.string.track_info_license,
            mDescription, mAlbum, mArtUrl, mInfoUrl, mCopyrightNumber, mLicenseUrl);
    }

    @Override
    TrackResolver.ItemListener createItemListener(AudioItem item) {
        return new Audioplayer_1602480921_c7b96a35b8$16(this, item);
    }

    @Override
    InfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1602480921_c7b96a35b8$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1602480921_c7b96a35b8$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorNotifier() {
        return new Audioplayer_1602480921_c7b96a35b8$19(this);
    }
}
