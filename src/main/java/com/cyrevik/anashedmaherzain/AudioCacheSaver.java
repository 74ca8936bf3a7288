/*
 * Persists the cache map that AudioCacheService holds under FILENAME. Each intent first puts the
 * service in the foreground, then writes the map through write and broadcasts the outcome locally
 * with FILENAME attached. AudioCacheUpdater reuses both startForeground and write.
 */
package com.cyrevik.anashedmaherzain;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files, and broadcasts
 * SAVED, CANCELLED (no map is registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService shows that it works. */
    static void startForeground(Service service) {
        // The notification uses the audio_cache channel and the fixed id audio_cache_notification,
        // so the saver and the updater post under the same id.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents; closing the stream flushes its buffer, so
        // the file is complete only once the try block ends.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // CANCELLED remains when no map is registered under the name, and then nothing is written.
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.cyrevik.anashedmaherzain.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
