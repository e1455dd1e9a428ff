/*
 * Loads, expands and saves playlists on the IntentService worker thread, keeping a status that is
 * stored in shared preferences and reporting each outcome by local broadcast. onHandleIntent
 * switches on the intent action. A load reads a file through a PlaylistLoader and applies an age
 * check. An expand builds a new playlist from the last playlist plus four string-array resources,
 * and can then save it. A save writes the last playlist. Cancel requests are acted on in
 * onStartCommand, which sets flags and loader or expander state that the worker thread checks
 * after each step; the static lastPlaylist is both the output of load and expand and the input of
 * expand and save.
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

public class Audio623430_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; set after a successful load or expansion
	 * or through setLastPlaylist, and read by the expand and save actions.
	 */
	private static Playlist lastPlaylist = null;
	
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * them and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the status last written by setStatus; onDestroy tests it, and the error
	 * and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel request; the load and expand paths test it after their work returns.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any broadcast; the broadcast helpers and onHandleIntent use this
		// field without a null check.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader created by savePlaylist runs while status is SAVING and is left alone here;
		// only a pending or running read is marked cancelled.
		if ((status != PlaylistStatus.SAVING)&&(playlistLoader != null)&&
			((playlistLoader.isPending())||(playlistLoader.isRunning())))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((playlistExpander != null)&&((playlistExpander.isPending())||(playlistExpander.isRunning())))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is acted on here because onStartCommand returns at once, while onHandleIntent
			// takes queued intents one at a time, so a cancel would otherwise wait behind the load
			// or expansion it targets.
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		// A cancel intent is also passed on and queued, so it later reaches onHandleIntent, where
		// that branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Default constructor, required so the system can instantiate the service.
	 */
	public Audio623430_PlaylistManager() {
		super("Audio623430_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent localIntent =
				new Intent(ACTION_LOAD,null, c, Audio623430_PlaylistManager.class);

		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return localIntent;
	}
	
	/**
	 * Load a playlist from a file.  A maxAgeMillisecs above zero rejects files
	 * older than that age as stale.
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so that a cancel arriving during read can mark this loader cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The age is measured from before the open. With maxAge 86,400,000 (one day) and a
				// timestamp 90,000,000 ms old, the file is stale. A timestamp in the future (age <
				// 0) is also stale.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				// A cancel returns without touching status, which stays LOADING; the caller checks
				// for cancellation itself.
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if ((playlistLoader.isCancelled())||(playlistLoader.isFailed()))
					return null;
				long age = now - playlistLoader.timestamp;
				if ((maxAgeMillisecs > 0)&&((age < 0)||(age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Reached only when there is no age limit or the file is recent enough;
				// AudioService is told about the playlist before onHandleIntent sends the loaded
				// broadcast.
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getActionPrefix() { return "com.mivorio.dev731714.app796868.Audio623430.PlaylistManager."; }
	
	// Action name for starting service when loading a playlist
	private static final String ACTION_LOAD =
			"com.mivorio.dev731714.app796868.Audio623430.PlaylistManager.action.LOAD";
	// Action name for starting service when expanding a playlist
	private static final String ACTION_EXPAND =
			"com.mivorio.dev731714.app796868.Audio623430.PlaylistManager.action.EXPAND";
	// Action name for starting service when saving a playlist
	private static final String ACTION_SAVE =
			"com.mivorio.dev731714.app796868.Audio623430.PlaylistManager.action.SAVE";
	// Action name for starting service when cancelling load or expansion
	private static final String ACTION_CANCEL =
			"com.mivorio.dev731714.app796868.Audio623430.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME =
			"com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
			
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS =
			"com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev731714.app796868.Audio623430.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev731714.app796868.Audio623430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_ERROR =
			"com.mivorio.dev731714.app796868.Audio623430.PlaylistManager.broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev731714.app796868.Audio623430.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev731714.app796868.Audio623430.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Reads the stored status, so other components can check the service's state whether or not it
	 * is running; if nothing has been stored, the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper w) {
		final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		SharedPreferences p = w.getSharedPreferences(
				"com.mivorio.dev731714.app796868.Audio623430.PlaylistManager",
				Context.MODE_PRIVATE);
		return ((p == null)||(!p.contains("STATUS")))?
				defaultValue:PlaylistStatus.valueOf(
						p.getString("STATUS", defaultValue.name()));
	}
    /**
     * Updates both the field and the preference; commit writes synchronously, so getStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	saveStatus("STATUS",s);
    }
	private void saveStatus(String tag, PlaylistStatus val) {
		SharedPreferences p = getSharedPreferences("com.mivorio.dev731714.app796868.Audio623430.PlaylistManager",Context.MODE_PRIVATE);
		if (p == null)
			return;
		SharedPreferences.Editor e = p.edit();
		if (e == null)
			return;
		e.putString(tag,val.name());
		e.commit();
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String filename, String plid) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell the kind of failure from the status name, for example ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        if (plid != null)
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, plid);
        localBroadcastManager.sendBroadcast(localIntent);
	}

	private LocalBroadcastManager localBroadcastManager;
	
	static Playlist getLastPlaylist() { return lastPlaylist; }

	static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }

	// Status checks based on the status stored in the shared preferences
	static boolean isExpanding(ContextWrapper w) {
		return getStatus(w) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper w) {
		final PlaylistStatus s = getStatus(w);
		return (s == PlaylistStatus.LOADING)||(s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper w) {
		final PlaylistStatus s = getStatus(w);
		return (s == PlaylistStatus.SAVING)||(s == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a new
	 * loader that wraps the playlist replaces the field; status is SAVING during the write, so
	 * onDestroy does not cancel it.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p == null)||(filename == null)||("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(p);
		if (playlistLoader != null) {
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms;
                // createLoadIntent always sets 0, which turns the check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000);
				if ((filename == null)||("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, because loadPlaylist leaves
					// status at LOADING when cancelled; any cancel replaces that status with
					// CANCELLED_LOADING.
					if ((cancelled)||((playlistLoader != null)&&(playlistLoader.isCancelled()))||
							((playlistExpander != null)&&(playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							// Broadcast the loaded playlist
							if (p != null) {
						        Intent localIntent = new Intent();
						        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // lastPlaylist is set before sending, so a receiver that calls
						        // getLastPlaylist gets this playlist.
						        lastPlaylist = p;
						        localIntent.putExtra(EXTRA_FILENAME, filename);
						        localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						        localBroadcastManager.sendBroadcast(localIntent);
							}
						} else {
					        Intent localIntent = new Intent();
					        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
					        localIntent.putExtra(EXTRA_STATUS, status.name());
					        localIntent.putExtra(EXTRA_FILENAME, filename);
					        localBroadcastManager.sendBroadcast(localIntent);
						}
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expand an already loaded and cataloged playlist

            	Playlist catalog = getLastPlaylist();
            	if (catalog == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}

            	final String plid = catalog.id;
				
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs a filename that is not empty; a missing (null) filename still
				// passes here, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename))&&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
				
				Playlist p = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, catalog.id);
            		return;
            	} else if (catalog != null) {
            		Resources res = getResources();
            		if (res != null) {
            			playlistExpander =
            					new Playlist.PlaylistExpander(catalog.id, catalog.name);
            			if (playlistExpander != null) {
	                		String[] files = res.getStringArray
	                				(filesResId);
	                		String[] titles = res.getStringArray
	                				(titlesResId);
	                		String[] descriptions = res.getStringArray
	                				(descriptionsResId);
	                		String[] trackTypes = res.getStringArray
	                				(trackTypesResId);
	                		playlistExpander.artist = catalog.artist;
	                		playlistExpander.album = catalog.album;
	                		playlistExpander.genre = catalog.genre;
	                		playlistExpander.imageUrl = catalog.imageUrl;

	                		p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            			}
            		}
            	}
            	// Cancellation is tested before success, so a cancelled expander is reported as
            	// CANCELLED_EXPANDING even if p was built.
            	if ((playlistExpander != null)&&(playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, plid);
            	} else if (p != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		// AudioService receives the catalog playlist, while the broadcast below
            		// carries the expanded playlist's id.
            		AudioService.onPlaylistExpanded(catalog);
            		
					if (p != null) {
				        Intent localIntent = new Intent();
				        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Replaces the catalog as lastPlaylist, so a later ACTION_SAVE or
				        // ACTION_EXPAND works on the expanded playlist.
				        lastPlaylist = p;
				        localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
				        localBroadcastManager.sendBroadcast(localIntent);
					}
					// The save runs in this same worker call, so the status goes from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(p,filename);
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, plid);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	
            	// Saves whatever lastPlaylist holds; if nothing has been loaded or expanded it is
            	// null, and savePlaylist reports ERROR_SAVING.
            	savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
        		// Nothing needed here.  See onStartCommand().
            }
        } 
    }
}
