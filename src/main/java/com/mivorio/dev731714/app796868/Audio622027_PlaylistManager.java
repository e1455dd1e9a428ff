/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying a filename, a playlist id or a status.
 * Progress is kept both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static getStatus helpers without binding. The playlist from the latest
 * successful load or expand is held in a static field, which a later expand reads and a save
 * writes, so an expand needs a successful load first. Cancel requests are handled in
 * onStartCommand on the main thread, because queued work would otherwise wait behind the running
 * task.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio622027_PlaylistManager extends IntentService {
	static final String TAG = "Audio622027_PlaylistManager";

	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";

	static final String LOAD_ACTION = "com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.action.LOAD";
	static final String EXPAND_ACTION = "com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.action.EXPAND";
	static final String SAVE_ACTION = "com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.action.SAVE";
	static final String CANCEL_ACTION = "com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.action.CANCEL";

	static final String PLAYLIST_LOADED_BROADCAST =
			"com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED_BROADCAST =
			"com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String EXPAND_PLAYLIST_BROADCAST =
			"com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST =
			"com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR_BROADCAST =
			"com.mivorio.dev731714.app796868.Audio622027.PlaylistManager.broadcast.ERROR";

	static final String ARG_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String ARG_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String ARG_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String ARG_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String ARG_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String ARG_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String ARG_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String ARG_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622027.PlaylistManager";

	private static final String STATUS_PREFIX = PREFS_NAME + ".";

	private static final String STATUS_KEY = "STATUS";

    public Audio622027_PlaylistManager() {
        super(TAG);
    }

	/**
	 * Shared by every instance and by callers outside the service. It is written on the worker
	 * thread after a successful load or expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel,
	 * through these references, the task the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager lbm;

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist. An intent without this extra
	 * is treated by onHandleIntent as one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(LOAD_ACTION, null, context, Audio622027_PlaylistManager.class);
		result.putExtra(ARG_FILENAME, filename);
		result.putExtra(ARG_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns the parsed playlist only when the read succeeds and the file is fresh enough.
	 * Otherwise it returns null and leaves the reason in status. A cancelled read leaves the
	 * status at LOADING, and onHandleIntent detects the cancel itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the read, so time spent reading doesn't count toward the age.
				long now = System.currentTimeMillis();

				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
						long age = now - loader.timestamp;
						// For example, with now 10000, timestamp 4000 and limit 5000, the age is
						// 6000, which exceeds the limit, so the result is STALE. A negative age,
						// meaning a timestamp later than now, is also treated as stale unless the
						// limit is 0 or less.
						if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
							result = loader.toPlaylist(this);

							setStatus(PlaylistStatus.FRESH);
							// Notifies AudioService before onHandleIntent makes this the current
							// playlist.
							AudioService.onPlaylistLoaded(result);
						} else {
							// respond that file is old
							setStatus(PlaylistStatus.STALE);
							result = null;
						}
				} else if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// respond that file is missing
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException ioe) {
				// respond that file load failed
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Uses commit, which writes synchronously, so a getStatus call from another component sees the
	 * new value as soon as this returns. The field copy feeds the broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that isn't a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getPrefix() { return STATUS_PREFIX; }

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Treats an expansion as a kind of loading, so this is true for both LOADING and EXPANDING.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();

		i.setAction(PLAYLIST_SAVED_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(ARG_FILENAME, filename);

		lbm.sendBroadcast(i);
	}

	/**
	 * Takes its status extra from the field, so callers must set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();

		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(ARG_STATUS, status.name());
		if (filename != null) {
			i.putExtra(ARG_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_ID, playlistId);
		}

		lbm.sendBroadcast(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the writer during a save, so it is left alone while the
		// status is SAVING to let the write finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// playlist is expanding so cancel it
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the cancel arrives, before the intent is queued, so
		// the running load or expand sees the flags. The intent is still passed on to super and
		// later reaches onHandleIntent, which ignores it.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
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
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Stored first so that isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(ARG_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a playlist built after a
					// cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// playlist is loaded
						if (playlist != null) {
							Intent i = new Intent();

							i.setAction(PLAYLIST_LOADED_BROADCAST);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);
							i.putExtra(ARG_FILENAME, filename);
							i.putExtra(PLAYLIST_ID, playlist.id);

							lbm.sendBroadcast(i);
						}
					} else {
						// playlist was not loaded
						Intent i = new Intent();

						i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(ARG_STATUS, status.name());
						i.putExtra(ARG_FILENAME, filename);

						lbm.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by a prior load or expand. Without one, it
				// ends in ERROR_EXPANDING with no playlist id.
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {
					Playlist playlist = null;

					final String playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id that doesn't exist, so callers must
					// supply all four.
					final int filesResId = intent.getIntExtra(ARG_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(ARG_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(ARG_FILENAME);
					// A null filename passes this test, so the save is still attempted and then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, false);

					if (!cancelled) {
						final Resources resources = getResources();

						if (currentPlaylist != null && resources != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.genre = currentPlaylist.genre;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.artist = currentPlaylist.artist;
								expander.album = currentPlaylist.album;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}

					// Checked first so a cancel that arrives during expand wins over a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// playlist was expanded
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null) {
							Intent i = new Intent();

							i.setAction(EXPAND_PLAYLIST_BROADCAST);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);
							i.putExtra(PLAYLIST_ID, playlist.id);

							lbm.sendBroadcast(i);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Set before the current playlist is read, so isSavingOrExpanding is true from the
				// start of the request.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(ARG_FILENAME));
			} else if (CANCEL_ACTION.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a PlaylistLoader that wraps the playlist and is stored in the loader field,
	 * which onDestroy leaves running while the status is SAVING. A null playlist, or a null or
	 * empty filename, reports ERROR_SAVING without writing.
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
				} catch (java.io.IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
