/*
 * Copies a finished tag lookup into the player's info fields and opens dialog 2.
 * PlayerActivity.answer runs it on the main thread, and only while its item is still the one being
 * asked about.
 */
package com.beltalio.djanjingbanget;

/**
 * Fills the track info fields from the lookup and shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1602480922_993697f396_TrackInfoCallback implements InfoCallback {
    final Audioplayer_1602480922_993697f396 outer;
    final AudioItem item;

    Audioplayer_1602480922_993697f396_TrackInfoCallback(Audioplayer_1602480922_993697f396 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.infoTitle = item.title;
        // A null info blanks artist, album and year, so values from the previous track are not
        // kept.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        // Runs before showDialog so that a dialog 2 created earlier gets the new text, because a
        // reused dialog is not rebuilt.
        outer.adjustShowAlbum();
        outer.trackInfoDialogShown = true;
        // Clears infoItem, so any later answer for this request is dropped.
        outer.freeResolvedObjects();
        outer.showDialog(2);
    }
}
