/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which keeps it in the volatile field and also commits it to private shared preferences under
 * "STATUS", so other components can query progress through the static readStatus helpers. A loaded
 * or expanded playlist is stored in the static currentPlaylist, and the expand and save actions
 * read it as their input, so they need a prior load or setCurrentPlaylist. A cancel intent is
 * handled in onStartCommand on the main thread, where it sets flags that the worker checks between
 * steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio621987_PlaylistManager extends IntentService {
  /**
   * Broadcast actions sent through LocalBroadcastManager; every sent intent carries
   * CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category to match.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = 
    "com.mivorio.dev731714.app796868.Audio621987.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    "com.mivorio.dev731714.app796868.Audio621987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = 
    "com.mivorio.dev731714.app796868.Audio621987.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = 
    "com.mivorio.dev731714.app796868.Audio621987.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_ERROR = 
    "com.mivorio.dev731714.app796868.Audio621987.PlaylistManager.broadcast.ERROR";
  /**
   * Actions the service accepts: ACTION_CANCEL is acted on in onStartCommand, and the others are
   * dispatched in onHandleIntent.
   */
  private static final String ACTION_LOAD = 
    "com.mivorio.dev731714.app796868.Audio621987.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = 
    "com.mivorio.dev731714.app796868.Audio621987.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = 
    "com.mivorio.dev731714.app796868.Audio621987.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = 
    "com.mivorio.dev731714.app796868.Audio621987.PlaylistManager.action.CANCEL";
  private static final String EXTRA_FILENAME = 
    "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = 
    "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = 
    "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = 
    "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID =
    "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Carries the name of a PlaylistStatus constant, so receivers can tell why a load or other step
   * did not succeed.
   */
  private static final String EXTRA_STATUS =
    "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
  /**
   * Name of the preferences file that holds the persisted status under the key "STATUS".
   */
  private static final String PREFS_NAME =
    "com.mivorio.dev731714.app796868.Audio621987.PlaylistManager";
  /**
   * Static so it outlives each service instance between requests; load and expand replace it,
   * while expand and save read it.
   */
  private static Playlist currentPlaylist = null;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because the worker thread writes them and onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent and never cleared; stopSelf follows, so it applies for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;

  public Audio621987_PlaylistManager(){
    // IntentService uses this name for its worker thread.
    super("Audio621987_PlaylistManager");
  }
  
  
  /** 
   * Creates an intent that starts this service to load the given playlist file. 
   * @return the intent to start */ 
  static Intent createLoadIntent(Context context, String filename){
    // An explicit intent that names both the action and the service class, so onHandleIntent takes
    // the ACTION_LOAD branch.
    Intent intent = 
        new Intent(ACTION_LOAD, null, context, Audio621987_PlaylistManager.class); 
      intent.putExtra(EXTRA_FILENAME, filename);
      // Zero max age disables the staleness check
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns a playlist only when the read succeeds and passes the age check; it returns null on
   * cancel, failure, staleness or a missing file, and sets the matching status in every case
   * except cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis){
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null){
      try{
        // The time is captured before reading, so the time the read takes does not count toward
        // the age.
        long now = System.currentTimeMillis();
        loader.read(this, filename);

        if (loader.isCancelled()) return null; // cancelling or already cancelled, leave status alone
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        long age = now - loader.timestamp;
        // For example, with maxAgeMillis 86,400,000 and age 90,000,000 (25 hours), the playlist is
        // STALE and null is returned. A negative age, meaning the timestamp is later than now, is
        // also treated as stale.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        }
        else {
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent stores the playlist and sends the
          // loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } 
      catch (IOException e){
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
   * text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context){
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
                                                              Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", 
                                    PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  public static String getPrefsPrefix(){
    // The same text as PREFS_NAME, followed by a dot.
    return "com.mivorio.dev731714.app796868.Audio621987.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist p){
    currentPlaylist = p;
  }
  
  /**
   * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and sends the
   * saved broadcast. Otherwise, including after an IOException, it sets ERROR_SAVING and sends an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename){
    if (playlist != null && filename != null && (! "".equals(filename))){
      // Set again here because the expand path calls this directly, without going through the save
      // action.
      setStatus(PlaylistStatus.SAVING);
      // Replaces loader with one that wraps the playlist for writing; onDestroy leaves it alone
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try{
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        }
        catch (IOException e){
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus newStatus){
    // The field is updated first because broadcastError reads it. commit writes synchronously, so
    // the new value is visible to readStatus once this returns.
    this.status = newStatus;
    putStatus("STATUS", newStatus);    
  }
  
  private void broadcastSaved(String filename){
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent); 
  }
  
  private void putStatus(String key, PlaylistStatus status){
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
                                                      Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null){
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra comes from the current field, so callers set the status before calling. The
   * filename and id extras are omitted when null.
   */
  private void broadcastError(String filename, String playlistId){
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);                  
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as busy for both loading and saving.
   */
  static boolean isBusyLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  } 

  static boolean isBusySaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  } 

   @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast; onCreate runs before onStartCommand and before any intent
    // is handled.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is writing a save is not cancelled. The expander is cancelled whatever the
    // status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) { // loading or expanding
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      boolean saveAfterExpanding = false;
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the read, so isBusyLoading reports true while it runs.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 1000*60*60*24 = 86,400,000 ms (one day) applies only when the extra is
        // absent; createLoadIntent always puts 0.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        if (filename != null && (! "".equals(filename))) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // A cancel can arrive on the main thread during the read, so it is checked afterward and
          // overrides whatever status loadPlaylist set.
          if (cancelled || 
              (loader != null && loader.isCancelled()) || 
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return; 
          }
          if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before sending, so a receiver can call getCurrentPlaylist when the
              // broadcast arrives.
              Audio621987_PlaylistManager.currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);                  
            }
          } 
          else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);                  
          }
        } 
        else { // filename = null or empty
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } 
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        String filename = null;
        Playlist playlist = null;
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          playlistId = sourcePlaylist.id;
          // All four resource-id extras must be present: a missing one gives 0, and
          // getStringArray(0) throws Resources.NotFoundException.
          final int filesResId = 
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = 
             intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
           final int descriptionsResId = 
             intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = 
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off saving. A null filename does not, and the later save then
          // reports ERROR_SAVING.
          saveAfterExpanding = "".equals(filename) ? false : 
                   intent.getBooleanExtra(
                           EXTRA_SAVE_AFTER_EXPANDING, false);
          // Checked before any resource work, so a cancel received before this point skips the
          // expansion.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = 
                new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = 
                    resources.getStringArray(titlesResId);
                String[] descriptions = 
                    resources.getStringArray(descriptionsResId);
                String[] trackTypes = 
                    resources.getStringArray(trackTypesResId);

                // The playlist's artist, image, album and genre carry over to the expanded playlist.
                expander.artist = sourcePlaylist.artist;
                expander.imageUrl = sourcePlaylist.imageUrl;
                expander.album = sourcePlaylist.album;
                expander.genre = sourcePlaylist.genre;
                playlist = expander.
                    expand(files, titles, descriptions, trackTypes).
                       build();
              } 
            } 
          } 
          // A cancel during expand is reported as cancelled and skips EXPANDED, even if a playlist
          // was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return; 
          }
        } 
        // The playlist is null when no source playlist was set or resources were unavailable, and
        // that leads to ERROR_EXPANDING.
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the source playlist; currentPlaylist is replaced with the
          // expanded one just below.
          AudioService.onPlaylistExpanded(sourcePlaylist);
          if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              Audio621987_PlaylistManager.currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
          } 
          // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
          if (saveAfterExpanding){
            savePlaylist(playlist, filename);
          }
        } 
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } 
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the last load, expand or setCurrentPlaylist stored; if that is null, the
        // result is ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)){
        // cancelling is handled in onStartCommand
      }

    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) expander.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still queued here and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

}
