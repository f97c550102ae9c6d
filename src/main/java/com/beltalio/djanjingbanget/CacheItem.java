package com.beltalio.djanjingbanget;

/**
 * One entry of an AudioCacheMap: where the file of a key is, whether it is stored there, and the
 * state of its download.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public int count;
    public boolean cached;
    public Status status = Status.READY;

    // A new item each time, so a caller changing it changes no map
    public static CacheItem empty() {
        return new CacheItem();
    }
}
