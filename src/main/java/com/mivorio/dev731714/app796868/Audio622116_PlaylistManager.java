/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, reports each
 * outcome as a local broadcast, and writes a status value to shared preferences so other
 * components can poll it through the static is* helpers. A LOAD reads a file through a
 * Playlist.PlaylistLoader, treats it as stale when older than the requested age, and keeps the
 * result in a static field. An EXPAND needs that field to be set first and rebuilds the playlist
 * from four string-array resources, optionally saving it afterwards. A CANCEL intent is acted on
 * in onStartCommand, so it can flag the running loader or expander while queued work is still in
 * progress.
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

public class Audio622116_PlaylistManager extends IntentService {
	/**
	 * Each action selects one branch in onHandleIntent; CANCEL is also checked earlier in
	 * onStartCommand.
	 */
	private static final String LOAD = "com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered inside this app's process
	 * get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.ERROR";

	/**
	 * These extra keys lack the Audio622116 segment, so they do not start with the prefix returned
	 * by getActionPrefix, unlike the action and broadcast strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file; PREFS_STATUS is the key under which the status enum name is
	 * stored.
	 */
	private static final String PREFERENCES = "com.mivorio.dev731714.app796868.Audio622116.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read shared fields on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance that stops once its queue is empty, and is
	 * reachable through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by onStartCommand and never reset, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist; the one-day
	 * default applies only when the extra is absent.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio622116_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio622116_PlaylistManager() {
		super("Audio622116_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so they rely on onCreate having run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer made by savePlaylist, so it is left
		// running; otherwise a pending or running read is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(LOAD.equals(action)) { //Request to load a playlist
				setStatus(PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 = 86,400,000 ms, one day, used only when the intent carries no
				// age.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000l);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				
					// Checked after the read: loadPlaylist returns null on cancel without touching
					// the status, so this branch replaces LOADING with CANCELLED_LOADING.
					if(cancelled || (loader != null && (loader.isCancelled())) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					//No errors and not cancelled
					if(playlist != null) {
						if(playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							//Keep a ref to the playlist so that it can be retrieved with getCurrentPlaylist()
							currentPlaylist = playlist;
							
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// A null result here means loadPlaylist already set STALE, NOT_FOUND or
						// ERROR_LOADING, and that name is sent as the status extra.
						Intent loadFailedIntent = new Intent();
						loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
						loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadFailedIntent);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(EXPAND.equals(action)) { //Request to expand a playlist that was previously loaded
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;

				// Each id must name a string-array resource, since getStringArray throws
				// Resources.NotFoundException for an id it cannot find; 0 is the value used when
				// an extra is absent.
				final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
				Playlist expanded = null;

				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					Resources r = getResources();

					if(r != null) {
						// The new expander goes in the field before expanding so a CANCEL arriving
						// on the main thread can reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if(expander != null) {
							String[] files = r.getStringArray(filesArrayResId);
							String[] titles = r.getStringArray(titlesArrayResId);
							String[] descriptions = r.getStringArray(descriptionsArrayResId);
							String[] trackTypes = r.getStringArray(trackTypesArrayResId);

							//Update the expander with the current playlist config 
							expander.shuffleMode = playlist.shuffleMode;
							// Shuffle, repeat, artist and image settings are carried over from the
							// loaded playlist, since the expander starts from only the id and
							// name.
							expander.repeatMode = playlist.repeatMode;
							expander.artist = playlist.artist;
							expander.imageUrl = playlist.imageUrl;

							expanded = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
			
				if(expander != null && expander.isCancelled()) {
					//Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the loaded playlist here, before currentPlaylist is
						// switched to the expanded one below.
						AudioService.onPlaylistExpanded(playlist);

						if(expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							//Keep a ref to the playlist so that it can be retrieved with getCurrentPlaylist()
							currentPlaylist = expanded;

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Saving runs after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
						if(doSave) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if(SAVE.equals(action)) { //Request to save the current playlist
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(CANCEL.equals(action)) { //Request to cancel loading/expanding the current playlist
				//Do nothing - set in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so these flags reach
		// a load or expand already in progress; the queued CANCEL then does nothing in
		// onHandleIntent.
		if(intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces the loader field with one that wraps the playlist for writing, which is why
	 * onDestroy leaves the loader alone while SAVING. A null playlist, null or empty filename, or
	 * IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) return;

			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing. A cancel
	 * leaves the status unchanged from the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		PlaylistStatus status;

		// Kept in the field so onStartCommand and onDestroy can mark it cancelled during the read.
		loader = new Playlist.PlaylistLoader();
		if(loader == null) return null;

		try {
			// Captured before reading so the file's age is measured against the moment the load
			// began.
			long before = System.currentTimeMillis();

			loader.read(this, filename);
			if(loader.isCancelled() || loader.isFailed()) {
				if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null; //Cancelled or exception
			}

			// Example: before = 1,000,000 and timestamp = 900,000 give since = 100,000, under the
			// 86,400,000 default, so the playlist is fresh. A negative since means a timestamp
			// later than the start and counts as stale; a max age of 0 or less skips the check.
			long since = before - loader.timestamp;

			if(maxAgeMilliSecs > 0 && (since < 0 || since > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.toPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before it is returned and broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (java.io.FileNotFoundException e) {
			// This local shadows the status field; setStatus is what updates the field and
			// preferences.
			status = PlaylistStatus.NOT_FOUND;
			setStatus(status);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			setStatus(status);
		}

		return playlist;
	}


	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The current status name is always attached; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Reads preferences rather than the field, so callers get the last stored status without a
	 * running service instance; UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREFS_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status) { 
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast is sent.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.";
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, matching the optional save that follows an expansion.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
