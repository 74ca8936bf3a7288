/*
 * Records one finished download in a cache file. The map is taken from AudioCacheService, or else
 * read from the file, or else started empty, and then registered. The key is marked downloaded at
 * PATH and the whole map is written back. The result broadcast is a copy of the request, so its
 * receivers get the same extras.
 */
package com.cyrevik.anashedmaherzain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the cache service's current file, and broadcasts SAVED, CANCELLED (no file or key is
 * named) or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.KEY");
        String path = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.PATH");
        String result = "CANCELLED";
        if ("com.cyrevik.anashedmaherzain.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && fileName.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    // A map read or created here is registered, so later lookups under this name
                    // see the same entries.
                    map = new File(this.getFilesDir(), fileName).exists()
                            ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
                    AudioCacheService.registerCache(fileName, map);
                }
                map.setFileFlag(key, true);
                map.setFilePath(key, path);
                // State goes last, so a status listener it notifies finds the flag and path
                // already set.
                map.setState(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent(intent);
        // The component is cleared so the copy goes out as a broadcast matched by its action, with
        // the request's extras kept.
        resultIntent.setComponent(null);
        resultIntent.setAction("com.cyrevik.anashedmaherzain.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
