package com.cyrevik.anashedmaherzain;

/**
 * One entry of the audio cache: its download status, whether its file is on storage, the file's
 * name and the track's play position.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    /**
     * Empty, not null, until a file is named, so the name can be compared or joined without a null
     * check.
     */
    public String filename = "";
    /** Where playback of the track stands, in milliseconds. */
    public int progress;

    /**
     * Each call gives a fresh item, so changing one entry never touches another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
