/*
 * Runs playlist jobs one at a time on a worker thread: loading a saved playlist file, expanding a
 * playlist from string-array resources, and writing a playlist back to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through the static getters, and reports its outcome as a local broadcast. The static
 * currentPlaylist links the jobs: a successful load or expansion stores its result there, and
 * later EXPAND and SAVE requests read it. A CANCEL request is handled on the main thread as it
 * arrives, so it can stop a job that is already running.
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

public class Audio622039_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622039.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622039.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622039.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622039.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622039.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622039.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622039.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev731714.app796868.Audio622039.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onDestroy and onStartCommand read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	/**
	 * Loader and expander hold the job in progress so that cancellation from the main thread can
	 * reach it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with the setCurrentPlaylist
	 * and getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	public Audio622039_PlaylistManager() {
		super("Audio622039_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also keeps its writer in loader, so the loader is only cancelled when the status
		// is not SAVING, letting a write finish.
		if (
				// do not cancel if saving
				(status != PlaylistStatus.SAVING)
				// cancel playlist loading
				&& (loader != null) && (loader.isPending() || loader.isRunning())
				)  {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (
				// cancel if expanding
				(expander != null) && (expander.isPending() || expander.isRunning())
				){
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flags set here are seen by a
		// job already running in onHandleIntent; the CANCEL intent itself still reaches the queue
		// but matches no branch there.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// loading playlist
			Playlist loadedPlaylist;
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// check the age of the playlist file
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default of one day
			// try to load the playlist file
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Sets its own status (STALE, FRESH, NOT_FOUND or ERROR_LOADING) and returns null on
			// every failure.
			loadedPlaylist = loadPlaylist(filename, maxAge);
			
			// Cancellation is checked only after the read returns, so a cancelled load reports
			// CANCELLED_LOADING and never the playlist.
			if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist != null) {
				broadcastPlaylistLoaded(loadedPlaylist, filename);
			} else {
				// The broadcast carries the status loadPlaylist set, which tells receivers why
				// nothing was loaded.
				broadcastPlaylistNotLoaded(filename);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			// Works on whatever the last load, expansion or setCurrentPlaylist left; with none,
			// the job fails at once.
			Playlist existingPlaylist = currentPlaylist;
			if (existingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = existingPlaylist.id;
			// expanding playlist template
			Playlist expandedPlaylist;

			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME); // in case we need to save it
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// a failed expansion leaves expandedPlaylist null and falls through to the checks below
			expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylist.id);
				return;
			} else if (existingPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
					if (expander != null) {
						// A missing resource extra leaves the id at 0, which getStringArray
						// rejects with Resources.NotFoundException.
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descs = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						expander.artist = existingPlaylist.artist;
						expander.genre = existingPlaylist.genre;
						expander.album = existingPlaylist.album;
						expander.imageUrl = existingPlaylist.imageUrl;
						// The expander takes the id and name from the existing playlist and copies
						// the artist, genre, album and image URL before building from the four
						// arrays.
						expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
					}
				}
			}

			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is handed the playlist as it was before expansion, while the
				// broadcast below stores the expanded one in currentPlaylist.
				AudioService.onPlaylistExpanded(existingPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding) {
					// Saves the expanded result directly rather than through currentPlaylist.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	/**
	 * Returns null when the file is stale, missing or unreadable. A cancelled read
	 * returns null without changing the status from LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		long loadTime;
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				loadTime = System.currentTimeMillis();
				loader.read(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, with the default maxAge of 86,400,000 ms a file stamped two
					// days earlier gives an age of 172,800,000, which exceeds it and marks the
					// file STALE; a timestamp later than now gives a negative age and is stale
					// too.
					long age = loadTime - loader.timestamp;
					if (
							//disabling next line means files are never deemed to be stale and therefore not replaced
							(maxAge > 0)
							&& ((age < 0) || (age > maxAge))
							) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// Only a fresh read reaches here, so FRESH is set and AudioService told only
					// after conversion succeeds.
					loadedPlaylist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; a missing file is reported
				// as NOT_FOUND rather than as a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The writer reuses the loader field, which is why onDestroy checks for SAVING before
		// cancelling it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Storing the status as well as holding it in the field lets the static getters read it
		// from any context.
		saveStatus("STATUS", newStatus);
	}
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing the playlist here is what makes a later EXPAND or SAVE request work on it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status names let receivers tell a cancelled job from a failed one, for example
		// CANCELLED_EXPANDING versus ERROR_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	static Intent loadIntent(Context context, String fileName ) {
		Intent intent = new Intent(
				Audio622039_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio622039_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);

		// A max age of 0 makes loadPlaylist skip the staleness test, so any readable file counts
		// as fresh.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622039.PlaylistManager", MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			// Values are written only by saveStatus as enum names, so valueOf gets a valid
			// constant name.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS" , PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static public String getPrefix() {
		return "com.mivorio.dev731714.app796868.Audio622039.PlaylistManager" + ".";
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622039.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
}
