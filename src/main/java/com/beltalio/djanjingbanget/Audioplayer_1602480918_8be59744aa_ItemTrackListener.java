/*
 * Forwards the resolved track of its bound item to the activity's onTrackResolved, and on failure
 * keeps the message only for codes -1 and -3.
 */
package com.beltalio.djanjingbanget;

/**
 * Listener for resolving one AudioItem, passing results to the activity.
 */
final class Audioplayer_1602480918_8be59744aa_ItemTrackListener implements TrackResolver.ItemListener
{
	final Audioplayer_1602480918_8be59744aa activity;
	final AudioItem item;
	
	Audioplayer_1602480918_8be59744aa_ItemTrackListener(Audioplayer_1602480918_8be59744aa audioplayer, AudioItem audioitem)
	{
		super();
		activity = audioplayer;
		item = audioitem;
	}
	
	@Override
	public final void onResolved(ResolvedTrack resolvedtrack)
	{
		activity.onTrackResolved(item, resolvedtrack);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		switch (errorCode)
		{
		// Listing default first does not change matching: any code other than -1 and -3 returns
		// with errorMessage unchanged.
		default:
			return;

		case -1:
		case -3:
			this.activity.errorMessage = message;
			break;
		}
	}
}
