package com.beltalio.djanjingbanget;

// Implemented by the holders of AudioCacheMaps; the maps tell the status changes to a Callback
public interface CacheStatusListener {

    interface Callback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
