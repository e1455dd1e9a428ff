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
 * An {@link IntentService} to handle asynchronous, specific playlist
 * management requests to load, expand or save playlists in background.
 * 
 * @see IntentService
 */
public class Audio622115_PlaylistManager extends IntentService {

	// The one and only, "current playlist"
	private static Playlist currentPlaylist;

	// Status of the current loading, expanding or saving routine
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Should any current routine be cancelled?
	private volatile boolean cancelled;

	// Playlist loader
	private volatile Playlist.PlaylistLoader playlistLoader;

	// Playlist expander
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name is given to the IntentService's worker thread.
	 */
	public Audio622115_PlaylistManager() {
		super("Audio622115_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent runs requests one
			// at a time. A cancel queued behind a running load or expand would otherwise only be
			// seen after that request finished. The flags are volatile so the worker thread sees
			// them.
			if ("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader running a save is left alone so the file write is not cut off. Only a busy or
		// pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, one day (24 × 60 × 60 × 1000). A value
				// of 0 or below turns the age check off.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist playlist;
				// A null or empty filename fails at once with ERROR_LOADING, and no loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// This is checked after the load returns, so a cancel that arrived during the load
				// is reported as CANCELLED_LOADING and the result is not made current.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent in = new Intent();
						in.setAction("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_LOADED");
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// Make playlist current
						Audio622115_PlaylistManager.currentPlaylist = playlist;
						in.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
						in.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(in);
					}
				} else {
					// No playlist was produced. The status extra carries the reason, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					Intent in = new Intent();
					in.setAction("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
					in.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(in);
				}

			} else if ("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the "current playlist"
				Playlist playlistToExpand = Audio622115_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The four array ids default to 0, which is never a valid resource id, so
				// getStringArray throws Resources.NotFoundException if an extra is missing.
				final int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0x00000000);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0x00000000);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x00000000);
				final int tracktypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x00000000);

				final String expandToFilename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
				// An empty target filename disables the save even when SAVE_AFTER_EXPANDING is
				// set. A null filename is passed on, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(expandToFilename) ? false
						: intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {

						// The field is replaced before expanding, so onStartCommand and onDestroy
						// cancel this run and not an earlier one.
						playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

						if (playlistExpander != null) {
							String[] stringArrayFiles = res.getStringArray(filesResId);
							String[] stringArrayTitles = res.getStringArray(titlesResId);
							String[] stringArrayDescriptions = res.getStringArray(descriptionsResId);
							String[] stringArrayTrackTypes = res.getStringArray(tracktypesResId);

							playlistExpander.artist = playlistToExpand.artist;
							playlistExpander.album = playlistToExpand.album;
							playlistExpander.genre = playlistToExpand.genre;
							playlistExpander.imageUrl = playlistToExpand.imageUrl;

							playlist = playlistExpander.expand(stringArrayFiles, stringArrayTitles, stringArrayDescriptions,
									stringArrayTrackTypes).build();
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the playlist that was expanded, before the expanded
					// result replaces it as the current playlist.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (playlist != null) {
						Intent in = new Intent();
						in.setAction("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// Make playlist current
						Audio622115_PlaylistManager.currentPlaylist = playlist;
						in.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(in);
					}

					// The save runs only after the PLAYLIST_EXPANDED broadcast, and its own SAVED
					// or ERROR broadcast follows.
					if (saveAfterExpanding) {
						savePlaylist(playlist, expandToFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(Audio622115_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null,
	 * and the status tells why: STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Taken before the load, so the file's age is measured from the start of the request.
		final long now = System.currentTimeMillis();
		long age;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				playlistLoader.read(Audio622115_PlaylistManager.this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					age = now - playlistLoader.timestamp;
					// For example, with maxAgeMillis 86400000 and a file modified 90000000 ms
					// before now, age is 90000000 and the status becomes STALE.
					if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
						// The file is older than allowed, or dated in the future
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(Audio622115_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any null or empty argument, or an IOException, ends in ERROR_SAVING and an error broadcast.
	 * Success returns early, after the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the shared field. While status is SAVING, onDestroy leaves this loader's
			// state untouched.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(Audio622115_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets and stores the status of the playlist loading, expanding or saving
	 * routines.
	 * 
	 * @param newStatus
	 *            the new status of the playlist.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Kept in memory for this instance's broadcasts, and also persisted so other components
		// can read it through getStoredStatus.
		status = newStatus;
		storeStatus("STATUS", newStatus);
	}

	/**
	 * Broadcasts the fact that a playlist was saved.
	 * 
	 * @param filename
	 *            the file the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent in = new Intent();
		in.setAction("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.PLAYLIST_SAVED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(in);
	}

	/**
	 * Broadcasts an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent in = new Intent();
		in.setAction("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			in.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			in.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(in);
	}

	/**
	 * Returns a reference to the currently loaded playlist.
	 * 
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets up an Intent to load a playlist.
	 * 
	 * @param context
	 *            the context the intent is created for
	 * @param filename
	 *            the file to load the playlist from
	 * @return the configured intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.action.LOAD", null, context, Audio622115_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		// A MAX_AGE of 0 disables the staleness check, so a load requested this way accepts a file
		// of any age.
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns the unique prefix for this app's intent actions.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// Prefix of the action and broadcast names only. The extras use a prefix without
		// "Audio622115.".
		return "com.mivorio.dev731714.app796868.Audio622115.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio622115_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Stores the status of any ongoing routine.
	 * 
	 * @param s
	 *            the status to store
	 */
	private void storeStatus(String key, PlaylistStatus s) {
		// Must match the preferences name and "STATUS" key read in getStoredStatus. commit()
		// writes synchronously, so the value is stored before the following broadcast is sent.
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gets the status of any loading, expanding or saving routine.
	 * 
	 * @param contextWrapper
	 *            the context to use to get the shared preferences
	 * @return the status of any loading, expanding or saving routine
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622115.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, for example after one is renamed.
			s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	/**
	 * Is any expanding routine currently ongoing that has been requested via
	 * this Playlist Manager Service?
	 * 
	 * @param contextWrapper
	 *            the context to use to get the shared preferences
	 * @return true if an expanding routine is currently ongoing that has been
	 *         requested via this Playlist Manager Service, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is any loading or expanding routine currently ongoing that has been
	 * requested via this Playlist Manager Service?
	 * 
	 * @param contextWrapper
	 *            the context to use to get the shared preferences
	 * @return true if a loading or expanding routine is currently ongoing that
	 *         has been requested via this Playlist Manager Service, false
	 *         otherwise
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStoredStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is any saving or expanding routine currently ongoing that has been
	 * requested via this Playlist Manager Service?
	 * 
	 * @param contextWrapper
	 *            the context to use to get the shared preferences
	 * @return true if a saving or expanding routine is currently ongoing that
	 *         has been requested via this Playlist Manager Service, false
	 *         otherwise
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStoredStatus(contextWrapper);
		// EXPANDING counts here because an expand may end with a save.
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
}
