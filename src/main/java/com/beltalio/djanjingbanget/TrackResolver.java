package com.beltalio.djanjingbanget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Resolves an AudioItem to a local file through the audio cache: a cached track to its file at
 * once, any other to the file AudioCacheService downloads for it. A failed download is error -1.
 */
class TrackResolver {

    interface ItemListener {
        void onResolved(ResolvedTrack resolvedTrack);

        void onError(String url, int errorCode);
    }

    private final Context context;
    private final AudioCacheService cacheService;

    TrackResolver(Context context, AudioCacheService cacheService) {
        this.context = context;
        this.cacheService = cacheService;
    }

    void resolve(final AudioItem item, final ItemListener listener) {
        if (cacheService.isCached(item.url)) {
            resolved(item, cacheService.getItemPath(item.url), listener);
            return;
        }

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        // Waits for this item's download to end: DOWNLOADED with its path, or its status ERROR
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.beltalio.djanjingbanget.AudioCache.broadcast.DOWNLOADED"
                        .equals(intent.getAction())) {
                    if (item.url.equals(intent.getStringExtra("com.beltalio.djanjingbanget.extra.FROM_URI"))) {
                        broadcastManager.unregisterReceiver(this);
                        resolved(item, intent.getStringExtra("com.beltalio.djanjingbanget.extra.TO_PATH"), listener);
                    }
                }
                else if (item.url.equals(intent.getStringExtra("com.beltalio.djanjingbanget.extra.FILE"))
                        && CacheItem.Status.ERROR.name()
                            .equals(intent.getStringExtra("com.beltalio.djanjingbanget.extra.STATUS"))) {
                    broadcastManager.unregisterReceiver(this);
                    listener.onError(item.url, -1);
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.beltalio.djanjingbanget.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.beltalio.djanjingbanget.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        if (!cacheService.download(item.url, false, false, null)) {
            broadcastManager.unregisterReceiver(receiver);
            listener.onError(item.url, -1);
        }
    }

    // The item keeps the path of its file
    private static void resolved(AudioItem item, String path, ItemListener listener) {
        item.path = path;
        listener.onResolved(new ResolvedTrack(path));
    }
}
