package com.cyrevik.anashedmaherzain;

/**
 * What the audio cache offers its callers.
 */
public interface ResultHolder {
    void setFileFlag(String relativePath, boolean isFileOnline);

    void setProgress2(String url, int progress);

    void setStatus(String fileName, CacheItem.Status status);

    boolean startDownload(String fromURL);

    boolean deleteFile(String fileName);

    CacheItem getItem(String filePath);

    boolean isTracked(String fileName);

    boolean isCached(String fileName);

    String getFilePath(String fileName);
}
