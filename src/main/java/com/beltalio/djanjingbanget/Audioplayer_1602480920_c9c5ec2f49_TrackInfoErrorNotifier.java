package com.beltalio.djanjingbanget;

import android.widget.Toast;

final class Audioplayer_1602480920_c9c5ec2f49_TrackInfoErrorNotifier implements Runnable {

	final Audioplayer_1602480920_c9c5ec2f49 this$0;


	Audioplayer_1602480920_c9c5ec2f49_TrackInfoErrorNotifier(Audioplayer_1602480920_c9c5ec2f49 audioplayer) {
		this$0 = audioplayer;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Closes dialog 3 first; a duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
