/*
 * Runs playlist loading, expanding and saving as queued background work for the audio player,
 * chosen by the action of each start intent. Results are reported as local broadcasts, and
 * progress is written to SharedPreferences so that other components can ask through the static
 * isLoading, isExpanding and isSaving helpers. The static currentPlaylist is shared state: a
 * successful load or expand replaces it, and expand and save read it. EXPAND therefore needs a
 * playlist loaded or set through setCurrentPlaylist beforehand. A CANCEL intent is handled on the
 * main thread in onStartCommand, which flips volatile flags that the worker thread checks.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622030_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance and is what getCurrentPlaylist returns.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
   * onHandleIntent uses it on the worker thread; each load or save replaces it.
   */
  private volatile Playlist.PlaylistLoader playlistIo;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent; load and expand check it before reporting results.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last status written to preferences, which is what the STATUS extra of
   * broadcasts reports.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio622030_PlaylistManager()
  {
    super(Audio622030_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, since only a positive
   * maximum is tested; an intent without this extra would instead get the one-day default of
   * 86400000.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.LOAD", null, context, Audio622030_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or unreadable, and also when the reader reports
   * cancelled or failed. On cancel no status is set here, so the caller's LOADING remains.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    this.playlistIo = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistIo;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before reading, so time spent reading the file does not add to the
        // computed age.
        long now = System.currentTimeMillis();
        this.playlistIo.read(this, filename);
        if ((!this.playlistIo.isCancelled()) && (!this.playlistIo.isFailed()))
        {
          // Example: with a maximum of 86400000 and a file written 25 hours ago, age is 90000000,
          // so the result is STALE.
          long age = now - this.playlistIo.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // The status becomes FRESH only after conversion has succeeded, and AudioService is told
          // afterwards.
          playlist = this.playlistIo.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistIo.isFailed())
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
      // Only reached from the two catch blocks, because every path through the try block returns.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Falls back to UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if
   * the stored text is not an enum constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains("STATUS")) {
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  /**
   * The LOAD, EXPAND, SAVE and CANCEL actions and the broadcast actions all start with this
   * prefix.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.";
  }
  
  /**
   * Lets a caller supply the source for EXPAND or SAVE without going through LOAD.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException while writing all end in
   * ERROR_SAVING plus an error broadcast. SAVING is stored first, so isSaving reports true while
   * the write runs and onDestroy leaves the writer alone.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing playlistIo with the writer means a CANCEL arriving now marks this writer, not an
      // earlier reader.
      this.playlistIo = new Playlist.PlaylistLoader(playlist);
      if (this.playlistIo == null) {
        return;
      }
      try
      {
        this.playlistIo.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }
  
  /**
   * Writes through to preferences with commit, which is synchronous, so another component reading
   * the status right after sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  /**
   * broadcastManager is assigned in onCreate, so this must not run before the service is created;
   * local broadcasts reach only receivers in this process.
   */
  private void sendSavedBroadcast(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The current status goes in the STATUS extra so receivers can tell which operation failed; the
   * filename and id extras are added only when non-null.
   */
  private void sendErrorBroadcast(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    if ((status != PlaylistStatus.LOADING) && (status != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  /**
   * EXPANDING also counts as saving.
   */
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    if ((status != PlaylistStatus.SAVING) && (status != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * A reader is cancelled on teardown, but not while the status is SAVING, so a write in progress
   * can finish. A pending or running expander is cancelled in every case.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistIo != null) && ((this.playlistIo.isPending()) || (this.playlistIo.isRunning()))) {
      this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the filename is checked, so even an empty filename passes
        // through LOADING before ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
        // The default of 86400000 is one day; createLoadIntent always passes 0, which disables the
        // age check.
        long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // A result is reported only if none of the three cancel signals is set: the service
          // flag, the reader state or the expander state. Otherwise the outcome is
          // CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.playlistIo == null) || (!this.playlistIo.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced before the broadcast is sent, so a receiver calling
                // getCurrentPlaylist sees the new playlist.
                currentPlaylist = loadedPlaylist;
                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
              }
              return;
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendErrorBroadcast(filename, null);
        return;
      }
      if ("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Copies the shared playlist into a local, so the whole expansion works on one source even
        // if the static field changes.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each id defaults to 0, so a caller must pass all four array resource ids for
          // getStringArray to find them.
          int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; savePlaylist then rejects it, which ends in
          // ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          // Checks cancellation before any resources are read or an expander is built.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field so that CANCEL or onDestroy can cancel it while expand runs.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // The expanded playlist takes its artist, genre, album and image from the source
                // playlist.
                playlistExpander.artist = sourcePlaylist.artist;
                playlistExpander.genre = sourcePlaylist.genre;
                playlistExpander.album = sourcePlaylist.album;
                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel that arrives during expansion takes precedence over any result that was
          // built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // Order: the status becomes EXPANDED, AudioService is told, currentPlaylist is
            // replaced and the broadcast goes out, then the optional save runs.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding)
            {
              // Saving then overwrites EXPANDED with SAVING and finally SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          return;
        }
        // Reached when no current playlist exists, so the error broadcast carries neither a
        // filename nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      if ("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the shared playlist is now; if there is none, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancellation is handled in onStartCommand
      if ("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead of
   * waiting behind the running job. It marks the reader and the expander cancelled and asks the
   * service to stop, and the queued CANCEL intent is then ignored by onHandleIntent.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev731714.app796868.Audio622030.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
    return super.onStartCommand(intent, flags, startId);
  }
}
