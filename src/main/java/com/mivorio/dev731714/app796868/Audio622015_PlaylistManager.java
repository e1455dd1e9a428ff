package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs load, expand and save requests one at a time on a worker thread. Cancel
 * requests are handled in onStartCommand on the main thread, so they can reach a job that is
 * already running.
 */
public class Audio622015_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.mivorio.dev731714.app796868";

	// literal values used for intent parameters, etc.
	private static final String ACTION_PREFIX = PACKAGE_NAME + "." + "Audio622015" + "." + "PlaylistManager" + ".";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// name of the shared preferences file in which the status is persisted
	private static final String PREFS_NAME = PACKAGE_NAME + "." + "Audio622015" + "." + "PlaylistManager";

	// Actions to which this class knows how to respond
	// Action to load a playlist asynchronously
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// Action to expand a loaded playlist into one with full records for all tracks
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// Action to save the current playlist
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// Cancel a loading or expanding playlist
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast when a playlist has been loaded
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	// Broadcast when a playlist has NOT been loaded
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast when a playlist has been expanded
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	// Broadcast when a playlist has been saved
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// Broadcast when a playlist error has occurred
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// The name of an Intent parameter that specifies the filename of a playlist file
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager" + ".extra.FILENAME";
	// The name of an Intent parameter that specifies the saved or loaded status of a playlist
	private static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager" + ".extra.STATUS";
	// The name of an Intent parameter that specifies the identity of a playlist (or "playlist id") that has been loaded or expanded
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager" + ".extra.PLAYLIST_ID";
	// The name of an Intent parameter that specifies the maximum age of a playlist, in milliseconds, as a long
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	// The name of an Intent parameter that specifies the resource id of the array resource containing filenames of the expanded items in a playlist
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager" + ".extra.FILES_RES_ID";
	// The name of an Intent parameter that specifies the resource id of the array resource containing titles of the expanded items in a playlist
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager" + ".extra.TITLES_RES_ID";
	// The name of an Intent parameter that specifies the resource id of the array resource containing descriptions of the expanded items in a playlist
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	// The name of an Intent parameter that specifies the resource id of the array resource containing track types of the expanded items in a playlist
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	// The name of an Intent parameter that specifies that the playlist needs to be saved after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";


	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue drains,
	 * and other components can read or replace it.
	 */
	private static Playlist currentPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Nothing shown resets this flag, so once set it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

	
	public Audio622015_PlaylistManager() {
		super("Audio622015_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop an in-progress load non-gracefully, unless we are in the midst of saving the playlist
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Sets the loader state directly. While status is SAVING the loader is left alone so a
			// file write is not cut short.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		// ACTION_LOAD
		if (ACTION_LOAD.equals(action)) {
			// updated progress status
			setStatus(PlaylistStatus.LOADING);

			// get parameters from the Intent (default maximum age is one day)
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 86,400,000 ms, which is 24 hours. createLoadIntent passes 0, and
			// loadPlaylist treats 0 as no age limit.
			long ageInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A missing or empty filename fails at once. A null filename produces an error
			// broadcast with no filename extra.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				// broadcast the error
				broadcastError(fileName, null);
			}
			else {
				// do that actual work of loading this playlist
				Playlist playlist = loadPlaylist(fileName, ageInMs);
	
				// Cancellation is checked before the result, so a cancelled job reports an error
				// even if a playlist was built. The expander check can reflect an earlier expand
				// in this same instance.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist != null) {
					// broadcast the result
					if (playlist != null) {
						Intent done = new Intent();
						done.setAction(BROADCAST_PLAYLIST_LOADED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before sending, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						done.putExtra(EXTRA_FILENAME, fileName);
						done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(done);
					}
				}
				else {
					Intent done = new Intent();
					done.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					done.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, including a loader that failed without throwing.
					done.putExtra(EXTRA_STATUS, status.name());
					done.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(done);
				}
			}
		}

		// ACTION_EXPAND
		else if (ACTION_EXPAND.equals(action)) {
			// updated progress status
			setStatus(PlaylistStatus.EXPANDING);

			// Takes a snapshot so that every step below works on the same playlist, even if
			// setCurrentPlaylist is called meanwhile.
			Playlist oldPlaylist = currentPlaylist;
			String playlistId = null;

			Playlist expandedPlaylist = null;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				playlistId = oldPlaylist.id;
				// get parameters from the Intent
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveExpandedPlaylist = false;
				// A null filename still reads the flag, because "".equals(null) is false.
				// savePlaylist then rejects it and reports ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// check for cancelation
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null) {
					// do that actual work of expanding this playlist
					Resources resources = this.getResources();
					if (resources != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it
						// while it is expanding.
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (playlistExpander != null) {
							//load the arrays from the supplied resource ids, used to describe a new playlist expansion
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copy the assorted values forward to the new playlist
							playlistExpander.artist = oldPlaylist.artist;
							playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
							playlistExpander.imageUrl = oldPlaylist.imageUrl;
							playlistExpander.repeatMode = oldPlaylist.repeatMode;
								
							expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled expand returns early. It skips the save and leaves currentPlaylist
				// unchanged.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist that was expanded, not the expanded
					// result.
					AudioService.onPlaylistExpanded(oldPlaylist);

					if (expandedPlaylist != null) {
						// broadcast the result
						Intent done = new Intent();
						done.setAction(BROADCAST_PLAYLIST_EXPANDED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						done.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(done);
					}
					// The save runs after the EXPANDED broadcast. It moves status to SAVING and
					// then sends its own SAVED or ERROR broadcast.
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// updated progress status
			setStatus(PlaylistStatus.SAVING);

			// get parameters from the Intent
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// actually do the work of saving the current playlist to the specified file
			savePlaylist(currentPlaylist, fileName);
		}
		// ACTION_CANCEL
		else if (ACTION_CANCEL.equals(action)) {
			// nothing to do here; cancel requests are handled in "onStartCommand"
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect during a
	 * running job. The intent is still passed to super, and onHandleIntent ignores it there.
	 * stopSelf() without an id stops the service regardless of other pending start requests.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = (intent == null? null: intent.getAction());
		if (action != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// this is the logic that gets invoked to load a playlist from persistent storage
	private Playlist loadPlaylist(String fileName, long ageInMs) {
		Playlist playlist = null;

		// Kept in a field so a cancel arriving on the main thread can reach this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// get the timestamp before we start.  We might use this to determine if playlist is too old or not
				final long now = java.lang.System.currentTimeMillis();

				// actually load the playlist file into memory
				playlistLoader.read(this, fileName);

				// A cancelled load returns null without changing status. A failed load returns
				// null with status ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

					// compare the timestamp of the file against now to see if this playlist is too old
					final long fileAgeInMs = now - playlistLoader.timestamp;
					// The age check applies only when ageInMs > 0. A negative age, meaning a
					// timestamp later than now, also counts as stale. For example, with a limit of
					// 86,400,000 ms, a file saved 25 hours earlier is 90,000,000 ms old, so it is
					// marked STALE and no playlist is built.
					if (ageInMs > 0 && (fileAgeInMs < 0 || fileAgeInMs > ageInMs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// convert the loaded file into a Playlist object we can easily use
						playlist = playlistLoader.toPlaylist(this);
		
						setStatus(PlaylistStatus.FRESH);

						// hand the new playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;

	}

	// this is the logic that gets invoked to save a playlist to persistent storage
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveSuccess = false;
		
		// start with some basic error checking to make sure we at least have something and someplace to save it to
		if (playlist == null || filename == null || "".equals(filename)) {
			saveSuccess = false;
		}
		else {
			// Assumes success unless save throws.
			saveSuccess = true;
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader reference used for cancellation. onDestroy skips cancelling it
			// while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					// actually doing the work of writing the playlist file to persistent storage
					playlistLoader.write(this, filename);
	
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					saveSuccess = false;
				}
			}
		}
		// One ERROR broadcast covers both bad arguments and a failed write.
		if (!saveSuccess) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// updates the status instance variable, and persists it
	private void setStatus(PlaylistStatus status) {
		// Persisted so that readStatus in other components sees progress without holding a
		// reference to this service.
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// broadcast the result
		Intent done = new Intent();
		done.setAction(BROADCAST_PLAYLIST_SAVED);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(done);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so readStatus sees the value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// broadcast the result
		Intent done = new Intent();
		done.setAction(BROADCAST_ERROR);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the failure kind apart by this status name.
		done.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			done.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			done.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(done);
	}

	/* The following static methods comprise the public API for PlaylistManager and are intended for use by other components */

	// Calling code can invoke this method to set the new current playlist.
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// This method creates an intent that can be used to make a request to the PlaylistManager to load the specified playlist file
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio622015_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// An age of 0 turns off the staleness check, so a saved playlist loads no matter how old
		// it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	// This method reads the last-known status value of the playlist manager
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored name must still match a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	// This method returns true if we're currently in an expanding state
	// Note that the expanding state counts as both loading and saving state, so check for this first, before checking the other states
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// This method returns true if we're currently in a loading (or expanding) state
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	// This method returns true if we're currently in a saving (or expanding) state
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
