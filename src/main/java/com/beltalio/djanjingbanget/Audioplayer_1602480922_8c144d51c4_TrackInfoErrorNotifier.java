/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text. It leaves every
 * info field of the activity untouched.
 */
package com.beltalio.djanjingbanget;

import android.widget.Toast;

final class Audioplayer_1602480922_8c144d51c4_TrackInfoErrorNotifier implements Runnable
{
  final Audioplayer_1602480922_8c144d51c4 activity;

  Audioplayer_1602480922_8c144d51c4_TrackInfoErrorNotifier(final Audioplayer_1602480922_8c144d51c4 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
