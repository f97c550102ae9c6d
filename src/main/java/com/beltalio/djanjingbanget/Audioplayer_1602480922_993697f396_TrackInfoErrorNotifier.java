/*
 * Removes dialog 3 from the player and shows a long toast with the unable_to_get_track_info
 * string; as a Runnable, it can be posted to run later.
 */
package com.beltalio.djanjingbanget;

import android.widget.Toast;

final class Audioplayer_1602480922_993697f396_TrackInfoErrorNotifier implements Runnable {
    final Audioplayer_1602480922_993697f396 outer;

    Audioplayer_1602480922_993697f396_TrackInfoErrorNotifier(Audioplayer_1602480922_993697f396 audioplayer) {
        outer = audioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
