package com.cyrevik.anashedmaherzain;

/**
 * The values of a stream server's status page. Its behaviour comes with the issue "Track info".
 */
public class StreamStatus {
    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;

    public static StreamStatus empty() {
        throw new UnsupportedOperationException("issue 4");
    }

    public String getSongTitle() {
        throw new UnsupportedOperationException("issue 4");
    }
}
