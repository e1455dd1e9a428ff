/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * reporting each outcome as a local broadcast and storing a status in shared preferences that
 * other components read through readStatus and the is* helpers. A load reads a file through a
 * PlaylistLoader, checks its age and, on success, publishes the result as the process-wide current
 * playlist. An expand builds a full playlist from the current playlist plus four string-array
 * resources and can save it afterwards, while a save writes the current playlist. Cancel requests
 * are handled on the main thread in onStartCommand, which sets a flag and cancels the active
 * loader or expander; the worker checks these after its long steps.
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

public class Audio622025_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below is this prefix plus a suffix, so changing it changes
	 * what senders and receivers must use.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796868.Audio622025.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622025.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Static, so it outlives this service instance and is shared with getCurrentPlaylist callers;
	 * successful loads and expands replace it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread; it holds the loader of the latest load or save.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only a cancel request sets this and nothing in this class clears it, so it stays true for
	 * the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Audio622025_PlaylistManager() {
		super(Audio622025_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name. The value persists in preferences beyond
	 * this service's life.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				Audio622025_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(Audio622025_PlaylistManager.STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(sp.getString(Audio622025_PlaylistManager.STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context _context, String _filename) {
		Intent i = new Intent(ACTION_LOAD, null, _context, Audio622025_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, _filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
		// extra onHandleIntent would fall back to one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// a running save is left to finish
			if (fileHandler != null) {
				if (fileHandler.isPending() || fileHandler.isRunning()) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// An expander is cancelled whatever the status, which onHandleIntent then reports as
		// CANCELLED_EXPANDING.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so a cancel takes effect while the
		// worker is still busy with an earlier request; the cancel intent is still passed on and
		// later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				// LOADING is stored first so that an empty filename is reported as a change from
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86400000 ms) applies only when the extra is absent;
				// createLoadIntent always sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked only after loadPlaylist returns, so any loaded playlist
				// is discarded, though AudioService.onPlaylistLoaded may already have been called.
				if (cancelled || (fileHandler != null && fileHandler.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent outIntent = new Intent();
						outIntent.setAction(PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so a stale, missing or failed load keeps the
						// previous playlist.
						currentPlaylist = playlist;
						outIntent.putExtra(EXTRA_FILENAME, filename);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(outIntent);
					}
				} else {
					Intent outIntent = new Intent();
					outIntent.setAction(PLAYLIST_NOT_LOADED);
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn the reason from this extra, for example STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					outIntent.putExtra(EXTRA_STATUS, status.name());
					outIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(outIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last successful load or expand stored.
				Playlist collapsedPlaylist = currentPlaylist;
				if (collapsedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String collapsedPlaylistId = collapsedPlaylist.id;
				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// below would throw Resources.NotFoundException.
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test when the flag is set; savePlaylist then stores
				// ERROR_SAVING and broadcasts an error.
				final boolean saveAfterExpanding = (!"".equals(filename)) &&
													intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsedPlaylist.id);
					return;
				} else if (collapsedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so that a cancel on the main thread can reach it
						// while expand runs.
						expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.artist = collapsedPlaylist.artist;
							expander.imageUrl = collapsedPlaylist.imageUrl;
							expander.album = collapsedPlaylist.album;
							expander.genre = collapsedPlaylist.genre;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsedPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the collapsed playlist, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(collapsedPlaylist);
					if (playlist != null) {
						Intent outIntent = new Intent();
						outIntent.setAction(PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(outIntent);
					}
					if (saveAfterExpanding) {
						// savePlaylist stores SAVING and then SAVED or ERROR_SAVING, so EXPANDED
						// does not remain the stored status.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, collapsedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves currentPlaylist as it is when this intent is handled, not when it was
				// sent, so a load or expand queued earlier changes what is written.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The status extra is the current field value, so each caller runs setStatus first to report
	 * the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent outIntent = new Intent();
		outIntent.setAction(ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			outIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(outIntent);
	}

	private void broadcastSaved(String filename) {
		Intent outIntent = new Intent();
		outIntent.setAction(PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * Returns null when the playlist is cancelled, failed, stale, missing or hit an IO error. A
	 * file saved 2 h ago passes a max age of 86400000. A timestamp later than now gives a negative
	 * age, which counts as STALE unless max age is 0 or less. When the loader is cancelled, the
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			Playlist result = null;
			try {
				// Taking the time before reading keeps time spent reading out of the age.
				long now = System.currentTimeMillis();
				fileHandler.read(this, filename);
				if (!(fileHandler.isCancelled() || fileHandler.isFailed())) {
					long age = now - fileHandler.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
						// a max age <= 0 accepts any age, otherwise the age must lie within it
						result = fileHandler.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileHandler.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch because FileNotFoundException is its
				// subclass; a missing file then reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return result;
		}
		return null;
	}

	private void savePlaylist(Playlist _playlist, String _filename) {
		if ((_playlist == null) || (_filename == null) || ("".equals(_filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(_filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field lets a cancel request reach this writer, while onDestroy leaves it
		// alone because the status is SAVING.
		fileHandler = new Playlist.PlaylistLoader(_playlist);
		if (fileHandler != null) {
			try {
				fileHandler.write(this, _filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(_filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(_filename, null);
	}

	private void setStatus(PlaylistStatus _status) {
		// The field feeds broadcasts; the preference feeds readStatus in other components.
		status = _status;
		putStatus(STATUS, _status);
	}

	private void putStatus(String field, PlaylistStatus _status) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(field, _status.name());
				// commit blocks until the value is stored, which is acceptable because setStatus
				// runs on the worker thread.
				ed.commit();
			}
		}
	}

}
