package com.beltalio.djanjingbanget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityUtils {

    // The application context, set by AudioCacheService.onCreate
    private static Context context;

    private ConnectivityUtils() {
    }

    static void init(Context context) {
        ConnectivityUtils.context = context.getApplicationContext();
    }

    // True when Android reports an active network that is connected
    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        );
        NetworkInfo info = manager.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }
}
