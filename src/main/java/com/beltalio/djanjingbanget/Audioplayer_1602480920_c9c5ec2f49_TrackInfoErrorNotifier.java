/*
 * Dismisses dialog 3 and shows a long unable_to_get_track_info toast; it neither sets mInfoShown
 * nor shows dialog 2.
 */
package com.beltalio.djanjingbanget;

import android.widget.Toast;

final class Audioplayer_1602480920_c9c5ec2f49_TrackInfoErrorNotifier implements Runnable {

	final Audioplayer_1602480920_c9c5ec2f49 activity;


	Audioplayer_1602480920_c9c5ec2f49_TrackInfoErrorNotifier(Audioplayer_1602480920_c9c5ec2f49 audioplayer) {
		activity = audioplayer;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
