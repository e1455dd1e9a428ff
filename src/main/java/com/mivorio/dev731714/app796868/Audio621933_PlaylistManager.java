/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each request moves a status through PlaylistStatus
 * values. setStatus keeps that status in a field and in private shared preferences, so the static
 * isLoading, isExpanding and isBusy checks can read it with any context. The playlist last loaded
 * or expanded sits in a static field shared by every instance, and both expand and save work from
 * it, so one of those must have succeeded first. A CANCEL intent is caught in onStartCommand on
 * the main thread, which flags the running loader or expander through volatile fields that the
 * worker thread checks.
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

public class Audio621933_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX
			= "com.mivorio.dev731714.app796868.Audio621933.PlaylistManager.";
	static final String ACTION_CANCEL
			= Audio621933_PlaylistManager.ACTION_PREFIX
					+ "action.CANCEL";
	static final String ACTION_EXPAND
			= Audio621933_PlaylistManager.ACTION_PREFIX
					+ "action.EXPAND";
	static final String ACTION_LOAD
			= Audio621933_PlaylistManager.ACTION_PREFIX
					+ "action.LOAD";
	static final String ACTION_SAVE
			= Audio621933_PlaylistManager.ACTION_PREFIX
					+ "action.SAVE";
	static final String BROADCAST_ERROR
			= Audio621933_PlaylistManager.ACTION_PREFIX
					+ "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED
			= Audio621933_PlaylistManager.ACTION_PREFIX
					+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED
			= Audio621933_PlaylistManager.ACTION_PREFIX
					+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED
			= Audio621933_PlaylistManager.ACTION_PREFIX
					+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED
			= Audio621933_PlaylistManager.ACTION_PREFIX
					+ "broadcast.PLAYLIST_SAVED";
	static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME
			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID
			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS
			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID
			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS
			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID
			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Used when a LOAD intent carries no max-age extra: 24 × 60 × 60 × 1000 = 86400000.
	 */
	static final long MAX_DEFAULT_AGE_MILLISECS = 86400000L; // 24 hours
	private static final String PREFS_KEY_STATUS = "STATUS";
	private static final String PREFS_NAME =
			"com.mivorio.dev731714.app796868.Audio621933.PlaylistManager";
	// Only access this through getter and setter
	private static Playlist _loadedPlaylist;
	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager _broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read by the worker. Once true it stays true
	 * for this instance, so any later LOAD or EXPAND handled by the same instance reports as
	 * cancelled.
	 */
	private volatile boolean _cancelled;
	private volatile Playlist.PlaylistExpander _expander;
	private volatile Playlist.PlaylistLoader _loader;
	/**
	 * Mirrors the last value passed to setStatus, and the broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus _status =
			PlaylistStatus.UNKNOWN;

	public Audio621933_PlaylistManager() {
		super("Audio621933_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return Audio621933_PlaylistManager._loadedPlaylist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so it answers even when no service
	 * instance is running.
	 */
	static boolean isExpanding(ContextWrapper parent) {
		PlaylistStatus status =
				Audio621933_PlaylistManager.readStatus(parent);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Treats EXPANDING as loading too. SAVING and every other status give false.
	 */
	static boolean isLoading(ContextWrapper parent) {
		PlaylistStatus status =
				Audio621933_PlaylistManager.readStatus(parent);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True only for SAVING or EXPANDING. A plain LOADING status does not count as busy.
	 */
	static boolean isBusy(ContextWrapper parent) {
		PlaylistStatus status =
				Audio621933_PlaylistManager.readStatus(parent);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the read succeeds, is not cancelled and is fresh enough.
	 * Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A loader
	 * that is cancelled without failing leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		try {
			this._loader = new Playlist.PlaylistLoader();
			if (this._loader != null) {
				// Taken before the read, so the age is measured from when the request started.
				long timestamp = System.currentTimeMillis();

				this._loader.read(this, filename);
				if (!this._loader.isCancelled()
						&& !this._loader.isFailed()) {
					long age = timestamp - this._loader.timestamp;

					// Example: with a max of 86400000 and a loader timestamp 90000000 ms before
					// now, age is 90000000, which exceeds the max, so the result is STALE. A
					// negative age (a timestamp later than now) is STALE too. A max of 0 skips the
					// check entirely.
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this._loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in the static field and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this._loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Gives UNKNOWN when the key has never been written. valueOf needs an exact enum constant
	 * name, which persistStatus supplies by storing status.name().
	 */
	static PlaylistStatus readStatus(
			ContextWrapper parent) {
		PlaylistStatus status =
				PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = parent.getSharedPreferences(
				Audio621933_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);

		if (preferences != null
				&& preferences.contains(Audio621933_PlaylistManager.
						PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(
							Audio621933_PlaylistManager.PREFS_KEY_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio621933_PlaylistManager._loadedPlaylist = playlist;
	}

	/**
	 * The status extra comes from _status, so callers set the status before calling this, as each
	 * one here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(Audio621933_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				Audio621933_PlaylistManager.EXTRA_STATUS,
				this._status.name());
		if (filename != null) {
			intent.putExtra(
					Audio621933_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					Audio621933_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		this._broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(Audio621933_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				Audio621933_PlaylistManager.EXTRA_FILENAME,
				filename);
		this._broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a readStatus call right after sees the new value.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(
				Audio621933_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * With no playlist or an empty filename it reports ERROR_SAVING without writing anything.
	 * Otherwise the new writer replaces _loader, which onDestroy inspects.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			this._loader = new Playlist.PlaylistLoader(playlist);
			if (this._loader != null) {
				try {
					this._loader.write(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every change updates both the in-memory field and the shared preferences copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this._status = status;
		this.persistStatus(Audio621933_PlaylistManager.PREFS_KEY_STATUS, status);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file loads.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(
				Audio621933_PlaylistManager.ACTION_LOAD,
				null,
				packageContext,
				Audio621933_PlaylistManager.class);

		intent.putExtra(
				Audio621933_PlaylistManager.EXTRA_FILENAME,
				filename);
		intent.putExtra(
				Audio621933_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);

		return intent;
	}

	public static String getActionPrefix() {
		return Audio621933_PlaylistManager.ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this._broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while SAVING, so a write underway is not flagged as cancelled. Only
	 * a running or pending expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (this._status != PlaylistStatus.SAVING
				&& this._loader != null && (this._loader.isRunning() || this._loader.isPending())) {
			this._loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this._expander != null && (this._expander.isRunning() || this._expander.isPending())) {
			this._expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audio621933_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so even a rejected request passes through
				// LOADING.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio621933_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						Audio621933_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						Audio621933_PlaylistManager.MAX_DEFAULT_AGE_MILLISECS);

				if (filename != null
						&& !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

					// Any of three signals counts as cancellation: the service flag, the loader's
					// state or an expander's state.
					if (!this._cancelled
							&& (this._loader == null || !this._loader.isCancelled())
							&& (this._expander == null || !this._expander.isCancelled())) {
						if (playlist != null) {
							Intent bcIntent = new Intent();

							bcIntent.setAction(Audio621933_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio621933_PlaylistManager.setLoadedPlaylist(playlist);
							bcIntent.putExtra(
									Audio621933_PlaylistManager.EXTRA_FILENAME,
									filename);
							bcIntent.putExtra(
									Audio621933_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							this._broadcastManager.sendBroadcast(bcIntent);
						}
						else {
							// Not cancelled but nothing loaded, so the status extra carries the
							// reason (STALE, NOT_FOUND or ERROR_LOADING).
							Intent bcIntent = new Intent();

							bcIntent.setAction(Audio621933_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcIntent.putExtra(
									Audio621933_PlaylistManager.EXTRA_STATUS,
									this._status.name());
							bcIntent.putExtra(
									Audio621933_PlaylistManager.EXTRA_FILENAME,
									filename);
							this._broadcastManager.sendBroadcast(bcIntent);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (Audio621933_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = Audio621933_PlaylistManager.getLoadedPlaylist();

				// Expansion builds on the static playlist. Without an earlier successful load or
				// expand it ends as ERROR_EXPANDING.
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// Each resource id defaults to 0 when absent. getStringArray throws
					// Resources.NotFoundException for an id it cannot find, so callers pass all
					// four.
					final int filesResId = intent.getIntExtra(Audio621933_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio621933_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio621933_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio621933_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Audio621933_PlaylistManager.EXTRA_FILENAME);
					// Example: a filename of "" forces false whatever the extra says. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									Audio621933_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false);
					Playlist newPlaylist = null;

					if (this._cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylist.id);
						return;
					}
					else {
						Resources resources = this.getResources();

						if (resources != null) {
							this._expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (this._expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The old playlist's metadata is copied onto the expander before
								// expand so the built playlist keeps it.
								this._expander.album = oldPlaylist.album;
								this._expander.artist = oldPlaylist.artist;
								this._expander.genre = oldPlaylist.genre;
								this._expander.imageUrl = oldPlaylist.imageUrl;
								newPlaylist = this._expander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation is checked after expand returns, so a cancel that lands during
					// expansion discards even a fully built playlist.
					if ((this._expander != null) && this._expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, oldPlaylistId);
					}
					else if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist before the static field is
						// replaced with the new one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							Audio621933_PlaylistManager.setLoadedPlaylist(newPlaylist);
							Intent bcIntent = new Intent();

							bcIntent.setAction(Audio621933_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcIntent.putExtra(
									Audio621933_PlaylistManager.EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							this._broadcastManager.sendBroadcast(bcIntent);
						}
						// The save runs on the same worker after the broadcast, so the status goes
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, filename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, oldPlaylistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (Audio621933_PlaylistManager.ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Audio621933_PlaylistManager.getLoadedPlaylist();
				String filename = intent.getStringExtra(Audio621933_PlaylistManager.EXTRA_FILENAME);

				this.savePlaylist(playlist, filename);
			}
			else if (Audio621933_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start request, so a CANCEL reaches here while the worker is
	 * still busy with an earlier intent. The intent still goes to super, so onHandleIntent later
	 * receives it and does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& Audio621933_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this._cancelled = true;
			if (this._loader != null) {
				this._loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this._expander != null) {
				this._expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
