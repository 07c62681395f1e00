package com.selbedex;

/**
 * Told of every change to an entry of an AudioCacheMap.
 */
public interface StatusListener {
    /**
     * @param key the source URI of the entry
     * @param newStatus the entry's state after the change, never null
     */
    void onStatusChanged(String key, CacheItem.CacheState newStatus);
}
