/*
 * Writes the map registered under FILENAME to the private app file of that name and replies by
 * local broadcast with SAVED, or with ERROR when no map is registered or writing fails. write
 * produces the format that AudioCacheLoader.read parses and is also called by AudioCacheUpdater,
 * which uses showNotification as its foreground notice too.
 */
package com.beltalio.djanjingbanget;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Saves the map registered with AudioCacheService.putCacheMap under FILENAME to the app's file of
 * that name: one line per item, its key, path, cached flag, count and status, split by tabs.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.beltalio.djanjingbanget.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // Started with startForegroundService on SDK 26 and up, so it must show a notification
    @Override
    public void onCreate() {
        super.onCreate();
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // A null result means nothing is registered under fileName; the file is then left
        // untouched and result stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";

        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            }
            catch (IOException ex) {
                // ERROR
            }
        }

        // Only FILENAME is copied into the reply, unlike AudioCacheLoader and AudioCacheUpdater,
        // which copy every extra of the request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.beltalio.djanjingbanget.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", fileName)
        );
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (Writer out = new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : map.entrySet()) {
                CacheItem item = entry.getValue();

                // The field order key, path, cached, count, status must match indexes 0 to 4 in
                // AudioCacheLoader.read; changing one side alone breaks loading.
                out.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t"
                    + item.count + "\t" + item.status + "\n");
            }
        }
    }

    // The foreground notification of the cache's own services, on AudioCacheService's channel
    static void showNotification(Service service) {
        // Below SDK 26 nothing is done, since there are no channels there and the service is not
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(
                    "audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
                )
            );

            // startForeground must follow a startForegroundService start promptly, which is why
            // both services call this from onCreate.
            service.startForeground(
                R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.status_saving_cache))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build()
            );
        }
    }
}
