package com.cyrevik.anashedmaherzain;

/**
 * Told when a track's tags arrive.
 */
public interface TrackInfoCallback {
    /**
     * Any field left unset arrives as null.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
