package com.cyrevik.anashedmaherzain;

/**
 * One entry of the audio cache: its download status, whether its file is on storage, and the
 * file's name.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    public String filename = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
