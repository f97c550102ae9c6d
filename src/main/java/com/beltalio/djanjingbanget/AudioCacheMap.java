package com.beltalio.djanjingbanget;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: key (the URI an item was downloaded from) to CacheItem, in insertion order.
 * Past its capacity the eldest item is dropped and its cached file deleted.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    public interface DeleteListener {
        void onFileDeleted(String fileName, String path, boolean isDeleted);
    }

    // Marks "no map yet"; AudioCacheService replaces it
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheStatusListener.Callback statusListener;
    public DeleteListener deleteListener;

    private final int capacity;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() <= this.capacity) {
            return false;
        }

        CacheItem item = eldest.getValue();

        if (item.cached) {
            boolean isDeleted = new File(item.path).delete();

            if (this.deleteListener != null) {
                this.deleteListener.onFileDeleted(eldest.getKey(), item.path, isDeleted);
            }
        }

        return true;
    }

    private CacheItem item(String key) {
        CacheItem item = get(key);

        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }

        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;

        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public void setCount(String key, int count) {
        item(key).count = count;
    }

    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public void setPath(String key, String path) {
        item(key).path = path;
    }

    public void setState(String key, int count, CacheItem.Status status) {
        setCount(key, count);
        setStatus(key, status);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public boolean contains(String key) {
        return containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = get(key);

        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    // "" when no item has the path
    public String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }

        return "";
    }

    // The entries of other are added; for a key in both, other's item wins
    public void merge(AudioCacheMap other) {
        putAll(other);
    }

    // Android points java.io.tmpdir at the app's cache directory, so no Context is needed
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // The same key always gives the same file; its last path segment keeps the name readable
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();

        return new File(
            getDirectory(),
            Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "")
        ).getPath();
    }
}
