/*
 * Runs playlist load, expand and save requests on a background worker thread, one queued intent at
 * a time, and reports each outcome as a local broadcast. Each step records a status both in a
 * volatile field and in private shared preferences, so the static queries such as isLoading can
 * read progress from any context while the service works. A loaded or expanded playlist becomes
 * the static current playlist, which later expand and save requests read. Cancel requests act in
 * onStartCommand on the calling thread by flagging the running loader or expander, and the worker
 * checks those flags after its long steps.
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

public class Audio621997_PlaylistManager extends IntentService {
	final static String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio621997.PlaylistManager.";
	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	final static String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Error broadcasts carry the status name, and the filename or playlist id when known, so one
	 * receiver can tell which stage failed.
	 */
	final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	final static String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; expansion always builds on it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio621997_PlaylistManager() {
		super("Audio621997_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Also true while expanding, since expansion produces a new playlist too.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio621997_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept a file of any age; the one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Keeps the in-memory copy used by broadcasts and onDestroy in step with the persisted copy
	 * read by the static queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; only names written by storeStatus are
	 * expected under this key.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio621997.PlaylistManager", MODE_PRIVATE);
		if ((prefs!=null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void storeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev731714.app796868.Audio621997.PlaylistManager", MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (prefs!=null)
			editor = prefs.edit();
		if (editor!=null) {
			editor.putString(key, status.name());
			// commit writes synchronously, so the status is stored before any broadcast sent right
			// after it.
			editor.commit();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			// Runs before the intent is queued, so it can reach a load or expansion already
			// running on the worker thread.
			if (Audio621997_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader!=null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander!=null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent later receives it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();

			if (Audio621997_PlaylistManager.ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio621997_PlaylistManager.EXTRA_FILENAME);
				// defaults to one day
				final long maxMillisecs = intent.getLongExtra(Audio621997_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or absent filename fails at once with ERROR_LOADING and never creates a
				// loader.
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxMillisecs);

					// Cancellation wins over any result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist==null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is whatever loadPlaylist last set, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist!=null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (Audio621997_PlaylistManager.ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist base = getCurrentPlaylist();
				String filename = null;
				boolean save = false;
				if (base != null) {
					final String baseId = base.id;
					// Each resource id defaults to 0 when the extra is missing, and getStringArray
					// is then called with that id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still counts as non-empty here; savePlaylist then rejects it
					// with ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops expansion before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						final Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(base.id, base.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The shuffle and repeat modes, artist and image carry over from the base so
								// the expanded playlist keeps them.
								expander.shuffleMode = base.shuffleMode;
								expander.artist = base.artist;
								expander.repeatMode = base.repeatMode;
								expander.imageUrl = base.imageUrl;
								// The four arrays are passed in the same order as their resource
								// ids, so entries at the same index describe one track.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand is reported even if expand returned a playlist, which
					// is then discarded.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseId);
					} else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the base playlist, before the expanded one
						// replaces it as current.
						AudioService.onPlaylistExpanded(base);

						if (playlist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving happens only after the expanded broadcast, so receivers learn of
						// the new playlist before its save succeeds or fails.
						if (save) {
							this.savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio621997_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets its own status again and reports ERROR_SAVING when no current
				// playlist exists.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (Audio621997_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader used for saving is left running, so a write in progress is not cut short when
		// the service stops.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander!=null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader!=null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from the file's timestamp to the start of the read; a file
					// stamped two hours earlier gives 7200000, which passes the default limit of
					// 86400000.
					final long millisecds = startTime - loader.timestamp;
					// a non-positive maximum age accepts any age
					if (maxMillisecs<=0 || ((millisecds>=0) && (millisecds<=maxMillisecs))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than a general load error,
				// letting receivers of PLAYLIST_NOT_LOADED tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onStartCommand and onDestroy act on this writer rather
			// than any earlier reader.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader!=null) {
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
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so callers set the failing status before calling this
		// method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
