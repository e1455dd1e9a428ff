/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll progress through the
 * static getStatus helpers without binding to the service. A loaded or expanded playlist is kept
 * in a static field, and ACTION_EXPAND and ACTION_SAVE work on that field, so a load or
 * setCurrentPlaylist must come first. Cancellation is taken on the main thread in onStartCommand
 * and signalled to the loader, the expander and the worker.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Audio622371_PlaylistManager extends IntentService {

	// Managed variables
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which the IntentService stops once
	 * its queue is empty; expand and save requests read it later.
	 */
	private static Playlist currentPlaylist;

	// Loader/etc
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
	 * hence volatile. During a save this field holds the writer built in savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent on the main thread; the worker checks it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622371.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app796868.Audio622371.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Broadcast event types
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "ERROR";

	// Actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

	/**
	 * Every broadcast action is this prefix plus an event name, for example the prefix followed by
	 * "broadcast.PLAYLIST_LOADED", so receivers must register for the full string.
	 */
	private static final String BROADCAST_PACKAGE_NAME = ACTION_PREFIX + "broadcast.";

	public Audio622371_PlaylistManager() {
		super("Audio622371_PlaylistManager");
	}

	/**
	 * Create an Intent for loading a playlist
	 * @param context the context the intent is created for
	 * @param filename the playlist file to load
	 * @return the load intent
	 */

	static Intent createLoadIntent(Context context, String filename) {
		Intent result=new Intent(ACTION_LOAD, null, context, Audio622371_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
		// extra the worker would fall back to one day.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through this in-process manager, so only receivers registered inside this
		// app get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone, because in that state the loader field holds the writer.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy instead of waiting behind the current
			// job. The intent is still passed to super, so it is queued and later reaches the
			// empty cancel branch in onHandleIntent.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMs);

					// Cancellation is checked before the result, so a cancelled run is reported as
					// an error even if the loader produced a playlist. setStatus must come first
					// because broadcastError copies the current status into the intent.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (result == null) {
						broadcastPlaylistNotLoaded(filename);
					}
					else {
						broadcastPlaylistLoaded(result, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist p = currentPlaylist;

				if (p != null) {
					final String playlistId = p.id;
					// Ids default to 0 when an extra is missing. 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so the flag can still be true;
					// savePlaylist then rejects the null name with ERROR_SAVING and an error
					// broadcast.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;

					// Cancelled before any work started: report it against the playlist id and
					// stop.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else {
						Resources res = getResources();

						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									p.id,
									p.name);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(typeResId);

								// The expander only receives the id and name in its constructor,
								// so the other metadata is copied from the current playlist.
								expander.album = p.album;
								expander.imageUrl = p.imageUrl;
								expander.artist = p.artist;
								expander.genre = p.genre;

								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during expand() marks the expander cancelled, and that
					// takes priority over whatever expand returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						// Order matters: the status is set before the broadcast, and
						// broadcastPlaylistExpanded replaces currentPlaylist with the expanded one
						// before any save.
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the playlist to the audio service
						AudioService.onPlaylistExpanded(p);

						broadcastPlaylistExpanded(expanded);

						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
				// unusable.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the file, then compares the current time with the loader's timestamp. With a one-day
	 * maxAge and a file stamped two days earlier, diff is 172,800,000, which is more than
	 * 86,400,000, so the status is STALE and null is returned. A timestamp in the future gives a
	 * negative diff and is also stale unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long diff;
				long start = System.currentTimeMillis();

				loader.read(this, filename);

				// A loader that is cancelled but not failed leaves the status at LOADING;
				// onHandleIntent detects the cancellation itself.
				if (!(loader.isCancelled() || loader.isFailed())) {
					diff = start - loader.timestamp;
					if (maxAge <= 0L || (diff >= 0L && diff <= maxAge)) {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(final Playlist p, final String filename) {
		// A null or empty name and a missing playlist are both reported as ERROR_SAVING with an
		// error broadcast.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(p);

		if (loader == null) {
			return;
		}

		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before the preference is written, and every broadcast reads the field, so
	 * the broadcast status and the polled status agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PACKAGE_NAME + BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PACKAGE_NAME + BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is stored before the broadcast is sent, so receivers that call
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PACKAGE_NAME + BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PACKAGE_NAME + BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PACKAGE_NAME + BROADCAST_ERROR);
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

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the following broadcast is sent.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

    /**
     * True for LOADING and for EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ( status == PlaylistStatus.LOADING ||
                 status == PlaylistStatus.EXPANDING
                 );
    }

	static boolean isExpanding(ContextWrapper context) {
		return ( getStatus(context) == PlaylistStatus.EXPANDING );
    }

	/**
	 * True for SAVING and for EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ( status == PlaylistStatus.SAVING ||
                 status == PlaylistStatus.EXPANDING
                 );
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE act on without going
	 * through a load.
	 */
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}
}
