/*
 * Runs playlist loading, expansion and saving on an IntentService worker queue, one request intent
 * at a time, and reports each outcome to in-app receivers through local broadcasts. A load reads a
 * file through Playlist.PlaylistLoader. An expand builds a larger playlist from four string-array
 * resources with Playlist.PlaylistExpander. A save writes the static current playlist back through
 * a new loader. Each step records a PlaylistStatus both in a field and in shared preferences, so
 * static helpers can query progress without a service instance. Cancel intents are acted on in
 * onStartCommand, ahead of the queue, by flagging running work as cancelled.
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

public class Audio622019_PlaylistManager extends IntentService {
	/**
	 * Last status set by setStatus. It is volatile because onHandleIntent writes it on the worker
	 * thread while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so every later load or expand
	 * handled by this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;   
	private static final String LOAD_ACTION = "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.action.LOAD";

    /**
     * Loader for the current read or write, replaced for each operation; onStartCommand and
     * onDestroy reach it through this field to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so it outlives the service instance. It is set after an uncancelled load or expand,
	 * or through setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist; // Current playlist 

	private static final String SAVE_ACTION = "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.action.CANCEL";
	private static final String EXPAND_ACTION = "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.action.EXPAND";
	
    
	public static final String STATUS_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILES_RES_ID_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILENAME_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";    
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  
    public static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
    public static final String PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 
    public static final String PLAYLIST_ERROR = "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.broadcast.ERROR"; 

    public Audio622019_PlaylistManager() {
		super("Audio622019_PlaylistManager");
	}

    /**
     * Prefix shared by every action and broadcast string here, but not by the extra keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio622019.PlaylistManager.";
    }
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets the 86400000 ms default in onHandleIntent.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, packageContext,
                Audio622019_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error. On cancel the
     * status is left as it was (LOADING when called from onHandleIntent).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;
    	
        this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return p;
		}

		try {
		    // Age is measured from the moment before the read starts.
		    long now = System.currentTimeMillis();
			this.loader.read(this, filename);
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return p;
            } else {
                // Example: a timestamp 5000 ms before now with maxAgeMilliSecs 3000 gives an age
                // of 5000, which is STALE. A timestamp later than now gives a negative age, which
                // is also STALE. With maxAgeMilliSecs 0 the check is skipped.
                long playlistAge = now - this.loader.timestamp;
                if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }
                p = this.loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before the caller's cancel check, so it can hear of a
                // playlist that onHandleIntent then reports as cancelled.
                AudioService.onPlaylistLoaded(p);
            }
		} catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}

        return p;
	}

    /**
     * Writes p through a new loader and reports SAVED or ERROR_SAVING by broadcast. A null
     * playlist or a null or empty filename fails at once with ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Status is already SAVING while this writer is the loader, so onDestroy leaves this
            // write alone.
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.write(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Every status change goes through here, keeping the field and the persisted copy in step so
     * the static getStatus helpers see it from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    private void saveStatus(String statusName, PlaylistStatus pstatus) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622019.PlaylistManager", Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putString(statusName, pstatus.name());

        // commit writes synchronously, so the status is stored before any broadcast that follows.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All errors share one action, so receivers tell the kind of error apart by this status
        // name.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads only the persisted status, so it works without a running service. It returns UNKNOWN
     * when preferences are unavailable or nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622019.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            pStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            return pStatus;
        }
        return pStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus pStatus = getStatus(contextWrapper);
        return pStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus pStatus = getStatus(contextWrapper);
        return (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus pStatus = getStatus(contextWrapper);
        return (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a loader or expander that is still pending or running when the service goes away. A
     * loader is skipped while status is SAVING, so a write in progress is not cut off.
     */
    @Override
    public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.loader != null ) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null ) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMilliSecs);
                    // The cancel flags are checked before the result, so even a loaded playlist is
                    // dropped and reported as CANCELLED_LOADING. This includes an expander
                    // cancelled during an earlier intent, since that field persists.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status can only be STALE, NOT_FOUND or ERROR_LOADING, because a
                        // cancelled loader is caught by the branch above.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
			} else if (EXPAND_ACTION.equals(action)) {
                // Expansion works on the static current playlist, so one must have been loaded or
                // set beforehand.
                setStatus(PlaylistStatus.EXPANDING);
				String pId = null;
				Playlist p = getCurrentPlaylist();
				if (p != null) {
					pId = p.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;				
				}

				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null filename still gives true when the flag is set. savePlaylist then rejects
                // it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
				
				Playlist expanded = null;
				if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						this.playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
						if (this.playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The original playlist's album, artist, genre and image are copied so
							// the built playlist carries them too.
							this.playlistExpander.album = p.album;
							this.playlistExpander.artist = p.artist;
                            this.playlistExpander.genre = p.genre;
                            this.playlistExpander.imageUrl = p.imageUrl;
                            expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand wins over its result, and the expanded
				// playlist is not made current.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pId);
                    return;
				} else if (expanded != null ) {
                    setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(p);
                    if (expanded != null ) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pId);
                    return;
                }
				// The save runs only after EXPANDED has been broadcast and the expanded playlist
				// made current, so receivers hear of the expansion before the save result.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else if (SAVE_ACTION.equals(action)) {
                // SAVE writes whatever is current, which after an EXPAND is the expanded playlist.
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				Playlist p = getCurrentPlaylist();
				savePlaylist(p, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
	 * reaches a load or expand that is busy on the worker thread. The cancel intent is still
	 * passed to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
}
