/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and keeps the latest playlist in a static field that later requests and the static accessors
 * read. Each step goes through setStatus, which writes the status both to a volatile field and to
 * SharedPreferences, so other components can poll it through getStatus and the is* helpers without
 * binding to the service. Results go out as local broadcasts: loaded, not loaded, expanded, saved,
 * or a generic error that carries the status name. A cancel request is acted on in onStartCommand
 * on the main thread, so it can flag the loader and expander that the worker is using at that
 * moment.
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

public class Audio622109_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives each service instance. It is set only after a successful load or
   * expand, and read by SAVE and EXPAND, so a SAVE or EXPAND sent before any load finds it null
   * and ends in an error status.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a cancel request and never cleared here, so every later LOAD or EXPAND handled by this
   * same instance reports itself cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each load or save; volatile so the main thread cancels the instance the worker is
   * actually using.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander expander;

  public Audio622109_PlaylistManager() {
    super("Audio622109_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every result is sent through this manager, so it must exist before the first onHandleIntent
    // runs.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is running the loader is left alone, so teardown cancels only loads, never a
    // write.
    if ((status != PlaylistStatus.SAVING) && (store != null)) {
      if (store.isPending() || store.isRunning()) {
        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Handled here rather than in onHandleIntent because the worker only dequeues intents after
      // the current one finishes, which would be too late to stop it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (store != null) {
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // The super call below still queues this intent; its branch in onHandleIntent does
        // nothing.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to one day when the extra is absent; createLoadIntent passes 0, which turns
        // the age check off.
        long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        // Parameter check
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

          // Check we haven't been cancelled
          if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else {
            if (playlist != null) {

              if (playlist != null) {
                Intent successIntent = new Intent();
                successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;

                successIntent.putExtra(EXTRA_FILENAME, fileName);

                successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(successIntent);
              }
            } else {
              // Reached for stale, missing or unreadable files; the status name left by
              // loadPlaylist, e.g. STALE or NOT_FOUND, tells listeners which.
              Intent errorIntent = new Intent();
              errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

              errorIntent.putExtra(EXTRA_STATUS, status.name());

              errorIntent.putExtra(EXTRA_FILENAME, fileName);

              broadcastManager.sendBroadcast(errorIntent);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // A null playlist here is reported by savePlaylist as ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, fileName);
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;

          // All four ids default to 0 but are passed to getStringArray without a check, so the
          // intent must carry valid string-array resource ids.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // An empty name forces false, but a null name still reads the flag; with it set,
          // savePlaylist then gets null and reports ERROR_SAVING after the expanded broadcast.
          boolean saveAfterExpanding = ("".equals(fileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;

          // Check we haven't been cancelled
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // Metadata is copied from the current playlist onto the new expander before expand
              // is called.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {

                String[] fileResIds = res.getStringArray(filesResId);
                String[] fileTitles = res.getStringArray(titlesResId);
                String[] fileDescriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                expander.artist = playlist.artist;
                expander.imageUrl = playlist.imageUrl;
                expander.album = playlist.album;
                expander.genre = playlist.genre;

                expandedPlaylist = expander.
                    expand(fileResIds, fileTitles, fileDescriptions, trackTypes).
                    build();
              }
            }
          }

          // Checked after expanding because onStartCommand may cancel the expander during the
          // call; the expanded result is then dropped.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // Receives the playlist as it was before expansion, since currentPlaylist is
              // replaced only below.
              AudioService.onPlaylistExpanded(playlist);

              if (expandedPlaylist != null) {
                Intent successIntent = new Intent();
                successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = expandedPlaylist;

                successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(successIntent);
              }

              // Runs after the expanded broadcast, so listeners see EXPANDED before SAVED or the
              // save error.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, fileName);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          // No playlist has been loaded or expanded yet, so the error carries neither a file name
          // nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_CANCEL.equals(action)) {
        // Already handled above
      }
    }
  }

  /**
   * Reads the file into a fresh loader and accepts it only when its timestamp is no older than
   * maxAgeMilliSecs. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE and
   * returns null; a timestamp in the future (negative age) is also stale; maxAge 0 or less accepts
   * any age. Returns null for every outcome except FRESH, leaving the reason in status.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    store = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (store != null) {
      PlaylistStatus errorStatus = null;
      try {
        // Taken before the read, so time spent reading does not count towards the file's age.
        long now = System.currentTimeMillis();
        store.read(this, fileName);
        if (!store.isCancelled() && !store.isFailed()) {
          // Check age
          long age = now - store.timestamp;
          if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = store.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (store.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // Exceptions only record a status here; it is applied after the try block.
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }

      if (errorStatus != null) {
        setStatus(errorStatus);
      }
    }
    return playlist;
  }

  /**
   * Writes through a loader built from the playlist. A null playlist, a null or empty name, or an
   * IOException all end in ERROR_SAVING plus an error broadcast with the file name.
   */
  private void savePlaylist(Playlist playlist, final String fileName) {
    boolean success = false;

    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);

      // Assigning the store while status is SAVING makes onDestroy leave this write alone.
      store = new Playlist.PlaylistLoader(playlist);
      if (store != null) {
        try {
          store.write(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          success = true;
          broadcastSaved(fileName);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (!success) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Field first, then preferences. commit writes synchronously on the worker thread, so a poller
   * sees the new value once it returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus(PREF_STATUS, newStatus);
  }

  private void broadcastSaved(String fileName) {
    Intent successIntent = new Intent();
    successIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    successIntent.addCategory(Intent.CATEGORY_DEFAULT);

    successIntent.putExtra(EXTRA_FILENAME, fileName);

    broadcastManager.sendBroadcast(successIntent);
  }

  private void putStatus(String name, PlaylistStatus playlistStatus) {
    // The preferences file is named by the action prefix, the same name getStatus reads.
    SharedPreferences prefs = getSharedPreferences(getActionPrefix(), MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(name, playlistStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // Uses the current status field, so callers must call setStatus before broadcasting.
    errorIntent.putExtra(EXTRA_STATUS, status.name());

    if (fileName != null) {
      errorIntent.putExtra(EXTRA_FILENAME, fileName);
    }

    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio622109_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Returns UNKNOWN when no status has ever been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(getActionPrefix(), MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Create an Intent that can be used to load the playlist from a specific file
   *
   * @param ctx            Context
   * @param fileName       Name of file to load
   * @return Intent that can be used to load the playlist from the specified file
   */
  static Intent createLoadIntent(Context ctx, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio622109_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // Zero disables the staleness check, so the file loads whatever its age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    // EXPANDING counts as loading as well.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Also names the SharedPreferences file used for the status.
   */
  private static final String ACTION_PREFIX ="com.mivorio.dev731714.app796868.Audio622109.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";

  // Actions that PlaylistManager will respond to
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  // Actions that PlaylistManager will broadcast
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  // Preferences used to store PlaylistManager state
  private static final String PREF_STATUS = "STATUS";

  // Extras
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * 86,400,000 milliseconds.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;  // 1 day
}
