/*
 * Forwards a resolved track for one AudioItem to the activity's onTrackResolved. Error codes -1
 * and -3 store the failing path in errorMessage, and other codes are ignored.
 */
package com.beltalio.djanjingbanget;

final class ItemTrackListener implements TrackResolver.ItemListener
{
final AudioItem item;
final Audioplayer_1602480919_5536c2466a outer;

ItemTrackListener(Audioplayer_1602480919_5536c2466a activity,
																	AudioItem item)
{
outer = activity;
this.item = item;
}

public final void onResolved(ResolvedTrack resolvedTrack)
{
outer.onTrackResolved(item, resolvedTrack);
}

public final void onError(String path, int errorCode)
{
if ((errorCode == -3) || (errorCode == -1))
	{
	outer.errorMessage = path;
	}
}
}
