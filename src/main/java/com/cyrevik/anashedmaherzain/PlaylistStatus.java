package com.cyrevik.anashedmaherzain;

/**
 * Where the playlist manager stands with the playlist, stored in its preferences.
 */
public enum PlaylistStatus {
    /**
     * A load refused by the age limit leaves the status STALE.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
