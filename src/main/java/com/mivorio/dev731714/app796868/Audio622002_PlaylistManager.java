/*
 * Runs playlist loading, expanding and saving on a background worker, one request at a time, and
 * reports each outcome through in-process broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL
 * intents. LOAD reads a file into the static loadedPlaylist, EXPAND builds a larger playlist from
 * it using string-array resources, and SAVE writes it back, so EXPAND and SAVE depend on an
 * earlier successful LOAD. Each step records a PlaylistStatus both in a field and in shared
 * preferences, and the static query methods read it from there. CANCEL is caught in
 * onStartCommand, which marks the running loader or expander so the worker ends with a cancelled
 * status.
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

public class Audio622002_PlaylistManager extends IntentService {
    
    /**
     * Static so the playlist outlives a single service instance; a later EXPAND or SAVE intent, or
     * getLoadedPlaylist, reads what the last LOAD or EXPAND stored here.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it;
     * savePlaylist also reuses this field for the loader that writes.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared, so once true, later LOAD requests and EXPAND
     * requests with a source playlist handled by this instance end as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the value last persisted by setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622002.PlaylistManager";
    public static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622002.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static Intent createLoadIntent(final Context context, final String filename) {
    	// Zero disables the age check in loadPlaylist, so a load started with this intent accepts
    	// a playlist file of any age.
    	final long maxAgeMillis = 0;
    
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio622002_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
    
        return intent;
    }
    
    /**
     * Returns null on cancel, failure, staleness or error. STALE, NOT_FOUND and ERROR_LOADING are
     * recorded in status; cancel leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        
        // Stored in the field before read() so a CANCEL arriving in onStartCommand can mark this
        // loader while it runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The time is taken before read() so the age is measured against when loading
                // began, not when it finished.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                
                if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // discard the result if loading was cancelled or failed
                    playlist = null;
                    if(playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Example: timestamp 10,000, now 15,000 and maxAgeMillis 3,000 give an age of
                    // 5,000, over the limit, so STALE. A timestamp later than now gives a negative
                    // age, also STALE unless maxAgeMillis <= 0.
                    final long playlistAge = currentTimeMillis - playlistLoader.timestamp;
                    // Return playlist regardless of its age if maxAgeMillis <= 0.
                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist here, before the LOAD branch stores
                        // it in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else { 
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Lets other components replace the shared playlist directly, without a LOAD intent.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist; 
    }
    
    /**
     * Callers depend on this order: broadcastError reads this field, so the status must be set
     * before an error broadcast.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * commit() writes synchronously, so once setStatus returns, a getStatus call from another
     * component sees the new value.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper without the service running.
     * A missing key gives UNKNOWN, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(Audio622002_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if(preferences != null) {
            if(preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    static boolean isLoadingOrExpanding (final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding (final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    public Audio622002_PlaylistManager() {
        // The name labels IntentService's single worker thread, on which onHandleIntent runs each
        // queued intent in turn.
        super("Audio622002_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method uses it;
        // LocalBroadcastManager delivers only within this app process.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback, 1000 * 60 * 60 * 24 = 86,400,000 ms (one day), applies only when
                // the extra is missing; createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns because loadPlaylist
                    // returns null on cancel without changing the status. An expander left
                    // cancelled by an earlier EXPAND in this instance also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if(playlist == null) {
                    	    Intent broadcastIntent;
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            if(playlist != null) {
                        	    Intent broadcastIntent;
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver that calls
                                // getLoadedPlaylist on receipt gets this playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            }
            else
            if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist, even if
                // loadedPlaylist is replaced meanwhile.
                final Playlist sourcePlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if(sourcePlaylist != null) {
                	playlistId = sourcePlaylist.id;
                    // Each resource ID defaults to 0 when absent; the four arrays are passed in
                    // this order to expand().
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
    
                    // This early exit covers a CANCEL received before the expander exists; the
                    // expander check further down covers one received during expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else {
	                    if (sourcePlaylist != null) {
	                        final Resources resources = getResources();
	                        if(resources != null) {
	                        	// Stored in the field before expand() runs so onStartCommand and
	                        	// onDestroy can cancel it partway.
	                        	playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
	                            if(playlistExpander != null) {
			                        final String[] files = resources.getStringArray(filesResId);
			                        final String[] titles = resources.getStringArray(titlesResId);
			                        final String[] descriptions = resources.getStringArray(descriptionsResId);
			                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
			                        playlistExpander.album = sourcePlaylist.album;
			                        playlistExpander.imageUrl = sourcePlaylist.imageUrl;
			                        playlistExpander.artist = sourcePlaylist.artist;
			                        playlistExpander.genre = sourcePlaylist.genre;
			                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
	                            }
	                        }
	                    }
                    }
                    // Checked after expand() even when a playlist was built, so a cancel discards
                    // the result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
	                    if(expandedPlaylist != null) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        // AudioService receives the source playlist; loadedPlaylist is
	                        // switched to the expanded one just below, before the broadcast.
	                        AudioService.onPlaylistExpanded(sourcePlaylist);
                            
                            if(expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            
                            
	                        // Saving follows the EXPANDED broadcast, so receivers see EXPANDED
	                        // first and then either SAVED or an error broadcast with ERROR_SAVING.
	                        if(saveAfterExpanding) {
	                            this.savePlaylist(expandedPlaylist, filename);
	                        }
	                    }
	                    else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, playlistId);
	                    }
                    }
                }
                else {
                    // No source playlist means no earlier LOAD or setLoadedPlaylist; playlistId is
                    // still null, so the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently shared; a null playlist or a missing
                // filename ends in ERROR_SAVING.
                this.savePlaylist(playlist, filename);
            }
            else
            if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    // read() then returns with isCancelled() true, and onHandleIntent records
                    // CANCELLED_LOADING.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                // stopSelf() asks the service to stop, and onDestroy then cancels anything still
                // running; the CANCEL intent is still passed on below, and onHandleIntent does
                // nothing with it.
                stopSelf();

            }
        }

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
        // A plain Exception marks invalid input, so it shares the error path with a failed write.
        Exception error = null;

        if(playlist == null || filename == null || "".equals(filename)) {
            error = new Exception();
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // playlistLoader is reused for writing, so a CANCEL that arrives during a save also
            // sets this writer's state to CANCELLED.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    error = e;
                }
            }
        }
        
        if(error != null) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the writer, so it is left alone to let the write
        // finish; a reading loader that is still running or pending is cancelled.
        if(status != PlaylistStatus.SAVING) {
            if((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    private void broadcastPlaylistSaved(final String filename) {
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastError(final String filename, final String playlistId) {
	    final Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status is copied from the field, so callers must set the failing status first.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if(filename != null) {
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if(playlistId != null) {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
