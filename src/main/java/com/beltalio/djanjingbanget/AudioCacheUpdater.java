package com.beltalio.djanjingbanget;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records that KEY was downloaded to PATH in the cache file AUDIO_CACHE_FILENAME
 * (its registered map, else the file itself) and saves that file. The reply carries back the
 * request's extras.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.beltalio.djanjingbanget.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Started with startForegroundService on SDK 26 and up, so it must show a notification
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.beltalio.djanjingbanget.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }

        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

            if (map == null) {
                map = getFileStreamPath(fileName).exists() ?
                    AudioCacheLoader.read(this, fileName)
                    : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }

            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            AudioCacheSaver.write(this, fileName, map);
        }
        catch (IOException | RuntimeException ex) {
            result = "ERROR";
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.beltalio.djanjingbanget.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent)
        );
    }
}
