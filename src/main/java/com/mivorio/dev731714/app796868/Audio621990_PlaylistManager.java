/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by intent
 * actions whose strings share one prefix built from the package, app and class names. Each job
 * records its progress as a PlaylistStatus in a field and in private SharedPreferences under
 * "STATUS", so the static status helpers can query it from any context, and reports the outcome
 * through LocalBroadcastManager. A loaded or expanded playlist is kept in a static field that
 * expand and save read, so those jobs need an earlier successful load or a setLoadedPlaylist call.
 * Cancel intents are handled in onStartCommand on the main thread, flagging the loader or expander
 * that the queued work checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio621990_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service: written by setLoadedPlaylist and the loaded and
     * expanded broadcasts, and read as a snapshot by the expand and save jobs.
     */
    private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class clears this flag, so once a cancel arrives, any later load or expand
	 * handled by the same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The save path also replaces this loader, so it can point at a writer rather than a reader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private static final String NAME = "PlaylistManager";
	private static final String PACKAGE_NAME = "com.mivorio.dev731714.app796868";
	private static final String APP_NAME = "Audio621990";
	private static final String ACTION_LOAD = PACKAGE_NAME + "." + APP_NAME + "." + NAME + ".action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_NAME + "." + APP_NAME + "." + NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_NAME + "." + APP_NAME + "." + NAME + ".action.CANCEL";
	private static final String ACTION_EXPAND = PACKAGE_NAME + "." + APP_NAME + "." + NAME + ".action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "." + APP_NAME + "." + NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "." + APP_NAME + "." + NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "." + APP_NAME + "." + NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "." + APP_NAME + "." + NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = PACKAGE_NAME + "." + APP_NAME + "." + NAME + ".broadcast.ERROR";	
	private static final String EXTRA_FILENAME = PACKAGE_NAME + "." + NAME + ".extra.FILENAME";
	private static final String EXTRA_STATUS = PACKAGE_NAME + "." + NAME + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "." + NAME + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = PACKAGE_NAME + "." + NAME + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "." + NAME + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "." + NAME + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "." + NAME + ".extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "." + NAME + ".extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "." + NAME + ".extra.SAVE_AFTER_EXPANDING";	
	
	/**
	 * All ACTION_ and BROADCAST_ strings start with this prefix, so receivers can match them by
	 * prefix. The EXTRA_ keys leave out APP_NAME and do not share it.
	 */
	public static String getActionPrefix() { return PACKAGE_NAME + "." + APP_NAME + "." + NAME + "."; }
	
    public Audio621990_PlaylistManager() {
        super("Audio621990_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
	 * would instead get the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio621990_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return result;
	}
			
	static void setLoadedPlaylist(Playlist newValue) {
        loadedPlaylist = newValue;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. valueOf throws if the stored text is
	 * not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one saveStatus writes to, or the helpers below
		// would always see UNKNOWN.
		SharedPreferences preferences = context.getSharedPreferences(PACKAGE_NAME + "." + APP_NAME + "." + NAME, MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// The loader is left running while saving, so a write in progress finishes. A running or
		// pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs before the intent is queued, so a cancel reaches a job that is already
			// running instead of waiting behind it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here, but onHandleIntent has no branch for
		// ACTION_CANCEL, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L); 
            	// A null or empty filename skips loading and reports ERROR_LOADING with no
            	// filename extra.
            	if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                	// Cancellation is checked before the result is used. If loadPlaylist already
                	// set FRESH and notified AudioService, the status is still overwritten with
                	// CANCELLED_LOADING.
                	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (playlist != null) {
                		broadcastPlaylistLoaded(filename, playlist);
                	} else {
                		// A null playlist with no cancellation means loadPlaylist left STALE,
                		// NOT_FOUND or ERROR_LOADING, or LOADING if the loader was cancelled. The
                		// broadcast carries that status.
                		broadcastPlaylistNotLoaded(filename);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = loadedPlaylist;
            	if (playlist != null) {
	            	String playlistId = playlist.id;
	            	// A missing resource extra gives 0, which is not a valid resource id, so
	            	// getStringArray in expandPlaylist would throw. That exception is not caught
	            	// here.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test, but savePlaylist then rejects it and
	            	// reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	Playlist expandedPlaylist;
	            	if (cancelled) {
	            		expandedPlaylist = null;
	            	} else {
	            		expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
	            	}
	
	            	if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
	            	} else if (expandedPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// AudioService gets the playlist as it was before expansion, while the
		            	// broadcast and loadedPlaylist get the expanded one.
		            	AudioService.onPlaylistExpanded(playlist);
		            	broadcastPlaylistExpanded(expandedPlaylist);
		            	// Saving runs after the expanded broadcast, so the status moves from
		            	// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		            	if (saveAfterExpanding)
		            		savePlaylist(expandedPlaylist, filename);
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	} else {
            		// No playlist had been loaded, so the error carries neither a filename nor a
            		// playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Reads the static playlist. If it is null, or the filename is null or empty,
            	// savePlaylist reports ERROR_SAVING.
            	Playlist playlist = loadedPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
        }
    }

	/**
	 * Keeps the expander in a field so that cancel and onDestroy can reach it while it runs.
	 * Copies the source playlist's metadata into it, then passes the four parallel string arrays
	 * to expand and builds the result. Returns null only when the playlist or the resources are
	 * null.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist result = null;	
		
		if (playlist != null) {
			Resources resources = getResources();
			
	    	if (resources != null) {
	    		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		    	if (playlistExpander != null) {
		    		String[] files = resources.getStringArray(filesResId);
		    		String[] titles = resources.getStringArray(titlesResId);
		    		String[] descriptions = resources.getStringArray(descriptionsResId);
		    		String[] trackTypes = resources.getStringArray(trackTypesResId);
		    		playlistExpander.artist = playlist.artist;
		    		playlistExpander.imageUrl = playlist.imageUrl;
		    		playlistExpander.genre = playlist.genre;		    		
		    		playlistExpander.album = playlist.album;	
		    		result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		    	}
	    	}
		}
		
		return result;
	}
	
	
	/**
	 * The time is taken before reading. With a max age of 86400000 and a file stamped 90000000 ms
	 * earlier, diff is 90000000, which is over the limit, so the status becomes STALE and null is
	 * returned. A negative diff, meaning a timestamp in the future, is also stale. With a max age
	 * of 0, any timestamp is accepted.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {			
			try {
				long playlistTimestamp = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				// A cancelled read that did not fail sets no status here, so the status stays
				// LOADING until onHandleIntent replaces it.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long diff = playlistTimestamp - playlistLoader.timestamp;
	
					if (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
					
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader that replaces the field. Success returns early after the
	 * saved broadcast. Bad input or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				if (playlistLoader != null) {
					playlistLoader.write(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
	        } catch (IOException ex) {
	       		ex.printStackTrace();
	        }
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before the broadcast is sent, so receivers calling
			// getLoadedPlaylist see the new playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status explains why nothing loaded, such as STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
			
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
			
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A single error action covers every job, so the status name is what tells receivers which
		// job failed and how.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so a readStatus call made after setStatus
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		saveStatus("STATUS", newValue);
	}

	
	private void saveStatus(String key, PlaylistStatus newValue) {
		SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME + "." + APP_NAME + "." + NAME, MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(key, newValue.name());
				editor.commit();
			}
		}
	}
}
