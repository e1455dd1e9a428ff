/*
 * Runs as an IntentService that loads, expands and saves a playlist on one worker thread, one
 * intent at a time, and reports each outcome through local broadcasts. A load reads a file through
 * PlaylistLoader, checks its age and keeps the result in the static loadedPlaylist. An expand
 * builds a new playlist from that stored playlist plus four string-array resources through
 * PlaylistExpander, and can save it. A save writes loadedPlaylist, so expand and save need a prior
 * successful load or a call to setLoadedPlaylist. Each step records a PlaylistStatus in a field
 * and in shared preferences, which the static helpers read back.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev731714.app796868.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app796868.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622117_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, while the extra keys below use a different one.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622117.PlaylistManager.";

	// Action fired to load the specified playlist
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	
	// Action fired to expand the playlist after it is loaded
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	
	// Action fired to save an expanded playlist
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	
	// Action fired to cancel any in-progress load, expand or save activity
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast action fired when expanded playlist is saved
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// Broadcast action fired when playlist is loaded from local storage
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	// Broadcast action fired when playlist is expanded
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// Broadcast action fired when a playlist is not loaded from local storage
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Broadcast action fired when something goes wrong
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Key to store Playlist filename in Bundles
	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	
	// Key to store Playlist ID in Bundles
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	
	// Key to store Playlist status in Bundles
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	
	// Resource IDs of string arrays containing track files, titles, descriptions, and track types
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";	
	/**
	 * Each of these keys holds the int resource ID of a string array, and expansion reads them
	 * with a default of 0.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Indicates whether to save expanded playlist immediately after expansion
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Maximum age (in milliseconds) of a saved playlist before it is considered stale
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Max age used when a load intent has no EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000 =
	 * 86,400,000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;
	
	// Last playlist loaded
	private static Playlist loadedPlaylist;
	
	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Current playlist loader
	private volatile PlaylistLoader loader;
	
	// Current playlist expander
	private volatile PlaylistExpander expander;
	
	/**
	 * Set by a cancel intent in onStartCommand on the main thread and read by the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared-preferences file name and key under which the status is stored as its enum name.
	 */
	private static final String PREFIX = "com.mivorio.dev731714.app796868.Audio622117.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Created in onCreate, and every outcome broadcast goes through it, so receivers must register
	 * with LocalBroadcastManager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio622117_PlaylistManager() {
		super("Audio622117_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio622117_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null if the loader fails or is cancelled during read, or if the file is stale,
	 * missing or unreadable. On a cancel the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new PlaylistLoader();
        
        if (loader != null) {
	        try {
	        	// Taken before read, so the time read takes is not counted in the age.
	        	final long now = System.currentTimeMillis();
	        	
		        // A missing file throws FileNotFoundException and ends as NOT_FOUND, while any
		        // other IOException ends as ERROR_LOADING.
		        loader.read(this, filename);
		        
		        // A cancelled read returns null without changing status, so onHandleIntent sees
		        // loader.isCancelled() and reports CANCELLED_LOADING instead.
		        if (loader.isFailed() || loader.isCancelled()) {
		        	if (loader.isFailed()) {
		        		setStatus(PlaylistStatus.ERROR_LOADING);
		        	}
		        	return null;
		        }
		        
		        // For example, now = 10,000 and timestamp = 4,000 give an age of 6,000 ms, which
		        // is stale for a max age of 5,000. A timestamp later than now gives a negative
		        // age, which also counts as stale.
		        long lastModifiedMillis = now - loader.timestamp;
		        
		        if (maxAgeMillis > 0 && 
		        		 (lastModifiedMillis < 0 || lastModifiedMillis > maxAgeMillis)) {
		        	setStatus(PlaylistStatus.STALE);
		        	return null;
		        }
		        
		        // The data becomes a Playlist, and AudioService is told, only after the age check
		        // passes.
		        Playlist playlist = loader.toPlaylist(this);
		        
		        setStatus(PlaylistStatus.FRESH);		        
		        AudioService.onPlaylistLoaded(playlist);
		        
		        return playlist;
	        } catch (FileNotFoundException ffne) {
				setStatus(PlaylistStatus.NOT_FOUND);
		    	return null;
	        } catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
        }
        
        return null;
	}

	/**
	 * Reads Playlist status from persistent settings.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = 
			context.getSharedPreferences(PREFIX, MODE_PRIVATE);
		
		if (settings !=  null && settings.contains(STATUS)) {
			// The stored string must be an enum name as written by storeStatus, because valueOf
			// throws IllegalArgumentException for any other name.
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the base playlist that later expand and save intents work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio622117_PlaylistManager.loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Null or empty input is rejected with ERROR_SAVING and an error broadcast before anything
		// is written.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Persist the playlist
		loader = new PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			// On success the status becomes SAVED and a saved broadcast follows, and on
			// IOException the status becomes ERROR_SAVING with an error broadcast.
			loader.write(this, fileName);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field feeds this instance's broadcasts, and the stored copy lets the static helpers see
	 * progress from any context.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		storeStatus(STATUS, status);
	}
		
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		  
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = 
			getSharedPreferences(PREFIX, MODE_PRIVATE);
		
		if (settings !=  null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {				
				editor.putString(key, value.name());
			    // commit writes synchronously, so a readStatus right after this call sees the new
			    // value.
			    editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS takes the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		  
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isExpanding and isSavingOrExpanding, this reads the stored status rather than an
	 * instance field, so it can be called without a reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A loader busy with a save is left running, so the write can finish, while a pending or
		// running load or expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) return;

		final String action = intent.getAction();
		
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is stored first so that isLoadingOrExpanding reports true during the read.
			setStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);				
				broadcastError(fileName, null);
				return;
			}

			Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

			// Cancellation is checked after the load returns and wins over a null result, giving
			// CANCELLED_LOADING and an error broadcast instead of the not-loaded broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			// EXTRA_STATUS carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can
			// tell why nothing loaded.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				
				broadcastManager.sendBroadcast(broadcastIntent);			
			} else {
				// Broadcast load complete message
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is replaced only by a successful load.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Playlist to use as base
			Playlist playlist = loadedPlaylist;
			   		
			// Without a loaded playlist there is nothing to expand, and the else branch reports
			// ERROR_EXPANDING with no playlist ID.
			if (playlist != null) {
				final Playlist basePlaylist = playlist;
				final String playlistId = playlist.id;
				
    			// Resource IDs for this expansion
    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    			// Saving needs the flag to be true and a file name that is not empty. A null name
    			// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
    			boolean saveAfterExpanding = 
    				(!("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

    			PlaylistExpander expander = null;

    			// A cancel that arrived before expansion starts stops here, before any resources
    			// are read.
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlist.id);
    				playlist = null;
    				return;
    			} else if (playlist != null) {
    				final Resources r = getResources();

    				if (r != null) {			
    					this.expander = new PlaylistExpander(playlist.id, playlist.name);
    					expander = this.expander;

    					if (expander != null) {
    						// Each ID must name an existing string array, because
    						// Resources.getStringArray throws Resources.NotFoundException for an
    						// unknown ID.
    						final String[] files = r.getStringArray(filesResId);			
    						final String[] names = r.getStringArray(titlesResId);
    						final String[] descriptions = r.getStringArray(descriptionsResId);
    						final String[] trackTypes = r.getStringArray(trackTypesResId);

    						// The expander takes the base playlist's artist, image, album and genre before the
    						// resource arrays are passed to expand.
    						expander.artist = playlist.artist;
    						expander.imageUrl = playlist.imageUrl;
    						expander.album = playlist.album;
    						expander.genre = playlist.genre;

    						// The expanded playlist replaces the local variable, while
    						// basePlaylist keeps the original.
    						playlist = expander.expand(files, names, descriptions, trackTypes).build();
    					}
    				}
    			}

    			// A cancel that arrives during expand is detected only after it returns, and it
    			// discards the result.
    			if (this.expander != null && this.expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    				return;
    			}
    			
    			if (playlist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				
    				// AudioService receives the base playlist, not the expanded one.
    				AudioService.onPlaylistExpanded(basePlaylist);
    				
    				// Broadcast expand complete message
    				if (playlist != null) {
    					Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The expanded playlist replaces loadedPlaylist, so a later save intent
    					// writes the expanded version.
    					loadedPlaylist = playlist;
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					
						broadcastManager.sendBroadcast(broadcastIntent);
    				}
    				
    				// Save the expanded playlist if requested
    				if (saveAfterExpanding) {
    					// Runs synchronously on the same worker thread, moving the status through
    					// SAVING to SAVED or ERROR_SAVING after EXPANDED.
    					savePlaylist(playlist, fileName);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);			
    				broadcastError(null, playlistId);
    			}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);			
				broadcastError(null, null);
			}
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever loadedPlaylist holds, and a null playlist ends as ERROR_SAVING.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        	// Nothing to do here, since cancellation handled in onStartCommand
        }
    }

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, so a cancel can
		// reach work already running on the worker thread. The cancel intent is still queued
		// afterwards, and onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


}
