/*
 * Closes dialog 3 on the activity and shows a long toast with the message that track info could
 * not be obtained.
 */
package com.beltalio.djanjingbanget;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable
{
final Audioplayer_1602480919_5536c2466a outer;

TrackInfoErrorNotifier(Audioplayer_1602480919_5536c2466a activity)
{
outer = activity;
}

public final void run()
{
outer.removeDialog(3);

Toast.makeText(outer,
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).
							show();
}
}
