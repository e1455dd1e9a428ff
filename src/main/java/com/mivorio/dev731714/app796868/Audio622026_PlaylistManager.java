/*
 * Loads, expands and saves one shared Playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts. onHandleIntent sends LOAD to loadPlaylist, builds EXPAND
 * with a Playlist.PlaylistExpander fed from string-array resources, and sends SAVE to
 * savePlaylist. The result lives in the static loadedPlaylist, so EXPAND and SAVE act on whatever
 * the last LOAD, EXPAND or setLoadedPlaylist stored. Each status change is also written to private
 * SharedPreferences, where other components poll it through readStatus and the is* helpers. CANCEL
 * skips the queue in onStartCommand and flags the active loader or expander.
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

public class Audio622026_PlaylistManager extends IntentService {
	
	/**
	 * Prefix shared by the action and broadcast names, and returned by getActionPrefix; the EXTRA_
	 * keys use a separate prefix without the Audio622026 segment.
	 */
	private static final String COM_ANDROMO_DEV731714_APP796868_AUDIO622026_PLAYLIST_MANAGER = "com.mivorio.dev731714.app796868.Audio622026.PlaylistManager.";

	public static final String ACTION_LOAD = COM_ANDROMO_DEV731714_APP796868_AUDIO622026_PLAYLIST_MANAGER + "action.LOAD";
	public static final String ACTION_EXPAND = COM_ANDROMO_DEV731714_APP796868_AUDIO622026_PLAYLIST_MANAGER + "action.EXPAND";
	public static final String ACTION_SAVE = COM_ANDROMO_DEV731714_APP796868_AUDIO622026_PLAYLIST_MANAGER + "action.SAVE";
	public static final String ACTION_CANCEL = COM_ANDROMO_DEV731714_APP796868_AUDIO622026_PLAYLIST_MANAGER + "action.CANCEL";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_ERROR = COM_ANDROMO_DEV731714_APP796868_AUDIO622026_PLAYLIST_MANAGER + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = COM_ANDROMO_DEV731714_APP796868_AUDIO622026_PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = COM_ANDROMO_DEV731714_APP796868_AUDIO622026_PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = COM_ANDROMO_DEV731714_APP796868_AUDIO622026_PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = COM_ANDROMO_DEV731714_APP796868_AUDIO622026_PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";

	private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app796868.Audio622026.PlaylistManager";
	private static final String PREFERENCES_VALUE = "STATUS";

	/**
	 * Static, so it outlives a single service instance for as long as the process lives, and
	 * callers reach it through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread; once cancelled is set it stays true for the rest
	 * of this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio622026_PlaylistManager() {
		super("Audio622026_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so CANCEL reaches a loader or expander
		// that is busy on the worker; the intent is still passed to super and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service means intents still waiting in the queue are not handled,
				// while the request already running sees the flags set above.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the maximum age is 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default to one day							
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// The expander check can match one left over from an earlier EXPAND in this
					// instance, not only the load just run.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(Audio622026_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that a receiver calling
							// getLoadedPlaylist sees the new playlist.
							loadedPlaylist = playlist;		
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						} else {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(Audio622026_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// By this point loadPlaylist has set STALE, NOT_FOUND or
							// ERROR_LOADING, which tells the receiver why no playlist came back.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = loadedPlaylist;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// Missing resource extras come through as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test. If saving is requested, savePlaylist then
					// rejects the null name and sends an ERROR_SAVING broadcast.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) { 
						final Resources resources = getResources();
						if (resources != null) { 
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.artist = sourcePlaylist.artist;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.album = sourcePlaylist.album;
								expander.genre = sourcePlaylist.genre;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins even if a playlist was built, and only the
					// error broadcast is sent.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return; // don't send another broadcast
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before loadedPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(Audio622026_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
						// The save runs after the expanded broadcast and sends its own saved or
						// error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The save acts on whatever playlist is shared at this moment; if none is loaded,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Request handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the file reads without failure and is fresh enough; in every
	 * other case it returns null and leaves the reason in status. A cancelled read leaves status
	 * at LOADING, and the caller detects it through loader.isCancelled().
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before read() so that time spent loading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						// loaded
						final long fileAge = now - loader.timestamp;
						// A max age of zero or less accepts any age, which createLoadIntent relies
						// on. With a max age of 86,400,000 and a timestamp 90,000,000 ms before
						// now, the file is STALE. A timestamp later than now gives a negative age,
						// which is also STALE unless the max age is zero or less.
						if (maxAgeMillisecs <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillisecs)) {
							playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with a loader that wraps the playlist, so a CANCEL arriving during
	 * the write targets this loader.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		if (playlistToSave != null && !"".equals(filename) && filename != null) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.write(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Each failure path ends here: a null playlist, an empty or null filename, or a failed
		// write each produce exactly one ERROR_SAVING broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	public static String getActionPrefix() {
		return COM_ANDROMO_DEV731714_APP796868_AUDIO622026_PLAYLIST_MANAGER;
	}
	
	/**
	 * Updates the in-memory status used in broadcasts and persists it. commit() writes
	 * synchronously on the worker thread, so other components reading the preferences see the
	 * change right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        storeStatus(PREFERENCES_VALUE, status);
	}

    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {                                
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
	
	/**
	 * Returns UNKNOWN when no status has been stored yet in these preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_VALUE)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_VALUE, PlaylistStatus.UNKNOWN.name()));
            }
        }        		
        return result;
	}
	
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
        	result = true;
        }
        return result;
    }
    
    /**
     * EXPANDING also counts as loading here, so a caller treats an expansion as a load still in
     * progress.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
        	result = true;
        }
        return result;
	}
	
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
        	result = true;
        }
        return result;
	}
	
	/**
	 * The STATUS extra carries the latest value from setStatus, so callers must set the status
	 * before this runs. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio622026_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio622026_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING so that a write in progress is not cut short.
		// Pending or running loads and expansions are marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;				
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio622026_PlaylistManager.ACTION_LOAD, null, context, Audio622026_PlaylistManager.class);		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
}
