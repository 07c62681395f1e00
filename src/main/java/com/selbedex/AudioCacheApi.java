/*
 * Lets a bound client set the current map file, report progress and state for a source URI, query
 * that URI's entry and file path, and cancel its download.
 */
package com.selbedex;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {
    void setCurrentFile(String filename);

    void setProgress(String fromUri, int percent);

    void setState(String fromUri, CacheItem.CacheState state);

    boolean isCached(String fromUri);

    boolean hasEntry(String fromUri);

    CacheItem getCacheItem(String fromUri);

    String getFilePath(String fromUri);

    void cancelDownload(String fromUri);
}
