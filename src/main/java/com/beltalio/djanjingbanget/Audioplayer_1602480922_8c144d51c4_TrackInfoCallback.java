/*
 * When track info arrives, closes dialog 3 and cancels the timeout. It then fills the activity's
 * info fields from the item and from the info's artist, album and genre, marks info as requested,
 * frees the resolved objects and shows dialog 2.
 */
package com.beltalio.djanjingbanget;

final class Audioplayer_1602480922_8c144d51c4_TrackInfoCallback implements InfoCallback
{
  final Audioplayer_1602480922_8c144d51c4 activity;
  final AudioItem item;

  Audioplayer_1602480922_8c144d51c4_TrackInfoCallback(final Audioplayer_1602480922_8c144d51c4 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info)
  {
    activity.removeDialog(3);
    activity.cancelTrackInfoTimeout();

    activity.infoTitle = item.title;
    // A null info still leads to dialog 2, with artist, album and genre set to empty strings.
    if (info != null)
    {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoGenre = info.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoDescription = item.description;

    activity.adjustShowAlbum();
    activity.trackInfoRequested = true;
    activity.freeResolvedObjects();
    activity.showDialog(2);
  }
}
