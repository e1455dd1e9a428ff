/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The intent's action picks a branch in
 * onHandleIntent: loading reads a file through Playlist.PlaylistLoader, expanding builds a new
 * playlist from four string-array resources, and saving writes the held playlist back. The latest
 * loaded or expanded playlist sits in a static field that expand and save read, so a load or
 * setLoadedPlaylist must come first. Each status change is copied into SharedPreferences, so
 * static helpers can report progress without a service instance, and a cancel intent is caught in
 * onStartCommand to stop work already underway.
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

public class Audio621977_PlaylistManager extends IntentService {

	/**
	 * Created in onCreate; every broadcast below goes through it, so it is only valid after
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = getActionPrefix();
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Broadcast actions nest under the action prefix, giving names such as ACTION_PREFIX +
	 * "broadcast.ERROR".
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * These three fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Only ever set to true, in onStartCommand, so after a cancel every later load or expand
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Drops the trailing dot from the action prefix, so "...Audio621977.PlaylistManager." becomes
	 * the preferences file name "...Audio621977.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * In-memory copy of the status, used for the broadcast extras; the persisted copy under
	 * KEY_STATUS is what the static is* helpers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getLoadedPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist loadedPlaylist = null;

	static void setLoadedPlaylist(Playlist aPlaylist) {
		loadedPlaylist = aPlaylist;
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	static Intent createLoadIntent(Context packageContext, String aFilename) {
		Intent i = new Intent(ACTION_LOAD, null, packageContext,
				Audio621977_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, aFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built by
		// this intent is accepted however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}


	/**
	 * Returns null when the playlist is stale, not found, unreadable or cancelled. If the loader
	 * is cancelled, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long aMaxAgeMilliseconds) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return playlist;
		}
		try {
			// The time is taken before the read, so a slow read does not add to the measured age.
			long now = System.currentTimeMillis();
			playlistStore.read(this, filename);
			if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
				// The age is measured against the timestamp stored with the file; a timestamp in
				// the future gives a negative age, which also counts as stale. Example: max 1000
				// ms and age 1500 ms give STALE and a null result.
				long playlistAgeMillisecs = now - playlistStore.timestamp;
				if (aMaxAgeMilliseconds > 0L
						&& (playlistAgeMillisecs < 0L || playlistAgeMillisecs > aMaxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistStore.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}


	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796868.Audio621977.PlaylistManager.";
	}


	/**
	 * Gives UNKNOWN when no status has ever been saved, so the is* checks below then return false.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			value = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Stop a read or write that is still in progress, unless a save is running
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent aIntent) {
		if (aIntent != null) {
			final String action = aIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status goes to LOADING before the filename is checked, so even an empty
				// request briefly shows as loading before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = aIntent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist that was loaded but
					// then cancelled is reported as an error rather than as loaded.
					if (cancelled
							|| (playlistStore != null && playlistStore
									.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent
								.setAction(ACTION_PLAYLIST_LOADED);
						bcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bcastIntent);
					} else {
						Intent bcastIntent = new Intent();
						bcastIntent
								.setAction(ACTION_PLAYLIST_NOT_LOADED);
						bcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name here is the one loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING, which lets receivers tell the cases apart.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = loadedPlaylist;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					// A missing resource id stays 0, and getStringArray is then called with 0.
					int expandedFilesResId = aIntent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int expandedTitlesResId = aIntent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int expandedDescriptionsResId = aIntent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int expandedTrackTypesResId = aIntent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = aIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist is still
					// called and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& aIntent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.name);
							if (expander != null) {
								String[] expandedFiles = res
										.getStringArray(expandedFilesResId);
								String[] expandedTitles = res
										.getStringArray(expandedTitlesResId);
								String[] expandedDescriptions = res
										.getStringArray(expandedDescriptionsResId);
								String[] expandedTrackTypes = res
										.getStringArray(expandedTrackTypesResId);
								expander.artist = unexpandedPlaylist.artist;
								expander.album = unexpandedPlaylist.album;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.genre = unexpandedPlaylist.genre;
								expandedPlaylist = expander
										.expand(expandedFiles, expandedTitles,
												expandedDescriptions,
												expandedTrackTypes)
										.build();
							}
						}
					}
					// A cancel that arrives while expand runs wins over any result it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the save, so a
						// later ACTION_SAVE writes the expanded version.
						loadedPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist was last loaded or expanded; savePlaylist reports
				// ERROR_SAVING if there is none.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				final String filename = aIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}


	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// Runs on the main thread before the intent joins the worker queue, so a cancel can reach
		// a load or expand that is already running instead of waiting behind it.
		if (i != null && ACTION_CANCEL.equals(i.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed to super and queued, and onHandleIntent then ignores
		// it.
		return super.onStartCommand(i, flags, startId);
	}


	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is replaced with one wrapping the playlist, so onDestroy and onStartCommand
		// act on this write rather than on an earlier read.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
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


	/**
	 * Callers must set the status before calling broadcastError, because the broadcast reads the
	 * current status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}


	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the failure kind (for example CANCELLED_LOADING or ERROR_EXPANDING) from
		// this extra; filename and playlist id are added only when known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}


	private void broadcastPlaylistSaved(String aFilename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, aFilename);
		broadcastManager.sendBroadcast(broadcast);
	}


	private void saveStatus(String aKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(aKey, status.name());
		// commit writes synchronously, so the new status is stored before the broadcast that
		// follows, and a receiver calling readStatus sees it.
		editor.commit();
	}


	public Audio621977_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio621977_PlaylistManager");
	}
}
