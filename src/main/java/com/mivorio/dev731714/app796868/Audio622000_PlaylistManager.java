/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can query progress through the static helpers without a
 * service instance. The playlist being worked on lives in a static field shared with callers: load
 * and expand replace it inside their broadcast helpers, and expand and save read it, so a load
 * must come before them. Cancel requests are caught in onStartCommand on the main thread, so they
 * reach a running loader or expander without waiting in the queue.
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
 * As an IntentService, it handles queued intents one at a time on a single worker thread, so LOAD,
 * EXPAND and SAVE run in the order they were started.
 */
public class Audio622000_PlaylistManager extends IntentService {
	
	// Actions handled by this service
	static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622000.PlaylistManager.action.LOAD";
	/**
	 * Only ACTION_LOAD is package-visible; in the shown code, createLoadIntent is the only place
	 * that builds an intent for this service.
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622000.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622000.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622000.PlaylistManager.action.SAVE";

	// Broadcast actions sent by this service
	private static final String BCASTACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622000.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCASTACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCASTACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622000.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BCASTACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622000.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCASTACTION_ERROR = "com.mivorio.dev731714.app796868.Audio622000.PlaylistManager.broadcast.ERROR";
	
	// Intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; createLoadIntent sends 0 to
	 * force a load.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app796868.Audio622000.PlaylistManager";
	
	/**
	 * The stored value is a PlaylistStatus name() and readStatus parses it back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Broadcast helpers read this field to fill EXTRA_STATUS, so setStatus must run before any
	 * broadcast that reports a reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * It is written on the main thread in onStartCommand and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The same field holds the reader during a load and the writer during a save, which is why
	 * onDestroy checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * It is static, so it outlives each service instance and is shared with the static getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;
	
	public Audio622000_PlaylistManager() {
		super("Audio622000_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading/saving that's currently being performed
		if( status != PlaylistStatus.SAVING && playlistFile != null &&
		  (playlistFile.isPending() || playlistFile.isRunning()) ) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if( expander != null ) {
			if( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread for every start request before the intent is queued. A
		// cancel therefore takes effect at once, although it is still passed to super and later
		// reaches onHandleIntent, where no branch matches it.
		if( intent != null ) {
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if( playlistFile != null ) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if( expander != null ) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent == null ) {
			return;
		}
		
		final String action = intent.getAction();
		
		if( ACTION_LOAD.equals(action) ) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// Here the error broadcast may carry a null filename, in which case no EXTRA_FILENAME
			// is added.
			if( filename == null || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// A cancel from any source overrides the result: even a playlist that was read ends as
			// CANCELLED_LOADING and an error broadcast.
			if( cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
				(expander != null && expander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// If loading failed, the status that loadPlaylist set (STALE, NOT_FOUND or
			// ERROR_LOADING) goes out in EXTRA_STATUS.
			if( playlist != null ) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if( ACTION_EXPAND.equals(action) ) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expands the playlist that is currently held in memory
			final Playlist currPlaylist = currentPlaylist;
			if( currPlaylist == null ) {
				// Not loaded/pending load
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String currPlaylistId = currPlaylist.id;

			Playlist expandedPlaylist = null;
			// Each of the four ids must name a string-array resource. getStringArray throws
			// Resources.NotFoundException for an id it cannot find, such as the default 0.
			final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test. For example, a null name with the flag
			// true still calls savePlaylist, which rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if( cancelled ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlaylist.id);
				return;
			} else {
				final Resources res = getResources(); 
				if( res != null ) {
					// Generate playlist
					expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
					if (expander != null) {
						final String [] files = res.getStringArray(resFilesId);
						final String [] titles = res.getStringArray(resTitlesId);
						final String [] descriptions = res.getStringArray(resDescriptionsId);
						final String [] trackTypes = res.getStringArray(resTrackTypesId);

						// Set artist, image, folder and album
						expander.artist = currPlaylist.artist;
						expander.imageUrl = currPlaylist.imageUrl;
						expander.folder = currPlaylist.folder;
						expander.album = currPlaylist.album;

						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// This catches a cancel issued from onStartCommand or onDestroy while expand was
			// running.
			if( expander != null && expander.isCancelled() ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlaylistId);
				return;
			}

			if( expandedPlaylist != null ) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the broadcast. broadcastPlaylistExpanded then
				// replaces currentPlaylist with the expanded playlist, and only then is it saved.
				AudioService.onPlaylistExpanded(currPlaylist);
				
				broadcastPlaylistExpanded(expandedPlaylist);
				
				// Optionally save
				if( saveAfterExpanding ) {
					savePlaylist(expandedPlaylist, saveFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currPlaylistId);
			}

		} else if( ACTION_SAVE.equals(action) ) {
			setStatus(PlaylistStatus.SAVING);

			// A save writes whatever currentPlaylist holds; if it is null, savePlaylist ends with
			// ERROR_SAVING.
			final Playlist currPlaylist = currentPlaylist;
			final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(currPlaylist, saveFileName);
		}
	}

	/**
	 * Returns null on cancel, error, stale or missing file. On cancel the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		// The reader is put in the field before read() starts, so onStartCommand and onDestroy can
		// mark it cancelled mid-read.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				final long loadStart = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Check age of the file before reading playlist
				final long age = loadStart - playlistFile.timestamp;

				final boolean fileFresh = maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs);
				if (!fileFresh) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService sees the playlist before the loaded broadcast stores it in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} // if (playlistFile != null)

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String saveFileName) {
		if( playlist == null || saveFileName == null || "".equals(saveFileName) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
			return;
		}
		// Save playlist to file
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader with a writer while the status is SAVING keeps onDestroy from
		// cancelling the write.
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if( playlistFile == null ) {
			return;
		}
		try {
			playlistFile.write(this, saveFileName);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(saveFileName);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//                     Static Information Methods                             //
	////////////////////////////////////////////////////////////////////////////////

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Read from preferences on demand
		final SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if( pref != null && pref.contains(PREF_STATUS) ) {
			return PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks report the last stored step, so a status left at LOADING by a cancelled load
	 * still reads as loading.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	////////////////////////////////////////////////////////////////////////////////
	//                        Package and Private Methods                         //
	////////////////////////////////////////////////////////////////////////////////
	
	private void setStatus(PlaylistStatus value) {
		// commit writes synchronously on the worker thread, so once this returns, readStatus
		// elsewhere sees the new value.
		status = value;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Stores the name of the given status in settings under the given key
	 */
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if( pref != null ) {
			final SharedPreferences.Editor editor = pref.edit();
			if( editor != null ) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}	

	/**
	 * Creates a load intent in order to queue up a forced load of the given filename. 
	 * 
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 skips the freshness check in loadPlaylist, which is what makes this load
		// forced.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622000_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if( playlist == null ) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(BCASTACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is stored before the send, so receivers that call getCurrentPlaylist get
		// the new one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCASTACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn why the load failed only from this status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if( playlist == null ) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(BCASTACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the one it was built from, so a later SAVE writes the
		// expanded version.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCASTACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCASTACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The filename and playlist id are added only when non-null, so receivers must handle
		// either being absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The action and broadcast-action constants begin with this string; the extra keys and the
	 * preferences name do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796868.Audio622000.PlaylistManager.";
	}
	
}
