/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through the static
 * getStatus and isBusy helpers. A load reads a file through a PlaylistLoader, accepts it only if
 * it is fresh enough, and stores it as the shared static current playlist. An expand builds a new
 * playlist from four string-array resources around that current playlist and may then save it, and
 * a save writes the current playlist. A cancel request is handled in onStartCommand on the main
 * thread, which flags the in-flight loader or expander without waiting behind queued work.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio622379_PlaylistManager extends IntentService {

	/**
	 * The Intent action to load a playlist.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.action.LOAD";
	/**
	 * The Intent action to expand a playlist.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.action.EXPAND";
	/**
	 * The Intent action to save a playlist.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.action.SAVE";
	/**
	 * The Intent action to cancel the current operation.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.action.CANCEL";

	/**
	 * The Intent broadcast action when a playlist is successfully loaded.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * The Intent broadcast action when a playlist is not successfully loaded.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The Intent broadcast action when a playlist is successfully expanded.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * The Intent broadcast action when a playlist is successfully saved.
	 */
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The Intent broadcast action when an error occurs during an operation.
	 */
	private static final String ACTION_ERROR = "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra for the maximum age of a saved playlist, in milliseconds.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The extra for the playlist filename.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	/**
	 * The extra for the string array resource id of the track files.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The extra for the string array resource id of the track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The extra for the string array resource id of the track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The extra for the string array resource id of the track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The extra that instructs the expand action to save the expanded playlist
	 * to a file when finished.
	 * <p>
	 * The playlist is saved to {@link #EXTRA_FILENAME}.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The extra for the playlist id.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The extra for the status of an operation.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

	/**
	 * Name of the private preferences file that holds the last status under PRF_STATUS; static
	 * callers with any context read it, so the status outlives a single service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager";
	private static final String PRF_STATUS = "STATUS";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used as the load age limit when the intent
	 * carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever of
	 * these the worker thread is using.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static so a loaded or expanded playlist outlives this service instance; expand and save both
	 * start from it, so a load or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset on this instance, so any load or expand still queued
	 * on it ends as cancelled.
	 */
	private volatile boolean cancelled;

    public Audio622379_PlaylistManager() {
        super("Audio622379_PlaylistManager");
    }

	/**
	 * Utility method. Returns an Intent to load the specified playlist.
	 *
	 * @return an Intent to load the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622379_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a playlist loaded by
		// this intent is accepted however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the read succeeds and passes the age check; otherwise it
	 * returns null and leaves the reason in status, e.g. maxAgeMillis 86400000 with a file stamped
	 * 90000000 ms ago gives STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read so the age is measured from when the request started, not
				// from the end of a slow read.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// On cancel no status is set here, so the caller's LOADING stays in place.
				if (!loader.isCancelled() && ! loader.isFailed()) {
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, is rejected as stale
					// unless maxAgeMillis <= 0 turns the check off.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fue) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets code outside the service check progress from the persisted copy; returns UNKNOWN when
	 * no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains(PRF_STATUS)) {
			// valueOf needs the stored text to match a constant name exactly, which holds because
			// saveStatus writes only name().
			playlistStatus = PlaylistStatus.valueOf(playlistPrefs.getString(PRF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Returns the prefix shared by this service's action names.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
		Audio622379_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips writing and falls through to
	 * ERROR_SAVING with an error broadcast; a successful write returns early after broadcasting
	 * SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored copy in step: the field feeds broadcastError, the NOT_LOADED
	 * extra and onDestroy, and the stored copy feeds the static queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PRF_STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(Audio622379_PlaylistManager.ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio622379_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor playlistEditor = playlistPrefs.edit();
			if (playlistEditor != null) {
				playlistEditor.putString(key, status.name());
				// commit writes synchronously, so getStatus callers see the new status before the
				// next step runs.
				playlistEditor.commit();
			}
		}
	}

	/**
	 * The status extra carries whatever status was set just before this call, so each caller sets
	 * the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio622379_PlaylistManager.ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio622379_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Audio622379_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Audio622379_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING
            || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy saving because an expand request can end by saving its result.
	 */
	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone so the write can finish; otherwise a pending or
		// running loader is marked cancelled, which loadPlaylist and onHandleIntent then check.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before anything else so isBusyLoading reports true for the
				// whole read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; intents from createLoadIntent
				// always carry 0 instead.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after the read so a cancel that arrived mid-read wins over any result;
				// the flag catches a cancel that came before this request started.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(Audio622379_PlaylistManager.ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // already get the new playlist.
                        currentPlaylist = playlist;
						i.putExtra(Audio622379_PlaylistManager.EXTRA_FILENAME, filename);
						i.putExtra(Audio622379_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}
				else {
					Intent i = new Intent();
					i.setAction(Audio622379_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra(Audio622379_PlaylistManager.EXTRA_STATUS, status.name());
					i.putExtra(Audio622379_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist; with none, it skips to
                // ERROR_EXPANDING with a null playlist id.
                Playlist playlist = currentPlaylist;
                String playlistId = playlist != null ? playlist.id : null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    int filesResId = intent.getIntExtra(Audio622379_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio622379_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio622379_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio622379_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist later rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(Audio622379_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The expander is built from only id and name, so folder, album,
                                // artist and image URL are copied across to carry them into the
                                // expanded playlist.
                                expander.folder = playlist.folder;
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio622379_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so a following
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(Audio622379_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers get the expanded
                            // event first and then SAVED or ERROR.
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                }
                // Reached when there is no current playlist, resources are unavailable or the
                // expander built nothing.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
        }
    }

	/**
	 * Handles the cancel action immediately, before any queued intents are
	 * processed, by stopping the running loader or expander and the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be mid-request; queued through
		// onHandleIntent alone, the cancel would only be seen after every earlier request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued here, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
