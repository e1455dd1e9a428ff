/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result to in-process listeners through LocalBroadcastManager. The latest status
 * is kept in a volatile field and in private shared preferences, so other components can query it
 * through readStatus and the is* helpers without binding to the service. A static current playlist
 * links the actions: loading and expanding replace it, expanding uses it as its template, and
 * saving writes it out. A CANCEL request is handled in onStartCommand on the main thread, which
 * flags the loader, expander and cancelled field that the worker checks.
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
 * Extends IntentService, so intents queue and run in arrival order, and the service stops itself
 * once the queue is empty.
 */
public class Audio622001_PlaylistManager extends IntentService {

	public Audio622001_PlaylistManager() {
		super("Audio622001_PlaylistManager");
	}

	// ----------------------------------------------------------------

	private static final String PLAYLIST_MANAGER_PACKAGE_NAME = "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager";

	// Base of the intent extra names; unlike the actions, it has no
	// "Audio622001" part.
	private static final String PLAYLIST_MANAGER_EXTRA_NAME = "com.mivorio.dev731714.app796868.PlaylistManager";

	/**
	 * Every action and broadcast name below begins with this prefix, so a receiver can match all
	 * of this service's intents by it; the extra names use a different base and do not.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PACKAGE_NAME + ".";
	}

	// ----------------------------------------------------------------

	// Set to true to cancel loading/expanding.
	private volatile boolean cancelled;

	/**
	 * Both are replaced on each load, save or expand, and are volatile because onStartCommand on
	 * the main thread marks them cancelled while the worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status; setStatus keeps it in step with the persisted one, which
	 * readStatus returns to other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; it holds null until a load or expand succeeds or
	 * a caller sets it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Only set in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	// ================================================================

	static boolean isLoading(ContextWrapper wrapper) {
		boolean result = false;
		final PlaylistStatus status = readStatus(wrapper);
		// Expanding also counts as loading, so a caller that polls this sees the whole time until
		// a usable playlist exists.
		result =
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
		return result;
	}

	// ----------------------------------------------------------------

	static boolean isExpanding(ContextWrapper wrapper) {
		boolean result = false;
		final PlaylistStatus status = readStatus(wrapper);
		result = status == PlaylistStatus.EXPANDING;
		return result;
	}

	// ----------------------------------------------------------------

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean result = false;
		// True while the stored status is SAVING or EXPANDING; an expand may go on to save, so
		// this spans that chained step as well.
		final PlaylistStatus status = readStatus(wrapper);
		result =
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
		return result;
	}

	// ----------------------------------------------------------------

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// ----------------------------------------------------------------

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	// ================================================================

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Without a stored value, for example before the service has ever run, the status is
		// UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final String PACKAGE_NAME = PLAYLIST_MANAGER_PACKAGE_NAME;
		int mode = Context.MODE_PRIVATE;
		// The same preferences file and "STATUS" key that writeStatus uses, so any context in the
		// process reads what the worker last committed.
		SharedPreferences sharedPreferences =
			wrapper.getSharedPreferences(PACKAGE_NAME, mode);
		if (sharedPreferences != null &&
			sharedPreferences.contains("STATUS")) {
			String s =
				sharedPreferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name());
			// valueOf needs an exact constant name; writeStatus only ever stores PlaylistStatus
			// names, so the stored value round-trips.
			result = PlaylistStatus.valueOf(s);
		}

		return result;
	}

	// ================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through the local manager, so only receivers registered in this app's
		// process get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// ----------------------------------------------------------------

	@Override
	public void onDestroy() {
		// A loader still in use while SAVING is left unmarked, so a save in progress on the worker
		// is not flagged as cancelled when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null &&
			(this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	// ================================================================

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread for one queued intent at a time, so load, expand and save
		// never overlap within one service instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);
				// A missing or empty filename ends as ERROR_LOADING without touching the loader,
				// and the error broadcast carries no filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist =
						loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, because loadPlaylist returns null
					// with the status still LOADING when the loader is cancelled, and that case
					// must be reported as CANCELLED_LOADING, not as not loaded.
					if (this.cancelled ||
						(this.loader != null &&
						 this.loader.isCancelled()) ||
						(this.expander != null &&
						 this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so a
							// receiver can read it through getCurrentPlaylist at once.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(
								EXTRA_FILENAME,
								filename);
							broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID,
								playlist.id);
							this.broadcaster.sendBroadcast(
								broadcastIntent);
						}
					} else {
						// Tell the caller why nothing was loaded,
						// e.g. NOT_FOUND or STALE.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						// The status was set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
						// which tells the receiver why the result is empty.
						broadcastIntent.putExtra(
							EXTRA_STATUS,
							this.status.name());
						broadcastIntent.putExtra(
							EXTRA_FILENAME,
							filename);
						this.broadcaster.sendBroadcast(
							broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already loaded or set; its id, name, album, image
				// URL, artist and genre are carried into the result.
				Playlist templatePlaylist = getCurrentPlaylist();
				if (templatePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String templatePlaylistId = templatePlaylist.id;
					Playlist expandedPlaylist = null;
					// The four resource IDs default to 0, so the caller must supply all of them as
					// string-array resources for getStringArray to find.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId =
						intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving also needs EXTRA_SAVE_AFTER_EXPANDING set to true; a null filename
					// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) && intent
						.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
					// A CANCEL that arrived before this point skips the expansion completely and
					// reports CANCELLED_EXPANDING with the template's id.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
						return;
					} else {
						Playlist playlist = templatePlaylist;
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								this.expander =
									new Playlist.PlaylistExpander(
										playlist.id,
										playlist.name);
								if (this.expander != null) {
									String[] files =
										resources.getStringArray(filesResId);
									String[] titles =
										resources.getStringArray(titlesResId);
									String[] descriptions =
										resources.getStringArray(descriptionsResId);
									String[] trackTypes =
										resources.getStringArray(trackTypesResId);
									// The expander only gets the template's id and name through
									// its constructor, so the rest of the metadata is copied here
									// before expand() runs.
									this.expander.album = playlist.album;
									this.expander.imageUrl = playlist.imageUrl;
									this.expander.artist = playlist.artist;
									this.expander.genre = playlist.genre;
									expandedPlaylist =
										this.expander
											.expand(
												files,
												titles,
												descriptions,
												trackTypes)
											.build();
								}
							}
						}
					}
					// The expander may have been cancelled from onStartCommand during expand(), so
					// that is checked before the result is used.
					if (this.expander != null &&
						this.expander.isCancelled()) {
						setStatus(
							PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the template playlist, not the expanded one, and is called
							// before the current playlist is replaced.
							AudioService.onPlaylistExpanded(templatePlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
									ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(
									expandedPlaylist);
								broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
								this.broadcaster.sendBroadcast(
									broadcastIntent);
							}
							// Save the playlist if appropriate.
							if (saveAfterExpanding) {
								// Runs after the EXPANDED broadcast, so listeners see the expanded
								// playlist first and then a separate SAVED or ERROR broadcast.
								savePlaylist(
									expandedPlaylist,
									filename);
							}
						} else {
							setStatus(
								PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, templatePlaylistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the current playlist is; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		} // if (intent != null)
	}

	// ----------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel acts at once on work
		// the worker thread is doing instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel loading/expanding and stop the
				// Audio622001_PlaylistManager Service.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// ================================================================

	private Playlist loadPlaylist(
		String filename,
		long maxAgeMilliSecs) {
		Playlist result = null;

		// Stored in the field, not a local, so onStartCommand and onDestroy can reach and cancel
		// it while read() runs.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before reading, so the age measures the stored timestamp
				// against the moment the load began.
				final long nowMilliSecs = System.currentTimeMillis();
				this.loader.read(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					final long loadedMilliSecs =
						this.loader.timestamp;
					final long deltaMilliSecs =
						(nowMilliSecs - loadedMilliSecs);
					// A timestamp in the future also counts as stale. Example: with a max age of
					// 86,400,000 ms, a file saved 90,000,000 ms ago gives STALE and a null result,
					// while one saved 3,600,000 ms ago gives FRESH.
					if (maxAgeMilliSecs > 0 &&
						(deltaMilliSecs < 0 ||
						 deltaMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException, since it is a subclass, so a missing file is reported
				// as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	// ================================================================

	private void savePlaylist(Playlist playlist, String filename) {
		// Each failure path falls through to the ERROR_SAVING report at the end: a null playlist,
		// a null or empty filename, or an IOException from write.
		if (playlist != null &&
			filename != null &&
			!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a CANCEL or onDestroy during the write reaches this writing
			// loader, not the one used by an earlier load.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returns here so that a successful save does not fall through into the error
				// report below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// ================================================================

	private void setStatus(PlaylistStatus value) {
		this.status = value;
		// commit() writes synchronously, so the status is in the preferences before any broadcast
		// that follows, and a receiver that calls readStatus sees the new value.
		writeStatus(PLAYLIST_MANAGER_STATUS_KEY, value);
	}

	// ----------------------------------------------------------------

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status, so callers must call setStatus before this to send the reason
		// for the error.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	// ----------------------------------------------------------------

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	// ----------------------------------------------------------------

	private void writeStatus(String key, PlaylistStatus status) {
		final String PACKAGE_NAME = PLAYLIST_MANAGER_PACKAGE_NAME;
		int mode = Context.MODE_PRIVATE;
		SharedPreferences sharedPreferences = null;
		SharedPreferences.Editor editor = null;
		// Uses the same file name as readStatus; the key passed in is always
		// PLAYLIST_MANAGER_STATUS_KEY.
		sharedPreferences = getSharedPreferences(PACKAGE_NAME, mode);
		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	// ================================================================

	// "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.action.LOAD"
	private static final String ACTION_LOAD =
		PLAYLIST_MANAGER_PACKAGE_NAME + ".action.LOAD";

	// "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.action.SAVE"
	private static final String ACTION_SAVE =
		PLAYLIST_MANAGER_PACKAGE_NAME + ".action.SAVE";

	// "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.action.EXPAND"
	private static final String ACTION_EXPAND =
		PLAYLIST_MANAGER_PACKAGE_NAME + ".action.EXPAND";

	// "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.action.CANCEL"
	private static final String ACTION_CANCEL =
		PLAYLIST_MANAGER_PACKAGE_NAME + ".action.CANCEL";

	// ----------------------------------------------------------------

	// For a given filename.
	// "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"
	private static final String EXTRA_FILENAME =
		PLAYLIST_MANAGER_EXTRA_NAME + ".extra.FILENAME";

	// For loading.
	// "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS"
	private static final String EXTRA_MAX_AGE_MILLISECS =
		PLAYLIST_MANAGER_EXTRA_NAME + ".extra.MAX_AGE_MILLISECS";

	// Resource IDs for expanding from string arrays.
	// "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID"
	private static final String EXTRA_FILES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_NAME + ".extra.FILES_RES_ID";
	// "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID"
	private static final String EXTRA_TITLES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_NAME + ".extra.TITLES_RES_ID";
	// "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		PLAYLIST_MANAGER_EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID";
	// "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID"
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		PLAYLIST_MANAGER_EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID";
	// "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		PLAYLIST_MANAGER_EXTRA_NAME +
		".extra.SAVE_AFTER_EXPANDING";

	// ----------------------------------------------------------------

	// Intents that we send to the broadcaster.

	// "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.broadcast.PLAYLIST_LOADED"
	private static final String ACTION_PLAYLIST_LOADED =
		PLAYLIST_MANAGER_PACKAGE_NAME +
		".broadcast.PLAYLIST_LOADED";

	// Broadcast after loading when no playlist was loaded.
	// "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		PLAYLIST_MANAGER_PACKAGE_NAME +
		".broadcast.PLAYLIST_NOT_LOADED";

	// "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	private static final String ACTION_PLAYLIST_EXPANDED =
		PLAYLIST_MANAGER_PACKAGE_NAME +
		".broadcast.PLAYLIST_EXPANDED";

	// "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.broadcast.PLAYLIST_SAVED"
	private static final String ACTION_PLAYLIST_SAVED =
		PLAYLIST_MANAGER_PACKAGE_NAME +
		".broadcast.PLAYLIST_SAVED";

	// "com.mivorio.dev731714.app796868.Audio622001.PlaylistManager.broadcast.ERROR"
	private static final String ACTION_PLAYLIST_ERROR =
		PLAYLIST_MANAGER_PACKAGE_NAME +
		".broadcast.ERROR";

	// ----------------------------------------------------------------

	// For sending the status back to the caller in a broadcast.
	// "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS"
	private static final String EXTRA_STATUS =
		PLAYLIST_MANAGER_EXTRA_NAME + ".extra.STATUS";

	// Key of the status in the shared preferences.
	private static final String PLAYLIST_MANAGER_STATUS_KEY =
		"STATUS";

	// For sending the playlist ID back to the caller in a broadcast.
	// "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID"
	private static final String EXTRA_PLAYLIST_ID =
		PLAYLIST_MANAGER_EXTRA_NAME + ".extra.PLAYLIST_ID";

	// ================================================================

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = null;
		Intent intent =
			new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio622001_PlaylistManager.class);
		// A max age of 0 fails the maxAgeMilliSecs > 0 test in loadPlaylist, so a playlist loaded
		// through this intent is never rejected as stale.
		long maxAgeMilliSecs = 0;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
		result = intent;
		return result;
	}

} // Audio622001_PlaylistManager
