/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome as
 * a local broadcast, and stores a status in shared preferences so other components can poll it
 * through readStatus and the is… helpers. onHandleIntent chooses by action: load reads a file
 * through Playlist.PlaylistLoader and checks its age, expand builds a larger playlist from four
 * resource string arrays on top of currentPlaylist, and save writes currentPlaylist to a path.
 * Cancel is acted on in onStartCommand, which runs on the main thread before the intent is queued,
 * so it can stop work already running. The static currentPlaylist is shared by the actions: load
 * and expand replace it, while expand and save read it.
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

public class Audio622084_PlaylistManager extends IntentService {
	
	/**
	 * Extra keys use a different prefix from action keys, so receivers must use these constants
	 * rather than build extra keys from getActionPrefix.
	 */
	private static String actionPrefix = "com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.";
	private static final String extraPrefix = "com.mivorio.dev731714.app796868.PlaylistManager.";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_FILENAME = "com.mivorio.dev731714.app796868.Audio622084.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * In-memory copy of the status that setStatus also persists; broadcasts read this copy, not
	 * the stored one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader for both loading and saving; volatile because onStartCommand and onDestroy
	 * cancel it from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, so after a cancel every later load or expand handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so the playlist outlives a destroyed service instance as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio622084_PlaylistManager() {
		super("Audio622084_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context packageContext, String resupplierUrl) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio622084_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, resupplierUrl);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent is never STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. For cancelled
	 * loads the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Assigned to the field before reading, so a cancel arriving during read can reach this
		// loader.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// current time now
				long timeNow = System.currentTimeMillis();
				// read playlist file
				playlistFile.read(this, filename);
				// A cancelled read sets no status here, leaving LOADING; onHandleIntent then turns
				// that into CANCELLED_LOADING.
				if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed())) {
					// check the age of the playlist
					long ageMillis = timeNow - playlistFile.timestamp;
					// Example with the 24-hour default of 86400000 ms: a file written 25 hours ago
					// gives age 90000000, which exceeds it, so STALE; a timestamp in the future
					// gives a negative age and is also STALE.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						// age is too great
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// build playlist
						playlist = playlistFile.toPlaylist(this);
						// set status
						setStatus(PlaylistStatus.FRESH);
						// hand the playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted value, so it works from any context without a service instance; with
		// no stored key the result is UNKNOWN, and valueOf throws if the stored text names no
		// constant.
		SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, status.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return actionPrefix;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String path) {
		// A null playlist, null path or empty path skips straight to ERROR_SAVING and the error
		// broadcast.
		if ((playlist != null) && (path != null) && (!"".equals(path))) {
			// SAVING is set before the write so onDestroy does not mark this loader cancelled.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, path);
				setStatus(PlaylistStatus.SAVED);
				// Returning here keeps a successful save out of the error steps at the end.
				broadcastSaved(path);
				return;
			} catch (IOException e) {
				// error while writing the playlist file
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus sees the new value once this returns.
		writeStatus(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		// broadcastManager is set in onCreate, so every broadcast relies on onCreate having run.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the in-memory status, so each caller runs setStatus first to report the right
		// failure.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, so they reflect the last setStatus made by any
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if ((playlistFile.isPending()) || (playlistFile.isRunning())) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isPending()) || (expander.isRunning())) {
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load, so even a successful read ends as CANCELLED_LOADING;
					// AudioService.onPlaylistLoaded has already run then, but currentPlaylist is
					// not replaced.
					if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							// broadcast loaded message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load, which expand and
							// save then build on.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// broadcast not loaded message
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
					
		        return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once into a local, so later changes to currentPlaylist do not affect this
				// expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String id = playlist.id;
					// The caller must supply all four ids; 0 is not a valid resource id and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Save needs the flag set and a filename that is not empty; a null filename
					// passes the first test, and savePlaylist then rejects it with ERROR_SAVING.
					boolean save = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					// expand playlist
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding, so onStartCommand can cancel
							// it mid-expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								expander.album = playlist.album;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
					// A cancel during expand wins over any result, and the expanded playlist is
					// discarded.
					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
							return;
						}
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// hand the original playlist to the audio service
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							// broadcast expanded message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							// save playlist
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						// broadcast failure message
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// broadcast failure message
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is neither a filename nor an id to report.
					broadcastError(null, null);
				}
		        return;
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save always uses currentPlaylist; before any load or expand it is null and the
				// save ends as ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
		        return;
			}
			else if (ACTION_CANCEL.equals(action)) {
		        // All cancel work was done in onStartCommand; the queued intent needs nothing
		        // more.
		        return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf with no start id stops the service even with intents still queued, and
				// onDestroy then cancels the loader and expander once more.
				stopSelf();
			}
		}
		// The cancel intent is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
