/*
 * Dismisses dialog 3 and shows a long toast, but leaves the info fields and trackInfoReady
 * unchanged and does not show dialog 2, unlike the fallback.
 */
package com.beltalio.djanjingbanget;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast.
 */
final class Audioplayer_1602480918_8be59744aa_TrackInfoErrorNotifier implements Runnable
{

	final Audioplayer_1602480918_8be59744aa activity;
	
	Audioplayer_1602480918_8be59744aa_TrackInfoErrorNotifier(Audioplayer_1602480918_8be59744aa audioplayer)
	{
		super();
		activity = audioplayer;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, com.beltalio.djanjingbanget.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
