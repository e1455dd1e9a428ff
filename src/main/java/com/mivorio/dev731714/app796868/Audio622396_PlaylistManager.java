/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through PlaylistLoader
 * and checks its age. If the file is accepted, its playlist becomes the static current playlist.
 * An expand builds a new playlist from string-array resources through PlaylistExpander and can
 * then save it. A save writes the current playlist through a new PlaylistLoader. Each step records
 * a PlaylistStatus in private shared preferences, which the static is… helpers read, and a cancel
 * intent is acted on in onStartCommand by flagging the running loader or expander.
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

public class Audio622396_PlaylistManager extends IntentService {

	// info
	private static final String PREFS_BASE_NAME = "com.mivorio.dev731714.app796868.Audio622396.PlaylistManager";
	/**
	 * Gives the dot-terminated prefix for the broadcast action names below, while the preferences
	 * file itself is opened under PREFS_BASE_NAME without the dot.
	 */
	public static String getPrefix() { return PREFS_BASE_NAME + "."; }

	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.action.";
	/**
	 * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
	 * constants rather than rebuilding the strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";

	// actions
	public static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
	/**
	 * CANCEL is the only action handled in onStartCommand on the main thread, so it takes effect
	 * while an earlier intent is still being processed.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";

	// broadcasts
	public static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";

	// keys for broadcasts
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Serves both as an input extra for load, expand and save and as a key in the outgoing
	 * broadcasts.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist, and when the extra is
	 * absent onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	// extras for intents
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename extra is not empty. A null filename still passes that test
	 * and then ends in an ERROR_SAVING broadcast from savePlaylist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Builds an explicit intent for startService, and its zero max age overrides the one-day
	 * default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622396_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: a local copy of any age is accepted
		return intent;		
	}

    public Audio622396_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio622396_PlaylistManager");
    }
   
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Set here so every broadcast method, which runs only after onCreate, has a manager to
    	// send through.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// cancel any in-progress operations
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Written on the main thread and read on the worker thread, hence volatile. Nothing resets it,
     * so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled; 

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// cancel loading and expanding operations
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true; // may be checked within an operation
        	if (loader != null) {
        		loader.state = PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	// stopSelf without a start id stops the service even if other intents are queued, and
        	// onDestroy then flags whatever is still pending or running.
        	stopSelf();
    	} 
    	// The cancel intent is still queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; } 

    /**
     * Static so it outlives each service instance. It is replaced by the loaded or expanded
     * playlist just before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set on the worker thread. The broadcasts copy its name into EXTRA_STATUS, and
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Holds the most recent loader, whether it is reading or writing, so onStartCommand and
     * onDestroy can reach it from the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		// handle load playlist action
        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// With the default, a stored playlist stamped 25 hours ago (90000000 ms, more than
        		// 86400000) is rejected as STALE.
        		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
        		if (filename == null || "".equals(filename)) { // filename is required
        			setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
        		} else {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		// Cancellation is checked after the read finishes, so a cancel during the read
            		// ends in CANCELLED_LOADING even if a playlist was produced.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null) && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    	return;
            		}
                	if (playlist != null) {
                		broadcastPlaylistLoaded(filename, playlist);
                	} else {
                   		// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and
                   		// receivers tell these apart by EXTRA_STATUS.
                   		broadcastPlaylistNotLoaded(filename);
                   	}
        		}
        	} else if (ACTION_EXPAND.equals(action)) {
        		// handle expand playlist action
        		setStatus(PlaylistStatus.EXPANDING);
        		// This local copy hides the static field for the rest of this branch.
        		Playlist currentPlaylist = Audio622396_PlaylistManager.getCurrentPlaylist();
        		if (currentPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		String playlistId = currentPlaylist.id;
    			// A missing resource id defaults to 0, which getStringArray rejects with
    			// Resources.NotFoundException, so the caller must supply all four ids.
    			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			Playlist expandedPlaylist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currentPlaylist.id);
            		return;
            	} else if (currentPlaylist != null) {
            		Resources resources = getResources();
            		if (resources != null) {
            			// Each request gets a new expander built from the current playlist's id
            			// and name. The metadata is copied onto it below so the built playlist
            			// carries the same genre, artist, album and image.
            			expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    	if (expander != null) {
                    		String[] files = resources.getStringArray(filesResId);
                    		String[] titles = resources.getStringArray(titlesResId);
                    		String[] descriptions = resources.getStringArray(descriptionsResId);
                    		String[] trackTypes = resources.getStringArray(trackTypesResId);
                    		expander.genre = currentPlaylist.genre;
                    		expander.artist = currentPlaylist.artist;
                    		expander.album = currentPlaylist.album;
                    		expander.imageUrl = currentPlaylist.imageUrl;
                    		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    	}    			
            		}
            	}
            	// A cancel that arrives while expand runs discards any built playlist here.
            	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	} else if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is notified before the broadcast replaces the static current
                	// playlist, and a requested save runs last.
                	AudioService.onPlaylistExpanded(currentPlaylist);
            		broadcastPlaylistExpanded(expandedPlaylist);
            		if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
        	} else if (ACTION_SAVE.equals(action)) {
        		// handle save playlist action
        		setStatus(PlaylistStatus.SAVING);
        		// Saves whatever the static field holds, which is the result of the last load or
        		// expand, or of setCurrentPlaylist.
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        	} else if (ACTION_CANCEL.equals(action)) {
        		// nothing to do; cancelling is handled in onStartCommand
        	}
        }
    }

    /**
     * The loader is stored in the field before read so that a cancel can flag it during the read.
     * A playlist is returned only if the read neither failed nor was cancelled and the age check
     * passes.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	loader = new PlaylistLoader();
    	Playlist playlist = null;
    	if (loader != null) {
    		try {
    			// now is taken before the read, so the time spent reading does not count towards
    			// the age.
    			long now = System.currentTimeMillis();
    			loader.read(this, filename);
    			if (!loader.isCancelled() && !loader.isFailed()) {
    				long ageMillis = now - loader.timestamp;
    				// Example: with maxAgeMillis 86400000, a timestamp 90000000 ms old gives
    				// STALE. A timestamp in the future gives a negative age and is also STALE,
    				// while maxAgeMillis 0 accepts any timestamp.
    				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
    	        		setStatus(PlaylistStatus.STALE);
    				} else {
    					playlist = loader.toPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);    					
                		AudioService.onPlaylistLoaded(playlist);
    				}
    			} else if (loader.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
        		// This is caught before IOException, its superclass, so a missing file is reported
        		// as NOT_FOUND rather than ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
	}
    
    /**
     * The new PlaylistLoader replaces the loader field, and the SAVING status lets onDestroy know
     * not to flag it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new PlaylistLoader(playlist);
    		if (loader == null) return;
    		try {
    			loader.write(this, filename);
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
	 * Keeps the in-memory status and its persisted copy in step, so other components can follow
	 * progress through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", this.status);
	}

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_BASE_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		// commit writes synchronously on the worker thread, so readStatus sees the new
        		// value as soon as setStatus returns.
        		editor.commit();
        	}
        }
    }

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The static playlist is replaced before sending, so a receiver that calls
	        // getCurrentPlaylist gets the loaded playlist.
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, such as STALE or NOT_FOUND, so receivers can explain
        // why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id are added only when they are known, so receivers must allow
	 * either extra to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXPANDING also counts as loading, since expansion produces a new playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is reported as saving too, because an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_BASE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

}
