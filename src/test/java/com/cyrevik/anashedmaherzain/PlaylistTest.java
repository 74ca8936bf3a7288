/*
 * Builds three-track playlists with a builder and checks navigation in each repeat mode and in
 * shuffle, a playlist file written and read back, and the playlist manager's save and load intents
 * under an age limit. The last tests start the player with a play intent that names playlist test
 * and carries a pending intent for getting it, either by loading a saved file or by expanding
 * resource arrays.
 */
package com.cyrevik.anashedmaherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the playlist jobs rest on: navigation, the playlist file and its age limit.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String ACTIONS = "com.cyrevik.anashedmaherzain.Audio524329.PlaylistManager.";
    private static final String EXTRAS = "com.cyrevik.anashedmaherzain.PlaylistManager.extra.";

    @Rule
    public final SystemHost host = new SystemHost();

    private Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(this.host.app);
        builder.id = "test";
        builder.repeatMode = repeatMode;
        // The four arrays are parallel by index: files, titles, descriptions and types; c is a
        // stream, the others audio, and b has an empty title.
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "", "C"},
                new String[]{"", "", ""}, new String[]{"audio", "audio", "stream"});
        return builder.build();
    }

    @Test
    public void navigationAtBothEndsFollowsTheRepeatMode() {
        Playlist off = this.playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With OFF, the last track advances neither automatically nor by hand and the index stays
        // 2; previous at the first track also stays put.
        assertFalse(off.next(Playlist.AdvanceType.AUTOMATIC));
        assertFalse(off.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = this.playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK repeats on an automatic advance, index staying 2, but a manual next at the end
        // still fails.
        assertTrue(one.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.AdvanceType.MANUAL));
        one.setCurrentIndex(0);
        assertFalse(one.previous());

        Playlist all = this.playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: from 2 forward to 0 and from 0 back to 2.
        assertTrue(all.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffledNavigationFollowsTheShuffleOrder() {
        Playlist shuffled = this.playlist(Playlist.RepeatMode.OFF);
        shuffled.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        shuffled.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // With order 2, 0, 1 the first next gives the order's first entry, 2, the second gives 0,
        // previous returns to 2, and a previous at the head of the order fails.
        assertTrue(shuffled.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, shuffled.getCurrentIndex());
        assertTrue(shuffled.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, shuffled.getCurrentIndex());
        assertTrue(shuffled.previous());
        assertEquals(2, shuffled.getCurrentIndex());
        assertFalse(shuffled.previous());
    }

    @Test
    public void playlistFileRoundTrip() throws Exception {
        Playlist saved = this.playlist(Playlist.RepeatMode.ALL_TRACKS);
        saved.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // The shuffle order is random, so the round trip compares the saved order itself rather
        // than fixed values.
        saved.shuffle();
        saved.setCurrentIndex(1);
        // Try-with-resources flushes and closes the buffered stream before a fresh loader reads
        // the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                this.host.app.openFileOutput("list.json", Context.MODE_PRIVATE)))) {
            new Playlist.PlaylistLoader(saved).write(out);
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(this.host.app, "list.json");
        // The loader keeps the file's modification time as the file system reports it.
        assertEquals(this.host.app.getFileStreamPath("list.json").lastModified(), loader.lastModified);
        Playlist loaded = new Playlist(loader, this.host.app);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        // Item types survive the round trip: track 2 was built as a stream.
        assertTrue(loaded.getItem(2).type.isLiveStream());
    }

    /** Has the playlist manager save this playlist as list.json. */
    private void save(Playlist playlist) {
        // SAVE names only a file, so the playlist to save is set as current first; callers run the
        // host for the save to happen.
        Audio524329_PlaylistManager.setCurrentPlaylist(playlist);
        this.host.app.startService(new Intent(ACTIONS + "action.SAVE", null, this.host.app,
                Audio524329_PlaylistManager.class).putExtra(EXTRAS + "FILENAME", "list.json"));
    }

    /** Runs a LOAD of the saved playlist file and gives the broadcast that answers it. */
    private String load(long maxAge) {
        // Each call registers its own receiver with its own list, so get(0) is the first answer to
        // this call's load even while earlier receivers still listen.
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(ACTIONS + "broadcast.PLAYLIST_LOADED");
        filter.addAction(ACTIONS + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the name after the broadcast prefix, e.g. PLAYLIST_LOADED.
                answers.add(intent.getAction().substring(ACTIONS.length() + "broadcast.".length()));
            }
        }, filter);
        Intent intent = Audio524329_PlaylistManager.createLoadIntent(this.host.app, "list.json");
        intent.putExtra(EXTRAS + "MAX_AGE_MILLISECS", maxAge);
        this.host.app.startService(intent);
        this.host.run();
        // Throws when no answer came, which fails the test.
        return answers.get(0);
    }

    @Test
    public void aSavedPlaylistOlderThanTheAgeLimitIsNotLoaded() {
        this.save(this.playlist(Playlist.RepeatMode.OFF));
        this.host.run();
        assertEquals("PLAYLIST_LOADED", this.load(60000L));
        // Backdating the file by 120000 ms puts it past the 60000 ms limit, so LOAD answers
        // NOT_LOADED and the status becomes STALE.
        this.host.app.getFileStreamPath("list.json").setLastModified(System.currentTimeMillis() - 120000L);
        assertEquals("PLAYLIST_NOT_LOADED", this.load(60000L));
        assertEquals(PlaylistStatus.STALE, Audio524329_PlaylistManager.getStatus(this.host.app));
        // A limit of 0 lets the same old file load.
        assertEquals("PLAYLIST_LOADED", this.load(0L));
    }

    /** Asks the player for a track of the playlist "test", which it gets through this intent. */
    private AudioService play(int index, Intent load) {
        AudioService service = this.host.service(AudioService.class);
        // The player gets the track index, the playlist id and an immutable pending service intent
        // with request code 1.
        Intent play = new Intent(service.getPlayAction(), null, this.host.app, AudioService.class);
        play.putExtra("com.cyrevik.anashedmaherzain.extra.TRACK_INDEX", index);
        play.putExtra("com.cyrevik.anashedmaherzain.extra.PLAYLIST_ID", "test");
        play.putExtra("com.cyrevik.anashedmaherzain.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.host.app, 1,
                load, PendingIntent.FLAG_IMMUTABLE));
        this.host.app.startService(play);
        this.host.run();
        return service;
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() {
        Playlist saved = this.playlist(Playlist.RepeatMode.OFF);
        // Track 0 becomes an asset that plays; its title Low is what the player reports once it
        // has loaded the saved file through the pending intent.
        saved.items.set(0, new AudioItem("tone_low.wav", "Low", "", AudioItem.Type.AUDIO));
        this.save(saved);
        AudioService service = this.play(0, Audio524329_PlaylistManager.createLoadIntent(this.host.app, "list.json"));
        assertEquals("test", service.getPlaylist().id);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Low", service.getNowPlayingText());
    }

    @Test
    public void playForAPlaylistThatIsExpandedPlaysTheExpandedTracks() {
        Playlist.Builder empty = new Playlist.Builder(this.host.app);
        empty.id = "test";
        // The current playlist is named test but has no tracks, so index 1 can only play after the
        // EXPAND intent fills it from the resource arrays.
        Audio524329_PlaylistManager.setCurrentPlaylist(empty.build());
        AudioService service = this.play(1, new Intent(ACTIONS + "action.EXPAND", null, this.host.app,
                Audio524329_PlaylistManager.class)
                .putExtra(EXTRAS + "FILES_RES_ID", R.array.Audio524329_track_files)
                .putExtra(EXTRAS + "TITLES_RES_ID", R.array.Audio524329_track_titles)
                .putExtra(EXTRAS + "DESCRIPTIONS_RES_ID", R.array.Audio524329_track_descriptions)
                .putExtra(EXTRAS + "TRACK_TYPES_RES_ID", R.array.Audio524329_track_types));
        // The arrays give five tracks, and track 1's title is Middle tone.
        assertEquals(5, service.getPlaylist().size());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Middle tone", service.getNowPlayingText());
    }
}
