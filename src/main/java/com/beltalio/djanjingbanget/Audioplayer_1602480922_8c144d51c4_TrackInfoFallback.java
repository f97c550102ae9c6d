/*
 * Shows dialog 2 using only the item's title and description, with artist, album, genre and
 * comment set to empty strings. Before that it closes dialog 3 and cancels the timeout.
 */
package com.beltalio.djanjingbanget;

final class Audioplayer_1602480922_8c144d51c4_TrackInfoFallback implements Runnable
{
  final Audioplayer_1602480922_8c144d51c4 activity;
  final AudioItem item;

  Audioplayer_1602480922_8c144d51c4_TrackInfoFallback(final Audioplayer_1602480922_8c144d51c4 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.cancelTrackInfoTimeout();
    // Unlike the info callback, freeResolvedObjects runs here before the fields are filled rather
    // than after.
    activity.freeResolvedObjects();

    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;

    activity.adjustShowAlbum();
    // Set as in the info callback, so later code cannot tell this fallback apart from a real
    // result.
    activity.trackInfoRequested = true;
    activity.showDialog(2);
  }
}
