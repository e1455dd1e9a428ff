/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread. It records each
 * stage's status both in a volatile field and in private SharedPreferences, so the static helpers
 * can query it from other components. onHandleIntent dispatches on action strings built from
 * getActionPrefix: LOAD goes through loadPlaylist; EXPAND builds a new playlist from the static
 * currentPlaylist plus four string-array resources and may then call savePlaylist; SAVE writes the
 * current playlist. Results go out as local broadcasts. CANCEL is acted on in onStartCommand on
 * the main thread, which sets flags that the queued worker code checks afterwards.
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

public class Audio621956_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread. Nothing here sets it back to false, so once set it stays set for this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a service instance. EXPAND and SAVE work on whatever LOAD, EXPAND or
	 * setCurrentPlaylist stored last, and it is null until one of them runs.
	 */
	private static Playlist currentPlaylist;
	
	public Audio621956_PlaylistManager() {
		super("Audio621956_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio621956_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
    	// A max age of 0 turns off the staleness test in loadPlaylist, so intents from here always
    	// accept the file whatever its age; the one-day default in onHandleIntent applies only
    	// when this extra is absent.
    	intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
	}
    
	/**
	 * Returns a playlist only when the file reads without cancellation or failure and passes the
	 * age test, and notifies AudioService in that case. Otherwise it returns null, with status
	 * explaining why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long lastModified;
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled open returns null and leaves status as the caller set it, usually
				// LOADING; a failed one sets ERROR_LOADING.
				if (!(loader.isCancelled() || loader.isFailed())) {
					lastModified = loader.timestamp;
					// Example: maxAge 86400000 (one day) and a timestamp 25 hours old give
					// 90000000 > 86400000, so the file is stale. A timestamp in the future makes
					// the difference negative and also counts as stale.
					boolean stale = maxAgeMillisecs > 0 && ((now - lastModified) < 0 || (now - lastModified) > maxAgeMillisecs);
					if (!stale) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	        } catch (FileNotFoundException fnfe) {
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}
    
    /**
     * Reads the persisted value rather than the instance field, so it works from any context even
     * when no service instance exists. It returns UNKNOWN when the key is absent, and valueOf
     * throws if the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
    	return status;
    }

	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796868.Audio621956.PlaylistManager.";
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio621956_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast.
     * Otherwise the playlist is wrapped in a new loader that replaces the loader field, so
     * cancellation and onDestroy then see the writer.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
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
    }
	
	/**
	 * Keeps the field and the preference in step; persistStatus uses commit, which writes
	 * synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio621956.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}
    /**
     * The STATUS extra is the current field value, so callers set status first. FILENAME and
     * PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so they work only after onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so destroying the service does not mark
		// a write in progress as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			
			// LOADING is set before the read so that isLoading reports it while the file is being
			// read.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load because onStartCommand may have set cancelled or
					// cancelled the loader meanwhile. A cancelled run reports CANCELLED_LOADING
					// even if a playlist came back, though loadPlaylist may already have notified
					// AudioService.
					if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only by a successful load that was
								// not cancelled.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
	            			Intent broadcast = new Intent();
	            			broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            			// Carries the status loadPlaylist left: STALE, NOT_FOUND
	            			// or ERROR_LOADING.
	            			broadcast.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
	            			broadcast.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
	        				broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				String playlistId = null;
				Resources resources = null;
				String[] files = null;
				String[] titles = null;
				String[] annotations = null;
				String[] types = null;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// the playlist as it was before expanding
					Playlist sourcePlaylist = playlist;
					playlistId = playlist.id;
					// Each id goes straight to getStringArray, and expand receives the four arrays
					// together.
					int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
					int annotationsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
					// An empty filename disables the save. A missing (null) filename does not, and
					// then savePlaylist rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// This early check returns before any resources are read or an expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								annotations = resources.getStringArray(annotationsResId);
								types = resources.getStringArray(typesResId);
								// Copies the repeat and shuffle modes, artist and image so the
								// expanded playlist keeps them.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.repeatMode = playlist.repeatMode;
								currentExpander.artist = playlist.artist;
								currentExpander.shuffleMode = playlist.shuffleMode;
								currentExpander.imageUrl = playlist.imageUrl;
								// expand builds a new Playlist and leaves sourcePlaylist
								// unchanged.
								playlist = currentExpander.expand(files, titles, annotations, types).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancelled expander gives CANCELLED_EXPANDING even when expand produced a
					// playlist.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expanding, while
							// currentPlaylist and the broadcast get the expanded one.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
		        				broadcast.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
			        		// Saving runs after EXPANDED is set and broadcast, so status then
			        		// moves on to SAVING and SAVED or ERROR_SAVING.
			        		if (saveAfterExpanding) {
			        			savePlaylist(playlist, filename);
			        		}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
