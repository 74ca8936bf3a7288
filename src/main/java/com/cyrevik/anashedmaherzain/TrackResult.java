package com.cyrevik.anashedmaherzain;

/**
 * A stream lookup's result: the values of the stream's status page.
 */
public class TrackResult {
    /**
     * Null until the lookup sets it.
     */
    public StreamStatus status;
}
