/*
 * Runs playlist work on a background worker thread. A load reads a playlist file through
 * Playlist.PlaylistLoader and rejects it if it is older than a maximum age. An expand builds a
 * fuller playlist from the shared current playlist plus four string-array resources. A save writes
 * the current playlist to a file. Results pass through the static currentPlaylist field and are
 * announced with local broadcasts. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static helpers can read progress from any context. Expand and
 * save both need a playlist set first by a load or by setCurrentPlaylist.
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
 * IntentService to manage loading, saving and expanding of Playlist objects.
 */

public class Audio622006_PlaylistManager extends IntentService {
	// Actions that can be invoked
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.action.EXPAND";
	
	// Broadcasts that can be sent out
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Extras passed with intents and broadcasts
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist, because that check
	 * only runs when the max age is greater than 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the expand intent also has a non-empty filename; see the
	 * saveAfterExpanding computation in onHandleIntent.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Shared memory space. We can pass objects this way.
	private static Playlist currentPlaylist = null;

	/**
	 * Assigned in onCreate, which the framework calls before any intent reaches onHandleIntent, so
	 * every broadcast helper can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread but also read in onDestroy on the main thread, hence volatile;
	 * setStatus mirrors every change into SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds a reader during loads but a writer during saves, since savePlaylist reassigns it;
	 * onDestroy relies on status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent in onStartCommand, then checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	public Audio622006_PlaylistManager() {
		super("Audio622006_PlaylistManager");
	}

	/**
	 * Create an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age of 0L makes loadPlaylist skip the staleness test, so any file that reads
		// successfully is accepted.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio622006_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any work that is in progress
		if (status != PlaylistStatus.SAVING) {
			// Skipped while saving, because loader then holds the writer built by savePlaylist
			// rather than a reader.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, the default is one day: 24*60*60*1000 = 86,400,000 ms.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
			
			// No filename was specified
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// If loading was cancelled, report it and stop.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// If we actually loaded a playlist, then store it and broadcast about it.
			if (playlist != null) {
				if (playlist != null) {
					final Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so that receivers calling getCurrentPlaylist
					// already see the new playlist.
					currentPlaylist = playlist;
					bcast.putExtra(EXTRA_FILENAME, filename);
					bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcast);
				}
			}
			
			// Nothing was loaded
			else {
				final Intent bcast = new Intent();
				bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
				// receivers can tell why nothing was loaded.
				bcast.putExtra(EXTRA_STATUS, status.name());
				bcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist playlist = Audio622006_PlaylistManager.currentPlaylist;
			
			// Make sure we have a playlist
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlist.id;
			// The resource ids default to 0 when absent, so callers must supply all four with real
			// string-array ids for getStringArray to succeed.
			final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test if the flag is true; savePlaylist then rejects it
			// with ERROR_SAVING and an error broadcast.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			
			// Was playlist loading cancelled?
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else {
				// Make sure we have resources
				final Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						final String[] filenames = resources.getStringArray(filenamesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.artist = playlist.artist;
						expander.imageUrl = playlist.imageUrl;
						expander.album = playlist.album;
						expander.genre = playlist.genre;
						expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Stop if expanding was cancelled.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// If we actually expanded a playlist, then store it and broadcast about it.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);
				
				if (expandedPlaylist != null) {
					final Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one before receivers are told, so
					// later save intents write the expanded version.
					currentPlaylist = expandedPlaylist;
					bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(bcast);
				}
				
				// Runs synchronously on the same worker thread, so status moves EXPANDED, then
				// SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			
			// If expanding failed (and wasn't cancelled)
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			final Playlist playlist = Audio622006_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever is currently shared; if no playlist was ever loaded or set,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService delivers each intent here on the main thread as it arrives, but queues it
		// for onHandleIntent. Checking here lets a cancel reach a load or expansion already
		// running. The cancel intent is still queued by super, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before reading, so the time spent reading does not count toward the
				// file's age.
				final long currentTimeMillisecs = System.currentTimeMillis();
				loader.read(this, filename);
	
				// Was playlist loading cancelled?
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				final long fileAgeMillisecs = (currentTimeMillisecs - loader.timestamp);
				
				// Stale?
				if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Reached only after a successful, uncancelled, fresh read; the playlist is then
				// built and AudioService is notified.
				playlist = loader.toPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences file name is the action prefix minus its trailing dot, the same name
		// putStatus writes to. valueOf succeeds because setStatus always stores an enum constant's
		// name().
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Ends with a dot; the ACTION and BROADCAST constants share this prefix, and the preferences
	 * name is derived by dropping the final character.
	 */
	public static String getActionPrefix() {
		  return "com.mivorio.dev731714.app796868.Audio622006.PlaylistManager.";
	}

	/**
	 * Make a playlist available to this class.
	 * 
	 * @param playlist  The playlist to make available.
	 */

	static void setCurrentPlaylist(Playlist playlist) {
		Audio622006_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Make a playlist available to other clients.
	 * 
	 * @return  The playlist that was loaded or expanded.
	 */

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		// No playlist to save
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// No filename
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Reassigning loader to a writer is why onDestroy must consult status before cancelling
		// it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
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
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * Updates the in-memory field first, so broadcasts sent right afterwards report the new status
	 * in EXTRA_STATUS.
	 */
	private void setStatus(final PlaylistStatus _status) {
		status = _status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until written; this is acceptable because callers run on the
				// worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when non-null, so receivers must handle either
		// being absent.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading, because an expansion still replaces the shared playlist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, which covers an expansion that goes on to save its
		// result.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
