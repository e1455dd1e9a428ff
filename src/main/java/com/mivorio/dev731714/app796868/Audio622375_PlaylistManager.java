/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time. Each step records a PlaylistStatus both in a field and in private shared preferences,
 * so other components can query progress through the static read helpers, and each outcome is
 * reported as a local broadcast. A load stores its result in the static currentPlaylist, and
 * expand and save then work on that shared playlist, so expand needs a prior successful load or a
 * call to setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread,
 * which flags the running loader or expander.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev731714.app796868.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app796868.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622375_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622375.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Preference file name is ACTION_PREFIX with its trailing dot removed.
	 */
	static final String PLAYLIST_MANAGER_PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
		
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the loaded or expanded playlist outlives a single service instance for as long as
	 * the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * 1000*60*60*24 = 86,400,000 ms (24 hours), small enough for int arithmetic; used only when a
	 * load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent is using them.
	 */
	volatile private PlaylistLoader loader;
	volatile private PlaylistExpander expander;
	
	private volatile boolean cancelRequested;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio622375_PlaylistManager() {
		super("Audio622375_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a load started here accepts the
	 * file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622375_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when reading succeeds and the file is young enough, otherwise null
	 * with status STALE, NOT_FOUND or ERROR_LOADING; a cancelled read leaves status at LOADING for
	 * the caller to resolve. The clock is read before the read so read time doesn't count toward
	 * age. Example: maxAge 86,400,000 and a timestamp two hours old gives age 7,200,000, which is
	 * FRESH; a timestamp in the future gives a negative age, which is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		try {
			if (loader != null) {
				long nowMillis = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long lastModifiedAgeMillis = nowMillis - loader.timestamp;
					if (maxAge <= 0 || (lastModifiedAgeMillis >= 0 && lastModifiedAgeMillis <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted value rather than the instance field, so it works from any context
	 * without the service running; Enum.valueOf throws if the stored text isn't a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		}
		return status;
	}

	public static String actionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING, with the
	 * filename, possibly null, in the broadcast.
	 */
	private void savePlaylist(Playlist playlist, String savedFilename) {
		if (playlist == null || savedFilename == null || "".equals(savedFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFilename, null);			
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field with a writer for this playlist; onDestroy avoids
			// flagging it cancelled while status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, savedFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(savedFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(savedFilename, null);
			}
		}
	}
	
	/**
	 * The field is set first because broadcastError reads it right after; both copies must change
	 * together or readStatus and the broadcasts disagree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastSaved(String savedFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedFilename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns;
	 * this runs on the worker thread.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Call after setStatus: the status name in the broadcast is how receivers tell cancel, load,
	 * expand and save failures apart.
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	/**
	 * This and the next two helpers all go through the persisted status via readStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class needs this manager, and the framework runs onCreate before
		// any onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is flagged cancelled unless a save is under way; a live
		// expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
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
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always puts 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancel that arrived during the read
					// wins over any result it produced.
					if (cancelRequested 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load; a failed or stale
							// load keeps the previous playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once so a concurrent setCurrentPlaylist can't swap the playlist midway
				// through expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each of the four extras names a string-array resource; a missing extra becomes
				// 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty string turns auto-save off; a missing filename with the flag set
				// still saves, and savePlaylist then reports ERROR_SAVING. Example: no
				// EXTRA_FILENAME, flag true, so autoSave is true, then savePlaylist(expanded,
				// null), which gives ERROR_SAVING.
				final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				}
				else {
					expandedPlaylist = playlist != null ? expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
				}
				// The expander may have been cancelled from the main thread during expand(); that
				// outcome is reported as a cancel rather than as a failure.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, while the
					// broadcast below carries the expanded playlist's id.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the shared playlist means a later ACTION_SAVE writes the
						// expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (autoSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; the intent supplies only
				// the target filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, before it is queued, so it
			// can reach work already in progress on the worker thread; the intent is still passed
			// to super and later reaches the empty branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Also ends the service, and onDestroy then cancels whatever the loader and
				// expander are still doing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The expander is stored in the field before expand() runs so onStartCommand and onDestroy can
	 * cancel it mid-way; returns null when resources are unavailable.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		Resources res = getResources();
		if (res == null) {
			return null;
		}
        expander = new PlaylistExpander(playlist.id, playlist.name);
        if (expander == null) {
        	return null;
        }
        // The four arrays are fetched by resource id.
        String[] files = res.getStringArray(filesResId);
        String[] titles = res.getStringArray(titlesResId);
        String[] descriptions = res.getStringArray(descriptionsResId);
        String[] trackTypes = res.getStringArray(trackTypesResId);
        expander.artist = playlist.artist;
        expander.album = playlist.album;
        expander.folder = playlist.folder;
        expander.genre = playlist.genre;
        // The four arrays go to expand together with the artist, album, folder and genre copied
        // from the source playlist.
        return expander.expand(files, titles, descriptions, trackTypes).build();
	}

}
