package com.beltalio.djanjingbanget;

/**
 * Receives the result of a track info lookup.
 */
final class Audioplayer_1602480922_993697f396_ItemTrackListener implements TrackResolver.ItemListener {
    final Audioplayer_1602480922_993697f396 outer;
    final AudioItem item;

    Audioplayer_1602480922_993697f396_ItemTrackListener(Audioplayer_1602480922_993697f396 audioplayer_1602480922_993697f,
                                         AudioItem audioitem) {
        outer = audioplayer_1602480922_993697f;
        item = audioitem;
    }

    @Override
    public final void onResolved(ResolvedTrack track_info) {
        outer.onTrackResolved(item, track_info);
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 store the message on the outer player. Every other code is
        // ignored.
        if (i == -3 || i == -1) {
            outer.trackInfoMessage = s;
        }
    }
}
