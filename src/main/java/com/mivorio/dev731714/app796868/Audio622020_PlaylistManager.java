/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a LocalBroadcastManager broadcast. Each step records a PlaylistStatus in
 * the status field and in SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks can read progress from any Context. The static loadedPlaylist holds the playlist most
 * recently loaded or expanded. EXPAND uses it as its source and SAVE writes it out, so both need
 * an earlier LOAD or setLoadedPlaylist call. A CANCEL intent is caught in onStartCommand on the
 * main thread, which flags the running loader or expander for onHandleIntent to check.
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

public class Audio622020_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from this prefix, and getActionPrefix exposes it so
	 * receivers can match them.
	 */
	private static String actionPrefix = "com.mivorio.dev731714.app796868.Audio622020.PlaylistManager.";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";

	private static final String SHARED_PREFS_KEY = "com.mivorio.dev731714.app796868.Audio622020.PlaylistManager";
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

	/**
	 * Result broadcasts each carry CATEGORY_DEFAULT and go only to receivers in this process
	 * through LocalBroadcastManager.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int; it is the maximum age used when a
	 * LOAD intent carries none.
	 */
	private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Mirrors the status last written to SharedPreferences. It is volatile because onStartCommand
	 * and onDestroy read shared state on the main thread while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false; // true if CANCEL commmand received

	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives one service instance and can be set or read by other classes
	 * in the package.
	 */
	private static Playlist loadedPlaylist = null;

	public Audio622020_PlaylistManager() {
		super("Audio622020_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622020_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 	// Allow any age
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. When the
	 * loader is cancelled, the status is left as it was (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long expires = 0;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The time is taken before reading, so the age compares the stored timestamp with
				// the moment the load began.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Despite its name this is the playlist's age: now minus the stored timestamp.
					// With the one-day default and a file saved two days ago, 172,800,000 >
					// 86,400,000 gives STALE. A future timestamp gives a negative age, which is
					// also STALE when a limit is set.
					expires = now - loader.timestamp;
					if (maxAgeMillisecs > 0 && (expires < 0 || expires > maxAgeMillisecs))
						updateStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other read errors, so PLAYLIST_NOT_LOADED
				// receivers see NOT_FOUND in the status extra.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until some status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences stored = wrapper.getSharedPreferences(SHARED_PREFS_KEY,
				Context.MODE_PRIVATE);
		if (stored != null && stored.contains(SHARED_PREFS_STATUS_KEY)) {
			String name = stored.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// The stored name must match a PlaylistStatus constant, since valueOf throws
			// IllegalArgumentException otherwise.
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}

	public static String getActionPrefix() {

		return actionPrefix;
	}

	static void setLoadedPlaylist(Playlist newPlaylist) {

		loadedPlaylist = newPlaylist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader built from it. Success ends in SAVED and a
	 * PLAYLIST_SAVED broadcast. A null playlist, a null or empty filename, or an IOException all
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Should only get here if save not done
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistStatus newStatus) {

		status = newStatus;
		writeStatus(SHARED_PREFS_STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() stores the value before returning; every caller runs on the worker thread, so the
	 * wait does not hold up the main thread.
	 */
	private void writeStatus(String key, PlaylistStatus status) {

		SharedPreferences stored = getSharedPreferences(SHARED_PREFS_KEY,
				Context.MODE_PRIVATE);
		if (stored != null) {
			SharedPreferences.Editor editor = stored.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the current field value, so callers set the failure status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {

		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {

		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a single expand makes both
	 * checks true.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus current = readStatus(wrapper);
		return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus current = readStatus(wrapper);
		return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Created once per instance; every broadcast method relies on it being set before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Unlike the loader, the expander is cancelled whatever the status.
		if ((expander != null && (expander.isPending() || expander.isRunning())))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread for one intent at a time, so LOAD, EXPAND and
	 * SAVE requests never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent i) {

		if (i != null) {
			final String action = i.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// A missing extra means the one-day limit, while createLoadIntent passes 0 for no
				// limit.
				long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result. A cancelled read, which
					// loadPlaylist leaves at LOADING with a null playlist, is therefore reported
					// as CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null && expander.isCancelled()))) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call getLoadedPlaylist
							// already see it.
							loadedPlaylist = playlist;
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
					} else {
						// Reached for STALE, NOT_FOUND and ERROR_LOADING outcomes, which the
						// status extra tells apart.
						Intent intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_STATUS, status.name());
						intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Copied to a local so the whole expand works on one playlist even if the static
				// field is replaced meanwhile.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// Each of these four ids must name a string-array resource, because
					// getStringArray is called on all of them below.
					int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = i.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an empty filename turns saving off. A null one still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = i
								.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = sourcePlaylist.artist;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.album = sourcePlaylist.album;
								expander.genre = sourcePlaylist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// A cancel during expansion takes priority over any playlist that was built.
					if ((expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, and loadedPlaylist is
						// replaced by the expanded one afterwards.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (expandedPlaylist != null) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent);
						}
						// Saving follows the EXPANDED broadcast, so receivers see EXPANDED before
						// SAVING or SAVED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise the
				// status moves straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect while an earlier intent is still being
	 * handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset within this instance, so any later LOAD or EXPAND it handles is reported
			// as cancelled.
			cancelled = true;
			// The loader's state is set directly; loadPlaylist and onHandleIntent then see it
			// through isCancelled.
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed to super and so is also queued for onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);

	}
}
