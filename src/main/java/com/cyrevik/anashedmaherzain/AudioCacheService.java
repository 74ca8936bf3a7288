/*
 * Keeps the playback cache state of audio tracks for one current cache file, starts and tracks
 * downloads and deletions of those tracks, and reports every outcome to the app as local
 * broadcasts. Requests arrive as start-command actions or as ResultHolder calls through the
 * binder; the work itself is handed to separate downloader, loader, saver and updater services,
 * whose result broadcasts come back to four inner receivers. Those receivers update cacheMap, the
 * pending-download set and the activeDownloads counter, then re-broadcast the outcome under the
 * AudioCache action names. savingFileName, loadingFileName and queuedLoadFileName keep saves and
 * loads of one file from overlapping, and lastUpdateTime against lastSaveTime decides whether a
 * save is needed. While any download is counted the service runs in the foreground with a progress
 * notification; when the count reaches zero it saves unsaved changes and leaves the foreground.
 */
package com.cyrevik.anashedmaherzain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*

To interact with the service, send intents with following actions:

    com.cyrevik.anashedmaherzain.AudioCache.action.START
        to initiate the service.

    com.cyrevik.anashedmaherzain.AudioCache.action.SAVE_CACHE
        to save the cache immediately, has optional boolean extra: ONLY_IF_CHANGED. If
        not changed, does not create saver task.

    com.cyrevik.anashedmaherzain.AudioCache.action.LOAD_CACHE
        to load cache immediately.

    com.cyrevik.anashedmaherzain.AudioCache.action.SET_ITEM
        ignored.

    com.cyrevik.anashedmaherzain.AudioCache.action.DOWNLOAD
        to download a file into the cache.

    com.cyrevik.anashedmaherzain.AudioCache.action.DELETE
        to delete a cached file.

Service will send the following broadcast messages:

    com.cyrevik.anashedmaherzain.AudioCache.broadcast.LOADED
        cache loaded
    com.cyrevik.anashedmaherzain.AudioCache.broadcast.SAVED
        cache saved
    com.cyrevik.anashedmaherzain.AudioCache.broadcast.CANCELLED
        loading or saving of the cache is cancelled
    com.cyrevik.anashedmaherzain.AudioCache.broadcast.DOWNLOADED
        file is downloaded
    com.cyrevik.anashedmaherzain.AudioCache.broadcast.DELETED
        file is deleted
    com.cyrevik.anashedmaherzain.AudioCache.broadcast.ALREADY_IN_CACHE
        file is already in cache
    com.cyrevik.anashedmaherzain.AudioCache.broadcast.DOWNLOADING
        download started
    com.cyrevik.anashedmaherzain.AudioCache.broadcast.STATUS_CHANGE
        status of a file is changed
    com.cyrevik.anashedmaherzain.AudioCache.broadcast.ERROR
        error happened

*/


public class AudioCacheService extends Service implements ResultHolder {
    /**
     * Handles the downloader's broadcasts. A download counts as this service's when its
     * AUDIO_CACHE_FILENAME equals currentFileName or its URL is tracked in cacheMap. The
     * DOWNLOADED, CANCELLED and ERROR branches each end a download: they drop the URL from
     * pendingDownloads and lower activeDownloads only when this service counted it. When the count
     * reaches zero, the branch saves unsaved changes and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(
                    "com.cyrevik.anashedmaherzain.extra.AUDIO_CACHE_FILENAME");
            // downloadFile tags each request with the currentFileName of that moment, so this is
            // false for a download started before the current file changed, and false when the
            // extra is missing.
            boolean isCurrentFile = audioCacheFileName != null
                    && audioCacheFileName.equals(currentFileName);
            if ("com.cyrevik.anashedmaherzain.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI");
                // Null and empty URLs are ignored, as are URLs that belong neither to the current
                // file nor to the current map.
                if (url != null && url.length() > 0 && (isCurrentFile ||
                        cacheMap.isTracked(url))) {
                    String path = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.TO_PATH");
                    cacheMap.setState(url, CacheItem.Status.DOWNLOADING);
                    // The downloader may report DOWNLOADING for a URL this service did not queue
                    // itself, so the URL is added and counted here too, as its end lowers the
                    // count; the set ignores duplicates, so a repeat is harmless.
                    if (!isPending(url)) activeDownloads++;
                    addPendingDownload(url); // ensure pending
                    // Re-broadcast to app listeners under the cache's own action, carrying the URL
                    // and the target path reported by the downloader.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.cyrevik.anashedmaherzain.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.cyrevik.anashedmaherzain.extra.TO_PATH", path);
                    localBroadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.cyrevik.anashedmaherzain.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(url)) {
                        String path = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.TO_PATH");
                        // The file flag is set before the state, so a listener that reacts to
                        // DOWNLOADED already finds the item marked as present on disk.
                        cacheMap.setFileFlag(url, true);
                        cacheMap.setState(url, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent travels with the request from downloadFile;
                        // if it has been cancelled, the exception is swallowed so the rest of the
                        // completion handling still runs.
                        if (intent.getBooleanExtra("com.cyrevik.anashedmaherzain.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.cyrevik.anashedmaherzain.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URL is removed below, because isPending would return
                        // false once it is gone and the count would never be lowered.
                        boolean shouldDecrement = isCurrentFile || isPending(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            // The set is reset to null when empty; isPending treats null as
                            // "nothing pending", and addPendingDownload recreates it on demand.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);
                        if (shouldDecrement) {
                            activeDownloads--;
                            // Clamped at zero so that an extra end event cannot drive the count
                            // negative. With a count of 1 and two end events, it stays at 0 rather
                            // than -1, and the next download still brings it back to zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Saves currentFileName only when lastUpdateTime is later than
                                // lastSaveTime; stopForeground(true) also removes the download
                                // notification.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads made for another cache file are recorded by the updater
                    if (!isCurrentFile) {
                        // A URL that the current map tracks but that was tagged with another cache
                        // file passes through both blocks: it is marked above and is also
                        // forwarded here.
                        String path = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                url != null && !url.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // The updater receives all of the downloader's original extras,
                            // including the autoplay ones, plus the cache file name, the URL as
                            // KEY and the saved PATH; its reply is handled by
                            // AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent(
                                    "com.cyrevik.anashedmaherzain.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.cyrevik.anashedmaherzain.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFileName);
                            updaterIntent.putExtra("com.cyrevik.anashedmaherzain.extra.KEY", url);
                            updaterIntent.putExtra("com.cyrevik.anashedmaherzain.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification; the cache map is not touched.
            if ("com.cyrevik.anashedmaherzain.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(url)) {
                        long progress = intent.getLongExtra(
                                "com.cyrevik.anashedmaherzain.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "com.cyrevik.anashedmaherzain.extra.TOTAL_BYTES", 0);
                        String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.TO_PATH");
                        if (fileName != null) {
                            // Keeps only the last path segment, trying '/' before '\\'. For
                            // example, "/cache/audio/track.mp3" becomes "track.mp3"; a name
                            // without separators is kept whole, and a null path shows as empty
                            // text.
                            int lastSlash = fileName.lastIndexOf('/');
                            if (lastSlash < 0) lastSlash = fileName.lastIndexOf('\\');
                            if (lastSlash >= 0) fileName = fileName.substring(lastSlash + 1);
                        } else fileName = "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id as startForeground in downloadFile, so the update
                        // replaces the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancel changes the state and the counting in the same way as DOWNLOADED does, but
            // sends no DOWNLOADED broadcast and does not forward to the updater.
            if ("com.cyrevik.anashedmaherzain.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(url)) {
                        cacheMap.setState(url, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // The downloader's message is passed on in the FILE extra of the cache ERROR
            // broadcast; without a message, the generic error with an empty FILE is sent instead.
            if ("com.cyrevik.anashedmaherzain.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(url)) {
                        cacheMap.setState(url, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.cyrevik.anashedmaherzain.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FILE", message);
                            localBroadcaster.sendBroadcast(errorIntent);
                        } else broadcastGenericError();
                        if (isCurrentFile || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies, acting only on the save in flight, whose file name equals
     * savingFileName. Each outcome clears savingFileName, so the next save of that file can start,
     * and then runs any load that loadCache queued while this save was running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.anashedmaherzain.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FILENAME");
                // Replies for another file are dropped, including the reply of an earlier save
                // whose savingFileName was replaced by a later save of a different file.
                if (fileName == null || !fileName.equals(savingFileName)) return;
                // The save covers the changes made before it started; isChanged stays true for
                // those made while the file was written.
                lastSaveTime = saveStartTime;
                broadcastSaved(fileName);
                // This must be cleared before the queued load runs, because loadCache would
                // otherwise queue the same file again, since it still equals savingFileName.
                savingFileName = "";
                if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                    loadCache(queuedLoadFileName);
                    // loadCache already clears the queue when it starts the load; this line also
                    // clears it when loadCache skips the load because the file is already loading.
                    queuedLoadFileName = "";
                }
            }
            // A cancelled save leaves lastSaveTime as it was, so the changes stay pending for the
            // next saveIfChanged.
            if ("com.cyrevik.anashedmaherzain.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;
                broadcastCancelled(fileName);
                savingFileName = "";
                if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                    loadCache(queuedLoadFileName);
                    queuedLoadFileName = "";
                }
            }
            // A failed save also leaves lastSaveTime unchanged; the app only gets a generic error,
            // without a file name.
            if ("com.cyrevik.anashedmaherzain.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) return;
                broadcastGenericError();
                savingFileName = "";
                if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                    loadCache(queuedLoadFileName);
                    queuedLoadFileName = "";
                }
            }
        }
    }

    /**
     * Handles the loader's replies in two modes. With MERGE_AND_DELETE, the map registered under
     * another file takes in the current items and becomes the current map, and that other file is
     * then deleted, marked as not found and removed from the registry. Without it, a load of the
     * current file adopts the registered map, while a load of any other file only reports LOADED.
     * Cancel and error replies are acted on only for the load in flight, and they are silent in
     * merge mode.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.anashedmaherzain.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.cyrevik.anashedmaherzain.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0
                                && !fileName.equals(currentFileName)) {
                            // Null when no map is registered under that name; then nothing is
                            // merged and no LOADED is sent.
                            AudioCacheMap mapFromFile = getCache(fileName);
                            if (mapFromFile != null) {
                                mapFromFile.deleteListener = deleteListener;
                                mapFromFile.statusListener = broadcastListener;
                                // The merge runs into the map read from the file, which then
                                // replaces cacheMap; it is skipped when the two are already the
                                // same object.
                                if (mapFromFile != cacheMap && cacheMap != null)
                                    mapFromFile.mergeFrom(cacheMap);
                                cacheMap = mapFromFile;
                                // The merged map is stored under currentFileName, so later
                                // getCache and save calls for the current file use it, while the
                                // source name is removed from the registry below.
                                registerCache(currentFileName, cacheMap);
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The callback is empty, so a failed deletion of the merged
                                    // file is not reported.
                                    FileDeleteTask task = new FileDeleteTask (
                                            success -> {}
                                    );
                                    task.execute(filePath);
                                }
                                // The flag is kept in SharedPreferences, so isNotFound still
                                // reports this file after the registry entry is gone.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null &&
                                        fileName.length() > 0 &&
                                        cacheRegistry != null)
                                    cacheRegistry.remove(fileName);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Bumping lastUpdateTime makes isChanged true, so the next
                            // saveIfChanged writes the merged map to currentFileName.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // If no map is registered, setCurrentFile creates and registers an empty
                        // one. Its own loadCache call is then skipped, because loadingFileName
                        // still names this file until it is cleared below.
                        setCurrentFile(fileName, true);
                        // If this was the queued load, clear it
                        if (fileName.equals(queuedLoadFileName))
                            queuedLoadFileName = "";
                        // Marks the freshly loaded map as changed, so the next saveIfChanged
                        // writes it back under the current file.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Clearing this lets a later LOAD_CACHE for the same file start a new
                        // loader.
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // Another file's map is registered under its name by the loader.
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            // A cancel is reported only for the load in flight, and it clears that load so the
            // file can be loaded again.
            if ("com.cyrevik.anashedmaherzain.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.cyrevik.anashedmaherzain.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FILENAME");
                // A file that was to be merged no longer exists: mark it as not found
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.cyrevik.anashedmaherzain.extra.MERGE_AND_DELETE", false);
                // In merge mode the missing file is recorded silently; loadingFileName is left
                // untouched and nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName == null || !fileName.equals(loadingFileName)) return;
                    broadcastGenericError();
                    loadingFileName = "";
                }
            }
            if ("com.cyrevik.anashedmaherzain.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.cyrevik.anashedmaherzain.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode, or for a file other than the one loading, are dropped
                // without any broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads tagged with a cache file other
     * than the current one; KEY carries the URL. SAVED always re-broadcasts DOWNLOADED and fires
     * autoplay when asked, while all three replies lower the download count only for a key that is
     * still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyrevik.anashedmaherzain.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.KEY");
                // Without a key there is nothing to match, so the reply is dropped before autoplay
                // can fire.
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.PATH");

                if (intent.getBooleanExtra("com.cyrevik.anashedmaherzain.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.cyrevik.anashedmaherzain.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // A URL that the current map does not track stays pending after the downloader's
                // DOWNLOADED, so its count is released here, once the updater has recorded it.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            // A cancelled or failed update only releases the count; the app receives no broadcast
            // for it.
            if ("com.cyrevik.anashedmaherzain.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.cyrevik.anashedmaherzain.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The single channel for all broadcasts this service sends and receives; it is set in onCreate
     * before any receiver is registered.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * The file whose save is in flight, or "" when none. startSaver refuses a second save of this
     * same file until the saver's reply clears it.
     */
    private String savingFileName;
    /**
     * Set from saveStartTime only when a save succeeds; isChanged compares it with lastUpdateTime.
     */
    private long lastSaveTime;
    /**
     * The time the current save began, so changes made during the write are not counted as saved.
     */
    private long saveStartTime;
    /**
     * The file whose load is in flight, or "" when none; loadCache will not start a second load of
     * it.
     */
    private String loadingFileName;
    /**
     * Holds a single load requested while that file was being saved; a newer request replaces an
     * older one.
     */
    private String queuedLoadFileName = "";
    /**
     * Stamped by every status change, by loads and by merges, which marks the map as needing a
     * save.
     */
    private long lastUpdateTime;
    /**
     * Empty until a file is set; each download is tagged with it, and saveIfChanged writes to it.
     */
    String currentFileName = "";

    private NotificationManager notificationManager;
    /**
     * Built once, then reused for the foreground notification and for every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads holding the service in the foreground; raised in downloadFile, or when the
     * downloader reports one that this service did not start, and lowered by the completion
     * receivers, never below zero.
     */
    private int activeDownloads;
    /**
     * Static, so it is shared by every instance of this service and outlives onDestroy; it stays
     * null until the first registerCache call.
     */
    private static Map<String, AudioCacheMap> cacheRegistry; // Keyed map of audio caches


    /**
     * Attached to every map that becomes cacheMap; it turns the map's delete results into DELETED
     * or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = (fileName, path, success) -> {
        if (success) broadcastDeleted(fileName, path);
        else broadcastErrorMessage(fileName, getString(
                R.string.unable_to_delete_file, path));
    };
    /**
     * The map behind every query and update. It is replaced on file switches and merges, and
     * nulled in onDestroy, which is why the public methods check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    private AudioCacheStatusListener externalListener; // optional external observer
    /**
     * Every state change stamps lastUpdateTime, which is what makes isChanged true and lets
     * saveIfChanged write the map. The change is then broadcast as STATUS_CHANGE with the enum
     * name and the URL.
     */
    private AudioCacheStatusListener broadcastListener = (url, newState) -> {
        lastUpdateTime = System.currentTimeMillis();
        // Local broadcasts for external listeners
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.cyrevik.anashedmaherzain.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.cyrevik.anashedmaherzain.extra.STATUS", newState.name());
        statusIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FILE", url);
        localBroadcaster.sendBroadcast(statusIntent);
        // Direct callback to the external listener
        if (externalListener != null) externalListener.onStatusChanged(url, newState);
    };
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URLs whose end event this service still waits for, so they can be matched against the count;
     * the set is null when empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Built lazily on the "audio_cache" channel, which onCreate creates on API 26 and later;
     * callers set the content text for each use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so callers check isPending first whenever they also raise
     * activeDownloads.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Bound clients get a ServiceBinder around this service and reach it through its ResultHolder
     * methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come first, because the receivers registered below and the broadcast helpers
        // all use it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        // Create the NotificationChannel, but only on API 26+
        // because the NotificationChannel class is new and not in the support library
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+
            NotificationChannel audioCacheChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance, secret channel with no badge, lights or vibration keeps the
            // progress notification quiet.
            audioCacheChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            audioCacheChannel.setShowBadge(false);
            audioCacheChannel.enableLights(false);
            audioCacheChannel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(audioCacheChannel);
        }
        // Initialize cacheMap if not already
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The field initializer passes only deleteListener to the map, so the status listener is
        // attached here.
        cacheMap.statusListener = broadcastListener;
        // Each receiver is registered once, guarded by null; the saving and loading names are
        // reset to "" together with their receivers.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.cyrevik.anashedmaherzain.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cyrevik.anashedmaherzain.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cyrevik.anashedmaherzain.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.cyrevik.anashedmaherzain.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cyrevik.anashedmaherzain.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        // Register saver receiver for save ordering (SAVED/CANCELLED/ERROR)
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.cyrevik.anashedmaherzain.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cyrevik.anashedmaherzain.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cyrevik.anashedmaherzain.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        // Register loader receiver for load ordering (LOADED/FILE_NOT_FOUND/CANCELLED/ERROR)
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.cyrevik.anashedmaherzain.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cyrevik.anashedmaherzain.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.cyrevik.anashedmaherzain.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cyrevik.anashedmaherzain.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        // Register updater receiver for download completion (SAVED/CANCELLED/ERROR)
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.cyrevik.anashedmaherzain.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cyrevik.anashedmaherzain.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cyrevik.anashedmaherzain.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so replies arriving after teardown are not
     * handled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save any unsaved changes before the service is destroyed.
        saveIfChanged();
        // Detach this service's listeners from the map.
        if (cacheMap != null) {
            // The map stays in the static registry after this service is gone, so its listeners
            // are cut so that they no longer call into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action and ignores unknown actions. START_NOT_STICKY means that Android
     * does not restart the service after killing it, so there is no redelivery with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cyrevik.anashedmaherzain.AudioCache.action.START")) {}
        else if (action.equals("com.cyrevik.anashedmaherzain.AudioCache.action.SAVE_CACHE")) {
            // When no file name is given, the current file is used; if both are empty, saveCache
            // does nothing.
            String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyrevik.anashedmaherzain.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and nothing changed since the last save, no saver is
            // started.
            if (!onlyIfChanged || isChanged()) saveCache(fileName);
        } else if (action.equals("com.cyrevik.anashedmaherzain.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadCache(fileName);
        } else if (action.equals("com.cyrevik.anashedmaherzain.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cyrevik.anashedmaherzain.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE skips the already-cached check; the autoplay PendingIntent is passed on to
            // the downloader.
            String url = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyrevik.anashedmaherzain.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyrevik.anashedmaherzain.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrevik.anashedmaherzain.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cyrevik.anashedmaherzain.AudioCache.action.DELETE"))
            deleteFile(intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI"));
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes Android call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Switches the current file. With no registered map, a fresh empty map is registered and a
     * load is requested. Otherwise the registered map is adopted with this service's listeners,
     * and the current items are merged into it only when forceMerge is set. The previous map stays
     * in the registry under its own name.
     */
    final void setCurrentFile(String fileName, boolean forceMerge) {
        AudioCacheMap fileCache = getCache(fileName);
        if (fileCache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = broadcastListener;
            registerCache(fileName, cacheMap); // Register so loader can find this map by filename
            // Ensure data is loaded from disk when registering new cache for a fileName
            loadCache(fileName);
        } else {
            fileCache.deleteListener = deleteListener;
            fileCache.statusListener = broadcastListener;
            // Merge the current items into the registered map
            if (forceMerge && cacheMap != null && fileCache != cacheMap)
                fileCache.mergeFrom(cacheMap);
            cacheMap = fileCache;
        }
        currentFileName = fileName;
    }

    /**
     * These ResultHolder setters forward to the current map and do nothing while cacheMap is null.
     */
    @Override
    public final void setFileFlag(String url, boolean downloaded) {
        if (cacheMap != null) cacheMap.setFileFlag(url, downloaded);
    }
    @Override
    public final void setProgress(String url, int progress) {
        if (cacheMap != null) cacheMap.setProgress(url, progress);
    }
    @Override
    public final void setStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setState(url, status);
    }
    /**
     * Empty names are ignored, and a null cache removes the entry; the ConcurrentHashMap is
     * created on first use.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry != null) {
            if (cache != null) cacheRegistry.put(fileName, cache);
            else cacheRegistry.remove(fileName);
        }
    }
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return (fileName != null && fileName.length() > 0 && cacheRegistry != null ?
                cacheRegistry.get(fileName) : null);
    }
    // --- Not-found persistence -------------------------------------------------------
    private static final String NOTFOUND_PREFS_NAME = "AudioCacheService";
    /**
     * Stores the flag under the key "notfound_" plus the file name; apply writes it to disk in the
     * background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }
    /**
     * An empty name is never reported as not found.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS_NAME, Context.MODE_PRIVATE);
        return prefs != null && prefs.getBoolean("notfound_" + fileName, false);
    }
    /**
     * Example: lastUpdateTime 500 against lastSaveTime 400 is true; after a save that started at
     * 600 succeeds, 500 against 600 is false.
     */
    private boolean isChanged() { // if map is changed and not saved yet
        return lastUpdateTime > lastSaveTime;
    }
    /**
     * This always saves under currentFileName; while that is "", startSaver does nothing.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }
    /**
     * The map is registered under the name before the saver starts, so the registry holds the map
     * being saved. A save of a different file replaces savingFileName, and the reply for the first
     * file is then ignored by AudioCacheSaverReceiver.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        // Guard against re-saving the same file
        if (fileName != null && fileName.length() > 0 &&
                map != null && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, map);
            saveIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }
    /**
     * There are three outcomes: the file being saved is queued until the save ends, the file
     * already loading is ignored, and any other non-empty name starts a loader with startService.
     */
    final void loadCache(String fileName) { // Load cache
        // A load of the file being saved is queued until the save ends.
        if (fileName != null && fileName.length() > 0 && fileName.equals(savingFileName)) {
            queuedLoadFileName = fileName;
        } else if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            // If this was a queued load, clear the queue flag
            if (fileName.equals(queuedLoadFileName))
                queuedLoadFileName = "";
        }
    }
    /**
     * Returns true when the URL is already pending, when a cached file still exists, or when a
     * download is started. Returns false for a null map, a null or empty URL, or when offline.
     * isPending runs before the null checks because it handles a null URL itself.
     */
    public final boolean downloadFile(String fromURL, boolean isAutoOverwrite,
                               boolean setAutoPlay, PendingIntent autoPlayIntent) {
        // Skip when the download is already pending
        if (isPending(fromURL)) return true;
        if (cacheMap == null || fromURL == null || fromURL.length() <= 0)
            return false;

        // Check if already cached (skipped when overwriting)
        if (!isAutoOverwrite && cacheMap.isCached(fromURL)) {
            String savePath = cacheMap.getFilePath(fromURL);
            // An item marked as cached whose file is missing is downloaded again, so the flag
            // never hides a deleted file.
            if (new File(savePath).exists()) {
                // No download is counted here, so the foreground state is left as it is.
                cacheMap.setState(fromURL, CacheItem.Status.READY);
                Intent returnIntent = new Intent();
                returnIntent.setAction("com.cyrevik.anashedmaherzain.AudioCache.broadcast.ALREADY_IN_CACHE");
                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                returnIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI", fromURL);
                returnIntent.putExtra("com.cyrevik.anashedmaherzain.extra.TO_PATH", savePath);
                localBroadcaster.sendBroadcast(returnIntent);
                return true;
            }
            // File no longer exists: fall through and re-download
        }

        // Not cached or cache check skipped, and online — start download.
        if (ConnectionChecker.isOnline()) {
            // QUEUED is set before the downloader starts; the downloader's own DOWNLOADING
            // broadcast moves the item on.
            cacheMap.setState(fromURL, CacheItem.Status.QUEUED);
            File audioCacheDir = new File(cacheMap.getDirectory());
            audioCacheDir.mkdirs(); // ensure dir exists (no-op if already)
            // The built path is stored in the map first, so TO_PATH and later getFilePath calls
            // return the same path.
            String savePath = cacheMap.buildFilePath(fromURL);
            cacheMap.setFilePath(fromURL, savePath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI", fromURL);
            downloadIntent.putExtra("com.cyrevik.anashedmaherzain.extra.TO_PATH", cacheMap.getFilePath(fromURL));
            downloadIntent.putExtra("com.cyrevik.anashedmaherzain.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.cyrevik.anashedmaherzain.extra.AUTOPLAY", setAutoPlay);
            // The tag lets FileDownloaderReceiver tell this file's downloads from those started
            // for another file.
            downloadIntent.putExtra("com.cyrevik.anashedmaherzain.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.cyrevik.anashedmaherzain.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null)
                downloadIntent.putExtra("com.cyrevik.anashedmaherzain.extra.AUTOPLAY_INTENT", autoPlayIntent);
            downloadIntent.putExtra("com.cyrevik.anashedmaherzain.extra.OVERWRITE", false);
            // Disallow HTML error responses as audio downloads
            ArrayList<String> excludedMimeTypes = new ArrayList<>();
            excludedMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra(
                    "com.cyrevik.anashedmaherzain.extra.UNACCEPTABLE_MIME_TYPES", excludedMimeTypes);
            startService(downloadIntent);
            // Show the download notification and run in the foreground
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Each started download raises the count once; its DOWNLOADED, CANCELLED or ERROR
            // event lowers it again.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            // Marking the URL as pending makes a repeat request return true at the top instead of
            // starting a second download.
            addPendingDownload(fromURL);
            return true;
        }
        return false;
    }

    /**
     * Joins the cache directory with the given name, without checking that the file exists.
     */
    final String getCacheFilePath(String fileName) {
        return new File(AudioCacheMap.getDirectory(), fileName).getPath();
    }

    /**
     * The playback position is stored as the item's progress; a null track is ignored.
     */
    final void setPosition(AudioItem track, int position) {
        if (track != null) setProgress(track.uri, position);
    }

    /** The file of a downloaded track in any registered cache, or "" when none holds one. */
    static String findCachedFile(String url) {
        // The iteration order of a ConcurrentHashMap is not defined, so when several maps hold the
        // track, which path is returned is not fixed.
        if (cacheRegistry != null) {
            for (AudioCacheMap map : cacheRegistry.values()) {
                String path = map.getFilePath(url);
                if (map.isCached(url) && new File(path).exists()) return path;
            }
        }
        return "";
    }

    /**
     * Safe for a null URL and for the null set used when nothing is pending.
     */
    final boolean isPending(String fromURL) {
        return pendingDownloads != null && fromURL != null && pendingDownloads.contains(fromURL);
    }

    /**
     * A plain download request: no overwrite and no autoplay.
     */
    @Override
    public final boolean startDownload(String fromURL) {
        return downloadFile(fromURL, false, false, null);
    }

    /**
     * Its signature matches Context.deleteFile, so any deleteFile call on this service runs this
     * code. It needs a connection and a cached item, and returns false otherwise.
     */
    @Override
    public final boolean deleteFile(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) return false;
        if (ConnectionChecker.isOnline() && cacheMap.isCached(url)) {
            String filePath = cacheMap.getFilePath(url);
            // An empty stored path counts as success, and nothing changes.
            if (filePath == null || filePath.isEmpty()) return true;
            File file = new File(filePath);
            if (file.exists()) {
                // The deletion runs as a task, and its result arrives later as a DELETED or ERROR
                // broadcast; the item is reset only on success.
                FileDeleteTask task = new FileDeleteTask (success -> {
                    if (success) {
                        // Mark flag + state, then broadcastDeleted
                        cacheMap.setFileFlag(url, false);
                        cacheMap.setState(url, CacheItem.Status.READY);
                        broadcastDeleted(url, filePath);
                    } else broadcastErrorMessage(url, getString(
                            R.string.unable_to_delete_file, filePath));
                });
                task.execute(filePath);
                return true;
            } else {
                // File doesn't exist physically — just reset flags/state
                cacheMap.setFileFlag(url, false);
                cacheMap.setState(url, CacheItem.Status.READY);
            }

            return true;
        }
        return false;
    }

    /**
     * With no map, this returns CacheItem.empty() rather than null.
     */
    @Override
    public final CacheItem getItem(String url) {
        return (cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty());
    }

    @Override
    public final boolean isTracked(String url) {
        return cacheMap != null && cacheMap.isTracked(url);
    }

    @Override
    public final boolean isCached(String url) {
        return cacheMap != null && cacheMap.isCached(url);
    }

    @Override
    public final String getFilePath(String url) {
        return (cacheMap != null ? cacheMap.getFilePath(url) : "");
    }

    /**
     * SAVED carries the file name in FILENAME.
     */
    final void broadcastSaved(String fileName) {
        // Local broadcasts for external listeners
        Intent saveReturnIntent = new Intent();
        saveReturnIntent.setAction("com.cyrevik.anashedmaherzain.AudioCache.broadcast.SAVED");
        saveReturnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveReturnIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(saveReturnIntent);
    }
    final void broadcastLoaded(String fileName) {
        Intent loadReturnIntent = new Intent();
        loadReturnIntent.setAction("com.cyrevik.anashedmaherzain.AudioCache.broadcast.LOADED");
        loadReturnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadReturnIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(loadReturnIntent);
    }
    /**
     * A generic error sends an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastGenericError() {
        // Local broadcasts for external listeners
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.cyrevik.anashedmaherzain.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FILE", "");
        localBroadcaster.sendBroadcast(errorIntent);
    }
    /**
     * Unlike the generic error, this carries both the message and the file or URL it concerns.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.cyrevik.anashedmaherzain.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cyrevik.anashedmaherzain.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(errorIntent);
    }
    /**
     * Used for both cancelled saves and cancelled loads, with the file name in FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.cyrevik.anashedmaherzain.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(cancelIntent);
    }
    /**
     * DELETED carries the track URL and the path of the removed file.
     */
    final void broadcastDeleted(String fromURI, String path) {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.cyrevik.anashedmaherzain.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI", fromURI);
        deleteIntent.putExtra("com.cyrevik.anashedmaherzain.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(deleteIntent);
    }
    /**
     * DOWNLOADED carries the track URL and the path of the saved file.
     */
    final void broadcastDownloaded(String fromURI, String path) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.cyrevik.anashedmaherzain.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI", fromURI);
        downloadedIntent.putExtra("com.cyrevik.anashedmaherzain.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(downloadedIntent);
    }
}
