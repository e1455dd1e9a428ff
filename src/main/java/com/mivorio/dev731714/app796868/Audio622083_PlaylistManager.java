/*
 * Runs playlist load, expand and save jobs on a background worker and reports each outcome to the
 * rest of the app through local broadcasts. Callers start it with an action intent whose extras
 * name the file or the string-array resources to use. Each job records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so other components can query
 * it through the static helpers without a service instance. The playlist last loaded or expanded
 * is kept in a static field that the expand and save jobs use as their input. A cancel intent is
 * acted on in onStartCommand, so it can stop a job that is already running.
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

public class Audio622083_PlaylistManager extends IntentService {
	private static final String STATUS_PREF_KEY = "STATUS";//$NON-NLS-1$
	private static final String STATUS_STORE_NAME = "com.mivorio.dev731714.app796868.Audio622083.PlaylistManager";//$NON-NLS-1$
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.";//$NON-NLS-1$

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";//$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";//$NON-NLS-1$
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";//$NON-NLS-1$
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";//$NON-NLS-1$

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";//$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";//$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";//$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";//$NON-NLS-1$
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";//$NON-NLS-1$
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";//$NON-NLS-1$

    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";//$NON-NLS-1$
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";//$NON-NLS-1$
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";//$NON-NLS-1$
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";//$NON-NLS-1$
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";//$NON-NLS-1$
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";//$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";//$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";//$NON-NLS-1$
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";//$NON-NLS-1$
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";//$NON-NLS-1$
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read or write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Shared across service instances, so a playlist loaded by one run is still the source for a
     * later expand or save.
     */
    private static Playlist currentPlaylist;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    public Audio622083_PlaylistManager() {
        super("Audio622083_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so any saved
     * copy is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio622083_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns the converted playlist only when the read succeeds and the copy is fresh enough;
     * otherwise it returns null and leaves the reason in status. A cancelled read leaves status at
     * LOADING, and onHandleIntent then changes it to CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		// The time is taken before the read, so the age is measured against when the load
	    		// began.
	    		long now = System.currentTimeMillis();
	    		loader.read(this, filename);
	    		if (!loader.isCancelled() && !loader.isFailed()) {
		    		long age = now - loader.timestamp;
		    		// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
		    		// now, the age is over the limit and the result is STALE. A negative age means
		    		// the timestamp is later than now, and that is also treated as stale.
		    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
			    		// Saved copy is older than allowed
		    			setStatus(PlaylistStatus.STALE);
		    		}
		    		else {
			    		loadedPlaylist = loader.toPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
			            // The audio service is told about the new playlist before onHandleIntent
			            // sends the loaded broadcast.
			            AudioService.onPlaylistLoaded(loadedPlaylist);
		    		}
	    		}
	    		else if (loader.isFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return loadedPlaylist;
    }

    
    /**
     * Counts EXPANDING as loading as well, so callers waiting for a usable playlist also wait out
     * an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Otherwise it returns the enum constant
     * whose name matches the stored string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(STATUS_STORE_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_PREF_KEY)) {
    			String statusStr = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
    			result = PlaylistStatus.valueOf(statusStr);
    		}
    	}
    	return result;
    }

    /**
     * Writes to both the field and the shared preferences. The field feeds the status extra in
     * broadcasts, and the stored copy is what readStatus sees.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	storeStatus(STATUS_PREF_KEY, status);
    }
    
    private void storeStatus(String prefKey, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(STATUS_STORE_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(prefKey, status.name());
    			// commit writes synchronously, so a readStatus call made after this returns sees
    			// the new value.
    			editor.commit();
    		}
    	}
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }    
    
    @Override
    public void onDestroy() {
    	// While saving, the loader field holds the writer created in savePlaylist, so it is not
    	// marked cancelled then.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isPending() || loader.isRunning()) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The 24-hour default applies only when the extra is absent. Intents from
            	// createLoadIntent always carry 0.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours
            	if (filename != null && !"".equals(filename)) {//$NON-NLS-1$
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// Checked after loading returns because a cancel from onStartCommand can
	            	// arrive on the main thread at any time during the read.
	            	if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		// Cancellation is reported as an error broadcast whose status extra is
	            		// CANCELLED_LOADING.
	            		broadcastError(filename, null);
	            	}
	            	else if (playlist != null) {
	                		broadcastPlaylistLoaded(filename, playlist);
	            	}
	            	else {
	            		// Reached when the file was missing, stale or failed to read. The status
	            		// extra tells receivers which of these happened.
	            		broadcastPlaylistNotLoaded(filename);
	            	}
            	}
            	else {
            		// A null or empty filename fails at once, without touching the loader.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist source = getCurrentPlaylist();
            	if (source != null) {
	            	String sourcePlaylistId = source.id;
	            	Resources res = getResources();
	            	// Each array comes from a resource id passed in the intent. If an extra is
	            	// absent, id 0 is used.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	final boolean saveAfterExpanding;
	            	// An empty filename turns off the follow-up save. A null filename still takes
	            	// the flag from the intent, and savePlaylist then rejects it and reports
	            	// ERROR_SAVING.
	            	if ("".equals(filename)) {//$NON-NLS-1$
	            		saveAfterExpanding = false;
	            	}
	            	else {
	            		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	}
	            	Playlist destination = null;
	            	// A cancel that arrived before expansion began stops the job here, before any
	            	// expander is built.
	            	if (this.cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, source.id);
	            		return;
	            	}
	            	else if (source != null && res != null) {
	        			this.expander = new Playlist.PlaylistExpander(source.id, source.name);
	            		if (this.expander != null) {
	            			String[] files = res.getStringArray(filesResId);
	            			String[] titles = res.getStringArray(titlesResId);
	            			String[] descs = res.getStringArray(descsResId);
	            			String[] trackTypeStrs = res.getStringArray(trackTypesResId);
		            		// Build the playlist from the xml resources
		            		this.expander.artist = source.artist;
		            		this.expander.album = source.album;
		            		this.expander.genre = source.genre;
		            		this.expander.imageUrl = source.imageUrl;
		            		destination = this.expander.expand(files, titles, descs, trackTypeStrs).build();
	            		}
	            	}
	            	// The cancel check comes before the result check, so a cancelled expansion is
	            	// reported as cancelled even if it produced a playlist.
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, sourcePlaylistId);
	            	}
	            	else if (destination != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(source);
		           		// The broadcast also replaces the current playlist with the expanded one
		           		// before the optional save writes it to disk.
		           		broadcastPlaylistExpanded(filename, destination);
			            if (saveAfterExpanding) {
			            		savePlaylist(destination, filename);
			            }
	            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, sourcePlaylistId);
	            	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current at this moment. If there is none,
            	// savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Any failure, including an IOException
     * from the write, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean success = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {//$NON-NLS-1$
    		setStatus(PlaylistStatus.SAVING);
            // The loader field is reused as the writer, which is why onDestroy checks for SAVING
            // before cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
    	    	try {
					loader.write(this,filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
    	}
    	if (success) {
    		setStatus(PlaylistStatus.SAVED);
    		broadcastSaved(filename);
    	}
    	else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	}
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
        		this.cancelled = true;
                if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               	}
                if (expander != null) {
        			expander.cancel();
                }
        		// The cancel intent is still passed to super and queued, but onHandleIntent
        		// ignores it.
        		stopSelf();
            }
    	}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
	    	Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // The current playlist is set before the intent is sent, so receivers that call
	        // getCurrentPlaylist see the new playlist.
	        setCurrentPlaylist(playlist);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
		if (playlist != null) {
	    	Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        setCurrentPlaylist(playlist);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Filename and playlist id are added only when known. The status extra always holds the
	 * current status name, which tells receivers which job failed and how.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

}
