/*
 * Static helpers that read the current orientation and display width from a context's resources.
 * The class holds no state and cannot be instantiated.
 */
package com.beltalio.djanjingbanget;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT;
    }

    // In pixels
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
