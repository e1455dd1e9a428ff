/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in a private SharedPreferences file. Static helpers such as getStatus and isExpanding
 * can therefore read progress from any component without a reference to the service. Loading reads
 * a file through a PlaylistLoader, rejects copies older than a maximum age and stores the result
 * in the static currentPlaylist. Expanding builds a new playlist from that current one plus four
 * string-array resources, and saving writes the current playlist to a file. Cancel requests are
 * caught in onStartCommand on the main thread, so they can reach a loader or expander while a
 * queued job is still running.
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

public class Audio622393_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = 
    		"com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = 
    		"com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = 
    		"com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = 
    		"com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.action.CANCEL";
    public static final String EXTRA_FILENAME = 
    		"com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = 
    		"com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
    		"com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = 
    		"com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = 
    		"com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    
    public static final String BROADCAST_PLAYLIST_LOADED =
    		"com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		"com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		"com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    		"com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
    		"com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.ERROR";
    
    /**
     * Max age used when a load intent carries no EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    
    private static final String PLAYBACK_STATE_PREF_FILE =
    		"com.mivorio.dev731714.app796868.Audio622393.PlaylistManager";
    private static final String PLAYBACK_STATE_STATUS =
    		"STATUS";
    
    /**
     * Holds whichever loader the worker is using, for reading or writing; volatile because
     * onStartCommand and onDestroy read and mark it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never reset here, so it stays true for the life of this
	 * service instance; load and expand check it after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent built without this
     * extra instead gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio622393_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Returns null when the loader ends done or failed, when the copy is stale, or when reading
     * fails. On the done path the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

    	Playlist result = null;
    	playlistStore = new Playlist.PlaylistLoader();
    	if (playlistStore == null) {
    		return result;
    	}
    	PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
    	try {
    		// Taken before the read, so the age is measured from the start of the read, not its
    		// end.
    		long now = System.currentTimeMillis();
    		playlistStore.read(this, filename);
    		if (playlistStore.isCancelled() || playlistStore.isFailed()) {
    			if (playlistStore.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			return result;
    		}
    		long lastModified = playlistStore.timestamp;
    		long age = now - lastModified;
    		// Example: maxAge 86,400,000 and a file stamped 25 hours ago give age 90,000,000, so
    		// the status is STALE. A timestamp in the future gives a negative age and is also
    		// STALE.
    		if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
    			setStatus(PlaylistStatus.STALE);
    			return result;
    		}
    		
            // Only this path sets FRESH, and AudioService is told before the playlist is returned
            // to onHandleIntent.
            result = playlistStore.toPlaylist(this);
            plStatus = PlaylistStatus.FRESH;
        	setStatus(plStatus);
        	AudioService.onPlaylistLoaded(result);
        	return result;

    	} catch (FileNotFoundException e) {
			plStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
    		e.printStackTrace();
    		plStatus = PlaylistStatus.ERROR_LOADING;
    	}
    	setStatus(plStatus);
    	return result;
    }

    /**
     * Returns UNKNOWN when the key has never been written. The stored string must be an enum
     * constant name, which is how putStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			contextWrapper.getSharedPreferences(PLAYBACK_STATE_PREF_FILE, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PLAYBACK_STATE_STATUS)) {
			result = PlaylistStatus.valueOf(
					settings.getString(PLAYBACK_STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    public Audio622393_PlaylistManager() {
        super("Audio622393_PlaylistManager");
    }

	static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }

    /**
     * Shared by every instance and caller. A successful load or expand replaces it; expand reads
     * it as its template and save writes it out.
     */
    private static Playlist currentPlaylist;
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus plStatus = getStatus(context);
    	return (plStatus == PlaylistStatus.LOADING) || (plStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus plStatus = getStatus(context);
    	return (plStatus == PlaylistStatus.SAVING) || 
    	       (plStatus == PlaylistStatus.EXPANDING);
    }

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast whose filename may be null.
	 */
	private void savePlaylist(Playlist plToSave, String filename) {
		
		if ((plToSave == null) || (filename == null) || ("".equals(filename))) {
    		onSaveFailure(filename);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Kept in playlistStore so onDestroy can see it; the SAVING status set just above stops
    	// onDestroy from cancelling a running write.
    	playlistStore = new Playlist.PlaylistLoader(plToSave);
    	if (playlistStore == null) {
    		return;
    	}
    	try {
			playlistStore.write(this, filename);
		} catch (IOException e) {
    		e.printStackTrace();
    		onSaveFailure(filename);
    		return;
		}
    	onSaveSuccess(filename);
	}

	/**
	 * The field is updated before the preference, so broadcastError can read the new status even
	 * if the preferences cannot be opened.
	 */
	private void setStatus(PlaylistStatus plStatus) {
		status = plStatus;
		putStatus(PLAYBACK_STATE_STATUS, plStatus);
	}

	private void onSaveSuccess(String filename) {
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}

	private void onSaveFailure(String filename) {
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus plStatus) {
		SharedPreferences settings =
			getSharedPreferences(PLAYBACK_STATE_PREF_FILE, Context.MODE_PRIVATE);
    	if (settings == null) {
    		return;
    	}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, plStatus.name());
		// commit writes synchronously, so once setStatus returns, getStatus in another component
		// sees the new value.
		editor.commit();
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first. Null arguments
	 * are left out of the intent rather than sent as null extras.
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

	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so every broadcast finds the manager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Caught here because IntentService handles queued intents one after another; if
			// onHandleIntent waited for this intent, the job it targets would already be done. The
			// intent still goes on to super and later reaches the empty branch at the end of
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
			(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled when it is pending or running.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename check, so isLoadingOrExpanding reports true for the whole
			// read.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			if ((filename == null) || ("".equals(filename))) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	    		return;
	    	}
			// Any of these three checks reports CANCELLED_LOADING in place of a load result: the
			// cancel flag, a cancelled loader, or a cancelled expander.
			Playlist pl = loadPlaylist(filename, maxAge);
			// Any of these three checks reports CANCELLED_LOADING in place of a load result: the
			// cancel flag, a cancelled loader, or a cancelled expander.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
		    	return;
			}
			if (playlistStore != null) {
				if (playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status names the reason: NOT_FOUND, STALE or ERROR_LOADING, as set by
			// loadPlaylist.
			if (pl == null) {
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(broadcastIntent);
        		return;
			}
			if (pl != null) {
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		
        		// Replaced before the broadcast is sent, so a receiver that calls
        		// getCurrentPlaylist sees the new playlist.
        		currentPlaylist = pl;

        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        		broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local so a setCurrentPlaylist call during the expand does not
			// change the template midway.
			Playlist template = currentPlaylist;
			if (template == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
			}
			String templateId = template.id;
			// Each id defaults to 0 when absent; callers pass all four array resource ids.
			final int filesResId =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	String filename =
	    		intent.getStringExtra(EXTRA_FILENAME);
	    	// Only an empty string turns saving off. A null filename with the flag set still
	    	// reaches savePlaylist, which then reports ERROR_SAVING.
	    	boolean saveAfterExpanding = !"".equals(filename) &&
	    	   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
	    			   				  false);
			Playlist result = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, template.id);
				return;
			} else if (template != null) {
		    	Resources resources = getResources();
		    	if (resources != null) {
			        // Stored in the field so onStartCommand and onDestroy can cancel it while
			        // expand runs.
			        expander = new Playlist.PlaylistExpander(template.id, template.name);
			        if (expander != null) {
					    String[] files = resources.getStringArray(filesResId);
					    String[] titles = resources.getStringArray(titlesResId);
					    String[] descriptions =
					    	resources.getStringArray(descriptionsResId);
					    String[] trackTypes =
					    	resources.getStringArray(trackTypesResId);
					    // The expander takes the template's artist, image, album and genre before
					    // the entries are added.
					    expander.artist = template.artist;
					    expander.imageUrl = template.imageUrl;
					    expander.album = template.album;
					    expander.genre = template.genre;
			            result = expander.expand(files, titles, descriptions, trackTypes).build();
			        }
		    	}
			}
        	// Checked before the null result, so a cancelled expand reports CANCELLED_EXPANDING
        	// even when it produced nothing.
        	if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, templateId);
        		return;
        	}
        	if (result == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, templateId);
        		return;
        	}
        	setStatus(PlaylistStatus.EXPANDED);
        	AudioService.onPlaylistExpanded(template);
			if (result != null) {
        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		
        		// The expanded playlist becomes current before the broadcast, so a later
        		// ACTION_SAVE writes it.
        		currentPlaylist = result;
        		
        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        		broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to SAVING and
			// then to SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(result, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist reports ERROR_SAVING with the given filename.
			setStatus(PlaylistStatus.SAVING);
			Playlist p = currentPlaylist;
			String fName =
				intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, fName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand().
		}
    }

}
