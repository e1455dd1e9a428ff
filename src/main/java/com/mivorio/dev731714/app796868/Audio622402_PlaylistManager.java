/*
 * Runs playlist loading, expanding and saving as queued jobs on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL
 * intents, and onHandleIntent dispatches on the action. Each path records a status in a volatile
 * field and in private shared preferences, so other components can read it through the static
 * isLoading, isSaving and isExpanding helpers. The loaded or expanded playlist lives in a static
 * field that EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come first. CANCEL
 * is acted on in onStartCommand, and the running load or expand then checks the flags it sets.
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

public class Audio622402_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";
	
	private static final String PLAYLIST_PREFS = "com.mivorio.dev731714.app796868.Audio622402.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	public static final String BROADCAST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	
	public static final String BROADCAST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	
	public static final String LOAD = ACTION_PREFIX + "action.LOAD";
	
	public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 × 60 × 60 × 1000 ms, which is one day. It is used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * The shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio622402_PlaylistManager() {
		super("Audio622402_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context ctx, String audioPlaylist_FILES) {
		Intent i = new Intent(LOAD, null, ctx, Audio622402_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, audioPlaylist_FILES);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * read leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// Taken before the read, so the age is measured from when reading started.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed()) return null;
			long age = now - loader.timestamp;
			// Example: with a max age of 86400000 and a file timestamp 90000000 ms before now, the
			// age exceeds the limit and the result is STALE. A timestamp in the future gives a
			// negative age and is also STALE.
			if (maxAgeMillis > 0 && (age < 0l || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			p = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist here, before the LOAD branch stores it in
			// currentPlaylist and broadcasts.
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			// Not found.
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			// Not loaded due to an error.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
		return p;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws if the stored name
	 * matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxW) {
		PlaylistStatus p = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxW.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			p = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, p.name()));
		}
		return p;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty file name fails before any write is attempted. EXPAND relies on this for
		// a null name.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.write(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}
	
	/**
	 * Keeps the in-memory status and the persisted one in step. The static query helpers see only
	 * the persisted copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, status.name());
		// commit writes synchronously, so a status read right after this call sees the new value.
		editor.commit();
	}
	
	private void broadcastError(String fileName, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes into the broadcast, so callers set the error status before
		// calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio622402_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxW) {
		final PlaylistStatus status = readStatus(ctxW);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctxW) {
		final PlaylistStatus status = readStatus(ctxW);
		// An EXPANDING status also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctxW) {
		final PlaylistStatus status = readStatus(ctxW);
		// An EXPANDING status also counts as saving, since an expand may end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so a write in progress is not cut
		// short by destruction.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (LOAD.equals(action)) {
			// Set first so that isLoading reports true for the whole read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked whatever loadPlaylist returned, so a cancelled read ends as
			// CANCELLED_LOADING instead of a NOT_LOADED broadcast.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so receivers can fetch the playlist
					// through getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set in loadPlaylist,
				// which tells receivers why nothing loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// All four IDs must name string-array resources. Each array supplies one column of
			// track data to the expander.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test. savePlaylist then rejects it and reports
			// ERROR_SAVING after the expand has already succeeded.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descrResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Takes the current playlist's artist, image, album and genre before the
						// tracks are added.
						expander.artist = playlist.artist;
						expander.imageUrl = playlist.imageUrl;
						expander.album = playlist.album;
						expander.genre = playlist.genre;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Catches a CANCEL that arrived while expand was running, through expander.cancel() in
			// onStartCommand.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expanded != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the shared playlist, so a later SAVE writes the expanded version.
					currentPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED first and
				// then SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Takes a local copy of the static field for this save.
			Playlist currentPlaylist = Audio622402_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, which lets a cancel reach a job
		// already in progress. stopSelf then leads to onDestroy, which cancels any loader or
		// expander still pending or running.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
