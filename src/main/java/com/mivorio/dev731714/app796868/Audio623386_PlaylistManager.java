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
 * Provides methods to manage the loading, expansion and saving of playlists.
 */
public class Audio623386_PlaylistManager extends IntentService {

	/**
	 * Static, so the loaded playlist outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/** Sends the local broadcasts that report the progress of the tasks. */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audio623386_PlaylistManager() {
		super("Audio623386_PlaylistManager");
	}
	
    /** Prefix of the action names. */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio623386.PlaylistManager.";
    /** Name of the shared preferences holding the status. */
    private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app796868.Audio623386.PlaylistManager";
    /** Prefix of the intent extra names. */
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
    /** Load playlist action. Requires FILENAME and MAX_AGE_MILLISECS intent extras. */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** Save playlist action. Requires FILENAME intent extra. Uses currently loaded playlist. */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** Expand playlist action. Requires FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID intent extras. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** Cancel playlist action. No extras required. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Load action intent extra. Specifies the file name of the playlist to load. */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /** Expand action intent extra. Specifies the id of a string item array containing file paths. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /** Expand action intent extra. Specifies the id of a string item array containing titles. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /** Expand action intent extra. Specifies the id of a string item array containing descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** Expand action intent extra. Specifies the id of a string item array containing track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /** Load action intent extra. The maximum age, in milliseconds, of a playlist when it is to be classed as stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /** Expand action intent extra. When true the expanded playlist will automatically be saved. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";    
    
    /** Prefix for actions when broadcasting local Intents. */
    private static final String BROADCAST_SUFFIX = ACTION_PREFIX + "broadcast.";
    /** Action for local broadcasts that report an error. */
    private static final String BROADCAST_ERROR_SUFFIX = BROADCAST_SUFFIX + "ERROR";
    /** Action for local broadcasts that report successful loading of a playlist. */
    private static final String BROADCAST_PLAYLIST_LOADED_SUFFIX = BROADCAST_SUFFIX + "PLAYLIST_LOADED";
    /** Action for local broadcasts that report an unsuccessful loading of a playlist. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX = BROADCAST_SUFFIX + "PLAYLIST_NOT_LOADED";
    /** Action for local broadcasts that report successful expansion of a playlist. */
    private static final String BROADCAST_PLAYLIST_EXPANDED_SUFFIX = BROADCAST_SUFFIX + "PLAYLIST_EXPANDED";
    /** Action for local broadcasts that report successful saving of a playlist. */
    private static final String BROADCAST_PLAYLIST_SAVED_SUFFIX = BROADCAST_SUFFIX + "PLAYLIST_SAVED";

    /** Broadcast intent extra. Indicates a PlaylistStatus. */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /** Broadcast intent extra. Indicates a playlist id. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
 
    private static final String KEY_STATUS        = "STATUS";

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623386_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist ignore the file's age, overriding the one-day default
        // applied when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so callers see the last state written even when the service is
     * not running. The stored string must name a PlaylistStatus constant, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = c.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	/**
	 * Loads the playlist with the specified filename.
	 * 
	 * @param filename
	 *            the name of the file holding playlist data.
	 * @param maxAgeMillis
	 *            specifies how old a playlist may be. If the playlist is older
	 *            than this value the playlist file is marked as stale. A value
	 *            of 0 or less indicates that the age of a playlist makes no
	 *            difference.
	 * @return the playlist object representing the playlist or null if the
	 *         loading was cancelled or failed, or if the file is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading so the time spent loading is not counted in the playlist's
				// age.
				long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// If max age specifies nothing return the data we have now.
				if (maxAgeMillis <= 0L) {
					playlist = playlistStore.toPlaylist(this);
				    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// Example: maxAgeMillis 86,400,000 (one day) and a file modified 25 hours ago
				// gives an age of 90,000,000, so the status is STALE and null is returned. A
				// negative age, meaning a modification time in the future, is also treated as
				// stale.
				long playlistAge = now - playlistStore.timestamp;
				if (playlistAge < 0L || playlistAge > maxAgeMillis) {
					// Playlist has not been read because it is stale.
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);					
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

	private void savePlaylist(final Playlist playlist, String filename) {
		// A null or empty filename or a null playlist fails here, which includes ACTION_SAVE with
		// no playlist loaded.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			// broadcastError puts the current status into the intent, so the status must be set
			// before it is called.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Broadcasts that a problem occurred while performing a task.
	 * 
	 * @param filename
	 *            the name of the file associated with the task that was being
	 *            performed.

	 * @param playlistId
	 *            the identifier of the playlist associated with the task that
	 *            was being performed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR_SUFFIX);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller set last, so every caller sets the status before
		// calling this.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcaster.sendBroadcast(localIntent);
	}


	/**
	 * Broadcasts that a playlist file has been saved.
	 * 
	 * @param filename
	 *            the name of the file that was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED_SUFFIX);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

    
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent runs only after onCreate and every broadcast goes
        // through this field.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = 
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value. Callers run on the worker thread, where blocking is acceptable.
                editor.commit();
            }
        }
    }

    /**
     * Updates both the in-memory field used in broadcasts and the persisted value read by the
     * static queries.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(KEY_STATUS, value);
    }

    
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper c){
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }    

    @Override
    public void onDestroy() {
        // Cancel the loader unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel any playlist expansion.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	protected void onHandleIntent(Intent intent) {
	    // A null intent is ignored.
	    if (intent == null) {
            return;
	    }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// Set before validation so isLoadingOrExpanding is true for the whole load.
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 1000 * 60 * 60 * 24 = 86,400,000 ms.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // defaults to 1 day. 
        	Playlist playlist = null;
    		if ((filename == null) || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
            playlist = loadPlaylist(filename, maxAge);
            // Cancellation can come from onStartCommand, the loader or the expander. Any of them
            // reports CANCELLED_LOADING even if a playlist was read.
            if (cancelled || 
            	(playlistStore != null && playlistStore.isCancelled()) || 
            	(playlistExpander != null && playlistExpander.isCancelled())) 
            {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
            }  else if (playlist == null) {
            	// We have finished loading but we have no playlist.
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_SUFFIX);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // The status here is the one loadPlaylist left, such as STALE, NOT_FOUND or
	            // ERROR_LOADING.
	            localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);				
                broadcaster.sendBroadcast(localIntent);				
    			return;
    		}
            
            
    		// A playlist has been loaded, we can now attempt to broadcast the loaded event.
    		if (playlist != null) {
    			Intent localIntent = new Intent();
    			localIntent.setAction(BROADCAST_PLAYLIST_LOADED_SUFFIX);
    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			
    			// Assigned before the intent is passed to broadcaster, so receivers that call
    			// getCurrentPlaylist get the new playlist.
    			currentPlaylist = playlist;
    			localIntent.putExtra(EXTRA_FILENAME, filename);
    			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(localIntent);
    		}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			String playlistId = null;
			boolean save = false;
			String filename = null;
			Playlist playlist = null;
			
			// Expansion works on the currently loaded playlist, so without one it fails at once
			// with ERROR_EXPANDING.
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The four resource ids default to 0 when absent. getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so all four extras are
			// needed.
			final int filesResId = 
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = 
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = 
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
	        filename = intent.getStringExtra(EXTRA_FILENAME);
	        // Saving needs a non-empty filename. A null filename passes this check, and
	        // savePlaylist then reports ERROR_SAVING.
	        save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    
	        if (cancelled) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
	        } else if (currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId); 
						String[] titles = resources.getStringArray(titlesResId); 
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
	
						// The new playlist takes its album, image, artist and genre from the
						// current playlist.
						playlistExpander.album = currentPlaylist.album;
						playlistExpander.imageUrl = currentPlaylist.imageUrl;
						playlistExpander.artist = currentPlaylist.artist;
						playlistExpander.genre = currentPlaylist.genre;
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					} else { 
						playlist = null;
					}
				}
			}
			
			// The expansion may have been cancelled while it was running.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
			}

			// The expanding of tracks has ended.
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);				
				// Called before currentPlaylist is replaced, so it receives the playlist as it was
				// before expansion.
				AudioService.onPlaylistExpanded(currentPlaylist);
				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_SUFFIX);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	                    
	                broadcaster.sendBroadcast(localIntent);
				}
				if (save) {
					// Saving comes after the expanded broadcast, so a save failure sends an
					// additional error broadcast rather than replacing the expanded one.
					savePlaylist(playlist, filename);
				}					
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);				
				broadcastError(null, playlistId);
			}			
		} else if (ACTION_SAVE.equals(action)) {
			// The calling application has requested the loaded playlist to be saved.			
			setStatus(PlaylistStatus.SAVING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current, whether it was loaded or expanded.
			savePlaylist(currentPlaylist, filename); 

		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
		
	}

	/**
	 * Called when a new Intent arrives for this service. A Cancel Intent
	 * cancels any running load, save or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Only set to true here, so once this instance is cancelled, later LOAD and EXPAND
				// intents on it report cancellation.
				cancelled = true; // Needs to be set even if playlistStore is not assigned. 
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
