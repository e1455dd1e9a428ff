/*
 * Loads a playlist file, expands the loaded playlist from string-array resources, and saves
 * playlists, handling one intent at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status name. The static loadedPlaylist is shared state: a successful load or
 * expansion sets it, and expand and save read it, so a load (or setLoadedPlaylist) must come
 * before either.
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

public class Audio622033_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding the last status, stored under PREFS_KEY_STATUS as the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622033.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread writes it in onHandleIntent and the main thread reads it
	 * in onDestroy; stays UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the current load or save job so that onStartCommand and onDestroy, on the main thread,
	 * can mark it cancelled while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true only by ACTION_CANCEL in onStartCommand and not cleared in this class, so later
	 * load and expand intents on this instance see it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives this service instance; getLoadedPlaylist and setLoadedPlaylist expose
	 * it to other classes.
	 */
	private static Playlist loadedPlaylist;
	

	public Audio622033_PlaylistManager() {
		super("Audio622033_PlaylistManager");
		
	}

	
	/**
	 * Builds an explicit intent that targets this service with the load action and the filename to
	 * read.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,  Audio622033_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	
    	//a max age of 0 means the saved playlist never goes stale
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
    }
	
	
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			
			// LOADING is stored before the read starts, so isLoading reports true for the whole
			// read.
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
					// Checked after loadPlaylist returns, so a cancel that comes in during the
					// read still yields CANCELLED_LOADING and an error broadcast, even if a
					// playlist was read.
					boolean canceling = cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled());
					if (canceling) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								sendPlaylistLoaded(filename, playlist);
							}
						}
						else {
							// The broadcast carries the status loadPlaylist left behind, such as
							// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// was loaded.
							sendPlaylistNotLoaded(filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
				
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later change to the static field cannot alter the
				// source mid-expansion.
				final Playlist source = loadedPlaylist;
				if (source != null) {
					Playlist playlist = null;
					String playlistId = source.id;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty filename blocks saving here; a missing filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false);
		
					// Checked before any resources are read, so a cancelled expansion does no
					// work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, source.id);
						return;
					}
					else {
						if (source != null) {
							final Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesId);
									String[] titles = res.getStringArray(titlesId);
									String[] descriptions = res.getStringArray(descriptionsId);
									String[] types = res.getStringArray(typesId);
									
									// expand receives only the track arrays, so the source's
									// album-level metadata is copied onto the expander before it
									// runs.
									playlistExpander.artist = source.artist;
									playlistExpander.genre = source.genre;
									playlistExpander.album = source.album;
									playlistExpander.imageUrl = source.imageUrl;
									
									playlist = 
											playlistExpander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}
				
					// onStartCommand calls playlistExpander.cancel(), so a cancel that comes in
					// during expand shows up here.
					boolean canceling = playlistExpander != null && playlistExpander.isCancelled();
					if (canceling) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else
					{
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the source playlist before the broadcast;
							// sendPlaylistExpanded then replaces loadedPlaylist with the expanded
							// one.
							AudioService.onPlaylistExpanded(source);
							if (playlist != null) {
								sendPlaylistExpanded(playlist);
	                       }
							
							// Runs after the broadcast, so the status moves on from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = null;
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
				}
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//Nothing to do here, calling stopSelf will finish current operation and then service will be stopped
			}
		}
	}
	
	/**
	 * Returns a playlist only when the read succeeds and the file is fresh enough; otherwise it
	 * returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Kept in the field before reading, so a cancel on the main thread can set this loader's
		// state while read runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		try {
			// Captured before the read, so the time spent reading doesn't count toward the file's
			// age.
			final long start = System.currentTimeMillis();
			
			playlistLoader.read(this, filename);
			
			//Check if we got cancelled
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				playlist = null;
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else {
				final long lastModified = playlistLoader.timestamp;
				//if maxAgeMillisecs <= 0, then file is always considered fresh
				final boolean fileValid = maxAgeMillisecs <= 0 || ((start-lastModified >= 0) && (start-lastModified <= maxAgeMillisecs));
				
				if (fileValid) {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		
		} catch (FileNotFoundException e) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null  && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader wrapping the playlist; onDestroy leaves the loader
			// alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				sendPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or a failed write.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	
	/**
	 * Updates the in-memory status and the persisted copy together, so the field and readStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, value.name());
				// commit writes before it returns, so a readStatus right after setStatus sees the
				// new value.
				prefsEdit.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status was ever saved; otherwise it turns the stored name back into
	 * the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			value = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	
	//BROADCAST PLAYLIST LOADED
	
	
	private void sendPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Set before sending, so a receiver that calls getLoadedPlaylist gets this playlist.
	    loadedPlaylist = playlist;
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);
	}
	private void sendPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Replaces the shared loadedPlaylist with the expanded playlist before broadcasting its id.
	 */
	private void sendPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    loadedPlaylist = playlist;
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);
	}
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Always includes the current status name; filename and playlist id are added only when known.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
	    intent.setAction(ACTION_PLAYLIST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Marks a pending or running load as cancelled unless a save is in progress, so a write is not
	 * interrupted; a pending or running expansion is cancelled in any case.
	 */
	@Override
	public void onDestroy() {
		// Stop any loading or expanding that is still in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
	 * the job that is running now instead of waiting behind it in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
				// The cancel intent is still passed to super and queued; onHandleIntent does
				// nothing for it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The send methods use this manager, so it must be set here before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Lets other classes supply the playlist that expand and save act on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Shared prefix for the action strings; the extra keys use their own fixed prefix.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev731714.app796868.Audio622033.PlaylistManager.";
	}
	
	/**
	 * Built from getPrefix when the class is initialized.
	 */
	public static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";

	
	
}
