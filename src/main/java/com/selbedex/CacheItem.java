package com.selbedex;

/**
 * One entry of the audio cache, kept under the source URI of the audio file.
 */
public class CacheItem {

    /**
     * What happens to the item: its download, or its playback.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True once the whole file is in the cache.
     */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /**
     * The file's name in the cache directory (or an absolute path); "" when there is none.
     */
    public String fileName = "";
    /**
     * The stored play progress, in percent.
     */
    public int progress;

    /**
     * @return a new item that is not cached, in state NONE and without a file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
