package com.cyrevik.anashedmaherzain;

import android.app.IntentService;
import android.content.Intent;

/**
 * Its behaviour comes with the issue "Audio cache".
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("issue 3");
    }
}
