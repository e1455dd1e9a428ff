/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by action strings that start with the prefix from getActionPrefix. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so static helpers such as isLoading
 * can answer from any context without a running instance. A successful load or expansion replaces
 * the static currentPlaylist, which later EXPAND and SAVE requests work on, so a load has to come
 * first. Results go out as local broadcasts carrying the filename, the playlist id or the status.
 * A CANCEL request takes effect at once in onStartCommand instead of waiting in the queue.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev731714.app796868.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app796868.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621995_PlaylistManager extends IntentService
{
   /**
    * Static so it outlives each service instance, which IntentService stops once its queue is
    * empty; LOAD and EXPAND replace it, EXPAND and SAVE read it.
    */
   private static Playlist            currentPlaylist;
   /**
    * Volatile because the worker thread creates the loader while onStartCommand and onDestroy on
    * the main thread change its state.
    */
   private        volatile PlaylistLoader   playlistLoader   = null;
   private        volatile PlaylistExpander playlistExpander = null;
   /**
    * Set on the main thread by a CANCEL request and read by the worker after a load and before an
    * expansion.
    */
   private        volatile boolean    cancelled        = false;
   /**
    * Mirrors the last value written to preferences; broadcastError and the PLAYLIST_NOT_LOADED
    * broadcast send its name, so the status has to be set before they are sent.
    */
   private        volatile PlaylistStatus status       = PlaylistStatus.UNKNOWN;
   private        LocalBroadcastManager broadcastManager;


   // region Constructors and static methods

   public Audio621995_PlaylistManager()
   {
      super("Audio621995_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.action.LOAD", null, context, Audio621995_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 makes loadPlaylist skip the age check, so a playlist read this way is
      // accepted however old it is.
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return intent;
   }

   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status       = PlaylistStatus.UNKNOWN;
      // Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
      // stored string is not the name of a constant.
      SharedPreferences      settings  = context.getSharedPreferences("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager", Context.MODE_PRIVATE);
      if (settings != null && settings.contains("STATUS"))
      {
         String statusName = settings.getString("STATUS", status.name());
         status = PlaylistStatus.valueOf(statusName);
      }
      return status;
   }

   public static String getActionPrefix()
   {
      return "com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.";
   }
   // endregion


   // region Loading

   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      // Returns the playlist only when the read succeeds and the age check passes; otherwise it
      // returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. If the read was
      // cancelled, the status stays LOADING and the caller detects the cancellation.
      Playlist playlist      = null;
      playlistLoader = new PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // Taken before the read, so the time the read takes does not count toward the
            // playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            playlistLoader.read(this, filename);

            if (!playlistLoader.isFailed() && !playlistLoader.isCancelled())
            {
               long age = currentTimeMillis - playlistLoader.timestamp;
               // For example, with maxAgeMillis 60000 and a timestamp 90000 ms before now, the age
               // of 90000 exceeds the limit and the result is STALE with null returned. A
               // timestamp in the future gives a negative age and is also stale. A maxAgeMillis of
               // zero or less accepts any age.
               if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
               {
                  // The stored playlist is older than the allowed maximum age
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = playlistLoader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told here, before onHandleIntent checks for cancellation and
                  // sends its own broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (playlistLoader.isFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // This catch must stay before the IOException one; FileNotFoundException is a
            // subclass, so the reverse order would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatus("STATUS", status);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   // endregion


   // region Saving

   private void saveStatus(String key, PlaylistStatus value)
   {
      SharedPreferences      settings = getSharedPreferences("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager", Context.MODE_PRIVATE);
      if (settings != null)
      {
         SharedPreferences.Editor settingsEditor = settings.edit();
         if (settingsEditor != null)
         {
            settingsEditor.putString(key, value.name());
            // commit writes synchronously, so readStatus on another thread sees the new value as
            // soon as setStatus returns.
            settingsEditor.commit();
         }
      }
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // A missing playlist or filename ends the save with ERROR_SAVING and an error broadcast,
      // which may carry no filename.
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      playlistLoader = new PlaylistLoader(playlist);
      if (playlistLoader == null)
      {
         return;
      }

      try
      {
         // On success the status becomes SAVED and PLAYLIST_SAVED is sent; an IOException gives
         // ERROR_SAVING and an error broadcast instead.
         playlistLoader.write(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   // endregion


   // region Expanding
   static boolean isExpanding(ContextWrapper context)
   {
      // Reads the persisted status, so it reflects the last step that any instance recorded.
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }
   // endregion


   // region Status
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      // LOADING and EXPANDING both count here, while isSaving below counts SAVING and EXPANDING.
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   // endregion


   // region Broadcasts

   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sends the status field as it stands at the moment of the call.
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
      {
         intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null)
      {
         intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
   }
   // endregion


   // region Lifecycle

   @Override
   public void onCreate()
   {
      super.onCreate();
      // onCreate runs before any intent is handled, so the broadcast manager exists before the
      // first broadcast.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread while the worker may be inside a read or an expansion, so these
      // flags reach the job already in progress.
      if (intent != null && ("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.action.CANCEL".equals(intent.getAction())))
      {
         cancelled = true;
         if (playlistLoader != null)
         {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
         }
         if (playlistExpander != null)
         {
            playlistExpander.cancel();
         }
         stopSelf();
      }
      // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
      return super.onStartCommand(intent, flags, startId);
   }


   @Override
   public void onDestroy()
   {
      // Stop any load or expand operation taking place.
      // A save in progress is not cancelled.
      if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
      {
         playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      // The expander is cancelled whatever the status is, unlike the loader above.
      if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
      {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }
   // endregion


   // region Main loop

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if ("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String filename       = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
            // This default applies only when the extra is absent; intents from createLoadIntent
            // always carry 0.
            final long   maxAgeMillis   = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);

               // Any cancellation path takes precedence, so CANCELLED_LOADING is reported even
               // when a playlist was read.
               if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is set before the broadcast goes out, so receivers that
                     // call getCurrentPlaylist see the new playlist.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                     broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else
               {
                  // Notify that a fresh playlist could not be loaded.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING, as set
                  // by loadPlaylist.
                  broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
                  broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
         }
         else if ("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
               // We can't expand if there is no playlist loaded.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            // Kept so the broadcasts after expansion name the playlist that was expanded.
            String playlistId = playlist.id;

            Playlist expandedPlaylist = null;

            // Ids of string-array resources handed to the expander as parallel arrays; a missing
            // extra gives 0.
            final int filesResId            = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId           = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId     = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId       = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String savePlaylistAs     = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
            // A null savePlaylistAs passes the empty-string test, which leaves the boolean extra
            // to decide; savePlaylist then reports ERROR_SAVING for the null name.
            final boolean saveAfterExpanding  = (!"".equals(savePlaylistAs) && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            // Checked before any resources are read, so a cancel that arrived earlier skips the
            // expansion entirely.
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }
            else
            {
               if (playlist != null)
               {
                  final Resources resources = getResources();
                  if (resources != null)
                  {
                     playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                     if (playlistExpander != null)
                     {
                        String[] urls         = resources.getStringArray(filesResId);
                        String[] titles       = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes   = resources.getStringArray(trackTypesResId);

                        // Carries the loaded playlist's metadata over to the expanded one.
                        playlistExpander.artist = playlist.artist;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.album = playlist.album;
                        playlistExpander.genre = playlist.genre;

                        expandedPlaylist = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
                     }
                  }
               }
            }

            // Checked after the expansion, so a cancel during expand overrides any result it
            // produced.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            }
            else
            {
               if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);

                  if (expandedPlaylist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaces currentPlaylist before the broadcast, so later EXPAND or SAVE
                     // requests act on the expanded playlist.
                     currentPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // The save runs in the same onHandleIntent call, so the status moves from
                  // EXPANDED to SAVING and then SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows
                  // PLAYLIST_EXPANDED.
                  if (saveAfterExpanding)
                  {
                     // Start saving straight away
                     savePlaylist(expandedPlaylist, savePlaylistAs);
                  }
               }
               else
               {
                  // Reached when the expander gave no playlist and no cancellation was seen.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         }
         else if ("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.action.SAVE".equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
            // Saves the static currentPlaylist, so with nothing loaded this ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
         else if ("com.mivorio.dev731714.app796868.Audio621995.PlaylistManager.action.CANCEL".equals(action))
         {
            // No action - we intercept this in onStartCommand.
         }
      }
   }
   // endregion
}
