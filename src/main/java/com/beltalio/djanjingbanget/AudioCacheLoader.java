/*
 * Rebuilds the cache map from a private app file of tab-separated lines and registers it with
 * AudioCacheService under that file name. It replies by local broadcast with an action ending in
 * LOADED, FILE_NOT_FOUND or ERROR. read does the parsing and is also called by AudioCacheUpdater,
 * so it must stay in step with AudioCacheSaver.write.
 */
package com.beltalio.djanjingbanget;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Loads the app's file FILENAME (as AudioCacheSaver writes it) into a new map and registers it
 * with AudioCacheService.putCacheMap. The reply carries back FILENAME and MERGE_AND_DELETE.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.beltalio.djanjingbanget.extra.FILENAME");
        String result;

        try {
            // putCacheMap runs only after read returns, so a file that fails halfway registers
            // nothing.
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException ex) {
            // A malformed line, such as one with fewer than five fields, a non-numeric count or an
            // unknown status, throws a RuntimeException that ends up here.
            result = "ERROR";
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.beltalio.djanjingbanget.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent)
        );
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Capacity is defaultCacheSize, so a file with more lines than that keeps only the last
        // ones; removeEldestEntry deletes the file of each dropped item marked cached.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            String line;

            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();

                item.path = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.count = Integer.parseInt(fields[3]);
                item.status = CacheItem.Status.valueOf(fields[4]);
                map.put(fields[0], item);
            }
        }

        return map;
    }
}
