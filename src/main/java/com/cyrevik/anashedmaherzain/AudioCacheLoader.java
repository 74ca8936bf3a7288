package com.cyrevik.anashedmaherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into the map registered under that name
 * (registering one when there is none), and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the whole map. The stream is closed even when reading fails, and a missing or
     * cut-short file throws IOException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FILENAME");
        // Stays FILE_NOT_FOUND for a null or empty name or a file that does not exist.
        String result = "FILE_NOT_FOUND";
        if (fileName != null && fileName.length() > 0 && new File(this.getFilesDir(), fileName).exists()) {
            try {
                AudioCacheMap loaded = read(this, fileName);
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                // Items the registered map holds already are newer than the file's.
                if (map != null) map.mergeFrom(loaded);
                else AudioCacheService.registerCache(fileName, loaded);
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // The action ends in the result, for example "...AudioCacheLoader.broadcast.LOADED".
        Intent resultIntent = new Intent("com.cyrevik.anashedmaherzain.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is sent back as it came in, false when absent; this service does not
        // act on it.
        resultIntent.putExtra("com.cyrevik.anashedmaherzain.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cyrevik.anashedmaherzain.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
