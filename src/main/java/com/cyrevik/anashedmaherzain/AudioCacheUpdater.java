package com.cyrevik.anashedmaherzain;

import android.app.IntentService;
import android.content.Intent;

/**
 * Its behaviour comes with the issue "Audio cache".
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("issue 3");
    }
}
