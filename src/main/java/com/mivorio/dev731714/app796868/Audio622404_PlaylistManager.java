/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, with the intent action choosing the operation. Each step records progress through
 * setStatus, which writes both a volatile field and a SharedPreferences entry, so the static
 * queries such as isExpanding can read the state from any context. Outcomes go out as local
 * broadcasts whose extras carry the status name, filename or playlist id. Loaded and expanded
 * playlists replace the static currentPlaylist, which expansion and saving then read. Cancel
 * intents are caught in onStartCommand, which runs on the main thread while onHandleIntent may
 * still be busy, so they can flag the running loader or expander.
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

/**
 * IntentService delivers queued intents to onHandleIntent one at a time, so load, expand and save
 * never overlap within one instance.
 */
public class Audio622404_PlaylistManager extends IntentService
{
  public Audio622404_PlaylistManager() {
    super("Audio622404_PlaylistManager");
  }
  /**
   * Prefix for all broadcast actions.
   */
  public static String getActionPrefix() {
    // Broadcast actions are this prefix plus "broadcast." and an event name such as
    // PLAYLIST_LOADED or ERROR.
    return ACTION_PREFIX;
  }

  private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  /**
   * Extras use a different prefix from actions, so their keys cannot be derived from
   * getActionPrefix.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622404.PlaylistManager";

  /**
   * The only key written under PREFS_NAME; its value is a PlaylistStatus enum name.
   */
  private static final String STATUS_KEY = "STATUS";

  /**
   * In-memory copy of the last status; the broadcast extras read this field rather than the
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Expander for playlists.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Maximum age of playlist before it is considered stale (24 hours).
   */
  private static final long DEFAULT_TIMESTAMP_DIFF_MILLISECS = 24 * 60 * 60 * 1000;

  private volatile Playlist.PlaylistLoader playlistStorage; // temporary storage for playlist
  /**
   * Set on the main thread by a cancel intent and read on the worker thread; once true, later load
   * and expand requests in the same instance report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so it outlives a service instance; written by broadcastLoaded and broadcastExpanded and
   * read by expansion and saving.
   */
  private static Playlist currentPlaylist;

  /**
   * Get the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Set the current playlist.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Get the current status of the PlaylistManager.
   */
  static PlaylistStatus getStatus(final ContextWrapper ctx) {
    // Stays UNKNOWN until some instance has called setStatus.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences statusPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(statusPrefs != null && statusPrefs.contains(STATUS_KEY)) {
      String statusName = statusPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      // saveStatus stores name(), so valueOf maps the stored string back to the same constant.
      status = PlaylistStatus.valueOf(statusName);
    }

    return status;
  }

  /**
   * Check if a playlist is being expanded.
   * @return boolean True if a playlist is being expanded.
   */
  static boolean isExpanding(final ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  /**
   * Check if a playlist is being loaded or expanded.
   * @return boolean True if a playlist is being loaded or expanded.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Check if a playlist is being saved or expanded.
   * @return boolean True if a playlist is being saved or expanded.
   */
  static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Create an Intent to load the playlist.
   */
  static Intent createLoadIntent(final Context ctx, final String filename) {
    // Explicit component intent, so it is delivered to this service.
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio622404_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check, because loadPlaylist accepts any timestamp
    // when maxAge <= 0; without this extra the 24-hour default would apply.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /*
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast; onCreate runs before onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /*
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    if(status != PlaylistStatus.SAVING) { // can't interrupt a save
      if(playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
        playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status, unlike the loader above.
    if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /*
   * @see android.app.Service#onStartCommand(Intent, int, int)
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // The system can pass a null intent when it restarts a service.
    if(intent != null) {
      String action = intent.getAction();
      if(ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if(playlistStorage != null) {
          playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf does not end the current onHandleIntent call; the flags set above are what make
        // running work stop.
        stopSelf();
      }
    }
    // Every intent, cancel included, is still queued for onHandleIntent, where the cancel branch
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  /* 
   * @see android.app.IntentService#onHandleIntent(Intent)
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if(intent != null) {
      String action = intent.getAction();
      if(ACTION_LOAD.equals(action)) {
        // Recorded before the read so isLoadingOrExpanding answers true in other components while
        // loading runs.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Example: createLoadIntent puts 0, so age is ignored; an intent without the extra gets
        // 86,400,000 ms.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_TIMESTAMP_DIFF_MILLISECS);
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if(filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked first, so even a completely read playlist is reported as
          // CANCELLED_LOADING instead of loaded.
          if(cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(playlist != null) {
            broadcastLoaded(playlist, filename);
          }
          else {
            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastNotLoaded(filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if(ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Reading the static field once keeps the same source for the whole expansion even if
        // setCurrentPlaylist is called meanwhile.
        final Playlist source = currentPlaylist;
        if(source != null) {
          Playlist playlist = null;
          String id = source.id;
          final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Example: filename "" gives false; for a null filename the extra is used, and
          // savePlaylist then rejects null and reports ERROR_SAVING.
          final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          // A cancel before the work starts reports CANCELLED_EXPANDING and returns before an
          // expander is created.
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else {
            Resources resources = getResources();
            if(resources != null) {
              // Kept in a field so onStartCommand and onDestroy can cancel it.
              playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
              if(playlistExpander != null) {
                final String[] files = resources.getStringArray(filesId);
                final String[] titles = resources.getStringArray(titlesId);
                final String[] descriptions = resources.getStringArray(descriptionsId);
                final String[] trackTypes = resources.getStringArray(trackTypesId);
                // Copying the source metadata lets the expanded playlist keep the original artist,
                // image, album and genre.
                playlistExpander.artist = source.artist;
                playlistExpander.imageUrl = source.imageUrl;
                playlistExpander.album = source.album;
                playlistExpander.genre = source.genre;
                // The four resource arrays are passed to expand together, and build produces the
                // resulting playlist.
                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancellation during expand wins over a non-null result.
          if(playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else if(playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source playlist before broadcastExpanded replaces
            // currentPlaylist with the expanded one.
            AudioService.onPlaylistExpanded(source);
            broadcastExpanded(playlist);
            // The save runs on the same worker thread after the expanded broadcast, so
            // PLAYLIST_EXPANDED is sent before PLAYLIST_SAVED.
            if(saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if(ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current when the intent is handled; a null playlist or
        // filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if(ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Load a playlist from local storage.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;
    // Replaced on every load so a cancel reaches the latest loader.
    playlistStorage = new Playlist.PlaylistLoader();
    if(playlistStorage != null) {
      try {
        // Taken before the read, so time spent reading does not count toward the playlist's age.
        long timestamp = System.currentTimeMillis();
        playlistStorage.read(this, filename);
        if(!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
          long tsDiff = timestamp - playlistStorage.timestamp;
          // Example: with maxAge 86,400,000, a playlist saved 90,000,000 ms earlier is STALE; with
          // maxAge above 0, a stored timestamp later than now also gives a negative diff and
          // STALE.
          if(maxAge <= 0 || (tsDiff >= 0 && tsDiff <= maxAge)) {
            playlist = playlistStorage.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if(playlistStorage.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(FileNotFoundException fnfe) {
        // Kept apart from other read errors so receivers can tell a missing file from a broken one
        // through EXTRA_STATUS.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Save a playlist to local storage.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if(playlist != null) {
      if(filename != null && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        // While status is SAVING, onDestroy leaves this loader alone.
        playlistStorage = new Playlist.PlaylistLoader(playlist);
        if(playlistStorage != null) {
          try {
            playlistStorage.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // Returning here skips the shared error tail below.
            return;
          }
          catch(IOException ioe) {
            ioe.printStackTrace();
          }
        }
      }
    }
    // Reached for a null playlist, a null or empty filename, or an IOException from write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Save the status in preferences and as an in-memory variable.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    // The field is set first because the broadcasts that follow read it.
    status = newStatus;
    saveStatus(STATUS_KEY, newStatus);
  }

  /**
   * Save the status in preferences.
   */
  private void saveStatus(final String key, final PlaylistStatus status) {
    SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(statusPrefs != null) {
      SharedPreferences.Editor editor = statusPrefs.edit();
      if(editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call made right after sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Broadcast that the playlist was loaded.
   */
  private void broadcastLoaded(final Playlist playlist, final String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Set before sending so receivers calling getCurrentPlaylist get the playlist just loaded.
    currentPlaylist = playlist;
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Broadcast that the playlist wasn't loaded.
   */
  private void broadcastNotLoaded(final String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, which tells receivers why nothing was
    // loaded.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Broadcast that the playlist was expanded.
   */
  private void broadcastExpanded(final Playlist playlist) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Replaces the source playlist, so a later save or expansion works on the expanded version.
    currentPlaylist = playlist;
    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Broadcast that the playlist was saved.
   */
  private void broadcastSaved(final String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Broadcast that an error occurred.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PREFIX + "ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Every failure shares one action, so the status name is what tells receivers which operation
    // failed and how.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    // Filename is absent for expansion errors and the id for load and save errors, so receivers
    // must handle missing extras.
    if(filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if(playlistId != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }
}
