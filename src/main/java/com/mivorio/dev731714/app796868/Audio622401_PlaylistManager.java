/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and keeps the
 * result in one static current playlist shared across intents. Every status change is held in a
 * volatile field and also written to private shared preferences, so other components can poll it
 * through readStatus and the isLoading, isSaving and isExpanding helpers without binding. Outcomes
 * go out as local broadcasts: loaded, not loaded, expanded, saved, or an error that carries the
 * status name. Expand and save work on the current playlist, so a load or setCurrentPlaylist must
 * come first, while cancel intents are acted on in onStartCommand.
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

public class Audio622401_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below begins with this prefix, but the extra keys do not;
	 * getActionPrefix hands it out to receivers.
	 */
	private static final String PREFIX_ACTION = "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.";

	private static final String ACTION_PLAYLIST_LOAD = "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_EXPAND = "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_CANCEL = "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds a PlaylistStatus name on not-loaded and error broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

	/**
	 * The status is stored under this file and key so the static helpers can read it from any
	 * ContextWrapper, even with no running service.
	 */
	private static final String PLAYLIST_STATUS_SHARED_PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_MANAGER_ERROR = "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.ERROR";

	/**
	 * Replaced only after a successful load or expand and read by expand and save, so it outlives
	 * the intent that set it for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio622401_PlaylistManager() {
		super("Audio622401_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent out = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio622401_PlaylistManager.class);
		out.putExtra(EXTRA_FILENAME, filename);
		out.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return out;
	}

	/**
	 * Returns the loaded playlist, or null with status FRESH not reached; the status explains why
	 * null came back. Example: with maxAge 86400000 and a file whose timestamp is 90000000 ms
	 * before loadStart, age exceeds maxAge, so the status becomes STALE and null is returned. A
	 * negative age also counts as stale, but only when maxAge is above 0.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist out = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadStart = System.currentTimeMillis();
				loader.read(this, filename);
				// Returns null; a cancel leaves the caller's LOADING in place.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return out;
				}
				final long loadedAt = loader.timestamp;
				// The age is measured from the time just before the read started, not from after
				// it finished.
				final long age = loadStart - loadedAt;
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					out = null;
				} else {
					out = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent swaps currentPlaylist to this
					// playlist.
					AudioService.onPlaylistLoaded(out);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return out;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus out = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PLAYLIST_STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(PLAYLIST_STATUS_KEY)) {
			out = PlaylistStatus.valueOf(pref.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return out;
	}

	public static String getActionPrefix() {
		return PREFIX_ACTION;
	}

	/**
	 * Lets other code seed the playlist that a later expand or save intent will work on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * With a null playlist or a null or empty filename, the status becomes ERROR_SAVING and the
	 * error broadcast carries the filename as given. Otherwise the playlist is wrapped in a fresh
	 * loader and written out, giving SAVED and a saved broadcast, or ERROR_SAVING on IOException.
	 * Since the status is SAVING during the write, onDestroy leaves this loader alone.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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

	/**
	 * Every status change passes through here, so the field and the stored preference stay the
	 * same.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PLAYLIST_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a status read right after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name tells receivers which failure happened; filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so while the status is
	 * EXPANDING all three helpers return true.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any intent is handled, so the broadcast manager
		// exists before the first send.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is not cancelled, so a write already under way can
		// finish; a pending or running load is stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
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
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				// LOADING is stored before reading, so pollers see it for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loaded = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result: a cancel intent or a cancelled loader
					// turns the outcome into CANCELLED_LOADING, even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded == null) {
						final Intent sending = new Intent();
						sending.setAction(ACTION_PLAYLIST_NOT_LOADED);
						sending.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						sending.putExtra(EXTRA_STATUS, status.name());
						sending.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(sending);
					} else if (loaded != null) {
						final Intent sending = new Intent();
						sending.setAction(ACTION_PLAYLIST_LOADED);
						sending.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only here on success; a failed or stale
						// load keeps the previous one.
						currentPlaylist = loaded;
						sending.putExtra(EXTRA_FILENAME, filename);
						sending.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcastManager.sendBroadcast(sending);
					}
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on a snapshot, so a later setCurrentPlaylist does not change the
				// playlist being expanded.
				final Playlist workingPlaylist = currentPlaylist;
				String playlistId = null;
				if (workingPlaylist != null) {
					playlistId = workingPlaylist.id;
					// These default to 0 when absent, and getStringArray needs a real array
					// resource id, so the caller has to supply all four.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveWhenDone = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that arrives before this point stops the work before any resources
					// are read, and the return skips the result handling below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (workingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
							if (expander != null) {
								final String[] fileSource = resources.getStringArray(filesId);
								final String[] titleSource = resources.getStringArray(titlesId);
								final String[] descriptionSource = resources.getStringArray(descriptionsId);
								final String[] typeSource = resources.getStringArray(trackTypesId);

								// The expander takes its artist, image, album and genre from the
								// working playlist, while the resource arrays are passed to expand.
								expander.artist = workingPlaylist.artist;
								expander.imageUrl = workingPlaylist.imageUrl;
								expander.album = workingPlaylist.album;
								expander.genre = workingPlaylist.genre;

								expanded = expander.expand(fileSource, titleSource, descriptionSource, typeSource).build();
							}
						}
					}

					// As with loading, a cancelled expander takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(workingPlaylist);
						if (expanded != null) {
							final Intent sending = new Intent();
							sending.setAction(ACTION_PLAYLIST_EXPANDED);
							sending.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							sending.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(sending);
						}
						// Saving runs after the expanded broadcast, so the status goes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveWhenDone) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread as each intent arrives, before it is queued, so a cancel acts
	 * on the work under way instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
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
		// The super call still queues every intent, including the cancel, which onHandleIntent
		// then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
