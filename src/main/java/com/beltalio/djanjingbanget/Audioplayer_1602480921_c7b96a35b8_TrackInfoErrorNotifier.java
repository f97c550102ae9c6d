/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; unlike the
 * fallback, it neither cancels the timeout nor shows dialog 2.
 */
package com.beltalio.djanjingbanget;

import android.widget.Toast;

// Tells the user that the track info could not be retrieved.
final class Audioplayer_1602480921_c7b96a35b8_TrackInfoErrorNotifier implements Runnable {

    final Audioplayer_1602480921_c7b96a35b8 owner;

    Audioplayer_1602480921_c7b96a35b8_TrackInfoErrorNotifier(
            final Audioplayer_1602480921_c7b96a35b8 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Toast.
        makeText(owner,
                 R.string.unable_to_get_track_info,
                 Toast.LENGTH_LONG).
        show();
    }
}
