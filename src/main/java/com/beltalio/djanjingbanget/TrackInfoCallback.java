/*
 * Fills the activity's track detail fields when info arrives. It closes dialog 3, cancels the info
 * timeout and takes title and path from the item. Artist, album and genre come from info, or are
 * left empty when info is null, before dialog 2 is shown.
 */
package com.beltalio.djanjingbanget;

final class TrackInfoCallback implements InfoCallback
{
final Audioplayer_1602480919_5536c2466a outer;
final AudioItem item;

TrackInfoCallback(Audioplayer_1602480919_5536c2466a activity,
										AudioItem item)
{
outer = activity;
this.item = item;
}

public final void onTrackInfo(TrackInfo info)
{
outer.removeDialog(3);
outer.cancelTrackInfoTimeout();

outer.itemTitle = item.title;

if (info != null)
	{
	outer.artist = info.artist;
	outer.album = info.album;
	outer.genre = info.genre;
	}
else
	{
	outer.artist = "";
	outer.album = "";
	outer.genre = "";
	}

outer.notes = "";
outer.path = item.path;

outer.adjustShowAlbum();
outer.infoLoaded = true;

outer.freeResolvedObjects();
outer.showDialog(2);
}
}
