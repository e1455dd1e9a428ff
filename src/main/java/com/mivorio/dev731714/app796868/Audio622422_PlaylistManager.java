package com.mivorio.dev731714.app796868;

import android.app.AlarmManager;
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
 * Requests are handled one at a time on a worker thread. The status is also persisted in
 * SharedPreferences, so the static queries report the last known state from any component.
 */
public class Audio622422_PlaylistManager extends IntentService {

	///////////////////////////////////////////////////////////////////////////////////
	/** The prefix for all intent actions and broadcasts */
	private static final String ACTION_PREFIX = 
			"com.mivorio.dev731714.app796868.Audio622422.PlaylistManager";
	/** The prefix for all intent extras */
	private static final String EXTRA_PREFIX = 
			"com.mivorio.dev731714.app796868.PlaylistManager";
	
	/** Prefix for all intent actions */
	private static final String ACTION_LOAD_PREFIX = 
			ACTION_PREFIX + ".action";
	/** Action: load a playlist */
	protected static final String ACTION_LOAD = 
			ACTION_LOAD_PREFIX + ".LOAD";
	/** Action: expand and save a playlist */
	protected static final String ACTION_EXPAND = 
			ACTION_LOAD_PREFIX + ".EXPAND";
	/** Action: cancel loading/expanding/saving a playlist */
	protected static final String ACTION_CANCEL = 
			ACTION_LOAD_PREFIX + ".CANCEL";
	/** Action: save an existing playlist */
	protected static final String ACTION_SAVE = 
			ACTION_LOAD_PREFIX + ".SAVE";

	/** Status of the PlaylistManager */
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS";
	/** Filename of the playlist to load or save */
	protected static final String EXTRA_FILENAME =
			EXTRA_PREFIX + ".extra.FILENAME";
	/** Maximum age in milliseconds for a playlist */
	protected static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	/** Id of the playlist */
	protected static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	/** Resource id for String[] of files to expand */
	protected static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + ".extra.FILES_RES_ID";
	/** Resource id for String[] of track titles */
	protected static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	/** Resource id for String[] of track descriptions */
	protected static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	/** Resource id for String[] of track types */
	protected static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	/** Whether expanded playlist should be saved at end, pass target playlist filename in extra FILENAME */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	/** Playlist loaded */
	protected static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	/** Could not load playlist */
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	/** Playlist expanded */
	protected static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	/** Playlist saved */
	protected static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	/** Error occurred while loading, expanding or saving a playlist */
	protected static final String BROADCAST_ERROR =
			ACTION_PREFIX + ".broadcast.ERROR";

	/** SharedPreferences for storing persistent values */
	protected static final String SHAREDPREFS_NAME = "com.mivorio.dev731714.app796868.Audio622422.PlaylistManager";
	/** Key for the stored status */
	protected static final String KEY_STATUS = "STATUS";
	
	///////////////////////////////////////////////////////////////////////////////////
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static and shared across requests: LOAD sets it, EXPAND reads it and replaces it with the
	 * expanded playlist, SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	
	/*package*/ static Intent createLoadIntent(Context context, String filename) {

		Intent startIntent = new Intent(
				Audio622422_PlaylistManager.ACTION_LOAD,
				null, context, Audio622422_PlaylistManager.class);

		startIntent.putExtra(
				Audio622422_PlaylistManager.EXTRA_FILENAME,
				filename);
		// A max age of 0 disables the age check in loadPlaylist, so a cached file of any age is
		// accepted.
		startIntent.putExtra(
				Audio622422_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		
		return startIntent;
	}
	
	/** Whether PlaylistManager is actively expanding a playlist.  Returns true if EXPANDING */
	/*package*/ static boolean isExpanding(ContextWrapper context) {

		return Audio622422_PlaylistManager.getStatus(context) 
				== PlaylistStatus.EXPANDING;
	}
	
	/** Whether PlaylistManager is actively loading a playlist.  Returns true if LOADING or EXPANDING */
	/*package*/ static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = Audio622422_PlaylistManager.getStatus(context);
		return 
				status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/** Whether PlaylistManager is actively saving a playlist.  Returns true if SAVING or EXPANDING */
	/*package*/ static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = Audio622422_PlaylistManager.getStatus(context);
		return 
				status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/** Retrieves the last known playlist status */
	/*package*/ static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the persisted status from shared preferences
		SharedPreferences sharedPref = context.getSharedPreferences(
				Audio622422_PlaylistManager.SHAREDPREFS_NAME,
				Context.MODE_PRIVATE);

		if (sharedPref != null
				&& sharedPref.contains(Audio622422_PlaylistManager.KEY_STATUS)) {

			String statusName = sharedPref.getString(
					Audio622422_PlaylistManager.KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// The stored value must be a PlaylistStatus constant name. setStatus only ever writes
			// name(), which keeps this true.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status tells receivers which step failed, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Updates both the field and the persisted copy, so getStatus sees the change from other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		putStatus(KEY_STATUS, status);
	}
	private void putStatus(String key, PlaylistStatus status) {

		// Persist the status in SharedPreferences

		SharedPreferences sharedPref = null;
		SharedPreferences.Editor editor = null;

		sharedPref = this.getSharedPreferences(
				Audio622422_PlaylistManager.SHAREDPREFS_NAME,
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the persisted status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	/**
	 * Set on the main thread by a cancel request and read on the worker thread.
	 */
	private volatile boolean cancelled;

	public Audio622422_PlaylistManager() {
		super("Audio622422_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}
	@Override
	public void onDestroy() {

		// Don't cancel the loader if already saving file
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {

			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isPending() || this.expander.isRunning())) {

			this.expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
	
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// Set first, so isLoading reports true for the whole request, including the
				// filename check.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent. createLoadIntent always passes
				// 0, which means no age limit.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				// A missing or empty filename is rejected before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading returns, because a cancel can arrive through
					// onStartCommand while the load is running.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null 
									&& this.expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Success loading cache
							
							if (playlist != null) {
	
								// Broadcast successful loading with id
								Intent intentLoaded = new Intent();
								intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
	
								intentLoaded.putExtra(EXTRA_FILENAME, filename);
								intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
								broadcastManager.sendBroadcast(
									intentLoaded);
							}
						} else {
	
							// Cache expired or not found, status already set in loadPlaylist
							// Broadcast not loaded
							Intent intentFailed = new Intent();
							intentFailed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentFailed.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The status comes from loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intentFailed.putExtra(EXTRA_STATUS, status.name());
							intentFailed.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(
									intentFailed);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				// EXPANDING counts as both loading and saving for isLoading and isSaving.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist simple = Audio622422_PlaylistManager.currentPlaylist;

				Playlist expanded = null;
				final String simpleId;
				
				if(simple != null) {
				
					simpleId = simple.id;
					
					// Callers must supply all four array ids, because 0 is not a valid resource
					// id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// A missing filename still passes this check. savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = 
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simple.id);
						return;
					} else if (simple != null) {
	
						Resources res = this.getResources();
						if (res != null) {

							// Kept in a field so a cancel request or onDestroy can stop it
							// mid-build.
							this.expander = new Playlist.PlaylistExpander(simple.id, simple.name);
							if(this.expander != null) {

								String[] resFiles = res.getStringArray(filesResId);
								String[] resTitles = res.getStringArray(titlesResId);
								String[] resDescriptions = res.getStringArray(descriptionsResId);
								String[] resTrackTypes = res.getStringArray(trackTypesResId);
								
								// The constructor only takes the id and name, so the remaining
								// metadata is copied from the simple playlist here.
								this.expander.artist = simple.artist;
								this.expander.imageUrl = simple.imageUrl;
								this.expander.genre = simple.genre;
								this.expander.album = simple.album;
								
								expanded = this.expander
										.expand(
												resFiles, 
												resTitles,
												resDescriptions,
												resTrackTypes).build();
							}
						}
					}
					// Expander was cancelled while running
					if ((this.expander != null 
							&& this.expander.isCancelled())) {
		
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simpleId);
					} else {
						if (expanded != null) {

							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(simple);
							
							if (expanded != null) {
	
								// Broadcast successful expanding with id
								Intent intentExpanded = new Intent();
								intentExpanded
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intentExpanded
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, so a later SAVE request writes the
								// expanded playlist.
								currentPlaylist = expanded;
								
								intentExpanded.putExtra(
										EXTRA_PLAYLIST_ID, expanded.id);
	
								broadcastManager.sendBroadcast(
										intentExpanded);
							}
							// Saving runs after the EXPANDED broadcast. The status then moves on
							// to SAVING and ends as SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								
								savePlaylist(
										expanded, 
										filename);
							}
						} else {
	
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, simpleId);
						}
					}
				} else {
	
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// If no playlist has been loaded or expanded yet, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(
						Audio622422_PlaylistManager.currentPlaylist, 
						filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Returns null for stale, missing, failed or cancelled loads, with the status set to match.
	 * Only a fresh load returns a playlist.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null) {

			try {
				
				// Captured before loading, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();

				this.loader.read(
						this, 
						filename);

				if (this.loader.isCancelled() 
						|| this.loader.isFailed()) {

					// Break from loading if couldn't load or load was cancelled
					if (this.loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with maxAge 86400000 and a file saved 90000000 ms ago, age exceeds
					// the limit and the file is STALE. A future timestamp gives a negative age,
					// which is also stale.
					long age = now - this.loader.timestamp;

					if(maxAgeMillis <= 0 
							|| (age >= 0 
								&& age <= maxAgeMillis)) {

						playlist = this.loader
								.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {

				// Cache file wasn't found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	private void savePlaylist(Playlist expanded, String filename) {

		if(expanded == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader so cancellation targets the writer. onDestroy leaves the loader
			// alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(expanded);
			if(this.loader == null) {
				return;
			} else {

				try {
					this.loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED); broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);
				}
			}
		}
	}
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect during current
	 * work. The cancel intent is still passed on and reaches onHandleIntent, where it does
	 * nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If receive the cancel action, then flag cancelled status and really cancel
		if(intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())) {
			
			this.cancelled = true;
			if(this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(
				intent, 
				flags, 
				startId);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio622422_PlaylistManager.currentPlaylist = currentPlaylist;
	}

}
