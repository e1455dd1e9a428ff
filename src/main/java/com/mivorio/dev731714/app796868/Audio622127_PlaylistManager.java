/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the service's worker thread, and reports each outcome as a local broadcast. onHandleIntent
 * dispatches on the intent action. Load reads a file through a loader and may reject it by age.
 * Expand builds a new playlist from four string-array resources on top of the current one, and
 * save writes the current playlist. Every step goes through setStatus, which keeps the status in a
 * field and in shared preferences so the static helpers can read it from any context; the static
 * current playlist is replaced by the loaded and expanded broadcasts.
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

public class Audio622127_PlaylistManager extends IntentService {
	
	/**
	 * Shared-preferences file holding the status, stored under PREF_STATUS as the enum constant's
	 * name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622127.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.ERROR";
	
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
	 * 86400000 ms is 24 hours; it applies only when a load intent carries no max-age extra, while
	 * buildLoadIntent always puts 0, which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
		
	private volatile PlaylistStatus status;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty; expand and save act on whatever was last loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	public Audio622127_PlaylistManager() {
		super("Audio622127_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; otherwise the stored string is turned back into the
	 * constant whose name() saveStatus wrote, so a caller sees the last status set even after the
	 * service has stopped.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if( prefs != null ) {
			String statusStr = PREF_STATUS;
			if( prefs.contains(statusStr) ) {
				status = PlaylistStatus.valueOf(prefs.getString(statusStr, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a file with any timestamp is
	 * accepted.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio622127_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Returns a playlist only when the read succeeded, was not cancelled and passed the age check;
	 * a cancelled read returns null without setting a status, leaving that to onHandleIntent.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader ldr = loader;
		Playlist playlist = null;
		if( ldr == null ) return playlist;
		try {
			// Taken before the read, so time spent reading counts toward the file's age.
			long now = System.currentTimeMillis();
			loader.read(this, filename);
			
			// Returns null; a failure sets ERROR_LOADING and the caller checks for cancellation.
			if( loader.isFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
			if( loader.isCancelled() || loader.isFailed() ) return playlist;

			// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, fileAge exceeds
			// the limit and the result is STALE; a negative age, a timestamp in the future, is
			// also STALE, and a maxAgeMillis of 0 or less skips the check.
			long fileAge = now - loader.timestamp;
			if( maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis) ) {
				// out of date
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch( FileNotFoundException e ) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch( IOException e ) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
	 * before touching the loader; otherwise it replaces the loader field with one wrapping the
	 * playlist, so onDestroy and a cancel intent see this writer, and any IOException ends in
	 * ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		Playlist.PlaylistLoader ldr = loader;
		if( ldr == null ) return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch( IOException e ) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone so the write can finish; only the
		// expander is still cancelled.
		if( status != PlaylistStatus.SAVING ) {
			if( loader != null ) {
				if( loader.isPending() || loader.isRunning() ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if( expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if( intent == null ) return;
		final String action = intent.getAction();
		if( ACTION_LOAD.equals(action) ) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to the 24-hour default; an explicit 0 disables the check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			if( filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked before the null result so a cancelled load is reported as CANCELLED_LOADING,
			// overriding any status loadPlaylist set.
			if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Here loadPlaylist has set NOT_FOUND, STALE or ERROR_LOADING, which
			// broadcastNotLoaded passes on as the status extra.
			if( playlist == null ) {
				broadcastNotLoaded(filename);
				return;
			}
			if( playlist != null ) {
				broadcastLoaded(filename, playlist);
			}
			return;
		}
		
		if( ACTION_EXPAND.equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = getCurrentPlaylist();
			if( playlist == null ) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so error broadcasts after the expander has run still carry the id of the
			// playlist being expanded.
			String loadedPlaylistId = playlist.id;
			Playlist newPlaylist = null;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: a null filename with the save extra true gives true here, and savePlaylist
			// later reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if( cancelled ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				if( res != null ) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if( expander != null ) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The new playlist inherits these four metadata values from the current
						// one; only the tracks come from the resources.
						expander.artist = playlist.artist;
						expander.album = playlist.album;
						expander.imageUrl = playlist.imageUrl;
						expander.genre = playlist.genre;

						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after expand returns, so a cancel that arrived during expansion discards the
			// result instead of broadcasting it.
			if( (expander != null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
				return;
			}
			
			if( newPlaylist == null ) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);
			if( newPlaylist != null ) {
				broadcastExpanded(newPlaylist);
			}
			// Runs after broadcastExpanded has made newPlaylist current, so the saved broadcast
			// follows the expanded one for the same playlist.
			if( saveAfterExpanding ) {
				savePlaylist(newPlaylist, filename);
			}
			return;
		}
		
		if( ACTION_SAVE.equals(action) ) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		
		if( ACTION_CANCEL.equals(action) ) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while the worker is still busy with an earlier intent; the cancel intent still goes
	 * to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent != null ) {
			if( ACTION_CANCEL.equals(intent.getAction()) ) {
				cancelled = true;
				if( loader != null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastLoaded(final String filename, final Playlist playlist) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_LOADED);
		i.addCategory("android.intent.category.DEFAULT");
		// Set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
		setCurrentPlaylist(playlist);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastNotLoaded(final String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_NOT_LOADED);
		i.addCategory("android.intent.category.DEFAULT");
		// The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_SAVED);
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastExpanded(Playlist newPlaylist) {
		Intent i = new Intent();
		i.setAction(ACTION_PLAYLIST_EXPANDED);
		i.addCategory("android.intent.category.DEFAULT");
		if( newPlaylist != null ) {
			setCurrentPlaylist(newPlaylist);
			i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		}
		broadcaster.sendBroadcast(i);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory("android.intent.category.DEFAULT");
		// Reads the status field at send time, so every caller sets the status first.
		i.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	// The status is also persisted so other components can query it via readStatus().
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor ed = prefs.edit();
			if( ed != null ) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

}
