/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static is* helpers can query progress from other components without a reference to the service.
 * The last loaded or expanded playlist is kept in a static field that outlives any single service
 * instance. A CANCEL intent is acted on in onStartCommand on the main thread, which flips the
 * shared volatile flags and the current loader or expander while the worker may still be using
 * them.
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

public class Audio622120_PlaylistManager
  extends IntentService
{
  /**
   * Shared by all instances and by getCurrentPlaylist/setCurrentPlaylist; replaced only after a
   * load or expansion succeeds, so a failed request leaves the previous playlist in place.
   */
  private static Playlist loadedPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a CANCEL intent and never cleared, so every load or expansion handled later by the same
   * instance is reported as cancelled.
   */
  private volatile boolean cancelled = false;
  /**
   * This and storage are written on the worker thread and cancelled from onStartCommand or
   * onDestroy on the main thread, which is why they are volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader storage;
  /**
   * Mirrors the last value written to preferences; it is what broadcastError and the not-loaded
   * broadcast report.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio622120_PlaylistManager()
  {
    super("Audio622120_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting a
   * playlist of any age.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.action.LOAD", null, context, Audio622120_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the playlist is stale, not found, fails to read, or the loader reports
   * cancelled or failed. On cancel the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.storage = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.storage;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before the read, so the age is measured from the moment loading began; a stored
        // timestamp later than this gives a negative age, which also counts as stale.
        long now = System.currentTimeMillis();
        this.storage.read(this, fileName);
        if ((!this.storage.isCancelled()) && (!this.storage.isFailed()))
        {
          // Example: maxAgeMillis 3600000 and a timestamp two hours before now give age 7200000,
          // which exceeds the limit, so the status becomes STALE and null is returned.
          long age = now - this.storage.timestamp;
          // a non-positive maximum age accepts a playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.storage.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears only about fresh playlists; loadedPlaylist itself is set later by
          // onHandleIntent, and only if no cancel arrived meanwhile.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.storage.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only after one of the two catch blocks, because the try block returns on every
      // path that does not throw.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the status persisted by setStatus, or UNKNOWN if none has been written; Enum.valueOf
   * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus unknownStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return unknownStatus;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist (nothing loaded yet) or a null or empty name skips the write and falls
    // through to ERROR_SAVING with an error broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistLoader(playlist);
      if (this.storage == null) {
        return;
      }
      try
      {
        this.storage.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        // After a failed write, control falls through to the same ERROR_SAVING path as invalid
        // input.
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Keeps the field and the stored preference in step, so callers of readStatus in other
   * components see each transition.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatusPref("STATUS", newStatus);
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    // EXPANDING counts as loading here and, in isSaving, as saving too, so both report true during
    // an expansion.
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  private void saveStatusPref(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before any broadcast sent after
        // setStatus.
        editor.commit();
      }
    }
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * One ERROR action serves every failure; receivers tell cases apart by the STATUS extra, so
   * setStatus must run before this call. File name and id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must exist before onHandleIntent runs, since every outcome is sent through it; the service
    // lifecycle calls onCreate first.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running save is left alone so a write in progress is not marked cancelled, while a pending
    // or running load is flagged as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isPending()) || (this.storage.isRunning()))) {
      this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
        // The 86400000 ms default (one day) applies only when the extra is absent;
        // createLoadIntent always sets it to 0.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Any cancel seen here wins over the load result, even a successful one, and the
          // playlist is neither stored nor broadcast, although AudioService was already notified
          // inside loadPlaylist.
          if ((!this.cancelled) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Stored only after all cancel checks have passed.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // Holds whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached for a null or empty file name.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = loadedPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          boolean saveAfterExpanding = false;
          // Each id names a string array resource; the four arrays go to the expander in this
          // order: files, titles, descriptions, track types.
          int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, in which case savePlaylist later reports
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            expanded = null;
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before expanding, so a CANCEL arriving mid-expansion can reach
              // it through onStartCommand.
              this.expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // Album-level metadata is copied from the current playlist so the rebuilt one
                // keeps it.
                playlistExpander.artist = current.artist;
                playlistExpander.album = current.album;
                playlistExpander.imageUrl = current.imageUrl;
                playlistExpander.genre = current.genre;
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Checked after expand returns, so a cancel during expansion discards any result that
          // was built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion; loadedPlaylist is
            // replaced with the expanded one just below.
            AudioService.onPlaylistExpanded(current);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = expanded;
              expandedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // The save runs within this same worker call, so the status goes EXPANDED, SAVING,
              // then SAVED or ERROR_SAVING.
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when nothing has been loaded yet, so there is no id to report.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself; with no loaded playlist it ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
    // while an earlier request is still being handled.
    if ((intent != null) && ("com.mivorio.dev731714.app796868.Audio622120.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.storage != null) {
        this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf with no start id ends the service regardless of requests still queued.
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent does no work for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
