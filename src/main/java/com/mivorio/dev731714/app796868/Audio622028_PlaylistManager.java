/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load reads a file through a
 * PlaylistLoader, checks the file's age and keeps the result in a static field. An expand takes
 * that stored playlist, builds a larger one from four string-array resources, replaces the stored
 * playlist and can then save it. A save writes the stored playlist to a file. Each status change
 * goes both to a field and to shared preferences, so the static getters can read it from outside
 * the service, and cancel requests set volatile flags that the worker checks between steps.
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

public class Audio622028_PlaylistManager extends IntentService {
  private static final String NAME = "Audio622028_PlaylistManager";
  /**
   * Serves as both the action/broadcast name prefix and the shared preferences file name that
   * holds the status.
   */
  private static final String PREFIX = "com.mivorio.dev731714.app796868.Audio622028.PlaylistManager";
  private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager";
  public static final String
      BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED",
      BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED",
      BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
      BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED",
      BROADCAST_ERROR = PREFIX + ".broadcast.ERROR",
      ACTION_LOAD = PREFIX + ".action.LOAD",
      ACTION_EXPAND = PREFIX + ".action.EXPAND",
      ACTION_SAVE = PREFIX + ".action.SAVE",
      ACTION_CANCEL = PREFIX + ".action.CANCEL";
  public static final String
      EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS",
      EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
      EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID",
      EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
      EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
      EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
      EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
      EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
      EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
      PREF_STATUS = "STATUS";
  /**
   * 1000*60*60*24 = 86,400,000 ms, which is one day and fits in an int before widening; it applies
   * only when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
  /**
   * Static so the playlist outlives each service instance, because an IntentService stops once its
   * queue drains; the load, expand and save actions all read or replace it.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * The loader, expander, status and cancelled fields are volatile because the worker thread
   * writes them and onStartCommand reads or writes them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager = null;
  /**
   * Never reset, so once a cancel arrives, every later load or expand handled by this instance
   * reports as cancelled.
   */
  private volatile boolean cancelled = false;

  public static String getPrefix() { return PREFIX + "."; }
  /**
   * Reads preferences rather than the status field, so callers see the last status any instance
   * stored; a missing key gives UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    final String KEY = PREF_STATUS;
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY))
      result = PlaylistStatus.valueOf(prefs.getString(KEY, PlaylistStatus.UNKNOWN.name()));
    return result;
  }
  static Playlist getLoadedPlaylist() { return loadedPlaylist; }
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  /**
   * EXPANDING counts as saving because an expand may end by saving the expanded playlist.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

  // -- Start methods ---------------------------------------------------------------------------------------------
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio622028_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept the file however old it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // -- Constructor -----------------------------------------------------------------------------------------------
  public Audio622028_PlaylistManager() {
    super(NAME);
  }

  // -- Life cycle ------------------------------------------------------------------------------------------------
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DEFAULT_MAX_AGE_MILLISECS);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // Cancellation is checked before the result, so a playlist that finished loading is
          // still reported as cancelled.
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers that call getLoadedPlaylist see the new
            // playlist; the status stays FRESH from loadPlaylist.
            loadedPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          } else {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status sent here explains the failure, for example STALE, NOT_FOUND or
            // ERROR_LOADING as set by loadPlaylist.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a local copy so the expand keeps one consistent playlist even though the static
        // field is replaced later.
        final Playlist loadedPlaylistCopy = loadedPlaylist;
        if (loadedPlaylistCopy == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String loadedPlaylistId = loadedPlaylistCopy.id;
          // These IDs default to 0, and getStringArray throws Resources.NotFoundException for an
          // invalid ID, so all four extras are needed.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // "".equals(null) is false, so a null filename with the flag set still gives true;
          // savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist playlist = null;
          // Checked before any resources are read, so a cancel that arrived earlier skips the
          // expansion work entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylistCopy.id);
            return;
          } else if (loadedPlaylistCopy != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(loadedPlaylistCopy.id, loadedPlaylistCopy.name);
              if (expander != null) {
                String[] mediaFiles = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] mediaTypes = resources.getStringArray(trackTypesResId);
                // Carry the artist, image and play modes over to the expanded playlist.
                expander.artist = loadedPlaylistCopy.artist;
                expander.imageUrl = loadedPlaylistCopy.imageUrl;
                expander.shuffleMode = loadedPlaylistCopy.shuffleMode;
                expander.repeatMode = loadedPlaylistCopy.repeatMode;
                playlist = expander.expand(mediaFiles, titles, descriptions, mediaTypes).build();
              }
            }
          }

          // A cancel raised during expand wins over any playlist it produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(loadedPlaylistCopy);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
            // Saving follows the expanded broadcast, so the status moves from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, loadedPlaylistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist was loaded this is null, and savePlaylist reports ERROR_SAVING.
        Playlist playlist = loadedPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is left alone, because savePlaylist has replaced it
    // with the writer.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null &&
        (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  // -- Helper methods -----------------------------------------------------------------------------------------------
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before read, so the time read takes does not count toward the file's age.
        long now = System.currentTimeMillis();
        loader.read(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
          // 90,000,000 exceeds the limit, giving STALE and null. A timestamp after now gives a
          // negative age, which is also STALE unless maxAge is 0 or less.
          long age = now - loader.timestamp;
          // A max age of zero or less accepts a playlist of any age.
          if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  /**
   * Any path that does not end in a successful write, whether a null playlist, a null or empty
   * filename or an IOException, ends in exactly one ERROR_SAVING broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          saved = true;
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  /**
   * Keeps the field and the stored preference in step; broadcasts read the field, while the static
   * getters read the preference.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }
  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the new status can be read from preferences as soon as
        // setStatus returns.
        editor.commit();
      }
    }
  }
  /**
   * Sends the current status field, so callers set the error status before calling; the filename
   * and playlist ID extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  /**
   * Sent only after the write succeeds and the status is already SAVED.
   */
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
}
