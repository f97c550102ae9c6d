/*
 * Keeps an in-memory AudioCacheMap for the current cache file, keyed by source URI. It drives
 * separate services that download audio and that load, save and update cache files, and reacts to
 * their local broadcasts. Requests arrive through onStartCommand or through bound-client calls
 * such as download, switchCache and deleteItem. Results come back through four receivers, which
 * update item state in currentMap and re-broadcast AudioCache events to local listeners. A static
 * registry of maps by file name outlives service instances and is filled before the saver is
 * started with only a file name. Change and save timestamps decide when a save is due, and a
 * download counter keeps the service in the foreground until it drops to zero.
 */
package com.beltalio.djanjingbanget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// A Service managing an AudioCacheMap together with the background
// download, load and save operations on it
public class AudioCacheService extends Service
    implements CacheStatusListener {

    /**
     * Name of the file whose entries currentMap holds; empty until the first switchCache. The
     * downloader receiver compares each reply's AUDIO_CACHE_FILENAME with it to tell whether a
     * download belongs to the current cache.
     */
    private String currentFileName = "";
    /**
     * File a loader was last started for. loadCache skips a second request for the same name while
     * this is set, and the loader receiver resets it to "" on the matching LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR reply. It also starts as "" in onCreate.
     */
    private String loadingFileName;
    /**
     * File a saver is running for, or "" when none is. startSaver refuses a second save of the
     * same name, and the saver receiver ignores replies whose file name differs from it.
     */
    private String savingFileName;
    /**
     * A load waiting behind a save; "" means none. Any matching saver reply (SAVED, CANCELLED or
     * ERROR) starts loadCache for it, and loadCache clears it when it starts that same file
     * directly.
     */
    private String queuedFileName = "";

    /**
     * Wall-clock milliseconds at which the last save of the current file that the saver confirmed
     * was started. It is compared with lastChangeTime in needsSave().
     */
    private long lastSaveTime;
    /**
     * Taken when startSaver launches a save and copied into lastSaveTime only on a confirmed SAVED
     * reply for the current file.
     */
    private long saveStartTime;
    /**
     * Bumped by statusCallback and by each adopted LOADED reply. Example: a save starts at 1000, a
     * status change lands at 1500 and SAVED arrives at 2000. lastSaveTime becomes 1000, which is
     * below 1500, so needsSave still reports true.
     */
    private long lastChangeTime;

    /**
     * Optional callback that statusCallback forwards each status change to after broadcasting it;
     * the forwarding is skipped while this is null.
     */
    private CacheStatusListener.Callback statusListener;

    /**
     * Set as deleteListener on every map the service adopts. Deletions reported by a map become a
     * DELETED broadcast on success, or an ERROR broadcast carrying the localized
     * unable_to_delete_file message with the path on failure.
     */
    private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fileName, String path, boolean isDeleted) {
            if (isDeleted) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(
                    fileName,
                    AudioCacheService.this
                        .getString(
                            R.string.unable_to_delete_file,
                            path
                        )
                );
            }
        }
    };

    /**
     * The map exists from construction so that the accessors work at once. onCreate keeps it
     * unless it is null or AudioCacheMap.EMPTY, and onDestroy sets it to null, which is why every
     * accessor below checks for null.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(
        1024,
        fileDeleteListener
    );

    /**
     * Process-wide registry of maps by cache file name, shared by all service instances. It is
     * created lazily by putCacheMap as a ConcurrentHashMap, never holds an empty or null name, and
     * stays null until the first put, so getCacheMap guards against that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity passed to each map built by switchToFile and onCreate; it matches the value the
     * field initializer uses.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The setters below only forward to currentMap. Once onDestroy has cleared the map they are
     * silently ignored rather than throwing.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.currentMap != null) {
            this.currentMap.setStatus(key, status);
        }
    }

    public final void setItemCount(String key, int count) {
        if (this.currentMap != null) {
            this.currentMap.setCount(key, count);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (this.currentMap != null) {
            this.currentMap.setCached(key, flag);
        }
    }

    /**
     * Sets the count and the status of one item in a single call to the map.
     */
    public final void setItemState(
            String key,
            int count,
            CacheItem.Status status) {
        if (this.currentMap != null) {
            this.currentMap.setState(key, count, status);
        }
    }

    /**
     * Reports false when there is no map, so a destroyed service treats every key as not cached.
     */
    public final boolean isCached(String key) {
        return this.currentMap != null
            && this.currentMap.isCached(key);
    }

    /**
     * Reports false when there is no map, as well as for keys the map lacks.
     */
    public final boolean hasItem(String key) {
        return this.currentMap != null
            && this.currentMap.contains(key);
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getItem(String key) {
        return this.currentMap != null ?
            this.currentMap.getItem(key) : CacheItem.empty();
    }

    /**
     * The accessors below return "" instead of null when there is no map.
     */
    public final String getCacheDirectory() {
        return this.currentMap != null ?
            this.currentMap.getDirectory() : "";
    }

    public final String getItemKey(String path) {
        return this.currentMap != null ?
            this.currentMap.getKey(path) : "";
    }

    public final String getItemPath(String key) {
        return this.currentMap != null ?
            this.currentMap.getPath(key) : "";
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; a LOADED reply then
     * reaches mergeCacheFile. fileName must not be null, because length() is called on it
     * directly. The request is skipped for the current file and for any file flagged notfound_ by
     * markNotFound. Example: with current "a", asking for "b" with no flag starts the loader,
     * while asking for "a" does nothing.
     */
    public final void mergeAndDeleteCache(final String fileName) {
        if (fileName.length() > 0) {
            boolean checked = false;

            if (fileName.length() > 0) {
                // Same private preference store that markNotFound writes, so a flag written there
                // is seen here.
                SharedPreferences prefs = getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
                );

                if (prefs != null) {
                    checked = prefs.getBoolean(
                        "notfound_" + fileName,
                        false
                    );
                }
            }

            // The loader is started with a plain startService, unlike the saver and the updater.
            if (!checked && !fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(
                    this,
                    AudioCacheLoader.class
                );

                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.FILENAME",
                    fileName
                );

                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.MERGE_AND_DELETE",
                    true
                );

                startService(intent);
            }
        }
    }

    /**
     * Records in preferences that a cache file is gone or already merged, so later
     * mergeAndDeleteCache calls skip it. apply() writes in the background. Null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context
                .getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
                );

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putBoolean(
                        "notfound_" + fileName,
                        true
                    );

                    edit.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry, so the same call both registers and unregisters. Null or empty
     * names change nothing.
     */
    public static void putCacheMap(
            String fileName,
            AudioCacheMap map) {
        if (fileName != null
                && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when the name is
     * absent.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return (
            fileName != null
                && fileName.length() > 0
                && cacheMaps != null
        ) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Hands a finished download that belongs to another cache file to the updater, which records
     * it in that file. Nothing starts if any of the three strings is null or empty. The
     * downloader's extras are copied first and the explicit extras are written after them, so the
     * file name, KEY and PATH set here override same-named copied values. The copied AUTOPLAY
     * extras let the updater receiver fire autoplay later.
     */
    private void startUpdater(
            String cacheFileName,
            String fromUri,
            String toPath,
            Intent intent) {
        if ((cacheFileName != null && !cacheFileName.isEmpty())
                && (fromUri != null && !fromUri.isEmpty())
                && (toPath != null && !toPath.isEmpty())) {
            Intent updaterIntent = new Intent(
                "com.beltalio.djanjingbanget.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                this.getApplicationContext(),
                AudioCacheUpdater.class
            );

            if (intent != null) {
                updaterIntent.putExtras(
                    intent.getExtras()
                );
            }

            updaterIntent.putExtra(
                "com.beltalio.djanjingbanget.extra.AUDIO_CACHE_FILENAME",
                cacheFileName
            );

            updaterIntent.putExtra(
                "com.beltalio.djanjingbanget.extra.KEY",
                fromUri
            );

            updaterIntent.putExtra(
                "com.beltalio.djanjingbanget.extra.PATH",
                toPath
            );

            // On Android O and later the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(
                    updaterIntent
                );
            }
            else {
                this.startService(
                    updaterIntent
                );
            }
        }
    }

    /**
     * True only when a status change, load or merge happened after the start of the last save of
     * the current file that the saver confirmed. Both times start at 0, so a fresh service with no
     * changes does not save.
     */
    private boolean needsSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Registers map under fileName, notes savingFileName and saveStartTime, then starts the saver
     * with only the name. A second save of the file already being saved is dropped until a SAVED,
     * CANCELLED or ERROR reply clears savingFileName. Example: two SAVE_CACHE requests for "a" in
     * a row start one saver.
     */
    private void startSaver(
            String fileName,
            AudioCacheMap map) {
        if (fileName != null
                && fileName.length() > 0
                && map != null
                && !fileName.equals(this.savingFileName)) {
            // Save to file one at a time
            Intent intent = new Intent(
                this,
                AudioCacheSaver.class
            );

            // The map is registered before the saver starts, so it can be found under fileName
            // when the saver runs.
            AudioCacheService.putCacheMap(
                fileName,
                map
            );

            intent.putExtra(
                "com.beltalio.djanjingbanget.extra.FILENAME",
                fileName
            );

            // Both values are set before the service starts, so the reply matching and the
            // timestamp already hold when a reply arrives.
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(
                    intent
                );
            }
            else {
                this.startService(
                    intent
                );
            }
        }
    }

    /**
     * Called when the active download count reaches zero and from onDestroy. It writes currentMap
     * to currentFileName only when needsSave reports a newer change, and startSaver still drops an
     * empty name.
     */
    private void saveCurrentCache() {
        if (needsSave()) {
            startSaver(currentFileName, currentMap);
        }
    }

    /**
     * The set is created lazily. removePendingDownload drops it back to null once empty, so
     * isPendingDownload must handle both null and empty.
     */
    private void addPendingDownload(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }

        this.pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(fromUri);

            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Returns true only when a map is registered under fileName, and false for null, empty or
     * current names. The found map takes the current listeners, is merged with currentMap through
     * map.merge unless it is the same instance, becomes currentMap, and is re-registered under
     * currentFileName. The source file is then deleted asynchronously and flagged by markNotFound,
     * and its registry entry is removed so that it is not merged twice.
     */
    private boolean mergeCacheFile(String fileName) {
        boolean result = false;

        if (fileName != null
                && fileName.length() > 0
                && !fileName.equals(this.currentFileName)) {
            AudioCacheMap map = AudioCacheService.getCacheMap(
                fileName
            );

            if (map != null) {
                if (map != null) {
                    // Register to receive item update notifications
                    map.deleteListener = this.fileDeleteListener;

                    // Register to receive status updates
                    map.statusListener = this.statusCallback;

                    if (map != this.currentMap
                            && this.currentMap != null) {
                        map.merge(this.currentMap);
                    }

                    this.currentMap = map;

                    // Cache new instance for later use
                    AudioCacheService.putCacheMap(
                        this.currentFileName,
                        this.currentMap
                    );
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The outcome of the delete is ignored.
                File file = this.getFileStreamPath(fileName);
                String path = file.getAbsolutePath();

                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                        new FileDeleteTask.Callback() {
                            @Override
                            public final void onComplete(boolean isDeleted) {
                                // Nothing
                            }
                        }
                    );

                    deleteTask.execute(
                        new String[] { path }
                    );
                }

                // Flagged even when no file existed on disk, so mergeAndDeleteCache will not
                // request this name again.
                AudioCacheService.markNotFound(this, fileName);

                if (fileName != null
                        && fileName.length() > 0
                        && AudioCacheService.cacheMaps != null) {
                    AudioCacheService.cacheMaps.remove(fileName);
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Strips everything up to the last separator. Example: "/data/a/song.mp3" gives "song.mp3". A
     * backslash is only searched when there is no slash, so "C:\dir\b.mp3" gives "b.mp3". A name
     * with no separator is returned unchanged, and null gives "".
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }

        int i = path.lastIndexOf('/');

        if (i < 0) {
            i = path.lastIndexOf('\\') ;
        }

        if (i >= 0) {
            path = path.substring(i + 1);
        }

        return path;
    }

    /**
     * One builder is created per service instance and reused. download resets its text to "", and
     * each PROGRESS reply overwrites the text and the progress bar. Notifications use the
     * "audio_cache" channel, which onCreate registers on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(
                this.getApplicationContext(),
                "audio_cache"
            )
            .setContentTitle(
                this.getString(
                    R.string.status_downloading
                )
            )
            .setCategory(
                NotificationCompat.CATEGORY_SERVICE
            )
            .setSmallIcon(
                android.R.drawable.stat_sys_download
            )
            .setTicker(
                ""
            )
            .setOnlyAlertOnce(
                true
            )
            .setOngoing(
                true
            )
            .setShowWhen(
                false
            );
        }

        return this.notificationBuilder;
    }

    /**
     * Each started download adds one to activeDownloads, and each must later be matched by
     * decrementActiveDownloads. Repeated startForeground calls with the same id replace the shown
     * notification rather than adding one.
     */
    private void showForegroundNotification(Notification notification) {
        ++this.activeDownloads;

        this.startForeground(
            R.id.audio_download_notification,
            notification
        );
    }

    /**
     * Clamps the count at 0 so that surplus decrements cannot push it negative. Example: with two
     * downloads running, the first completion leaves 1 and nothing else happens; the second
     * reaches 0, saves if needed, and stopForeground(true) removes the notification.
     */
    private void decrementActiveDownloads() {
        --this.activeDownloads;

        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;

            // There are no longer any active downloads
            // => Save the current cache (if needed)
            this.saveCurrentCache();

            // Stop foreground service
            this.stopForeground(true);
        }
    }

    /**
     * The broadcasts below all add the DEFAULT category and go through localBroadcastManager,
     * which onCreate sets, so they reach only receivers in this process.
     */
    private void broadcastAlreadyInCache(
            String fromUri,
            String toPath) {
        Intent intent = new Intent();

        intent.setAction(
            "com.beltalio.djanjingbanget.AudioCache.broadcast.ALREADY_IN_CACHE"
        );

        intent.addCategory(
            "android.intent.category.DEFAULT"
        );

        intent.putExtra(
            "com.beltalio.djanjingbanget.extra.FROM_URI",
            fromUri
        );

        intent.putExtra(
            "com.beltalio.djanjingbanget.extra.TO_PATH",
            toPath
        );

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both by the map's delete listener and by the deleteItem callback.
     */
    final void broadcastDeleted(
            String fromUri,
            String toPath) {
        Intent intent = new Intent();

        intent.setAction(
            "com.beltalio.djanjingbanget.AudioCache.broadcast.DELETED"
        );

        intent.addCategory(
            "android.intent.category.DEFAULT"
        );

        intent.putExtra(
            "com.beltalio.djanjingbanget.extra.FROM_URI",
            fromUri
        );

        intent.putExtra(
            "com.beltalio.djanjingbanget.extra.TO_PATH",
            toPath
        );

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the downloader receiver for the current cache, and by the updater receiver after
     * another file has recorded a download.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction(
            "com.beltalio.djanjingbanget.AudioCache.broadcast.DOWNLOADED"
        );

        intent.addCategory(
            "android.intent.category.DEFAULT"
        );

        intent.putExtra(
            "com.beltalio.djanjingbanget.extra.FROM_URI",
            fromUri
        );

        intent.putExtra(
            "com.beltalio.djanjingbanget.extra.TO_PATH",
            toPath
        );

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after an adopted load or a successful merge, carrying the file name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();

        intent.setAction(
            "com.beltalio.djanjingbanget.AudioCache.broadcast.LOADED"
        );

        intent.addCategory(
            "android.intent.category.DEFAULT"
        );

        intent.putExtra(
            "com.beltalio.djanjingbanget.extra.FILENAME",
            fileName
        );

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with FILE set to "" and no ERROR_MESSAGE, unlike broadcastErrorMessage, which
     * names the key and the text.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction(
            "com.beltalio.djanjingbanget.AudioCache.broadcast.ERROR"
        );

        intent.addCategory(
            "android.intent.category.DEFAULT"
        );

        intent.putExtra(
            "com.beltalio.djanjingbanget.extra.FILE",
            ""
        );

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();

        intent.setAction(
            "com.beltalio.djanjingbanget.AudioCache.broadcast.CANCELLED"
        );

        intent.addCategory(
            "android.intent.category.DEFAULT"
        );

        intent.putExtra(
            "com.beltalio.djanjingbanget.extra.FILENAME",
            fileName
        );

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with both a message and the affected key.
     */
    final void broadcastErrorMessage(
            String key,
            String message) {
        Intent intent = new Intent();

        intent.setAction(
            "com.beltalio.djanjingbanget.AudioCache.broadcast.ERROR"
        );

        intent.addCategory(
            "android.intent.category.DEFAULT"
        );

        intent.putExtra(
            "com.beltalio.djanjingbanget.extra.ERROR_MESSAGE",
            message
        );

        intent.putExtra(
            "com.beltalio.djanjingbanget.extra.FILE",
            key
        );

        this.localBroadcastManager.sendBroadcast(intent);
    }

    // Save the current cache map to the given file
    private void saveCache(String fileName) {
        this.startSaver(fileName, this.currentMap);
    }

    /**
     * Starts the loader for fileName; its replies are handled by AudioCacheLoaderReceiver. A
     * second request for the name already loading is dropped. A matching queued request is cleared
     * because this call now covers it.
     */
    final void loadCache(String fileName) {
        if (fileName != null
                && fileName.length() > 0
                && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(
                this,
                AudioCacheLoader.class
            );

            intent.putExtra(
                "com.beltalio.djanjingbanget.extra.FILENAME",
                fileName
            );

            this.loadingFileName = fileName;

            this.startService(intent);

            if (fileName.equals(this.queuedFileName)) {
                this.queuedFileName = "";
            }
        }
    }

    /**
     * With no map for fileName, the current (if mergeable) or a new empty map is registered, filled from
     * the file asynchronously. When the loader reports LOADED for the current file, this runs
     * again with isMergeable true, so entries set in the meantime are merged into whatever map is
     * registered by then. An identical instance is never merged into itself.
     */
    private void switchToFile(String fileName, boolean isMergeable) {
        AudioCacheMap map = AudioCacheService.getCacheMap(
            fileName
        );

        if (map == null) {
            // Example: on the very first switch from unnamed to "a", isMergeable is true, so the
            // entries already set are kept and registered as "a". On a later switch to an
            // unregistered "b", isMergeable is false and a fresh map is used.
            this.currentMap = isMergeable && this.currentMap != null ? this.currentMap : new AudioCacheMap(
                AudioCacheService.defaultCacheSize(),
                this.fileDeleteListener
            );

            // Register to receive status updates
            this.currentMap.statusListener = this.statusCallback;

            // Cache for later use
            AudioCacheService.putCacheMap(
                fileName,
                this.currentMap
            );

            // Initialize cache map from file
            this.loadCache(fileName);
        }
        else {
            // Register to receive item update notifications
            map.deleteListener = this.fileDeleteListener;

            // Register to receive status updates
            map.statusListener = this.statusCallback;

            if (isMergeable
                    && this.currentMap != null
                    && map != this.currentMap) {
                map.merge(this.currentMap);
            }

            this.currentMap = map;
        }

        // currentFileName is updated only after the map is chosen. The loader receiver adopts a
        // LOADED file only when its name equals this value.
        this.currentFileName = fileName;
    }

    /**
     * fileName must not be null. An empty name or the current name does nothing. With a named
     * current file, its map is registered and saved without checking needsSave, and the switch
     * then happens without merging. With no current name yet, the switch merges, so entries set
     * before any file was chosen are kept. With a null map, the switch happens without merging.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (this.currentMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }

                if (this.currentFileName != null
                        && this.currentFileName.length() > 0) {
                    // Cache current instance for later use
                    AudioCacheService.putCacheMap(
                        this.currentFileName,
                        this.currentMap
                    );

                    this.saveCache(this.currentFileName);
                }
                else {
                    this.switchToFile(fileName, true);
                    return;
                }
            }

            this.switchToFile(fileName, false);
        }
    }

    /**
     * A null URI is never pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return this.pendingDownloads != null
            && (fromUri != null
                && this.pendingDownloads
                    .contains(fromUri));
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean requestDownload(String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists, or when a
     * download was started. Returns false with no map, an empty or null URI, or no connectivity. A
     * pending URI returns true without queuing any new work.
     */
    public final boolean download(
            String fromUri,
            boolean isAllowedOverwrite,
            boolean isAutoplayOn,
            PendingIntent autoplayIntent) {
        // Skip requests that are already pending
        if (this.isPendingDownload(fromUri)) {
            return true;
        }

        if (this.currentMap != null
                && (fromUri != null && fromUri.length() > 0)) {
            // Reuse the cached file unless overwriting is requested
            if (!isAllowedOverwrite
                    && this.currentMap.isCached(fromUri)) {
                String toPath = this.currentMap
                    .getPath(fromUri);

                // The cached flag alone is not enough; if the file has vanished, execution falls
                // through to a fresh download.
                File file = new File(toPath);

                if (file.exists()) {
                    this.currentMap.setStatus(
                        fromUri,
                        CacheItem.Status.READY
                    );

                    this.broadcastAlreadyInCache(
                        fromUri,
                        toPath
                    );

                    return true;
                }
            }

            // When offline, the method returns false and leaves the item's status unchanged.
            if (ConnectivityUtils.isConnected()) {
                this.currentMap.setStatus(
                    fromUri,
                    CacheItem.Status.QUEUED
                );

                // Creates the cache directory if needed; the mkdirs result is ignored.
                new File(
                    this.currentMap.getDirectory()
                )
                .mkdirs();

                // A new path is created and stored first, and TO_PATH is then read back from the
                // map, so the downloader writes where the map expects.
                String filePath = this.currentMap
                    .createPath(fromUri);

                this.currentMap.setPath(
                    fromUri,
                    filePath
                );

                Intent intent = new Intent(
                    this,
                    FileDownloader.class
                );

                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.FROM_URI",
                    fromUri
                );

                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.TO_PATH",
                    this.currentMap
                        .getPath(fromUri)
                );

                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.ACCEPT_HEADER",
                    "audio/*"
                );

                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.AUTOPLAY",
                    isAutoplayOn
                );

                // Tags the download with the cache file it was started for, so the receivers can
                // route it after a later switchCache.
                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.AUDIO_CACHE_FILENAME",
                    this.currentFileName
                );

                // Set pending request timestamp
                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.TIMESTAMP",
                    System.currentTimeMillis()
                );

                if (autoplayIntent != null) {
                    intent.putExtra(
                        "com.beltalio.djanjingbanget.extra.AUTOPLAY_INTENT",
                        autoplayIntent
                    );
                }

                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.OVERWRITE",
                    isAllowedOverwrite
                );

                ArrayList<String> unacceptableMimeTypes
                    = new ArrayList<String>();

                unacceptableMimeTypes.add(
                    "text/html"
                );

                intent.putStringArrayListExtra(
                    "com.beltalio.djanjingbanget.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes
                );

                // The foreground notification and count go up before the downloader starts. The
                // URI is then marked pending, which lets completion replies decrement the count
                // exactly once.
                Notification notification = this.getNotificationBuilder()
                    .setContentText("")
                    .build();

                this.showForegroundNotification(
                    notification
                );

                this.startService(intent);

                this.addPendingDownload(
                    fromUri
                );

                return true;
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
     * sets the status and releases the count in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (this.currentMap != null
                && (fromUri != null && fromUri.length() > 0)) {
            // Determine if it is currently queued or being downloaded
            CacheItem.Status status = this.currentMap
                .getStatus(fromUri);

            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                    "com.beltalio.djanjingbanget.FileDownloader.action.CANCEL",
                    null,
                    this.getApplicationContext(),
                    FileDownloader.class
                );

                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.FROM_URI",
                    fromUri
                );

                // Set cancel request timestamp
                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.TIMESTAMP",
                    System.currentTimeMillis()
                );

                intent.putExtra(
                    "com.beltalio.djanjingbanget.extra.AUDIO_CACHE_FILENAME",
                    this.currentFileName
                );

                this.startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached item, even when its path is empty and nothing is removed.
     * Returns false for uncached keys, an empty key, no map, or no connectivity. An existing file
     * is deleted asynchronously, and the item becomes uncached and READY only after that succeeds.
     * A missing file is cleared at once with no broadcast.
     */
    public final boolean deleteItem(String key) {
        if (this.currentMap != null
                && (key != null && key.length() > 0)) {
            if (ConnectivityUtils.isConnected()) {
                if (this.currentMap.isCached(key)) {
                    String path = this.currentMap
                        .getPath(key);

                    if (path != null && path.length() > 0) {
                        File file = new File(path);

                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                new FileDeleteTask.Callback() {
                                    @Override
                                    public final void onComplete(boolean isDeleted) {
                                        if (isDeleted) {
                                            AudioCacheService.this.currentMap
                                                .setCached(key, false);

                                            AudioCacheService.this.currentMap
                                                .setStatus(key, CacheItem.Status.READY);

                                            AudioCacheService.this.broadcastDeleted(
                                                key,
                                                path
                                            );
                                        }
                                        else {
                                            AudioCacheService.this.broadcastErrorMessage(
                                                key,
                                                AudioCacheService.this
                                                    .getString(
                                                        R.string.unable_to_delete_file,
                                                        path
                                                    )
                                            );
                                        }
                                    }
                                }
                            );

                            deleteTask.execute(path);
                        }
                        else {
                            this.currentMap
                                .setCached(key, false);

                            this.currentMap
                                .setStatus(key, CacheItem.Status.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Each bind gets a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(
            this
        );
    }

    /**
     * Returning true asks Android to call onRebind for clients that bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * localBroadcastManager is set first because every receiver and broadcast below depends on it.
     * ConnectivityUtils is initialized before download or deleteItem query it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcast manager used for all status broadcasts
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.init(this);

        this.notificationManager = (NotificationManager)this.getSystemService(
            Context.NOTIFICATION_SERVICE
        );

        // On Android O and later, notifications need a registered channel. This one is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    this.getString(
                        R.string.audio_manager_notification_channel
                    ),
                    NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET
            );

            channel.setShowBadge(false);

            // Disable light notifications on the channel
            channel.enableLights(false);

            // Disable vibrations on the channel
            channel.enableVibration(false);

            // Register the channel with the system
            this.notificationManager
                .createNotificationChannel(
                    channel
                );
        }

        // Also replaces the shared EMPTY sentinel, so status updates are never attached to it.
        if (this.currentMap == null
                || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(
                AudioCacheService.defaultCacheSize(),
                this.fileDeleteListener
            );
        }

        this.currentMap
            .statusListener = this.statusCallback;

        // Each receiver is registered only once, guarded by its null field, and listens only to
        // local broadcasts carrying the DEFAULT category.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.beltalio.djanjingbanget.FileDownloader.broadcast.DOWNLOADED"
            );

            filter.addAction(
                "com.beltalio.djanjingbanget.FileDownloader.broadcast.DOWNLOADING"
            );

            filter.addAction(
                "com.beltalio.djanjingbanget.FileDownloader.broadcast.PROGRESS"
            );

            filter.addAction(
                "com.beltalio.djanjingbanget.FileDownloader.broadcast.CANCELLED"
            );

            filter.addAction(
                "com.beltalio.djanjingbanget.FileDownloader.broadcast.ERROR"
            );

            filter.addCategory(
                "android.intent.category.DEFAULT"
            );

            this.downloaderReceiver =
                new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.localBroadcastManager
                    .registerReceiver(
                        this.downloaderReceiver,
                        filter
                    );
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.beltalio.djanjingbanget.AudioCacheSaver.broadcast.SAVED"
            );

            filter.addAction(
                "com.beltalio.djanjingbanget.AudioCacheSaver.broadcast.CANCELLED"
            );

            filter.addAction(
                "com.beltalio.djanjingbanget.AudioCacheSaver.broadcast.ERROR"
            );

            filter.addCategory(
                "android.intent.category.DEFAULT"
            );

            this.saverReceiver =
                new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.localBroadcastManager
                    .registerReceiver(
                        this.saverReceiver,
                        filter
                    );

                // The saving and loading markers start empty here, so no stale name blocks the
                // first request.
                savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.beltalio.djanjingbanget.AudioCacheLoader.broadcast.LOADED"
            );

            filter.addAction(
                "com.beltalio.djanjingbanget.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
            );

            filter.addAction(
                "com.beltalio.djanjingbanget.AudioCacheLoader.broadcast.CANCELLED"
            );

            filter.addAction(
                "com.beltalio.djanjingbanget.AudioCacheLoader.broadcast.ERROR"
            );

            filter.addCategory("android.intent.category.DEFAULT");

            this.loaderReceiver =
                new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.localBroadcastManager
                    .registerReceiver(
                        this.loaderReceiver,
                        filter
                    );

                loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.beltalio.djanjingbanget.AudioCacheUpdater.broadcast.SAVED"
            );

            filter.addAction(
                "com.beltalio.djanjingbanget.AudioCacheUpdater.broadcast.CANCELLED"
            );

            filter.addAction(
                "com.beltalio.djanjingbanget.AudioCacheUpdater.broadcast.ERROR"
            );

            filter.addCategory(
                "android.intent.category.DEFAULT"
            );

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                this.localBroadcastManager
                    .registerReceiver(
                        this.updaterReceiver,
                        filter
                    );
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late replies touch the map. A pending save is then
     * started, and its reply will not reach this instance. The map loses its listeners and is
     * dropped, though registry entries still hold it for later instances.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager
                .unregisterReceiver(
                    this.downloaderReceiver
                );

            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager
                .unregisterReceiver(
                    this.saverReceiver
                );

            this.saverReceiver = null;

            savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager
                .unregisterReceiver(
                    this.loaderReceiver
                );

            this.loaderReceiver = null;

            loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager
                .unregisterReceiver(
                    this.updaterReceiver
                );

            this.updaterReceiver = null;
        }

        // Save outstanding changes (if any)
        this.saveCurrentCache();

        if (this.currentMap != null) {
            // Disable status updates
            this.currentMap.statusListener = null;

            // Unregister item updates receiver
            this.currentMap.deleteListener = null;
        }

        this.currentMap = null;

        super.onDestroy();
    }

    // Handles the cache actions sent with startService()
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId) {
        // Get Intent.action for this Intent
        String action = intent.getAction();

        // START only makes sure the service exists.
        if (action.equals("com.beltalio.djanjingbanget.AudioCache.action.START")) {
            // Nothing; just initialize the AudioCacheService
        }
        else if (action.equals("com.beltalio.djanjingbanget.AudioCache.action.SAVE_CACHE")) {
            // An empty name falls back to currentFileName. With ONLY_IF_CHANGED set, the save runs
            // only when needsSave is true. Example: with no change since the last confirmed save,
            // nothing runs. If both names are empty, startSaver ignores the request.
            String fileName = intent
                .getStringExtra("com.beltalio.djanjingbanget.extra.FILENAME");

            // Replace empty file names by current cache file name
            if ((fileName == null
                    || fileName.length() == 0)
                    && this.currentFileName != null
                    && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }

            // Determine whether to skip save
            if (!intent.getBooleanExtra(
                    "com.beltalio.djanjingbanget.extra.ONLY_IF_CHANGED",
                    false)
                    || this.needsSave()) {
                this.saveCache(fileName);
            }
        }
        else if (action.equals("com.beltalio.djanjingbanget.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent
                .getStringExtra("com.beltalio.djanjingbanget.extra.FILENAME");

            // Replace empty file names by current cache file name
            if ((fileName == null
                    || fileName.length() == 0)
                    && this.currentFileName != null
                    && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }

            // Only starts the loader; the result is adopted only if it is the current file when
            // LOADED arrives.
            this.loadCache(fileName);
        }
        else if (action.equals("com.beltalio.djanjingbanget.AudioCache.action.SET_ITEM")) {
            // Nothing
        }
        else if (action.equals("com.beltalio.djanjingbanget.AudioCache.action.DOWNLOAD")) {
            // Reads the same options that download() takes; the autoplay PendingIntent may be
            // absent.
            final String fromUri = intent
                .getStringExtra("com.beltalio.djanjingbanget.extra.FROM_URI");

            // Check whether overwrite is forced
            final boolean isAllowedOverwrite = intent
                .getBooleanExtra("com.beltalio.djanjingbanget.extra.OVERWRITE", false);

            // Check whether autoplay is enabled
            final boolean isAutoplayOn = intent.getBooleanExtra(
                "com.beltalio.djanjingbanget.extra.AUTOPLAY",
                false
            );

            // Extract the pending intent from the intent extras (if any)
            PendingIntent autoplayPending = intent.getParcelableExtra(
                "com.beltalio.djanjingbanget.extra.AUTOPLAY_INTENT"
            );

            this.download(
                fromUri,
                isAllowedOverwrite,
                isAutoplayOn,
                autoplayPending
            );
        }
        else if (action.equals("com.beltalio.djanjingbanget.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra(
                "com.beltalio.djanjingbanget.extra.FROM_URI"
            );

            // Goes through deleteItem, so the connectivity and cached checks apply here too.
            this.deleteItem(
                fromUri
            );
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Package-private and set in onCreate; every broadcast this service sends goes through it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Number of started or tracked downloads holding the foreground notification; never below 0.
     */
    private int activeDownloads;

    /**
     * URIs with a download started or reported DOWNLOADING and not yet finished; null when empty.
     */
    private Set<String> pendingDownloads;

    /**
     * The receiver fields are null while unregistered, which is what the guards in onCreate and
     * onDestroy test.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Used to create the channel and to post progress updates under the foreground notification's
     * id.
     */
    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * isCached below means the download was started for the current cache file, not that the file
     * is stored. Replies whose URI is neither from the current file nor in the current map are
     * ignored, except DOWNLOADED, which goes to the updater for other files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCached;

            // Infer action from passed in intent
            String action = intent.getAction();

            String fileName = intent.getStringExtra(
                "com.beltalio.djanjingbanget.extra.AUDIO_CACHE_FILENAME"
            );

            // Example: a download started under "a" after a switch to "b" carries "a", so isCached
            // is false.
            isCached = (fileName != null) && fileName.equals(
                AudioCacheService.this.currentFileName
            );

            if ("com.beltalio.djanjingbanget.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String fromUri = intent
                    .getStringExtra("com.beltalio.djanjingbanget.extra.FROM_URI");

                // Marks the item DOWNLOADING, tracks it as pending (a repeat add changes nothing),
                // and forwards the event as an AudioCache broadcast.
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCached
                            || AudioCacheService.this.currentMap.contains(fromUri))) {
                    String toPath = intent
                        .getStringExtra("com.beltalio.djanjingbanget.extra.TO_PATH");

                    AudioCacheService.this.currentMap.setStatus(
                        fromUri, CacheItem.Status.DOWNLOADING
                    );

                    AudioCacheService.this.addPendingDownload(
                        fromUri
                    );

                    // Forward the broadcast to local receivers
                    Intent downloadingIntent = new Intent();

                    downloadingIntent.setAction(
                        "com.beltalio.djanjingbanget.AudioCache.broadcast.DOWNLOADING"
                    );

                    downloadingIntent.addCategory(
                        "android.intent.category.DEFAULT"
                    );

                    downloadingIntent.putExtra(
                        "com.beltalio.djanjingbanget.extra.FROM_URI",
                        fromUri
                    );

                    downloadingIntent.putExtra(
                        "com.beltalio.djanjingbanget.extra.TO_PATH",
                        toPath
                    );

                    AudioCacheService.this.localBroadcastManager
                        .sendBroadcast(downloadingIntent);
                }
            }

            if ("com.beltalio.djanjingbanget.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String fromUri = intent
                    .getStringExtra("com.beltalio.djanjingbanget.extra.FROM_URI");

                if (fromUri == null
                        || fromUri.length() <= 0) {
                    return;
                }

                // Current-cache completion: marks the item cached and DOWNLOADED, and fires the
                // autoplay intent if one was requested. Sending a cancelled intent is ignored.
                if (isCached
                        || AudioCacheService.this.currentMap.contains(fromUri)) {
                    String toPath = intent
                        .getStringExtra("com.beltalio.djanjingbanget.extra.TO_PATH");

                    AudioCacheService.this.currentMap.setCached(
                        fromUri,
                        true
                    );

                    AudioCacheService.this.currentMap.setStatus(
                        fromUri,
                        CacheItem.Status.DOWNLOADED
                    );

                    boolean wasAutoplayOn = intent.getBooleanExtra(
                        "com.beltalio.djanjingbanget.extra.AUTOPLAY",
                        false
                    );

                    if (wasAutoplayOn) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.beltalio.djanjingbanget.extra.AUTOPLAY_INTENT"
                        );

                        // Send the pending intent to the intent recipient
                        // (i.e. play the audio when the file has finished downloading)
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // Nothing
                            }
                        }
                    }

                    // Read before removePendingDownload, since removal would make
                    // isPendingDownload false and skip the decrement.
                    boolean isDownloadPending = isCached
                        || AudioCacheService
                            .this
                            .isPendingDownload(
                                fromUri
                            );

                    AudioCacheService
                        .this
                        .removePendingDownload(
                            fromUri
                        );

                    AudioCacheService.this.broadcastDownloaded(
                        fromUri,
                        toPath
                    );

                    // Remove active download count
                    if (isDownloadPending) {
                        AudioCacheService.this.decrementActiveDownloads();
                    }
                }

                // Runs whenever the download was not started for the current file, even if the
                // current map also holds the URI. A null file name is dropped by startUpdater.
                if (!isCached) {
                    // Downloaded for another cache file
                    // => Let the updater record it in that file
                    String toPath = intent
                        .getStringExtra("com.beltalio.djanjingbanget.extra.TO_PATH");

                    AudioCacheService.this.startUpdater(
                        fileName,
                        fromUri,
                        toPath,
                        intent
                    );
                }
            }

            if ("com.beltalio.djanjingbanget.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String fromUri = intent
                    .getStringExtra("com.beltalio.djanjingbanget.extra.FROM_URI");

                // Example: 512000 of 1024000 bytes shows a half-full bar, with the base name of
                // TO_PATH as text. notify reuses the foreground id, so the ongoing notification is
                // updated in place.
                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCached
                            || AudioCacheService.this.currentMap.contains(fromUri))) {
                    long progress = intent.getLongExtra(
                        "com.beltalio.djanjingbanget.extra.PROGRESS_BYTES",
                        0
                    );

                    long total = intent.getLongExtra(
                        "com.beltalio.djanjingbanget.extra.TOTAL_BYTES",
                        0
                    );

                    // Get the destination file path
                    String toPath = intent.getStringExtra(
                        "com.beltalio.djanjingbanget.extra.TO_PATH"
                    );

                    String displayName = "";

                    if (toPath != null) {
                        displayName = AudioCacheService.baseName(
                            toPath
                        );
                    }

                    Notification notification = AudioCacheService
                        .this
                        .getNotificationBuilder()
                        .setContentText(
                            displayName
                        )
                        .setProgress(
                            (int) total,
                            (int) progress,
                            false
                        )
                        .build();

                    AudioCacheService
                        .this
                        .notificationManager
                        .notify(
                            R.id.audio_download_notification,
                            notification
                        );
                }
            }

            if ("com.beltalio.djanjingbanget.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String fromUri = intent
                    .getStringExtra("com.beltalio.djanjingbanget.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0
                        && (isCached
                            || AudioCacheService.this.currentMap.contains(fromUri))) {
                    // The status is always set, but the count is released only for current-cache
                    // or pending downloads, so untracked cancels do not upset activeDownloads.
                    AudioCacheService.this.currentMap.setStatus(
                        fromUri,
                        CacheItem.Status.CANCELLED
                    );

                    // Only count down downloads tracked for the current cache
                    if (isCached
                            || AudioCacheService.this.isPendingDownload(fromUri)) {
                        AudioCacheService.this.removePendingDownload(
                            fromUri
                        );

                        AudioCacheService.this.decrementActiveDownloads();
                    }
                }
            }

            if ("com.beltalio.djanjingbanget.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.beltalio.djanjingbanget.extra.FROM_URI"
                );

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!isCached
                        && !AudioCacheService
                            .this
                            .currentMap
                            .contains(fromUri)) {
                    return;
                }

                AudioCacheService
                    .this
                    .currentMap
                    .setStatus(
                        fromUri,
                        CacheItem.Status.ERROR
                    );

                String errorMessage = intent.getStringExtra(
                    "com.beltalio.djanjingbanget.extra.ERROR_MESSAGE"
                );

                // A non-empty downloader message is forwarded with the URI as FILE; otherwise a
                // generic ERROR is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();

                    errorIntent.setAction(
                        "com.beltalio.djanjingbanget.AudioCache.broadcast.ERROR"
                    );

                    errorIntent.addCategory(
                        "android.intent.category.DEFAULT"
                    );

                    errorIntent.putExtra(
                        "com.beltalio.djanjingbanget.extra.ERROR_MESSAGE",
                        errorMessage
                    );

                    errorIntent.putExtra(
                        "com.beltalio.djanjingbanget.extra.FILE",
                        fromUri
                    );

                    AudioCacheService.this.localBroadcastManager
                        .sendBroadcast(errorIntent);
                }
                else {
                    AudioCacheService.this.broadcastError();
                }

                // Only count down downloads tracked for the current cache
                if (isCached
                        || AudioCacheService.this.isPendingDownload(fromUri)) {
                    AudioCacheService.this.removePendingDownload(
                        fromUri
                    );

                    AudioCacheService.this.decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * The updater reports on downloads recorded in another cache file. Autoplay is fired here
     * because its extras were copied into the updater intent. DOWNLOADED is broadcast either way,
     * but the count is released only if the key was still pending, so replies never push it down
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Infer action from passed in intent
            String action = intent.getAction();

            if ("com.beltalio.djanjingbanget.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String key = intent
                    .getStringExtra("com.beltalio.djanjingbanget.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                String toPath = intent.getStringExtra(
                    "com.beltalio.djanjingbanget.extra.PATH"
                );

                boolean wasAutoplayOn = intent
                    .getBooleanExtra(
                        "com.beltalio.djanjingbanget.extra.AUTOPLAY",
                        false
                    );

                if (wasAutoplayOn) {
                    PendingIntent autoplayIntent = intent
                        .getParcelableExtra(
                            "com.beltalio.djanjingbanget.extra.AUTOPLAY_INTENT"
                        );

                    // Send the pending intent to the intent recipient
                    // (i.e. play the audio when the file has finished downloading)
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ex) {
                            // Nothing
                        }
                    }
                }

                if (AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);

                    AudioCacheService.this.broadcastDownloaded(
                        key,
                        toPath
                    );

                    AudioCacheService.this.decrementActiveDownloads();
                }
                else {
                    AudioCacheService.this.broadcastDownloaded(
                        key,
                        toPath
                    );
                }
            }
            else if ("com.beltalio.djanjingbanget.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String key = intent.getStringExtra(
                    "com.beltalio.djanjingbanget.extra.KEY"
                );

                if (key == null || key.length() <= 0) {
                    return;
                }

                // A cancelled or failed update only releases tracking; no broadcast is sent.
                if (AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.decrementActiveDownloads();
                }
            }
            else if ("com.beltalio.djanjingbanget.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String key = intent.getStringExtra("com.beltalio.djanjingbanget.extra.KEY");

                if (key == null || key.length() <= 0) {
                    return;
                }

                if (AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Every reply for the file being saved clears savingFileName before any queued load starts, so
     * loads wait until the save finishes.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Infer action from passed in intent
            String action = intent.getAction();

            if ("com.beltalio.djanjingbanget.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.beltalio.djanjingbanget.extra.FILENAME"
                );

                // Replies for a file other than the one being saved are ignored. lastSaveTime
                // moves only on a matching SAVED reply for the current file, to when that save
                // started, so changes made while it ran are saved next time.
                if (fileName == null
                        || !fileName.equals(savingFileName)) {
                    return;
                }

                if (fileName.equals(currentFileName)) {
                    AudioCacheService.this.lastSaveTime = saveStartTime;
                }

                // Broadcast to any local receivers
                Intent broadcast = new Intent();

                broadcast.setAction("com.beltalio.djanjingbanget.AudioCache.broadcast.SAVED");

                broadcast.addCategory("android.intent.category.DEFAULT");

                broadcast.putExtra(
                    "com.beltalio.djanjingbanget.extra.FILENAME",
                    fileName
                );

                AudioCacheService.this.localBroadcastManager
                    .sendBroadcast(broadcast);

                savingFileName = "";

                // Start pending load request, if any
                if (AudioCacheService.this.queuedFileName != null
                        && AudioCacheService.this.queuedFileName.length() > 0) {
                    AudioCacheService.this.loadCache(
                        queuedFileName
                    );

                    AudioCacheService.this.queuedFileName = "";
                }
            }
            else if ("com.beltalio.djanjingbanget.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.beltalio.djanjingbanget.extra.FILENAME"
                );

                if (fileName == null
                        || !fileName.equals(savingFileName)) {
                    return;
                }

                // A cancelled save is reported and leaves lastSaveTime unchanged, so the changes
                // still count as unsaved.
                AudioCacheService.this.broadcastCancelled(
                    fileName
                );

                savingFileName = "";

                // Start pending load request, if any
                if (AudioCacheService.this.queuedFileName != null
                        && AudioCacheService.this.queuedFileName.length() > 0) {
                    AudioCacheService.this.loadCache(
                        queuedFileName
                    );

                    AudioCacheService.this.queuedFileName = "";
                }
            }
            else if ("com.beltalio.djanjingbanget.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.beltalio.djanjingbanget.extra.FILENAME"
                );

                if (fileName == null
                        || !fileName.equals(savingFileName)) {
                    return;
                }

                // A failed save also leaves lastSaveTime unchanged, so needsSave stays true.
                AudioCacheService.this.broadcastError();

                savingFileName = "";

                // Start pending load request, if any
                if (AudioCacheService.this.queuedFileName != null
                        && AudioCacheService.this.queuedFileName.length() > 0) {
                    AudioCacheService.this.loadCache(
                        AudioCacheService.this.queuedFileName
                    );

                    AudioCacheService.this.queuedFileName = "";
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE goes to mergeCacheFile. A plain LOADED is adopted only for the
     * current file. Example: a load of "a" is started and the user switches to "b" before the
     * reply; the "a" reply is not adopted, and loadingFileName is just cleared.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Infer action from passed in intent
            String action = intent.getAction();

            if ("com.beltalio.djanjingbanget.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.beltalio.djanjingbanget.extra.FILENAME"
                );

                // Ignore invalid requests to load a cache
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                boolean isMergeRequest = intent.getBooleanExtra(
                    "com.beltalio.djanjingbanget.extra.MERGE_AND_DELETE",
                    false
                );

                if (isMergeRequest) {
                    // Merge remote cache instance
                    if (AudioCacheService.this.mergeCacheFile(fileName)) {
                        // Marks the merge as a change, so the merged map is saved when next due.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(fileName);
                    }
                }
                else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                    // Merges whatever was set while the file loaded into the registered map, so
                    // nothing recorded in the meantime is lost.
                    AudioCacheService.this.switchToFile(
                        fileName,
                        true
                    );

                    // Clear the pending load request, if any
                    if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                        AudioCacheService.this.queuedFileName = "";
                    }

                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                    AudioCacheService.this.broadcastLoaded(
                        fileName
                    );
                }

                // Merge loads never set loadingFileName, since mergeAndDeleteCache starts the
                // loader directly, so only plain loads clear it.
                if (!isMergeRequest && fileName.equals(loadingFileName)) {
                    loadingFileName = "";
                }
            }
            else if ("com.beltalio.djanjingbanget.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.beltalio.djanjingbanget.extra.FILENAME"
                );

                if (fileName != null
                        && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(
                        fileName
                    );

                    loadingFileName = "";
                }
            }
            else if ("com.beltalio.djanjingbanget.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.beltalio.djanjingbanget.extra.FILENAME"
                );

                // A missing merge source is flagged so it is not requested again; a missing plain
                // load is reported as an error.
                if (intent.getBooleanExtra(
                        "com.beltalio.djanjingbanget.extra.MERGE_AND_DELETE",
                        false)) {
                    // Keep track of files that were not found
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null
                        && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.beltalio.djanjingbanget.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                    "com.beltalio.djanjingbanget.extra.FILENAME"
                );

                // Errors on merge loads are silent; only the matching plain load reports and
                // clears loadingFileName.
                if (!intent.getBooleanExtra(
                        "com.beltalio.djanjingbanget.extra.MERGE_AND_DELETE",
                        false)
                        && fileName != null
                        && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // Forwards item status changes to local receivers and to the status listener
    private CacheStatusListener.Callback statusCallback
            = new CacheStatusListener.Callback() {
        @Override
        public final void onStatusChanged(
                String key,
                CacheItem.Status status) {
            // Every status change bumps lastChangeTime, which makes needsSave true until a save
            // started after it is confirmed. The status travels as its enum name, next to the item
            // key as FILE.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();

            broadcast.setAction("com.beltalio.djanjingbanget.AudioCache.broadcast.STATUS_CHANGE");

            broadcast.addCategory("android.intent.category.DEFAULT");

            broadcast.putExtra(
                "com.beltalio.djanjingbanget.extra.STATUS",
                status
                    .name()
            );

            broadcast.putExtra(
                "com.beltalio.djanjingbanget.extra.FILE",
                key
            );

            AudioCacheService.this.localBroadcastManager
                .sendBroadcast(broadcast);

            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(
                    key,
                    status
                );
            }
        }
    };
}
