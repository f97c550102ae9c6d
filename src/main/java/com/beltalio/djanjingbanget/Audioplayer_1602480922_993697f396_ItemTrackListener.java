/*
 * Passes the outcome of a track lookup for one AudioItem back to the owning player. A resolved
 * track goes to onTrackResolved together with the item. Only error codes -3 and -1 store their
 * message in trackInfoMessage; other codes are dropped.
 */
package com.beltalio.djanjingbanget;

/**
 * Receives the result of a track info lookup.
 */
final class Audioplayer_1602480922_993697f396_ItemTrackListener implements TrackResolver.ItemListener {
    final Audioplayer_1602480922_993697f396 outer;
    final AudioItem item;

    Audioplayer_1602480922_993697f396_ItemTrackListener(Audioplayer_1602480922_993697f396 audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResolved(ResolvedTrack resolvedTrack) {
        outer.onTrackResolved(item, resolvedTrack);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.trackInfoMessage = message;
        }
    }
}
