/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each result as
 * a local broadcast. onStartCommand sees every intent first on the main thread, so a cancel
 * request takes effect at once by flagging and cancelling the current loader or expander, while
 * LOAD, EXPAND and SAVE intents are handled one at a time in onHandleIntent. Every status change
 * is kept in the volatile field and written to private SharedPreferences, so the static status
 * queries work from any ContextWrapper. The current playlist sits in a static field that LOAD and
 * EXPAND set and that EXPAND and SAVE read, so an expand or save needs an earlier successful load.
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

public class Audio621953_PlaylistManager extends IntentService {

	/**
	 * Returns the same string as KEY_PREFIX, which the action and broadcast names are built from.
	 */
	public static String getKeyPrefix() {
		return "com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.";
	}

	final private static String KEY_PREFIX = "com.mivorio.dev731714.app796868.Audio621953.PlaylistManager.";

	// PERSISTENCE

	final private static String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio621953.PlaylistManager";
	/**
	 * setStatus stores the enum constant's name under this key, and getStatus turns it back with
	 * valueOf.
	 */
	final private static String KEY_STATUS = "STATUS";

	// ACTIONS

	final public static String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	final public static String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	final public static String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand rather than onHandleIntent, so it reaches work that is already
	 * running instead of waiting in the queue behind it.
	 */
	final public static String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

	// BROADCAST ACTIONS

	final public static String ACTION_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	final public static String ACTION_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final public static String ACTION_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	final public static String ACTION_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final public static String ACTION_ERROR = KEY_PREFIX + "broadcast.ERROR";

	// EXTRAS

	final public static String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	final public static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final public static String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	final public static String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final public static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	final public static String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save, so a cancel or onDestroy acts on whichever loader was
	 * created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of the
	 * static getter and setter.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Nothing in this class sets it back to false, so once a cancel arrives, loads and expands
	 * later in this instance's queue are reported as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio621953_PlaylistManager() {
		super("Audio621953_PlaylistManager");
	}

	/**
	 * Uses ALWAYS_REFRESH (0) as the maximum age, so loadPlaylist accepts the stored file however
	 * old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio621953_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, Audio621953_PlaylistManager.ALWAYS_REFRESH);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not the name of a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While a save is in progress, the loader is left alone so its write is not marked cancelled.
	 * A pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a file counts as fresh for up to 86,400,000 ms, which
				// is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals overrides the load result, and
					// CANCELLED_LOADING replaces whatever status loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// A null result means the file was stale, missing or unreadable, and
							// the status in the broadcast tells which.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				String unexpandedPlaylistId = null;
				if (playlist != null) {
					unexpandedPlaylistId = playlist.id;
					// Each ID defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename (null) still passes this check, and savePlaylist then
					// reports ERROR_SAVING after a successful expand.
					if (!("".equals(filename))) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					// expandPlaylist has already set the status and sent the error broadcast when
					// the cancelled flag was set, so returning here avoids a second broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						return;
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the unexpanded playlist, while the broadcast
							// below stores and announces the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpandedPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently in the static field, which may be null, in
				// which case savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getLoadedPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Because the check in loadPlaylist is <=, any maximum age of 0 or less means "accept any
	 * age".
	 */
	private static final long ALWAYS_REFRESH = 0;

	/**
	 * A playlist is returned only on the FRESH path. STALE, ERROR_LOADING and NOT_FOUND return
	 * null. A cancelled read also returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long goodAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				Playlist playlist = null;
				// Age is measured from before the read. Example: a timestamp 600,000 ms old is fresh
				// with goodAge 86,400,000 but stale with goodAge 300,000, and null is returned. A
				// future timestamp (negative age) is stale unless goodAge is 0 or less.
				long millisecs = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long actualAge = millisecs - loader.timestamp;
					if (goodAge <= ALWAYS_REFRESH || (actualAge >= 0 && actualAge <= goodAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand playlist off to AudioService to keep updated.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Wraps the playlist in a new loader to write it, replacing the loader field, so a cancel that
	 * arrives during the save marks this writer.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each resource ID must name a string-array resource, or getStringArray throws
	 * Resources.NotFoundException, and that includes the default 0.
	 */
	private Playlist expandPlaylist(Playlist unexpanded, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, unexpanded.id);
			return null;
		}
		if (unexpanded != null) {
			Resources r = getResources();
			if (r != null) {
				expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
				if (expander != null) {
					String[] files = r.getStringArray(filesResId);
					String[] titles = r.getStringArray(titlesResId);
					String[] descriptions = r.getStringArray(descriptionsResId);
					String[] trackTypes = r.getStringArray(trackTypesResId);
					// Copies the metadata that the expander's constructor does not take, so the
					// built playlist keeps it.
					expander.artist = unexpanded.artist;
					expander.album = unexpanded.album;
					expander.imageUrl = unexpanded.imageUrl;
					expander.genre = unexpanded.genre;
					return expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return null;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stores the playlist before sending, so a receiver that calls getLoadedPlaylist sees
			// the new playlist.
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands at this point: STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus from another component reads
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the static playlist with the expanded one, so a later SAVE writes the
			// expanded version.
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status name is always attached, while the filename and playlist ID are added only when
	 * non-null, so receivers must allow for either extra being missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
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
