/*
 * Shows track info built from the AudioItem alone. It removes dialog 3, cancels the info timeout
 * and frees resolved objects, copies only the item's title and URL, then marks the dialog as shown
 * and opens dialog 2.
 */
package com.beltalio.djanjingbanget;

final class Audioplayer_1602480922_993697f396_TrackInfoFallback implements Runnable {
    final Audioplayer_1602480922_993697f396 outer;
    final AudioItem item;

    Audioplayer_1602480922_993697f396_TrackInfoFallback(Audioplayer_1602480922_993697f396 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
        outer.freeResolvedObjects();
        outer.infoTitle = item.title;
        // Artist, album, year and comment are blanked so that values from an earlier lookup do not
        // appear.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        outer.adjustShowAlbum();
        outer.trackInfoDialogShown = true;
        outer.showDialog(2);
    }
}
