/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * stores a PlaylistStatus both in a field and in private SharedPreferences. Other components can
 * therefore poll progress with readStatus, isLoading, isExpanding and isSaving. The current
 * playlist lives in a static field shared by all instances: a successful load or expand replaces
 * it, and a save writes it out. Cancel requests are taken in onStartCommand, which flags the
 * running loader or expander; the worker checks those flags after the work returns.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621998_PlaylistManager extends IntentService {
	public Audio621998_PlaylistManager() {
		super("Audio621998_PlaylistManager");
	}

	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.ERROR";

	public static final String PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

	public static final String FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Created in onCreate, and every broadcast helper uses it, so no broadcast can be sent before
	 * onCreate has run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a single service instance; the loaded and expanded broadcast helpers
	 * replace it through setLoadedPlaylist before sending.
	 */
	private static Playlist loadedPlaylist;
	// We cancel a load or expand
	private volatile boolean cancelled;
	/**
	 * These fields and cancelled are volatile because onStartCommand writes them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit; an
	 * intent without that extra gets one day in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio621998_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the file through a new loader, kept in the field so a cancel can reach it. Returns a
	 * playlist only when the read neither failed nor was cancelled and the saved timestamp passes
	 * the age check; every other path returns null, and the status says why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the read, so time spent reading does not count
				// toward it.
				long now = System.currentTimeMillis();
				loader.read(this, fileName);
				// On cancel the status stays LOADING, on failure it becomes ERROR_LOADING, and
				// null is returned.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!loader.isCancelled()) {
					long ageMillis = now - loader.timestamp;
					// A max age of 0 or less accepts any age. With 86400000 ms, a playlist 3600000
					// ms old is FRESH and one 90000000 ms old is STALE; a timestamp later than now
					// gives a negative age and is also STALE.
					if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for a cancel or sends any broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}

				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes through a loader that wraps the playlist. Success sets SAVED and broadcasts the file
	 * name; a null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (null != playlist && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// We reach here if the playlist or fileName is missing or the save failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field and the stored preference change together; the field feeds the STATUS extra of
	 * later broadcasts, so this must be called before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatusPref(PREFS_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(Audio621998_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences pm = getSharedPreferences(Audio621998_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (pm != null) {
			SharedPreferences.Editor editor = pm.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is in preferences before
				// setStatus returns, and a readStatus call right after sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends whatever status was last set, which is why callers set their error status first.
		intent.putExtra(STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				// A stored name that matches no constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefsPrefix() {
		return PREFS_NAME + ".";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus thisStatus = readStatus(wrapper);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand can
		// end with a save.
		return thisStatus == PlaylistStatus.LOADING || thisStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus thisStatus = readStatus(wrapper);
		return thisStatus == PlaylistStatus.SAVING || thisStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, since during a save the loader field holds the
		// writer; otherwise a pending or running loader or expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86400000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (null == fileName || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel is checked after the load returns, through the service flag or the
					// loader or expander state, and wins over any result, so no loaded broadcast
					// follows a cancel.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(fileName, playlist);
						} else {
							// Null here means NOT_FOUND, STALE or ERROR_LOADING; the broadcast
							// carries the status so receivers can tell these apart.
							broadcastPlaylistNotLoaded(fileName);
						}
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// Saves the static loaded playlist; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), fileName);
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldPlaylist = getLoadedPlaylist();
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;

					Playlist newPlaylist = null;
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, so with the flag set savePlaylist later
					// receives null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
							false);

					// Only a cancel that arrived before this point is caught here; a later one is
					// seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Artist, image, album and genre are copied from the old playlist,
								// so only the tracks come from the four resource arrays, whose ids
								// default to 0.
								expander.artist = oldPlaylist.artist;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.album = oldPlaylist.album;
								expander.genre = oldPlaylist.genre;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the old playlist; the shared loaded playlist is
						// switched to the new one only inside the broadcastPlaylistExpanded call
						// that follows.
						AudioService.onPlaylistExpanded(oldPlaylist);
						broadcastPlaylistExpanded(newPlaylist);

						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before sending, so receivers calling
			// getLoadedPlaylist see the new one.
			setLoadedPlaylist(newPlaylist);
			intent.putExtra(PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}

	}

	private void broadcastPlaylistLoaded(String fileName, Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast for the same reason as in broadcastPlaylistExpanded.
			setLoadedPlaylist(newPlaylist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}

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
}
