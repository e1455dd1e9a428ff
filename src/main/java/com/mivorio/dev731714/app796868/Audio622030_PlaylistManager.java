package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. CANCEL is
 * caught in onStartCommand on the main thread so it can reach work already running. Every status
 * change is also written to SharedPreferences, so other components can read it through readStatus.
 */
public class Audio622030_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance. It is replaced only by a successful load or
   * expand, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy write these fields on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistIo;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Never cleared. Once CANCEL arrives, every later LOAD or EXPAND handled by this instance
   * reports cancellation.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio622030_PlaylistManager()
  {
    super(Audio622030_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
   * extra defaults to 86400000 ms (24 hours) instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.LOAD", null, paramContext, Audio622030_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, and also when the reader reports
   * cancelled or failed. On cancel no status is set here, so the caller's LOADING remains.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistIo = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.playlistIo;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l2 = System.currentTimeMillis();
        this.playlistIo.read(this, paramString);
        if ((!this.playlistIo.isCancelled()) && (!this.playlistIo.isFailed()))
        {
          // Example: with a maximum of 86400000 and a file written 25 hours ago, l1 is 90000000,
          // so the result is STALE.
          long l1 = l2 - this.playlistIo.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.playlistIo.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.playlistIo.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN until a status has been stored. A stored string that names no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      boolean bool = localSharedPreferences.contains("STATUS");
      if (bool) {
        return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING, like an
   * IOException does. The error broadcast leaves out FILENAME when it is null.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistIo = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistIo == null) {
        return;
      }
      try
      {
        this.playlistIo.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(paramString, null);
  }
  
  /**
   * The field is set before the preference. commit() writes synchronously, so readStatus in
   * another component sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void sendSavedBroadcast(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * Carries the current status, so callers set the status before sending. Null arguments are left
   * out of the intent.
   */
  private void sendErrorBroadcast(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as loading.
    if ((localPlaylistStatus != PlaylistStatus.LOADING) && (localPlaylistStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING also counts as saving, because an expand can end in savePlaylist when
    // SAVE_AFTER_EXPANDING is set.
    if ((localPlaylistStatus != PlaylistStatus.SAVING) && (localPlaylistStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A save in progress is allowed to finish. Only a pending or running read is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistIo != null) && ((this.playlistIo.isPending()) || (this.playlistIo.isRunning()))) {
      this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.LOAD".equals(str))
      {
        // LOADING is stored first, so it is already visible while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist2 = loadPlaylist(str2, l);
          // Any cancel flag wins over the result, so even a playlist that loaded reports
          // CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.playlistIo == null) || (!this.playlistIo.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist2 != null)
            {
              if (localPlaylist2 != null)
              {
                Intent localIntent2 = new Intent();
                localIntent2.setAction("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent2.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast, so receivers calling getCurrentPlaylist get the new
                // playlist.
                currentPlaylist = localPlaylist2;
                localIntent2.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", str2);
                localIntent2.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                this.broadcastManager.sendBroadcast(localIntent2);
              }
              return;
            }
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
            localIntent1.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", str2);
            this.broadcastManager.sendBroadcast(localIntent1);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(str2, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(str2, null);
        return;
      }
      if ("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null)
        {
          String str1 = localPlaylist.id;
          boolean bool = false;
          // All four extras must be valid string-array ids. The default 0 is not one, and
          // getStringArray throws Resources.NotFoundException for it.
          int i = paramIntent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str5 = paramIntent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
          // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(str5)) && (paramIntent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            bool = true;
          }
          Playlist localPlaylist1;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, localPlaylist.id);
            return;
          }
          else if (localPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                // The expanded playlist inherits these shared fields from the current one.
                localPlaylistExpander.artist = localPlaylist.artist;
                localPlaylistExpander.genre = localPlaylist.genre;
                localPlaylistExpander.album = localPlaylist.album;
                localPlaylistExpander.imageUrl = localPlaylist.imageUrl;
                localPlaylist1 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist1 = null;
              }
            }
            else
            {
              localPlaylist1 = null;
            }
          }
          else
          {
            localPlaylist1 = null;
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, str1);
            return;
          }
          if (localPlaylist1 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist);
            if (localPlaylist1 != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the current one before the broadcast goes out.
              currentPlaylist = localPlaylist1;
              localIntent3.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
              this.broadcastManager.sendBroadcast(localIntent3);
            }
            if (bool)
            {
              savePlaylist(localPlaylist1, str5);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, str1);
          }
          return;
        }
        // Reached when there is no current playlist. The error broadcast then carries neither
        // FILENAME nor PLAYLIST_ID.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      if ("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current when this request is dequeued.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancellation is handled in onStartCommand
      if ("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.CANCEL".equals(str)) {}
    }
  }
  
  /**
   * Runs on the main thread, even while onHandleIntent is busy, so the flags set here can stop a
   * load or expand in progress. The CANCEL intent is still queued by super and ignored later in
   * onHandleIntent.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistIo != null) {
        this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
