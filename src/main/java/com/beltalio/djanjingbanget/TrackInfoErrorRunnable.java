/*
 * Removes one player dialog and shows a long toast with the unable_to_get_track_info message,
 * leaving the timeout and info fields untouched.
 */
package com.beltalio.djanjingbanget;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

			final Audioplayer_1602480918_6e12552544 player;

			TrackInfoErrorRunnable(Audioplayer_1602480918_6e12552544 player) {
				this.player = player;
			}

			@Override
			public final void run() {
				player.removeDialog(3);
				Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
		}
