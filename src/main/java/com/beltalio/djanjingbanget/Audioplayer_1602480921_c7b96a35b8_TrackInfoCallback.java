package com.beltalio.djanjingbanget;

// Shows the info dialog for an item once its track info has arrived.
final class Audioplayer_1602480921_c7b96a35b8_TrackInfoCallback implements InfoCallback {

    final Audioplayer_1602480921_c7b96a35b8 owner;
    final AudioItem item;

    Audioplayer_1602480921_c7b96a35b8_TrackInfoCallback(
            final Audioplayer_1602480921_c7b96a35b8 owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();
        owner.mDescription = item.description;
        // A null info sets the album, art URL and info URL to empty strings, as the fallback does,
        // so no values from an earlier item remain.
        if (info != null) {
            owner.mAlbum = info.album;
            owner.mArtUrl = info.artUrl;
            owner.mInfoUrl = info.infoUrl;
        } else {
            owner.mAlbum = "";
            owner.mArtUrl = "";
            owner.mInfoUrl = "";
        }
        owner.mCopyrightNumber = "";
        owner.mLicenseUrl = item.licenseUrl;
        owner.adjustShowAlbum();
        owner.mInfoShown = true;
        owner.freeResolvedObjects();
        owner.showDialog(2);
    }
}
