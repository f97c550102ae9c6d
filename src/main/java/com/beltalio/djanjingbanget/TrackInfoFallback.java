/*
 * Shows the detail dialog with only the item's title and path when no track info is available. It
 * closes dialog 3, cancels the info timeout, frees resolved objects, blanks the other fields,
 * marks info as loaded and shows dialog 2.
 */
package com.beltalio.djanjingbanget;

final class TrackInfoFallback implements Runnable
{
final AudioItem item;
final Audioplayer_1602480919_5536c2466a outer;

TrackInfoFallback(Audioplayer_1602480919_5536c2466a activity,
										AudioItem item)
{
outer = activity;
this.item = item;
}

public final void run()
{
outer.removeDialog(3);
outer.cancelTrackInfoTimeout();

outer.freeResolvedObjects();

outer.itemTitle = item.title;
outer.artist = "";
outer.album = "";
outer.genre = "";
outer.notes = "";
outer.path = item.path;

outer.adjustShowAlbum();
outer.infoLoaded = true;
outer.showDialog(2);
}
}
