package com.beltalio.djanjingbanget;

/**
 * Passes the resolved track of an item to the player and keeps the error
 * message for error codes -3 and -1.
 */
final class Audioplayer_1602480920_c9c5ec2f49_ItemTrackListener implements TrackResolver.ItemListener {
	final Audioplayer_1602480920_c9c5ec2f49 activity;
	final AudioItem item;

	Audioplayer_1602480920_c9c5ec2f49_ItemTrackListener(Audioplayer_1602480920_c9c5ec2f49 audioplayer, AudioItem audioitem) {
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResolved(ResolvedTrack resolvedTrack) {
		activity.onTrackResolved(item, resolvedTrack);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 store the message on the player; any other code leaves
		// mErrorMessage unchanged.
		if (errorCode == -3 || errorCode == -1) {
			activity.mErrorMessage = errorMessage;
		}
	}
}
