/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in the volatile field and in private shared preferences, so the static helpers such as
 * isLoading can read progress from any ContextWrapper without a service instance. A loaded or
 * expanded playlist is kept in the static _currentPlaylist, which expand and save then read, so
 * expand needs a prior successful load or a setCurrentPlaylist call. Cancel intents act in
 * onStartCommand on the calling thread, by setting _isCancelled and cancelling any live loader or
 * expander.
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

public class Audio622094_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622094.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Every broadcast below is sent with CATEGORY_DEFAULT, so a receiver's IntentFilter must list
	 * that category too or LocalBroadcastManager will not match it.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it applies only when a load intent lacks the
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	private static final String PREFS_KEY = "com.mivorio.dev731714.app796868.Audio622094.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	
	private volatile PlaylistLoader _loader;

	private volatile PlaylistExpander _expander;

	private volatile boolean _isCancelled;
	
	/**
	 * Static, so it outlives each service instance and stays shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist _currentPlaylist;

	/**
	 * Reads the persisted status, falling back to UNKNOWN when nothing is stored; a stored string
	 * that is not a PlaylistStatus name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(STATUS_KEY)) {
    			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
	}
	
	private LocalBroadcastManager localBroadcast;

	/**
	 * EXPANDING counts here and in isSaving, since an expansion follows a load and may end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any stored playlist is accepted;
	 * intents built without this extra get the one-day default.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio622094_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public Audio622094_PlaylistManager() {
		super("Audio622094_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any onHandleIntent call, since every broadcast goes
		// through it.
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, _loader holds the writer built in savePlaylist, so it is left running; an
		// expander is cancelled in any state.
		if (_status != PlaylistStatus.SAVING) {
			if (_loader != null && (_loader.isPending() || _loader.isRunning())) {
				_loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (_expander != null && (_expander.isRunning() || _expander.isPending())) {
			_expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				Playlist playlist;
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// Checked after loading because a cancel may arrive while loadPlaylist blocks;
				// this overwrites whatever status loadPlaylist set, even FRESH.
				if (_isCancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// Covers NOT_FOUND, STALE and ERROR_LOADING; the status name in the extra lets
				// receivers tell these apart.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcast.sendBroadcast(broadcastIntent);
					return;
				}
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver calling getCurrentPlaylist sees the
					// new playlist; the status stays FRESH from loadPlaylist.
					_currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcast.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = _currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id; // preserve for return
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				// Resource ID 0 is never valid, so getStringArray throws unless the intent
				// supplies all four IDs.
				final int filesResId =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId  =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId  =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId  =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (_isCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it
						// mid-expansion; the metadata fields are copied from the loaded playlist.
						_expander = new PlaylistExpander(playlist.id, playlist.name);
						if (_expander != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionResId);
							trackTypes = res.getStringArray(trackTypesResId);
							_expander.imageUrl = playlist.imageUrl;
							_expander.album = playlist.album;
							_expander.artist = playlist.artist;
							_expander.genre = playlist.genre;
							expandedPlaylist = _expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after expand because a cancel may arrive while it runs.
				if (_expander != null && _expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is handed the playlist as loaded, before _currentPlaylist
					// switches to the expanded result.
					AudioService.onPlaylistExpanded(playlist);
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			        _currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcast.sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so receivers get that before the SAVED or
				// error broadcast, and the status moves on to SAVING.
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; with no current playlist or filename this ends in
				// ERROR_SAVING.
				savePlaylist(_currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Currently only used to check for cancellations
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset on this instance, so LOAD and EXPAND intents it handles later all report
			// cancelled.
			_isCancelled = true;
			if (_loader != null) {
				_loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (_expander != null) {
				_expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Also stored in _loader so that onStartCommand and onDestroy can cancel it. Returns null when
	 * cancelled, on a loader error, when stale or when not found; the first leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistLoader loader = _loader = new PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				// Taken before the read, so time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled()) {
					return null;
				}
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = now - loader.timestamp;
				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives STALE; a
				// timestamp in the future (negative age) is also STALE; maxAge 0 or below skips
				// this check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Writes through a PlaylistLoader built around the playlist and held in _loader, which is why
	 * onDestroy leaves _loader alone while SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		_loader = new PlaylistLoader(playlist);
		if (_loader == null) {
			return;
		}
		try {
			_loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * The field serves this instance and its broadcasts; the preference serves the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		_status = status;
		saveStatusPref(STATUS_KEY, status);
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously on the worker thread, so a getStatus call right after it sees
	 * the new value.
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
		    	prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the status before calling; filename and ID
	 * are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	/**
	 * Lets expand and save work on a playlist that was not loaded by this service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		_currentPlaylist = playlist;
	}
}
