/*
 * An IntentService that loads, expands and saves one playlist held in a static field, running the
 * LOAD, EXPAND and SAVE actions one at a time on its worker thread. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach a running load or expansion through the
 * volatile loader, expander and cancelled fields. Each step records a PlaylistStatus both in
 * memory and in SharedPreferences, so the static is* queries can read it from any component.
 * Outcomes are announced as local broadcasts carrying filename, playlist id or status extras. LOAD
 * stores the playlist that EXPAND later reads and replaces, and SAVE writes whatever is current.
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

public class Audio316201_PlaylistManager extends IntentService {
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so one playlist is shared by every instance and call; LOAD and EXPAND replace it and
    * SAVE reads it.
    */
   private static Playlist currentPlaylist;
   /**
    * Set only by a CANCEL in onStartCommand and never cleared, so any later LOAD or EXPAND handled
    * by the same instance reports cancellation.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it for
    * their STATUS extra.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio316201_PlaylistManager() {
      super("Audio316201_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.action.LOAD", null, context, Audio316201_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
      // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
      // gets the default in onHandleIntent, 86400000 ms, one day.
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // The time is taken before the read, so the age is measured from when the load began.
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);
            if(!this.loader.isCancelled() && !this.loader.isFailed()) {
               long age = now - loader.timestamp;
               // Stale when the saved timestamp is older than maxAge or lies in the future.
               // Example: maxAge 86400000 and a timestamp two days back give age 172800000, so
               // STALE and a null result.
               if(maxAge > 0L && (age < 0L || age > maxAge)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.loader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent publishes the playlist and sends
                  // the loaded broadcast.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else {
               // A cancelled but not failed read returns null and leaves the status at LOADING;
               // onHandleIntent then reports the cancellation.
               playlist = null;
               if(this.loader.isFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager", Context.MODE_PRIVATE);
      // Values are stored with name() in saveStatus, so valueOf turns them back into the same
      // constant; an absent key gives UNKNOWN.
      return preferences != null && preferences.contains("STATUS")?PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())):unknown;
   }

   public static String getActionPrefix() {
      return "com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      Audio316201_PlaylistManager.currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A missing playlist or filename reports ERROR_SAVING at once; broadcastError leaves out a
      // null filename.
      if(playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, (String)null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);
      // The write goes through a loader wrapping the playlist, and it replaces this.loader, so a
      // CANCEL from onStartCommand during a save marks that loader.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if(this.loader == null) {
         return;
      }

      try {
         this.loader.write(this, filename);
         this.setStatus(PlaylistStatus.SAVED);
         this.broadcastSaved(filename);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, (String)null);
      }
   }

   /**
    * Updates the in-memory and persisted copies together, so broadcasts and static queries agree.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so the new status is stored by the time setStatus
            // returns.
            editor.commit();
         }
      }

   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      // The status extra is whatever was set last, so callers call setStatus before
      // broadcastError.
      intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A load or expansion still pending or running is cancelled when the service goes away; the
      // loader is left alone while a save is in progress.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the filename is checked, so even a rejected request first
            // shows LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAge);
               // Cancellation from any source outranks the result: the cancelled flag, the loader
               // or the expander.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist becomes current before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets it.
                        Audio316201_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                     }

                     return;
                  }

                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  // Explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                  notLoadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(notLoadedIntent);
                  return;
               }

               // Reached after a cancel during or before the load; the result, if any, is dropped.
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, (String)null);
               return;
            }

            // An empty or absent filename ends here without touching storage.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, (String)null);
            return;
         }

         if("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if(current != null) {
               String playlistId = current.id;
               Playlist expanded = null;
               int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
               int titles = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptions = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypes = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String file = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
               // Saving needs the flag and a non-empty filename; a null filename still passes this
               // test, and savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, current.id);
                  return;
              } else if(current != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The expander starts from the current playlist's id and name and copies its
                     // artist, image, album and genre, then builds a new playlist from four
                     // parallel string arrays read from resources.
                     this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titleList = resources.getStringArray(titles);
                        String[] descriptionList = resources.getStringArray(descriptions);
                        String[] trackTypeList = resources.getStringArray(trackTypes);
                        this.expander.artist = current.artist;
                        this.expander.imageUrl = current.imageUrl;
                        this.expander.album = current.album;
                        this.expander.genre = current.genre;
                        expanded = this.expander.expand(files, titleList, descriptionList, trackTypeList).build();
                     }
                  }
               }

               // A CANCEL during expand marks the expander, so a result built meanwhile is dropped
               // and only the error is sent.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the playlist as it was before expansion; the static field is
                  // replaced just after.
                  AudioService.onPlaylistExpanded(current);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     Audio316201_PlaylistManager.currentPlaylist = expanded;
                     expandedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  // The save runs after the expanded broadcast, so receivers learn of the new
                  // playlist before SAVING starts.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, file);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError((String)null, playlistId);
               }

            } else {
               // EXPAND needs a playlist loaded first; with none, the error carries neither
               // filename nor id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError((String)null, (String)null);
            }
         } else if("com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
         } else {
            // CANCEL intents reach this queue too, but all their work was done in onStartCommand.
            boolean isCancel = "com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.action.CANCEL".equals(action);
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent is queued, so a cancel takes effect while
      // the worker is still busy.
      if(intent != null && "com.mivorio.dev731714.app796868.Audio316201.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // Every intent, CANCEL included, is still passed on so IntentService queues it for
      // onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
