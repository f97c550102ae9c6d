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
		// Closes dialog 3 first; a duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
