/*
 * Plays one playlist at a time on a MediaPlayer and reports every change by local broadcast.
 * onStartCommand maps the PLAY, PAUSE, STOP, NEXT and PREV actions onto playTrack, pause and stop.
 * A PLAY for another playlist is held as pending until the playlist manager calls onPlaylistLoaded
 * or onPlaylistExpanded, which reach the running service through the static instance and post the
 * hand-over to the main thread. playTrack builds a fresh player for each track and prepares it
 * asynchronously; onPrepared starts it, onCompletion lets the playlist pick the next track, and
 * onError stops playback and reports. setState keeps the service's state and the playlist's
 * playerState in step.
 */
package com.cyrevik.anashedmaherzain;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that the screen hands it with MediaPlayer: assets (under the playlist's
 * folder), files and web uris. It takes the ...audio.action.* intents and reports by local
 * broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared; only Playing and Paused count as prepared.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_BASE = "com.cyrevik.anashedmaherzain.audio.action.";
    private static final String BROADCAST_BASE = "com.cyrevik.anashedmaherzain.broadcast.";
    private static final String EXTRA_BASE = "com.cyrevik.anashedmaherzain.extra.";

    /**
     * The running service, which the playlist manager's callbacks reach.
     */
    private static AudioService instance;

    /**
     * Raised by one for each playback error.
     */
    int errorCount;
    /**
     * While true, getNowPlayingText shows errorMessage; only setErrorState(false) clears it.
     */
    private boolean errorState;
    private String errorMessage = "";
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /** Whether the current track plays from the web rather than from a file. */
    private boolean streaming;
    /**
     * Id of the playlist that a PLAY waits for, null when none waits; pendingTrackIndex is the
     * track to start once it arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;
    /**
     * Hand-overs are posted here so that playTrack runs on the main thread, as it does from
     * onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public String getPlayAction() {
        return ACTION_BASE + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_BASE + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_BASE + "STOP";
    }

    public String getNextAction() {
        return ACTION_BASE + "NEXT";
    }

    public String getPrevAction() {
        return ACTION_BASE + "PREV";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        // Set here so the static onPlaylistLoaded and onPlaylistExpanded can reach this service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        // A newer instance that has registered itself is left in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null, in which case no action matches and nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (this.getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_BASE + "PLAYLIST_ID");
            // Example: with playlist A loaded, a PLAY naming B and index 3 stores B and 3, shows
            // the given title and fires the load intent; playback then starts in handOver.
            if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
                // Another playlist: it is loaded first and played once the manager hands it over.
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = index;
                this.broadcastNowPlayingText(intent.getStringExtra(EXTRA_BASE + "TITLE"));
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_BASE + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load clears the pending id, so a later arrival of that
                        // playlist does not start playing.
                        this.pendingPlaylistId = null;
                    }
                }
            } else if (this.state == State.Paused && this.playlist != null && this.playlist.isCurrentIndex(index)) {
                this.player.start();
                this.setState(State.Playing);
            } else {
                // A PLAY without TRACK_INDEX starts the first track.
                this.playTrack(index == -1 ? 0 : index);
            }
        } else if (this.getPauseAction().equals(action)) {
            if (this.state == State.Playing) {
                this.player.pause();
                this.setState(State.Paused);
            }
        } else if (this.getStopAction().equals(action)) {
            this.stop();
        } else if (this.getNextAction().equals(action)) {
            // Playback moves only when the playlist reports that it advanced; otherwise the
            // current track carries on as it is.
            if (this.playlist != null && this.playlist.next(Playlist.AdvanceType.MANUAL)) {
                this.playTrack(this.playlist.getCurrentIndex());
            }
        } else if (this.getPrevAction().equals(action)) {
            if (this.playlist != null && this.playlist.previous()) {
                this.playTrack(this.playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a killed service is not restarted until a new intent arrives.
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Plays the pending track once the playlist it belongs to arrives.
     */
    private static void handOver(final Playlist playlist) {
        // Read once, so the posted task uses the service that was current at posting time.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist other than the awaited one, or one arriving with nothing pending,
                    // is ignored.
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(playlist.id)) {
                        service.pendingPlaylistId = null;
                        service.playlist = playlist;
                        service.playTrack(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    private void playTrack(int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }
        this.playlist.setCurrentIndex(index);
        AudioItem item = this.playlist.getCurrentItem();
        // Each track gets a new player; the old one is released first so its resources are freed
        // before the next is made.
        this.releasePlayer();
        this.currentItem = item;
        this.streaming = false;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                // Example: folder music and uri a.mp3 open the asset music/a.mp3; with no folder
                // the uri itself is the asset path.
                String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = this.getAssets().openFd(path);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has taken it.
                afd.close();
            } else {
                // A track whose file the cache holds plays from that file.
                String cachedFile = AudioCacheService.findCachedFile(item.uri);
                // An empty path means the cache holds no file for this uri, so the uri itself is
                // played.
                this.player.setDataSource(cachedFile.isEmpty() ? item.uri : cachedFile);
                // Only an uncached http or https uri counts as streaming; a local file path does
                // not.
                this.streaming = cachedFile.isEmpty() && item.isUrl();
            }
            // Listeners hear Preparing, TRACK_CHANGED and the new title before prepareAsync;
            // onPrepared then starts playback.
            this.setState(State.Preparing);
            this.broadcast(new Intent(BROADCAST_BASE + "TRACK_CHANGED"));
            this.broadcastNowPlayingText(this.getNowPlayingText());
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures to open the source take the same path as player errors: stop, error state
            // and an ERROR broadcast.
            this.onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        this.setState(State.Playing);
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes choose what plays next.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.playlist != null && this.playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            this.playTrack(this.playlist.getCurrentIndex());
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.errorCount++;
        this.setErrorState(true);
        // Example: a failed track titled Intro gives the unable_to_play text formatted with Intro.
        this.errorMessage = this.getString(R.string.unable_to_play, this.currentItem != null ? this.currentItem.title : "");
        this.stop();
        Intent intent = new Intent(BROADCAST_BASE + "ERROR");
        intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", this.errorMessage);
        this.broadcast(intent);
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void stop() {
        this.releasePlayer();
        this.setState(State.Stopped);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Mirrored into the playlist so that code holding the playlist sees the same state.
     */
    private void setState(State newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_BASE + "STATE_CHANGED");
        intent.putExtra(EXTRA_BASE + "STATE", newState.name());
        intent.putExtra(EXTRA_BASE + "PLAYER_TYPE", 0);
        this.broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", text);
        this.broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcaster.sendBroadcast(intent);
    }

    public void seekTo(int position) {
        // Seeking needs a prepared player; while Preparing or Stopped the call is ignored and
        // nothing is broadcast.
        if (this.isPrepared()) {
            this.player.seekTo(position);
            Intent intent = new Intent(BROADCAST_BASE + "POSITION_CHANGED");
            intent.putExtra(EXTRA_BASE + "SEEK_POSITION", position);
            this.broadcast(intent);
        }
    }

    public void setErrorState(boolean inError) {
        this.errorState = inError;
        // Leaving the error state clears the message, so getNowPlayingText falls back to the
        // title.
        if (!inError) {
            this.errorMessage = "";
        }
    }

    public State getState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        // With no playlist, SEQUENTIAL and OFF are reported, and setRepeatMode has nothing to set.
        return this.playlist != null ? this.playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    public boolean isPrepared() {
        // Preparing is excluded because the player has not yet loaded the track.
        return this.state == State.Playing || this.state == State.Paused;
    }

    public boolean isStreaming() {
        // streaming is set in playTrack but is reported only once the track is prepared.
        return this.isPrepared() && this.streaming;
    }

    public int getCurrentPosition() {
        // -1 means no prepared track; position and duration are otherwise in the player's
        // milliseconds.
        return this.isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.isPrepared() ? this.player.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * The error while in the error state, else the current track's title (its uri when it has
     * none), or empty when stopped.
     */
    public String getNowPlayingText() {
        if (this.errorState) {
            return this.errorMessage;
        }
        if (this.currentItem == null || this.state == State.Stopped) {
            return "";
        }
        return this.currentItem.title != null && !this.currentItem.title.isEmpty() ? this.currentItem.title : this.currentItem.uri;
    }
}
