/*
 * Passes one item's track-resolution results to the activity. On success the item and resolved
 * track go to onTrackResolved. On return codes -3 and -1 the failing uri is stored in failedUri.
 */
package com.beltalio.djanjingbanget;

final class Audioplayer_1602480922_8c144d51c4_ItemTrackListener implements TrackResolver.ItemListener
{
  final Audioplayer_1602480922_8c144d51c4 activity;
  final AudioItem item;

  Audioplayer_1602480922_8c144d51c4_ItemTrackListener(final Audioplayer_1602480922_8c144d51c4 activity, final AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResolved(final ResolvedTrack resolvedTrack)
  {
    activity.onTrackResolved(item, resolvedTrack);
  }

  @Override
  public final void onError(final String uri, final int returnCode)
  {
    switch (returnCode)
    {
      case -3:
      case -1:
      {
        activity.failedUri = uri;
        break;
      }
    }
  }
}
