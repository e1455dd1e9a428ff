/*
 * Runs playlist jobs on the IntentService worker thread: loading a stored playlist file, expanding
 * the in-memory playlist from string-array resources, and saving it back to a file. onHandleIntent
 * dispatches each queued intent by action. It records progress through setStatus in private
 * SharedPreferences, so the static readStatus helpers can query it from any Context, and it
 * reports outcomes as local broadcasts. The loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE read, so those actions depend on an earlier LOAD or setCurrentPlaylist.
 * CANCEL arrives through onStartCommand on the main thread and is checked by the worker between
 * steps.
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

public class Audio622066_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names use this prefix, but the extras below use a different one without
	 * the class segment, so receivers should use the constants rather than rebuild the strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622066.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622066.PlaylistManager";

	/**
	 * Key under PREFS_NAME holding the enum name written by saveStatus and parsed by readStatus.
	 */
	public static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives a service instance and is the input for later EXPAND and
	 * SAVE requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; sendErrorBroadcast and the NOT_LOADED broadcast copy it
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each loadPlaylist and savePlaylist call and kept afterwards, so later
	 * cancellation checks in the same instance still see it.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio622066_PlaylistManager() {
		super(Audio622066_PlaylistManager.class.getSimpleName());
	}

    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio622066_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, unlike the
		// one-day default used when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns UNKNOWN when no status was ever written. The stored string must be a PlaylistStatus
     * constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * These read the persisted value, so callers need no reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio622066_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns null unless the file was read without error or cancellation and is no older than
	 * maxAge. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING if the
	 * loader reports cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStorage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStorage != null) {
	    	try {
	    		// Captured before the read, so the age is measured from when the load started
	    		// rather than after a slow read.
	    		long currentMillisecs = System.currentTimeMillis();

				playlistStorage.read(this, filename);

				if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
					// Example: with maxAge 86,400,000 and a timestamp written two hours earlier,
					// fileAge is 7,200,000 and the playlist is FRESH. A timestamp in the future
					// gives a negative age and STALE.
					long fileAge = currentMillisecs - playlistStorage.timestamp;
					// a non-positive maximum age means the stored playlist never goes stale
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						playlist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		     			// AudioService is notified here, before onHandleIntent sends the LOADED
		     			// broadcast.
		     			AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStorage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a missing target before touching storage. The status is set first because
		// sendErrorBroadcast copies the current status into EXTRA_STATUS.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		// Set before the loader is replaced, so onDestroy, which skips marking the loader
		// cancelled while SAVING, leaves this write alone.
		setStatus(PlaylistStatus.SAVING);
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage == null) {
			return;
		}

    	try {
			playlistStorage.write(this, filename);
			// SAVED is committed before the broadcast, so a receiver calling isSavingOrExpanding
			// sees false.
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Updates both the field, used by this instance's broadcasts, and the shared preference, used
	 * by the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable because callers run on the
				// worker thread, and it ensures the status is persisted before any following
				// broadcast.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Ready before any intent is handled, since onHandleIntent only runs after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While SAVING, the loader holds the save in progress and is not marked cancelled. Any
		// other pending or running loader is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
				playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles one intent at a time in arrival order, so a LOAD queued before an EXPAND finishes
	 * first and the EXPAND sees its currentPlaylist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before validation, so isLoadingOrExpanding reports true as soon
			// as the job starts.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86,400,000 ms (one day) applies only when the extra is absent;
			// createLoadIntent always sets 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checks the shared flag and both helpers. The expander may be left over from an
			// earlier EXPAND handled by this same instance.
			if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so a receiver calling getCurrentPlaylist gets the
				// new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the static field, so a setCurrentPlaylist call from another thread
			// cannot swap the source during expansion.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			final String playlistId = sourcePlaylist.id;
			// These ids default to 0. Each must name a string array, or Resources.getStringArray
			// throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename still passes this test, and savePlaylist then reports
			// ERROR_SAVING with an error broadcast. Only an empty string disables saving.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Picks up a CANCEL that arrived after this job started, before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
		            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (playlistExpander != null) {
			            String[] files = resources.getStringArray(filesResId);
			            String[] titles = resources.getStringArray(titlesResId);
			            String[] descriptions = resources.getStringArray(descriptionsResId);
			            String[] trackTypes = resources.getStringArray(trackTypesResId);
		                playlistExpander.artist = sourcePlaylist.artist;
		                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
		                playlistExpander.album = sourcePlaylist.album;
		                playlistExpander.genre = sourcePlaylist.genre;
		    			expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The expander may have been cancelled by onStartCommand or onDestroy during expand;
			// if so, its result is dropped and never becomes currentPlaylist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				// The expanded playlist replaces currentPlaylist, so a later EXPAND starts from it
				// rather than from the loaded one.
				setStatus(PlaylistStatus.EXPANDED);
     			AudioService.onPlaylistExpanded(sourcePlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// Saving follows the EXPANDED broadcast, so receivers see EXPANDED first, then
				// SAVED or an error.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist the static field holds; with none, savePlaylist records
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here, as it's handled by onStartCommand()
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation on any
				// pending or running helper.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
