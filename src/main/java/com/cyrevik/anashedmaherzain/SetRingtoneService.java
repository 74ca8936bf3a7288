package com.cyrevik.anashedmaherzain;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as a system sound. Its behaviour comes with the issue "System sounds".
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("issue 5");
    }
}
