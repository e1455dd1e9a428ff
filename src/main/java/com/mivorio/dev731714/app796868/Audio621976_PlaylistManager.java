/*
 * Runs playlist work one intent at a time on the IntentService worker thread: it loads a playlist
 * file, expands the current playlist with tracks read from string-array resources, and saves a
 * playlist back to a file, depending on the intent's action. Each step records its progress
 * through setStatus. That method keeps a volatile field and also writes the status name to shared
 * preferences, so the static getStatus, isLoading, isExpanding and isBusy helpers can read it from
 * any context. The loaded or expanded playlist is held in a static field that later expand and
 * save intents reuse. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. A cancel intent is intercepted in onStartCommand, on the main thread, where it marks the
 * running loader or expander as cancelled.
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
 * Intents queue up and run in arrival order, so an expand sent after a load sees the playlist that
 * load stored.
 */
public class Audio621976_PlaylistManager extends IntentService {
	
	private static String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio621976.PlaylistManager.";
	private static String PARAM_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
	public static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static String PARAM_FILENAME = PARAM_PREFIX + "extra.FILENAME";
	public static String PARAM_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";
	public static String PARAM_MAX_AGE_MILLIS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static String PARAM_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
	public static String PARAM_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
	public static String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static String PARAM_STATUS = PARAM_PREFIX + "extra.STATUS";
	
	/**
	 * getStatus reads this preferences file under the key "STATUS", the same value as PREF_STATUS.
	 */
	public static String PREF_NAME = "com.mivorio.dev731714.app796868.Audio621976.PlaylistManager";
	public static String PREF_STATUS = "STATUS";
	
	/**
	 * loader, expander, status and cancelled are volatile because onStartCommand and onDestroy
	 * touch them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The shown code only ever sets this to true. Every load or expand this instance handles
	 * afterwards therefore ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * This field is static, so the playlist outlives a single service instance and is shared with
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	public Audio621976_PlaylistManager() {
	    super("Audio621976_PlaylistManager");
	}
    
    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. When the extra is absent,
     * onHandleIntent defaults to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio621976_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLIS, 0L);
        return intent;
    }

	/**
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist playlist = null;
		// Storing the loader in the field lets onStartCommand or onDestroy mark it cancelled while
		// read is running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// Age is measured from just before loading. Example: now = 10,000, loader.timestamp
				// = 4,000, maxAge = 5,000 gives age = 6,000, so STALE and null is returned.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()){
					long age = (now - loader.timestamp);
					// A negative age, a timestamp later than now, also counts as stale unless
					// maxAgeMillis <= 0.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// the status is left unchanged when loading was cancelled
				return playlist;
			} catch (FileNotFoundException fnf) {
				// A missing file and any other I/O failure both end with a null result. Only the
				// status tells them apart.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		} 
		return playlist;
	}

	/**
	 * The status comes from preferences and not from the field, so it reflects the last setStatus
	 * of any instance. It stays UNKNOWN until a status has been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper parent) {
        final String PREF_STATUS = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = parent.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if ((settings != null) && (settings.contains(PREF_STATUS))) {
			String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio621976_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * The playlist must be non-null and the filename non-empty. Otherwise the status becomes
	 * ERROR_SAVING and an error is broadcast, without a filename extra when filename is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			PlaylistStatus newStatus = PlaylistStatus.SAVING;
			setStatus(newStatus);
			// The loader field now holds a writer for this playlist. onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				newStatus = PlaylistStatus.SAVED;
				setStatus(newStatus);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
		setStatus(newStatus);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * newStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
	    i.setAction(Audio621976_PlaylistManager.BROADCAST_SAVED);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(Audio621976_PlaylistManager.PARAM_FILENAME, filename);
	    broadcaster.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from the field, so callers set the error status before calling
	 * this. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
	    i.setAction(Audio621976_PlaylistManager.BROADCAST_ERROR);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(Audio621976_PlaylistManager.PARAM_STATUS, status.name());
	    if (filename != null) i.putExtra(Audio621976_PlaylistManager.PARAM_FILENAME, filename);
	    if (playlistId != null) i.putExtra(Audio621976_PlaylistManager.PARAM_PLAYLIST_ID, playlistId);
	    broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return Audio621976_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper parent) {
		return Audio621976_PlaylistManager.getStatus(parent) == PlaylistStatus.EXPANDING;	
	}
	
	/**
	 * EXPANDING counts as loading here. isBusy counts SAVING and EXPANDING, but not LOADING.
	 */
	static boolean isLoading(ContextWrapper parent) {
		PlaylistStatus status = Audio621976_PlaylistManager.getStatus(parent);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);	
	}
	
	static boolean isBusy(ContextWrapper parent) {
		PlaylistStatus status = Audio621976_PlaylistManager.getStatus(parent);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses broadcaster, which onCreate sets before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only while pending or running, and never while it holds
		// the save writer.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so a null or empty filename
				// moves it straight on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms, one day, when the intent carries
				// no max age.
				final long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLIS, 24*60*60*1000);
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))){
                	playlist = loadPlaylist(filename, maxAge);
                } else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
                	return;
                }
				// Any one of three signals counts as a cancellation, including an expander left
				// from an earlier expand. It is reported as CANCELLED_LOADING even if a playlist
				// was read, and currentPlaylist is not replaced.
				if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a failed or stale load
						// keeps the previous playlist.
						Audio621976_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(PARAM_FILENAME, filename);
						i.putExtra(PARAM_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
					return;
				} else {
					Intent i = new Intent();
					i.setAction(BROADCAST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra(PARAM_STATUS, status.name());
					i.putExtra(PARAM_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
			        // A missing resource id extra yields 0, and getStringArray throws
			        // Resources.NotFoundException for that id.
			        int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
			        int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
			        int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
			        int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_FILENAME);
					// An empty filename disables saving, but a null one does not, since
					// "".equals(null) is false. In that case savePlaylist reports ERROR_SAVING
					// after the expansion succeeds.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// the cancellation is reported once here and nothing is expanded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
		        		Resources resources = this.getResources();
		        		if (resources != null) {
		        			// The expander is kept in the field so that a cancel can reach it
		        			// during expand. It copies artist, album, genre and image URL from the
		        			// current playlist.
		        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
		        				String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = playlist.artist;
								expander.album = playlist.album;
								expander.genre = playlist.genre;
								expander.imageUrl = playlist.imageUrl;
		        				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		        			}
		        		}
			        }
                	// Cancellation is checked only after expand returns. Any built result is then
                	// dropped, and currentPlaylist keeps the unexpanded playlist.
                	if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
                	}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
			        	// AudioService receives the playlist as it was before expansion, because
			        	// currentPlaylist is swapped to the expanded one only below.
			        	AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio621976_PlaylistManager.currentPlaylist = expandedPlaylist;
							i.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(i);
						}
						// Saving runs after the EXPANDED broadcast, so receivers see the expansion
						// before any SAVING, SAVED or ERROR_SAVING status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
		            	return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. A null currentPlaylist, for example before any
				// load, ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PARAM_FILENAME);
				savePlaylist(Audio621976_PlaylistManager.currentPlaylist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
				// This runs on the main thread before the intent is queued. That is why it can
				// flag a loader or expander that the worker thread is still running.
				if (Audio621976_PlaylistManager.ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					// stopSelf leads to onDestroy, which repeats the cancellation for any loader
					// or expander that is still pending or running.
					stopSelf();
				}
		}
		// The cancel intent is still handed to the superclass and queued, and onHandleIntent then
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
