/*
 * Drives the cache service and the screen inside a host that serves HTTP on loopback and processes
 * started services when run() is called. A receiver registered in the constructor records the
 * suffix of every cache broadcast in arrival order, so tests check the latest one or the whole
 * sequence. Tests either start service intents directly through send or pick row-menu items
 * through select; screen() launches the screen lazily and points row 3 at the served track, and
 * finish() tears it down after each test.
 */
package com.cyrevik.anashedmaherzain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio cache's jobs: downloads from a loopback server, deletes, the cache files, and the
 * screen's cache actions.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefixes of the service's action names, of the broadcast names the receiver strips off, and
     * of the extra keys.
     */
    private static final String ACTION = "com.cyrevik.anashedmaherzain.AudioCache.action.";
    private static final String BROADCAST = "com.cyrevik.anashedmaherzain.AudioCache.broadcast.";
    private static final String EXTRA = "com.cyrevik.anashedmaherzain.extra.";
    /**
     * A zero-filled body of 20000 bytes, compared byte for byte with the downloaded file.
     */
    private static final byte[] AUDIO = new byte[20000];

    @Rule
    public final SystemHost host = new SystemHost();
    /** Serves audio, an audio that comes late, and an HTML error page. */
    private final String web = this.host.serve(exchange -> {
        String path = exchange.getRequestURI().getPath();
        boolean html = path.endsWith(".html");
        // A half-second delay on /late paths gives a cancel time to act while the body is still on
        // its way.
        if (path.startsWith("/late")) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible to the server thread
                // instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }
        // The HTML page is sent with status 200, so the error expected for it cannot come from the
        // status code.
        byte[] body = html ? "<html>Not found</html>".getBytes() : AUDIO;
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
        // A length above zero makes the response carry a fixed Content-Length rather than a
        // chunked body.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    });
    /** The names of the cache's broadcasts, in order. */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The instance the tests query; tests that end the service take a fresh one from the host.
     */
    private final AudioCacheService cache = this.host.service(AudioCacheService.class);
    /**
     * Null until screen() first launches the screen; finish() tears it down only then.
     */
    private ActivityController<Audio524329> controller;
    /** The web track of the screen's playlist, served here. */
    private final String track = this.url("/salam.mp3");

    /**
     * Registering before any test runs means the list holds every cache broadcast of the test;
     * actions outside these six names are not recorded.
     */
    public CacheTest() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the prefix is kept, e.g. DOWNLOADED.
                CacheTest.this.broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
    }

    /** Opens the screen, whose playlist's web track is served here. */
    private Audio524329 screen() {
        if (this.controller == null) {
            this.controller = this.host.launch();
            // Replacing row 3's uri after launch makes the menu actions at position 3 act on the
            // served track.
            Audio524329_PlaylistManager.getCurrentPlaylist().getItem(3).uri = this.track;
        }
        return this.controller.get();
    }

    private String url(String path) {
        return this.web + path;
    }

    @After
    public void finish() {
        // Pause, stop and destroy walk the activity through its lifecycle in order; tests that
        // relaunch leave the newest controller to be torn down here.
        if (this.controller != null) this.controller.pause().stop().destroy();
    }

    private void send(String action, String uri) {
        this.host.app.startService(new Intent(ACTION + action, null, this.host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
        // Tests read broadcasts and cache state right after send, so the host is run once the
        // intent is started.
        this.host.run();
    }

    /** Picks a cache action of the row menu for a track. */
    private void select(int group, int position) {
        // The group and id become the action and row position the screen reads; the menu is built
        // on the screen without being shown.
        MenuItem item = new ContextMenuBuilder(this.screen()).add(group, position, 0, "");
        // Fails the test if the screen does not handle the item.
        assertTrue(this.screen().onContextItemSelected(item));
        this.host.run();
    }

    @Test
    public void downloadLandsInTheCacheAndIsThenAlreadyThere() throws IOException {
        this.send("DOWNLOAD", this.track);
        assertTrue(this.broadcasts.contains("DOWNLOADED"));
        assertTrue(this.cache.isCached(this.track));
        File file = new File(this.cache.getFilePath(this.track));
        // The file must sit directly in the cache map's directory.
        assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // A second download of a cached track answers ALREADY_IN_CACHE last and leaves the service
        // out of the foreground.
        this.send("DOWNLOAD", this.track);
        assertEquals("ALREADY_IN_CACHE", this.broadcasts.get(this.broadcasts.size() - 1));
        assertTrue(shadowOf(this.cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndLeavesNoFile() {
        String page = this.url("/missing.html");
        this.send("DOWNLOAD", page);
        assertTrue(this.broadcasts.contains("ERROR"));
        assertEquals(CacheItem.Status.ERROR, this.cache.getItem(page).status);
        assertFalse(this.cache.isCached(page));
        // An empty directory shows the failed download left no partial file.
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFileByIntentAndFromTheMenu() {
        this.send("DOWNLOAD", this.track);
        File file = new File(this.cache.getFilePath(this.track));
        this.send("DELETE", this.track);
        assertFalse(file.exists());
        assertFalse(this.cache.isCached(this.track));
        // A deleted track goes back to READY rather than disappearing from the cache.
        assertEquals(CacheItem.Status.READY, this.cache.getItem(this.track).status);
        assertEquals("DELETED", this.broadcasts.get(this.broadcasts.size() - 1));

        // Through the menu, group 12 on row 3 brings the file back and group 19 removes it again.
        this.select(12, 3);
        assertTrue(file.exists());
        this.select(19, 3);
        assertFalse(file.exists());
        assertEquals("DELETED", this.broadcasts.get(this.broadcasts.size() - 1));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCache() {
        // Group 11 caches the track and starts the player on it; isStreaming false shows it plays
        // the local copy.
        this.select(11, 3);
        assertTrue(this.cache.isCached(this.track));
        AudioService player = this.host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(this.track, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheDownloadAndALaterOneRuns() {
        String late = this.url("/late.mp3");
        this.screen();
        Audio524329_PlaylistManager.getCurrentPlaylist().getItem(3).uri = late;
        MenuItem download = new ContextMenuBuilder(this.screen()).add(12, 3, 0, "");
        // Unlike select, this starts the download without running the host, so the cancel picked
        // next is handled before the delayed body arrives.
        this.screen().onContextItemSelected(download);
        this.select(13, 3);
        assertEquals(CacheItem.Status.CANCELLED, this.cache.getItem(late).status);
        assertFalse(this.cache.isCached(late));
        assertEquals(0, new File(AudioCacheMap.getDirectory()).list().length);
        assertTrue(shadowOf(this.cache).isForegroundStopped());

        // A cancel does not block a later download of the same uri.
        this.select(12, 3);
        assertTrue(this.cache.isCached(late));
    }

    @Test
    public void rewindSeeksThePlayingTrackToItsStart() {
        this.screen().onItemClick(0);
        // Two seconds of playback put the position past zero before group 18 is picked on that
        // row.
        this.host.idleFor(2000);
        this.select(18, 0);
        assertEquals(0, this.host.service(AudioService.class).getCurrentPosition());
    }

    @Test
    public void theCacheOutlivesTheServiceInItsFile() {
        this.select(12, 3);
        String path = this.cache.getFilePath(this.track);
        // A SAVE_CACHE with no uri writes the shared cache file, and SAVED must be the last
        // broadcast.
        this.send("SAVE_CACHE", null);
        assertEquals("SAVED", this.broadcasts.get(this.broadcasts.size() - 1));
        // The process ends: its services and the registry of cache maps are gone.
        this.controller.pause().stop().destroy();
        this.host.end(AudioCacheService.class);
        AudioCacheService.registerCache("audio_cache.dat", null);

        this.host.bindable(AudioCacheService.class, ACTION + "START");
        // The relaunched screen and the new service must find the track at the same path, read
        // back from the saved file.
        this.controller = this.host.launch();
        AudioCacheService fresh = this.host.service(AudioCacheService.class);
        assertTrue(fresh.isCached(this.track));
        assertEquals(path, fresh.getFilePath(this.track));
    }

    @Test
    public void theScreensOwnCacheFileIsMergedIntoTheSharedOneOnBind() throws IOException {
        AudioCacheMap own = new AudioCacheMap(null);
        own.setFileFlag(this.url("/old.mp3"), true);
        own.setFilePath(this.url("/old.mp3"), own.buildFilePath(this.url("/old.mp3")));
        // The file is written under the screen's own name before the screen opens; after binding,
        // its entry is in the shared cache and the file is deleted and recorded as not found.
        AudioCacheSaver.write(this.host.app, "Audio524329_cache.dat", own);
        this.screen();
        assertTrue(this.cache.isCached(this.url("/old.mp3")));
        assertFalse(this.host.app.getFileStreamPath("Audio524329_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(this.host.app, "Audio524329_cache.dat"));
    }

    @Test
    public void aLoadWaitsForTheSaveOfItsFileAndIsAnsweredEachTime() {
        this.cache.saveCache("other.dat");
        this.cache.loadCache("other.dat");
        // Both calls together have started a single service before run(), and the broadcasts then
        // show the load answered after the save.
        assertEquals(1, shadowOf(this.host.app).getAllStartedServices().size());
        this.host.run();
        assertEquals(Arrays.asList("SAVED", "LOADED"), this.broadcasts);
        // A second load of the same file is answered again with LOADED.
        this.cache.loadCache("other.dat");
        this.host.run();
        assertEquals(Arrays.asList("SAVED", "LOADED", "LOADED"), this.broadcasts);
    }

    @Test
    public void aChangeMadeWhileTheFileIsWrittenIsSavedAfterwards() throws IOException, InterruptedException {
        this.host.end(AudioCacheService.class);
        // The saver's answer reaches this receiver before the service's, which a new service
        // registers after it.
        IntentFilter saved = new IntentFilter("com.cyrevik.anashedmaherzain.AudioCacheSaver.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The change lands after the save has written the file, so only the second save
                // can carry it.
                AudioCacheService.getCache("other.dat").setState(CacheTest.this.track, CacheItem.Status.PLAYING);
            }
        }, saved);
        AudioCacheService cache = this.host.service(AudioCacheService.class);
        cache.saveCache("other.dat");
        // The change comes some time after the save started.
        Thread.sleep(5);
        this.host.run();
        // This save carries ONLY_IF_CHANGED; the PLAYING status read back from the file shows the
        // change was written.
        this.host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, this.host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "other.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        this.host.run();
        assertEquals(CacheItem.Status.PLAYING, AudioCacheLoader.read(this.host.app, "other.dat").getStatus(this.track));
    }

    @Test
    public void reopeningTheScreenMarksAMissingFileNotDownloaded() {
        this.select(12, 3);
        // The file is removed behind the cache's back; stopping and restarting the screen must
        // mark the track as no longer cached.
        assertTrue(new File(this.cache.getFilePath(this.track)).delete());
        this.controller.pause().stop();
        this.controller.restart().resume();
        this.host.run();
        assertFalse(this.cache.isCached(this.track));
    }

    @Test
    public void mergeTakesNewItemsAndADownloadedFileButKeepsItsOwn() {
        AudioCacheMap mine = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        mine.setState("a", CacheItem.Status.PLAYING);
        other.setState("a", CacheItem.Status.STOPPED);
        mine.setState("b", CacheItem.Status.READY);
        other.setFileFlag("b", true);
        other.setFileFlag("c", true);
        // This map keeps its own status for a shared key (a stays PLAYING), takes the other's
        // downloaded flag for b and adds c, which only the other has.
        mine.mergeFrom(other);
        assertEquals(CacheItem.Status.PLAYING, mine.getStatus("a"));
        assertTrue(mine.isCached("b"));
        assertTrue(mine.isCached("c"));
    }

    @Test
    public void spareCompletionsDoNotLowerTheDownloadCountBelowZero() {
        // A downloader completion for the served track and the shared cache file, as the service
        // would receive it.
        Intent done = new Intent("com.cyrevik.anashedmaherzain.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", this.track)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat");
        this.screen();
        this.cache.downloadFile(this.track, false, false, null);
        // Three completions for one download: with a floor of zero the count goes 1, 0, 0, 0, then
        // 2 after the next two downloads and 1 after a's completion, so the service stays in the
        // foreground; unfloored it would reach -1.
        for (int i = 0; i < 3; i++) {
            LocalBroadcastManager.getInstance(this.host.app).sendBroadcast(done);
        }
        // Local broadcasts are delivered on the main looper, so it is idled before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        this.cache.downloadFile(this.url("/a.mp3"), false, false, null);
        this.cache.downloadFile(this.url("/b.mp3"), false, false, null);
        LocalBroadcastManager.getInstance(this.host.app).sendBroadcast(new Intent(done)
                .putExtra(EXTRA + "FROM_URI", this.url("/a.mp3")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(this.cache).isForegroundStopped());
    }
}
