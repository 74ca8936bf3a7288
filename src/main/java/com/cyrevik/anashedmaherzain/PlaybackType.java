package com.cyrevik.anashedmaherzain;

/**
 * How tracks are played: streamed straight from their source.
 */
public enum PlaybackType {
    STREAM
}
