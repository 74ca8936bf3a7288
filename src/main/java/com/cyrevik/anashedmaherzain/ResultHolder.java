/*
 * Operations of the audio cache, each keyed by a track's url: flags, progress, status, downloads,
 * deletion and lookups.
 */
package com.cyrevik.anashedmaherzain;

/**
 * What the audio cache offers its callers.
 */
public interface ResultHolder {
    void setFileFlag(String url, boolean downloaded);

    void setProgress(String url, int progress);

    void setStatus(String url, CacheItem.Status status);

    boolean startDownload(String fromURL);

    boolean deleteFile(String url);

    CacheItem getItem(String url);

    boolean isTracked(String url);

    boolean isCached(String url);

    String getFilePath(String url);
}
