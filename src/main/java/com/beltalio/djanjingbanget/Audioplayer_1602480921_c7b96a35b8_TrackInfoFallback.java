package com.beltalio.djanjingbanget;

// Shows the info dialog for an item without any track info.
final class Audioplayer_1602480921_c7b96a35b8_TrackInfoFallback implements Runnable {

    final Audioplayer_1602480921_c7b96a35b8 owner;
    final AudioItem item;

    Audioplayer_1602480921_c7b96a35b8_TrackInfoFallback(
            final Audioplayer_1602480921_c7b96a35b8 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the track info callback, except that no TrackInfo is read and resolved
        // objects are freed before the fields are set.
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();
        owner.freeResolvedObjects();
        owner.mDescription = item.description;
        owner.mAlbum = "";
        owner.mArtUrl = "";
        owner.mInfoUrl = "";
        owner.mCopyrightNumber = "";
        owner.mLicenseUrl = item.licenseUrl;
        owner.adjustShowAlbum();
        owner.mInfoShown = true;
        owner.showDialog(2);
    }
}
