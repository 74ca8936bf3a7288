/*
 * Reads the playback type from default shared preferences, STREAM when unset.
 */
package com.cyrevik.anashedmaherzain;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's playback settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlaybackType getPlaybackType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("playback_type", PlaybackType.STREAM.name());
        // A stored name matching no PlaybackType makes valueOf throw IllegalArgumentException.
        return PlaybackType.valueOf(name);
    }
}
