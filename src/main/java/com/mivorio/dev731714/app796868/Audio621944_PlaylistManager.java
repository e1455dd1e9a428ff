/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a file
 * and checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist is the
 * hand-off between these steps, since a successful load or expand replaces it while expand and
 * save read it. Each step stores its status in shared preferences through setStatus and reports
 * its outcome as a local broadcast. CANCEL is caught in onStartCommand on the main thread, which
 * marks the active loader or expander before the service stops.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621944_PlaylistManager extends IntentService {
  /**
   * Process-wide: replaced by a successful load or expand and by setCurrentPlaylist, and read by
   * EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread; error broadcasts also send this value as their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load or save and left set afterwards, so a later cancel or onDestroy can
   * still reach it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  // set when a cancel request arrives
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  public Audio621944_PlaylistManager() {
    super("Audio621944_PlaylistManager");
  }

  /**
   * Sets the max age to 0, which makes loadPlaylist skip the age check; a LOAD intent without this
   * extra gets the 24-hour default instead.
   */
  static Intent createLoadIntent(Context context, final String filename) {
    Intent result = new Intent("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.action.LOAD", null, context, Audio621944_PlaylistManager.class);
    result.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
    result.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return result;
  }

  /**
   * Returns the playlist only when the read finished without cancel or failure and the age check
   * passed, in which case status is FRESH and AudioService has been told; every other path returns
   * null after setting STALE, NOT_FOUND or ERROR_LOADING, or none at all when cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    PlaylistStatus stat;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before read(), so the age excludes the load itself. For example, a
        // file stamped 1000 ms earlier with a limit of 86400000 passes. A stamp later than now
        // gives a negative age, which is rejected unless maxAgeMillis <= 0.
        long now = System.currentTimeMillis();
        loader.read(this, filename);
        // A cancelled loader returns null and leaves the status at LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.timestamp;
          // With the default limit of 86400000, a file stamped 90000000 ms earlier fails this test
          // and is reported STALE.
          if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
            result = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent replaces currentPlaylist and sends the
            // loaded broadcast.
            AudioService.onPlaylistLoaded(result);
          } else {
            setStatus(PlaylistStatus.STALE);
            result = null;
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // otherwise no status is reported
        return result;
      } catch (FileNotFoundException e) {
        stat = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) { // not found should be caught above
        e.printStackTrace();
        stat = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(stat);
    }
    return result;
  }

  /**
   * Gives UNKNOWN when no status has been stored yet; a stored string that names no constant makes
   * valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences shared = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager", MODE_PRIVATE);
    if ((shared != null) && shared.contains("STATUS")) {
      result = PlaylistStatus.valueOf(shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Matches the start of the action and broadcast names used here, but not the extra keys, which
   * use a different prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio621944_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
   * broadcast, as does an IOException from write; only a completed write gives SAVED and a
   * PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // broadcast saved
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the field and the stored copy together; the stored copy is what the static isLoading,
   * isBusy and isExpanding helpers read.
   */
  private void setStatus(PlaylistStatus stat) {
    status = stat;
    persistStatus("STATUS", stat);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent savedIntent = new Intent();
    savedIntent.setAction("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(savedIntent);
  }

  private void persistStatus(String key, PlaylistStatus stat) {
    SharedPreferences shared = getSharedPreferences("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager", MODE_PRIVATE);
    if (shared != null) {
      SharedPreferences.Editor editor = shared.edit();
      if (editor != null) {
        editor.putString(key, stat.name());
        // commit() writes synchronously, so the status is stored before the next step runs on this
        // thread.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String id) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status is set at the time of the call, which is why every caller sets the
    // status first.
    errorIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      errorIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
    }
    if (id != null) {
      errorIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", id);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts EXPANDING as loading as well; because the status is persisted, these helpers report the
   * last step written, not whether the service is still alive.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus stat = readStatus(contextWrapper);
    return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
  }

  static boolean isBusy(ContextWrapper contextWrapper) {
    PlaylistStatus stat = readStatus(contextWrapper);
    return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast; onCreate runs before the first intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is not cancelled while SAVING, so a write in progress is left to finish; the
    // expander is cancelled whatever the status.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
        // 24 hours
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist result = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked before the result, so a cancel that lands after a successful
          // read still reports CANCELLED_LOADING even though loadPlaylist already set FRESH and
          // told AudioService, and currentPlaylist is not replaced.
          if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) { // cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (result != null) {
            if (result != null) {
              // broadcast result
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before the broadcast, so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = result;
              loadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", result.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // A null result without a cancel carries the status loadPlaylist left, such as STALE
            // or NOT_FOUND, so receivers can tell why.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      } else if ("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist result = null;
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String id = playlist.id;
          Resources res = getResources();
          // A missing extra leaves the id at 0, which getStringArray rejects by throwing.
          int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descrsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
          // "".equals(null) is false, so a null filename can still ask for a save, which
          // savePlaylist then reports as ERROR_SAVING.
          boolean saveAfterExpanding =
              !"".equals(filename)
                  ? intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                  : false;
          // A cancel already flagged stops expansion before any resources are read.
          if (cancelled) { // cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if ((playlist != null) && (res != null)) {
            expander =
                new Playlist.PlaylistExpander(
                    playlist.id,
                    playlist.name
                );
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descrs = res.getStringArray(descrsResId);
              String[] types = res.getStringArray(typesResId);
              expander.artist = playlist.artist;
              expander.album = playlist.album;
              expander.imageUrl = playlist.imageUrl;
              expander.genre = playlist.genre;
              // The four arrays and the copied artist, album, image URL and genre go into a new
              // playlist that keeps the current playlist's id and name.
              result = expander.expand(files, titles, descrs, types).build();
            }
          }
          if ((expander != null) && expander.isCancelled()) { // cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist from before expansion, as currentPlaylist is
            // replaced only below.
            AudioService.onPlaylistExpanded(playlist);
            if (result != null) {
              // broadcast result
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = result;
              loadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", result.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
            // The save runs at once on this thread, so the status goes from EXPANDED to SAVING and
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(result, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          // With no current playlist there is no id to report, so both extras are left out.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again itself; with a null currentPlaylist it ends at
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.action.CANCEL".equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Handled here because IntentService queues intents and runs them one at a time, so a queued
      // CANCEL would only be seen after the work it is meant to stop; super.onStartCommand still
      // queues it, and onHandleIntent then ignores it.
      if ("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // After stopSelf, onDestroy runs its own cancel checks on the loader and expander.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
