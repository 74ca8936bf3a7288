package com.cyrevik.anashedmaherzain;

/**
 * Told when the status of a cache entry changes.
 */
public interface AudioCacheStatusListener {
    /**
     * Called on the thread that changed the status, once for each real change.
     */
    void onStatusChanged(String url, CacheItem.Status newState);
}
