package com.cyrevik.anashedmaherzain;

/**
 * The uri-keyed entries of one cache file. Its behaviour comes with the issue "Audio cache".
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fileName, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY_MAP = null;

    DeleteListener deleteListener;
    AudioCacheStatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        throw new UnsupportedOperationException("issue 3");
    }

    boolean isTracked(String url) { throw new UnsupportedOperationException("issue 3"); }

    boolean isCached(String url) { throw new UnsupportedOperationException("issue 3"); }

    void setState(String url, CacheItem.Status status) { throw new UnsupportedOperationException("issue 3"); }

    CacheItem.Status getStatus(String url) { throw new UnsupportedOperationException("issue 3"); }

    void setFileFlag(String url, boolean downloaded) { throw new UnsupportedOperationException("issue 3"); }

    void setProgress(String url, int progress) { throw new UnsupportedOperationException("issue 3"); }

    CacheItem getItem(String url) { throw new UnsupportedOperationException("issue 3"); }

    String getFilePath(String url) { throw new UnsupportedOperationException("issue 3"); }

    void setFilePath(String url, String path) { throw new UnsupportedOperationException("issue 3"); }

    String buildFilePath(String url) { throw new UnsupportedOperationException("issue 3"); }

    String getDirectory() { throw new UnsupportedOperationException("issue 3"); }

    void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException("issue 3"); }
}
