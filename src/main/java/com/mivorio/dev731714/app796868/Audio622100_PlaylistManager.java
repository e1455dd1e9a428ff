/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records a PlaylistStatus in private shared
 * preferences, which other components poll through the static status helpers. A load reads a file
 * with a new PlaylistLoader, checks its age and, if it is accepted, makes it the static current
 * playlist. An expand builds a new playlist from four string-array resources on top of the current
 * one and can chain into a save, while a save writes the current playlist. A cancel intent is
 * caught in onStartCommand on the main thread, so it can flag the running loader or expander while
 * the worker is busy.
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
 * An {@link IntentService} subclass for managing/executing playlist loads,
 * expansions and saves
 */
public class Audio622100_PlaylistManager extends IntentService {

	private static final String BROADCAST_PREFIX = "com.mivorio.dev731714.app796868.Audio622100.PlaylistManager.broadcast.";
	public static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622100.PlaylistManager.action.";
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622100.PlaylistManager";
	
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	public static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PARAM_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PARAM_PLAYLIST_ID  = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	public static final String KEY_STATUS = "STATUS";

	
	/**
	 * Last status set by this instance. It is volatile because onDestroy reads it on the main
	 * thread, and broadcast extras also use it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save. It is volatile because onStartCommand and onDestroy reach
	 * it on the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and not reset anywhere in this class, so later loads and expands
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static, so it outlives a single service instance and is reachable through
	 * getCurrentPlaylist. It is the input to expand and save, and it is replaced after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio622100_PlaylistManager
				.getStatus(context);

		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio622100_PlaylistManager
				.getStatus(context);

		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an IntentService.
	 */
	public Audio622100_PlaylistManager() {
		super("Audio622100_PlaylistManager");
	}

	//create a start service intent
	static Intent createLoadIntent(Context context, String fileName) {
		// The action routes this intent to the ACTION_LOAD branch of onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622100_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L); //0 accepts a saved playlist of any age
		return intent;
	}
	
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, before queuing, because onHandleIntent runs requests in order
		// and would only see it after the current work ends.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))  {
			cancelled = true; 
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which also cancels a pending or running loader or
			// expander.
			stopSelf();	//stop the playlist manager
			
		}
		
		// The cancel intent is still queued, and its onHandleIntent branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast helper can rely on this
		// field.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		//cancel loader/expander if running when the service is destroyed
		//a playlist might be saving while being destroyed,
		//so only cancel the loader if it is not saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) //its either ready to start or already started - NOT finished
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		//only cancel the expander if it is not finished
		if (expander != null && (expander.isPending() || expander.isRunning())) //ready to start or already started
		{
			expander.cancel();
		}
			
		super.onDestroy();

	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Without the extra, a saved playlist up to one day old is accepted.
				// createLoadIntent always sets 0, which accepts any age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L); //one day
				
				final Playlist playlist;
				// A missing or empty name ends the request with ERROR_LOADING before any loader
				// exists.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked first. A playlist already read, and already passed to
				// AudioService in loadPlaylist, is then neither broadcast as loaded nor made
				// current.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					// Reached when the file was stale, missing or failed to load. The broadcast
					// carries the status that loadPlaylist set, such as STALE or NOT_FOUND.
					broadcastPlaylistNotLoaded(filename);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				//use the current playlist
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				
				// Missing ids default to 0, and getStringArray throws Resources.NotFoundException
				// for an id it cannot resolve.
				final int filesResource = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
				final int titlesResource = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
				final int descriptionsResource = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResource = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// A save is chained only when requested and the name is not empty. A null name
				// passes this test and is rejected later in savePlaylist.
				final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
				
				
				Playlist expandedList = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else {
					Resources resources = this.getResources();
					if (resources != null) {
						// Stored in the field so a cancel intent or onDestroy can reach it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						
						if (expander != null) {
							String[] files = resources.getStringArray(filesResource);
							String[] titles = resources.getStringArray(titlesResource);
							String[] descriptions = resources.getStringArray(descriptionsResource);
							String[] trackTypeNames = resources.getStringArray(trackTypesResource);
							
							expander.artist = playlistToExpand.artist;	//maintain any existing artist
							expander.imageUrl = playlistToExpand.imageUrl;				//maintain any existing image
							expander.album = playlistToExpand.album;			//maintain any existing album
							expander.genre = playlistToExpand.genre;				//maintain any existing genre
							expandedList = expander.expand(files, titles, descriptions, trackTypeNames).build();
						}
					}
					
				}
				
				// The expander's cancel flag is checked before the result, so a cancel during
				// expand discards any built list.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);
				}
				else if (expandedList != null) 
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, while
					// listeners and currentPlaylist get the expanded one.
					AudioService.onPlaylistExpanded(playlistToExpand);
					broadcastPlaylistExpanded(expandedList);
					if (saveAfterExpanding) {
						// Runs in the same request, so the status moves from EXPANDED to SAVING,
						// then to SAVED or ERROR_SAVING.
						savePlaylist(expandedList, filename);
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Saves whatever playlist is current. With none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Updates memory and preferences together, so onDestroy and getStatus see the same state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		//use a new loader each time
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// The time is taken before the read, so a slow read does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.read(this, fileName);
				
				//in case another thread has cancelled or the load failed
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillisecs = now - loader.timestamp;
					//only get and return the new playlist if it is not too old
					if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				//else cancelled - leaving playlist as null
			} 
			catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from read errors, and it reaches
				// receivers in the not-loaded broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) 
	{
		// A null playlist or a missing or empty name is rejected with ERROR_SAVING and no file is
		// written.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			//use a new loader each time
			//this loader instance will be used for saving the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) 
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Becoming current happens here, just before receivers are told, so a receiver calling
			// getCurrentPlaylist gets this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) 
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_PARAM_STATUS, status.name());
		intent.putExtra(EXTRA_PARAM_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) 
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String fileName) 
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PARAM_FILENAME, fileName);

		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fileName, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is the only error detail; the filename and playlist id are added only
		// when known.
		intent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (fileName != null ) {
			intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	//stores the status so that other components can read it
	private void saveStatus(String key, PlaylistStatus status) {

		// This is the same private file that getStatus reads.
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows setStatus.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the stem that ACTION_PREFIX and BROADCAST_PREFIX have in common.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796868.Audio622100.PlaylistManager.";
	}
}
