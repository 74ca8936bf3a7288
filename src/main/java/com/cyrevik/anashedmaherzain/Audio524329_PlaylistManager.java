/*
 * An IntentService that loads, expands and saves playlists on its worker thread, taking one queued
 * intent at a time in onHandleIntent. Each step records a PlaylistStatus in private shared
 * preferences, so other components can poll it through the static status helpers, and outcomes go
 * out as local broadcasts whose actions start with the shared prefix. The loaded or expanded
 * playlist is kept in a static field, and later EXPAND and SAVE requests read it from there, so
 * they need a successful LOAD or a setCurrentPlaylist call first. CANCEL is acted on in
 * onStartCommand, on the main thread, so it can reach a job that is already running.
 */
package com.cyrevik.anashedmaherzain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524329_PlaylistManager extends IntentService {

  /**
   * Ends with a dot so that action names can be appended directly; it is also the prefix that
   * broadcast receivers match on.
   */
  private static final String BASE_NAME = "com.cyrevik.anashedmaherzain.Audio524329.PlaylistManager.";
  /**
   * The name of the preferences file that holds the last status, read back by getStatus.
   */
  private static final String PREFS_NAME = "com.cyrevik.anashedmaherzain.Audio524329.PlaylistManager";

  public static String getActionPrefix() {
    return BASE_NAME;
  }

  private static final String ACTION_LOAD = BASE_NAME + "action.LOAD";
  private static final String ACTION_EXPAND = BASE_NAME + "action.EXPAND";
  private static final String ACTION_SAVE = BASE_NAME + "action.SAVE";
  private static final String ACTION_CANCEL = BASE_NAME + "action.CANCEL";

  // the extras use a prefix without the activity name
  private static final String EXTRA_BASE = "com.cyrevik.anashedmaherzain.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
  private static final String EXTRA_MAX_AGE_MSECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
  private static final String PREF_STATUS_STR = "STATUS";


  /**
   * Static, so the playlist outlives each short-lived service instance and can be read by the
   * accessors below without a running service.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * and change them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelRequested = false;
  private volatile Playlist.PlaylistLoader playlistLoader = null;
  private volatile Playlist.PlaylistExpander playlistExpander = null;

  private LocalBroadcastManager localBroadcaster;

  /**
   * A max age of 0 accepts the file whatever its age, since loadPlaylist treats any value of zero
   * or below as no limit. Without the extra, onHandleIntent would use its default of 86400000 ms
   * instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio524329_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
    return intent;
  }

  /**
   * commit writes synchronously, so a poll through getStatus right after this call sees the new
   * value.
   */
  private void setStatus(PlaylistStatus aStatus) {
    this.status = aStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(PREF_STATUS_STR, status.name());
        edit.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
   * back to its constant.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREF_STATUS_STR)) {
      String statusString = prefs.getString(PREF_STATUS_STR, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BASE_NAME + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status tells receivers which failure happened, since all errors share one
    // broadcast action.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcaster.sendBroadcast(broadcastIntent);
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus pStatus = getStatus(cw);
    return ((pStatus == PlaylistStatus.LOADING) || (pStatus == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper cw) {
    return (getStatus(cw) == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus pStatus = getStatus(cw);
    return ((pStatus == PlaylistStatus.SAVING) || (pStatus == PlaylistStatus.EXPANDING));
  }

  public Audio524329_PlaylistManager() {
    super("Audio524329_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // An interrupted save is left alone, while a load or expansion still in progress is marked or
    // told to cancel before the service goes away.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
            ((playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING)
                    || (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING))) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) &&
            ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
                    || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTING))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flag is checked later by onHandleIntent, which covers jobs that are between steps or
        // have not yet created their loader or expander.
        cancelRequested = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        this.stopSelf();
      }
    }

    // The CANCEL intent is still queued by super, but onHandleIntent treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null when the file is missing, unreadable, cancelled or stale. In each of these cases,
   * the status it sets tells which one.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        final long baseTime = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // A cancelled load with no error leaves the status at LOADING; the caller then replaces it
        // with CANCELLED_LOADING.
        if (!playlistLoader.isCancelled() && (playlistLoader.state != Playlist.PlaylistLoader.LoaderState.ERROR)) {
          final long ageMsecs = baseTime - playlistLoader.lastModified;
          // Example: with a limit of 86400000 and a file modified two hours ago, the age is
          // 7200000, which is within the limit, so the status is FRESH. A modification time in the
          // future gives a negative age, which counts as STALE whenever a limit is set.
          if ((maxAgeMsecs <= 0) || ((ageMsecs >= 0) && (ageMsecs <= maxAgeMsecs))) {
            playlist = new Playlist(playlistLoader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.ERROR) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null or empty filename, or a null playlist, falls through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
        return;
      }
      try {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
        DataOutputStream dout = null;
        try {
          dout = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
          playlistLoader.write(dout);
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.DONE;
        }
        catch (IOException e) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
          // Rethrowing skips the SAVED status and the success broadcast, and lands in the outer
          // catch.
          throw e;
        }
        finally {
          // Flush and close run even when the write failed, and close even when flush fails. An
          // exception from either goes to the outer catch and ends as ERROR_SAVING.
          if (dout != null) {
            try {
              dout.flush();
            }
            finally {
              dout.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BASE_NAME + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
        // The return keeps the success path from reaching the error tail below.
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default limit is one day in milliseconds; load intents built by createLoadIntent
        // override it with 0.
        final long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, 86400000L);
        if ((filename != null) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
          // Cancellation is checked after the load and wins over its result, so a playlist that
          // finished loading is then dropped.
          if (cancelRequested || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                  ((playlistExpander != null) && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BASE_NAME + "broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced only on a successful, uncancelled load.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcaster.sendBroadcast(broadcastIntent);
            }
            else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BASE_NAME + "broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              localBroadcaster.sendBroadcast(broadcastIntent);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // A local copy, so the whole expansion works on one playlist even if the static field
        // changes meanwhile.
        Playlist source  = currentPlaylist;

        if (source == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else {
          final String playlistId = source.id;
          // A missing extra leaves an id of 0, which is not a valid resource, so getStringArray
          // would throw.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check; savePlaylist then rejects it and reports
          // ERROR_SAVING after the expansion has succeeded.
          final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
          }
          else if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
              if (playlistExpander != null) {
                String files[] = resources.getStringArray(filesResId);
                String titles[] = resources.getStringArray(titlesResId);
                String descriptions[] = resources.getStringArray(descriptionsResId);
                String trackTypes[] = resources.getStringArray(trackTypesResId);
                // The expander takes over the source playlist's maps and source, and build
                // combines them with the resource arrays into a new playlist.
                playlistExpander.source = source.source;
                playlistExpander.trackDescriptionMap = source.trackDescriptionMap;
                playlistExpander.trackTitleMap = source.trackTitleMap;
                playlistExpander.trackTypeMap = source.trackTypeMap;
                playlist = playlistExpander.setTrackArrays(files, titles, descriptions,
                        trackTypes).build();
              }
            }
          }

          // Catches a cancel from onStartCommand that arrived while build was running.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService gets the new playlist before the broadcast goes out and before the
              // optional save.
              AudioService.onPlaylistExpanded(playlist);

              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BASE_NAME + "broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcaster.sendBroadcast(broadcastIntent);

              if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
              }
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; with none loaded, savePlaylist ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {

      }
    }
  }

}
