/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks a path by intent action:
 * loadPlaylistFile, the expander, or savePlaylist. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, so other components can poll it through getStatus and
 * the is* helpers. A finished playlist is kept in a static field, which later expand and save
 * requests read as their input. Cancel requests skip the queue in onStartCommand and set flags and
 * loader or expander state that the worker thread checks after each step.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio621949_PlaylistManager extends IntentService {
	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
	 * the same process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras attached to outgoing broadcasts; EXTRA_FILENAME is also read from incoming requests.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Actions dispatched in onHandleIntent; CANCEL is also intercepted earlier in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.action.CANCEL";

	/**
	 * Extras read from incoming requests; the resource id extras fall back to 0 when absent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Fallback age limit in milliseconds, used only when a load intent lacks
	 * EXTRA_MAX_AGE_MILLISECS; 86400000 ms is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_SECS = 86400000;
	
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio621949.PlaylistManager";
	private static final String PREFS_NAME_PREFIX = PREFS_NAME + ".";
	/**
	 * Returns the preference file name with a trailing dot appended.
	 */
	public static String getPreferencesName() {
		return PREFS_NAME_PREFIX;
	}
	
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; expand and save read it as their input.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because it is written on the main thread in onStartCommand and read on the worker
	 * thread in onHandleIntent.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the latest status; broadcastError and the NOT_LOADED broadcast send its name, so it
	 * must be set before those sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile so the main thread, in onStartCommand and onDestroy, can cancel whichever loader or
	 * expander the worker thread created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates an intent for the Load action on the given file, without
	 * any limit on the age of the file.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audio621949_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, path);
		// A max age of 0 turns off the staleness check in loadPlaylistFile.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
			
		// Each load replaces the shared loader, so cancellation always targets the current read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so a slow read does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled read that did not fail leaves the caller's LOADING status in place
				// and returns null.
				if(loader.isCancelled() || loader.isFailed()) {
					// nothing to build
					if(loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: with maxAgeMillis 60000 and a timestamp 90000 ms before now, diff
					// is 90000, which exceeds the limit, so the status is STALE and null is
					// returned. A negative diff means the stored timestamp is later than now,
					// which also counts as stale. A limit of 0 or less skips the check.
					long diff = now - loader.timestamp;
					if(maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						
					}
					else {
						playlist = loader.toPlaylist(this);
	
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the new playlist before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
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
		}
		
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any context even when no service instance
	 * exists, and returns UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs;
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * An expansion in progress also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus pmStatus = getStatus(contextWrapper);
		return pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus pmStatus = getStatus(contextWrapper);
		return pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio621949_PlaylistManager() {
		super("Audio621949_PlaylistManager");
	}
	
	/**
	 * Every status change is written through to preferences so getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs;

		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows.
				edit.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to the error branch; for
		// example, ACTION_SAVE with no current playlist ends as ERROR_SAVING with an error
		// broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared loader field, where onDestroy sees it; onDestroy does not
			// cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(filename);
				// Returning here skips the error branch below, which is reached only on invalid
				// input or an IOException.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * A null filename or id is left out of the intent; the status extra carries the reason, so
	 * callers set the status first.
	 */
	private void broadcastError(String filename, String id) {
		Intent loadIntent = new Intent();

		loadIntent.setAction(BROADCAST_ERROR);

		loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

		loadIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			loadIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			loadIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}

		broadcastManager.sendBroadcast(loadIntent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so the manager exists before the first
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running; a running or pending expander is cancelled in
		// every case.
		if(status != PlaylistStatus.SAVING &&
				(loader != null &&
				(loader.isRunning() || loader.isPending()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handles the cancel action as soon as it arrives: flags the request,
	 * cancels the running loader and expander and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;//set flag to skip whenever reached by HandleIntent

			if(loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			
			if(expander != null) { expander.cancel(); }
			
			//end the service immediately
			stopSelf();
		}
		// The cancel intent is still queued through super, and onHandleIntent does nothing with it
		// when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String path;

		if(intent != null) {
			final String action = intent.getAction();
	
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				path = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_SECS);
				if(path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(path, null);
				}
				else {
					Playlist playlist = loadPlaylistFile(path, maxAge);

					// Cancellation from the flag, the loader or the expander all end as
					// CANCELLED_LOADING.
					if(!cancelRequested &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())
							) {

						if(playlist != null) {
							
							if (playlist != null) {
								Intent loadIntent = new Intent();
								loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);

								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The static playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new one.
								Audio621949_PlaylistManager.setCurrentPlaylist(playlist);

								loadIntent.putExtra(EXTRA_FILENAME, path);
								loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(loadIntent);
							}

						}
						else {
							// The status extra gives the reason set by loadPlaylistFile:
							// NOT_FOUND, STALE or ERROR_LOADING.
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadIntent.putExtra(EXTRA_STATUS, status.name());
							loadIntent.putExtra(EXTRA_FILENAME, path);
							
							broadcastManager.sendBroadcast(loadIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					}
				}
			}//end load

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whatever playlist the last load or expand stored; null means there is
				// nothing to expand.
				final Playlist basePlaylist = currentPlaylist;

				if(basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				else {
					Playlist playlist = null;

					Resources r;

					final String basePlaylistId = basePlaylist.id;
					// A missing id stays 0 and is passed unchanged to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					path = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty string turns off saving; a null path with the flag set reaches
					// savePlaylist, which reports ERROR_SAVING.
					boolean saveAfter = !"".equals(path) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;
					
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, basePlaylistId);
						return;
					}
					else {
						r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if(expander != null) {
								String[] files = r.getStringArray(filesResId);

								String[] titles = r.getStringArray(titlesResId);

								String[] descriptions = r.getStringArray(descriptionsResId);

								String[] trackTypes = r.getStringArray(trackTypesResId);

								// Base playlist metadata is copied onto the expander so the built
								// playlist keeps it.
								expander.imageUrl = basePlaylist.imageUrl;
								expander.artist = basePlaylist.artist;
								expander.genre = basePlaylist.genre;
								expander.album = basePlaylist.album;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}//end expander has value
						}//end resources have value
					}//end cancelled isn't true

					// A cancel during expand() takes precedence over any result that was built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, basePlaylistId);
					}
					else if(playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(basePlaylist);

						if(playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the base as current, so a later save
							// or expand works on it.
							Audio621949_PlaylistManager.setCurrentPlaylist(playlist);

							loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(loadIntent);
						}
						
						
						// Saving runs after the EXPANDED broadcast and sends its own SAVED or
						// error broadcast.
						if(saveAfter) {
							savePlaylist(playlist, path);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, basePlaylistId);
					}
				}
				
			} //end expand

			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set even when savePlaylist then rejects the inputs and switches to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}//end save

			
			else if (ACTION_CANCEL.equals(action)) {
				//cancelled in onStartCommand
			}//end cancel
		}
	}
}
