/*
 * Loads a playlist file, builds an expanded playlist from string-array resources, and saves a
 * playlist back to a file, each on the IntentService worker thread. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences through setStatus, so other
 * components can call readStatus at any time. Each outcome is announced by a local broadcast
 * carrying a status, filename or playlist id. The playlist is kept in a static field, so EXPAND
 * and SAVE act on whatever the last successful LOAD or EXPAND stored. A CANCEL intent is acted on
 * in onStartCommand on the main thread, and the worker checks the flags it sets.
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

/*
 * Manages the loading, expanding and saving of playlist files.
 * 
 *  Requests are handled on the worker thread of the IntentService.
 *  
 *  To use this class:
 *  
 *  1) Call the static method: Intent createLoadIntent(Context context, String filename)
 *     to get a new Intent for sending a LOAD request.
 *  2) Register a local broadcast receiver for one of the following
 *     broadcast actions:
 *     
 *         PLAYLIST_LOADED_BROADCAST
 *           Use the getCurrentPlaylist() method to get the Playlist object
 *           
 *         PLAYLIST_NOT_LOADED_BROADCAST
 *           To determine the reason, call readStatus(context).
 *           
 *         PLAYLIST_EXPANDED_BROADCAST
 *           Use the getCurrentPlaylist() method to get the Playlist object
 *           
 *         ERROR_BROADCAST
 *           Error while loading, expanding or saving the playlist. To
 *           determine what error occurred, make a call to readStatus(context).
 *           
 *  3) Start this service with the intent.
 */
public class Audio622354_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onDestroy and sendError
	 * read it on threads other than the one that may have written it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and every save; onStartCommand and onDestroy reach into it from the
	 * main thread to mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request. The LOAD and EXPAND branches check it and then end with a
	 * CANCELLED_ status and an error broadcast.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance within the process and can be
	 * read by callers through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	// ---------------------------------------------------------
// Extra data keys and values
private static final String FILENAME_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
private static final String STATUS_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
/**
 * A value of 0 turns off the staleness check in loadPlaylist. createLoadIntent sets 0, while an
 * intent without this extra gets a one-day limit.
 */
private static final String MAX_AGE_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
/**
 * Resource ids of string arrays read by EXPAND; a missing extra yields id 0.
 */
private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
/**
 * Ignored when the filename extra is the empty string.
 */
private static final String SAVE_AFTER_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
/**
 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
 */
private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev731714.app796868.Audio622354.PlaylistManager.broadcast.PLAYLIST_LOADED";
private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev731714.app796868.Audio622354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev731714.app796868.Audio622354.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev731714.app796868.Audio622354.PlaylistManager.broadcast.PLAYLIST_SAVED";
private static final String ERROR_BROADCAST = "com.mivorio.dev731714.app796868.Audio622354.PlaylistManager.broadcast.ERROR";

private static final String LOAD_PLAYLIST = "com.mivorio.dev731714.app796868.Audio622354.PlaylistManager.action.LOAD";
private static final String EXPAND_PLAYLIST = "com.mivorio.dev731714.app796868.Audio622354.PlaylistManager.action.EXPAND";
private static final String SAVE_PLAYLIST = "com.mivorio.dev731714.app796868.Audio622354.PlaylistManager.action.SAVE";
private static final String CANCEL = "com.mivorio.dev731714.app796868.Audio622354.PlaylistManager.action.CANCEL";

/**
 * The status is stored as the enum constant's name under this key in the PREFS_NAME preferences
 * file.
 */
private static final String STATUS_KEY = "STATUS";
private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622354.PlaylistManager";

/**
 * This prefix begins every action and broadcast string above, but not the extra keys, which lack
 * the Audio622354 segment.
 */
public static String getActionPrefix() {
	return "com.mivorio.dev731714.app796868.Audio622354.PlaylistManager.";
}

/**
 * Returns UNKNOWN when no status has been stored. Otherwise the stored string goes through
 * valueOf, so it has to be a constant name as written by saveStatus.
 */
static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs =
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	
	if (prefs != null &&
		prefs.contains(STATUS_KEY)) {
		
		status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	}
	return status;
}

static Playlist getCurrentPlaylist() {
	return currentPlaylist;
}

static void setCurrentPlaylist(Playlist value) {
	currentPlaylist = value;
}

/**
 * EXPANDING counts as both loading and saving. For example, while expanding, isLoading, isSaving
 * and isExpanding all return true.
 */
static boolean isLoading(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.LOADING ||
		   status == PlaylistStatus.EXPANDING;
}

static boolean isSaving(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.SAVING ||
		   status == PlaylistStatus.EXPANDING;
}

static boolean isExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.EXPANDING;
}

/**
 * Builds an explicit intent aimed at this service. MAX_AGE is set to 0 so that a file with any
 * timestamp is accepted as FRESH.
 */
static Intent createLoadIntent(Context context, String filename) {
	Intent loadIntent = new Intent(LOAD_PLAYLIST,
								   null,
								   context,
								   Audio622354_PlaylistManager.class);
	loadIntent.putExtra(FILENAME_EXTRA, filename);
	loadIntent.putExtra(MAX_AGE_EXTRA, 0L);
	return loadIntent;
}

	public Audio622354_PlaylistManager() {
		super("Audio622354_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not marked cancelled while status is SAVING, so a write in progress is left
	 * alone. The expander is cancelled only if it is still pending or running.
	 */
	@Override
	public void onDestroy() {
		// cancel any running task
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() ||
			 loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() ||
			 expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();

	}

/**
 * commit() writes synchronously. Once this returns, a receiver of the broadcast that follows sees
 * the new value through readStatus.
 */
private void setStatus(PlaylistStatus newStatus) {
	status = newStatus;
	saveStatus(STATUS_KEY, newStatus);
}

private void saveStatus(String key, PlaylistStatus value) {
	SharedPreferences prefs =
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(key, value.name());
			editor.commit();
		}
	}
}

/**
 * Returns a Playlist only when the status ends as FRESH. Otherwise it returns null with status
 * NOT_FOUND, ERROR_LOADING or STALE, or with status still LOADING if the loader was cancelled,
 * which the caller turns into CANCELLED_LOADING.
 */
private Playlist loadPlaylist(String filename, long ageLimitMillis) {
	
	Playlist newPlaylist = null;
	loader = new Playlist.PlaylistLoader();
	if (loader == null) { 
		return newPlaylist;
	}
	try {
		// The time is taken before the read, so time spent reading does not add to the file's age.
		long now = System.currentTimeMillis();
		loader.read(this, filename);
		if (loader.isCancelled() ||
			loader.isFailed()) {
			// in a cancelled state
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		else {
			// Example: with a limit of 86400000 and a timestamp two days old, the age is
			// 172800000, which exceeds the limit, so the result is STALE. A timestamp in the
			// future gives a negative age and is also STALE. A limit of 0 skips this check.
			long age = now - loader.timestamp;
			if (ageLimitMillis > 0 &&
				(age < 0 || age > ageLimitMillis)) {
				setStatus(PlaylistStatus.STALE);									
			}
			else {
				// Get the loaded playlist
				newPlaylist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);									

				// Save for AudioService
				AudioService.onPlaylistLoaded(newPlaylist);
			}
		}
	}
	catch (FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	}
	catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	}
	
	return newPlaylist;
}

// ---------------------------------------------------------
// Recognized action values:
//     LOAD_PLAYLIST
//     EXPAND_PLAYLIST
//     SAVE_PLAYLIST
//     CANCEL (handled in onStartCommand)
//
// The following broadcasts are sent when lengthy actions
// have completed. The receiver can call readStatus() to get
// the PlaylistStatus value. The broadcasts carry the default
// category.
//
//     PLAYLIST_LOADED_BROADCAST
//     PLAYLIST_NOT_LOADED_BROADCAST
//     PLAYLIST_EXPANDED_BROADCAST
//     PLAYLIST_SAVED_BROADCAST
//     ERROR_BROADCAST
@Override
protected void onHandleIntent(Intent intent) {
	// IntentService runs these one at a time, so a later request waits until the current load,
	// expand or save returns.
	if (intent == null) { return; }
	final String action = intent.getAction();
	if (LOAD_PLAYLIST.equals(action)) {
		setStatus(PlaylistStatus.LOADING);

		final String filename = intent.getStringExtra(FILENAME_EXTRA);
		// Default maximum age is one day
		final long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
			
		// A null or empty filename fails at once with ERROR_LOADING, and no loader is created.
		if (filename == null ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			sendError(filename, null);
			return;
		}

		Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
		// Any cancel flag turns the result into CANCELLED_LOADING with an error broadcast, even if
		// a playlist was read and already reported as FRESH.
		if (cancelled ||
			(loader != null && loader.isCancelled()) ||
			(expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			sendError(filename, null);
			return;
		}
		if (newPlaylist != null) {
			if (newPlaylist != null) {
				// Create and send the LOADED broadcast intent
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast goes out, so a receiver calling getCurrentPlaylist
				// gets this playlist.
				setCurrentPlaylist(newPlaylist);
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else {				
			// Stale, missing or failed to load
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status name lets a receiver tell STALE, NOT_FOUND and ERROR_LOADING apart
			// without calling readStatus.
			broadcastIntent.putExtra(STATUS_EXTRA, status.name());
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
 	else if (EXPAND_PLAYLIST.equals(action)) {

 		setStatus(PlaylistStatus.EXPANDING);

		// Do the expansion on the current playlist
		Playlist thePlaylist = getCurrentPlaylist();
		Playlist newPlaylist = null;
		
		// EXPAND needs an earlier LOAD or EXPAND to have set the current playlist; without one it
		// reports ERROR_EXPANDING.
		if (thePlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendError(null, null);					 
			return;
		}

		String playlistId = thePlaylist.id;
		
		int fileResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
		int titleResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
		int descriptionResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
		int trackTypeResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
		String filename = intent.getStringExtra(FILENAME_EXTRA);
		// An empty filename forces no save. A null filename still reads the flag, and savePlaylist
		// then rejects it with ERROR_SAVING and an error broadcast.
		boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXTRA, false);

		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendError(null, thePlaylist.id);
			return;
		}
		else {
			// Create a new expander
			Resources res;
			if (thePlaylist != null &&
				(res = getResources()) != null &&
				((expander = new Playlist.PlaylistExpander(thePlaylist.id,
												  thePlaylist.name)) != null)) {
				// The four arrays are read by resource id and passed together to expand, which
				// pairs their entries.
				String[] files = res.getStringArray(fileResId);
				String[] titles = res.getStringArray(titleResId);
				String[] descriptions = res.getStringArray(descriptionResId);
				String[] trackTypes = res.getStringArray(trackTypeResId);
				final Playlist.PlaylistExpander playlistExpander = expander;

				// Copy the relevant information
				playlistExpander.artist = thePlaylist.artist;
				playlistExpander.imageUrl = thePlaylist.imageUrl;
				playlistExpander.album = thePlaylist.album;
				playlistExpander.genre = thePlaylist.genre;

				// Start the task and wait for the expander to finish
				newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

			}
		}

		// A cancel during expand discards any result, and no EXPANDED broadcast is sent.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendError(null, playlistId);
			return;
		}
		
		if (newPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);									
						
			// Save for AudioService
			AudioService.onPlaylistExpanded(thePlaylist);
			
			// Create and send the EXPANDED broadcast intent
			if (newPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(newPlaylist);
				broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			// The save moves the status on to SAVING and then to SAVED or ERROR_SAVING, so the
			// final stored status is no longer EXPANDED.
			if (saveAfterExpanding) {
				savePlaylist(newPlaylist,
							 filename);
			}
		}
		else {				
			// Error expanding
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendError(null, playlistId);
		}

	}
 	else if (SAVE_PLAYLIST.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		// Saves the static current playlist. If none is set, or the filename is null or empty, the
		// result is ERROR_SAVING.
		Playlist playlist = Audio622354_PlaylistManager.getCurrentPlaylist();
		final String filename = intent.getStringExtra(FILENAME_EXTRA);
		savePlaylist(playlist, filename);
	}
 	else if (CANCEL.equals(action)) {
		// Cancelling is handled in onStartCommand
	}
	
}

/**
 * Wraps the playlist in a loader and writes it. Success gives SAVED and a PLAYLIST_SAVED
 * broadcast. Invalid arguments or an IOException fall through to ERROR_SAVING and an error
 * broadcast.
 */
private void savePlaylist(Playlist playlist, String filename) {
	if (playlist != null &&
		filename != null &&
		!("".equals(filename))) {
		
		setStatus(PlaylistStatus.SAVING);
		// Assigned to the shared field, so onStartCommand can still mark it cancelled. onDestroy
		// skips it because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	sendError(filename, null);

}


/**
 * The status extra is read from the field when the broadcast is sent, so callers must set the
 * status first.
 */
private void sendError(String filename, String playlistId) {
	Intent broadCastIntent = new Intent();
	broadCastIntent.setAction(ERROR_BROADCAST);
	broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadCastIntent.putExtra(STATUS_EXTRA, status.name());
	if (filename != null) {
		broadCastIntent.putExtra(FILENAME_EXTRA, filename);
	}
	if (playlistId != null) {
		broadCastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
	}
	broadcastManager.sendBroadcast(broadCastIntent);
}

private void sendPlaylistSaved(String filename) {
	Intent broadCastIntent = new Intent();
	broadCastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
	broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	broadCastIntent.putExtra(FILENAME_EXTRA, filename);
	broadcastManager.sendBroadcast(broadCastIntent);
}

/**
 * Runs on the main thread before the intent is queued, so CANCEL can reach a request the worker is
 * running. The CANCEL intent is still passed to super and later reaches onHandleIntent, which
 * ignores it.
 */
@Override
public int onStartCommand(Intent intent,
						  int flags,
						  int startId) {
	final String action = (intent != null ? intent.getAction() : null);
	if (intent != null &&
		CANCEL.equals(action)) {
		cancelled = true;
		if (loader != null) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
		stopSelf(); 
	}
	return super.onStartCommand(intent, flags, startId);
}
}
