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
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. The status
 * is also written to shared preferences, so the static helpers can read it without a service
 * instance.
 */
public class Audio622014_PlaylistManager extends IntentService {

    /** prefixes for actions, broadcasts, extras and preferences */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev731714.app796868.";
	/**
	 * The action prefix adds "Audio622014." but the extra prefix does not, so receivers must use
	 * these exact strings.
	 */
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "Audio622014.PlaylistManager.";
	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";
	
    // actions that can be sent to PlaylistManager
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";		
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";    
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // extras of the intents
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
	// keys for values kept in preferences
    private static final String PREFERENCES_NAME = PACKAGE_PREFIX + "Audio622014.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";
 
    // broadcasts
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";    
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";


    /** the playlistLoader preparing the current playlist */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /** expander unpacking the playlist for further usage */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /** the current status of PlaylistManager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** the current playlist */
    private static Playlist currentPlaylist = null;
    /** whether it was requested to terminate running operations */
    private volatile boolean cancelled = false;    

    /** the local broadcast manager for sending messages */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name is used for the worker thread.
     */
    public Audio622014_PlaylistManager() {
        super("Audio622014_PlaylistManager");
    }
 
    /** 
     * generate a playlist load intent without an age limit
     * @param context     context to be used
     * @param filename    filename of the playlist file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means only this service receives the intent.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio622014_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of zero disables the age check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /** load a playlist from the given file
     *  @param filename the filename to use
     *  @param maxAgeMillis the maximum age of the playlist in milliseconds or zero
     *  @return the loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        try {
            playlistLoader = new Playlist.PlaylistLoader();
            if (playlistLoader != null) {
            	// Taken before loading, so time spent loading does not add to the measured age.
            	long current = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // On a cancelled load the status is left as it was and null is returned, so the
                // caller decides what to report. A failed load sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                	// check the age of the loaded data
                	long age = current - playlistLoader.timestamp;
                	// A negative age means the stored timestamp lies ahead of the clock. For
                	// example, with a limit of 86,400,000 ms (one day), a file 90,000,000 ms old
                	// becomes STALE and null is returned.
                	if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                		setStatus(PlaylistStatus.STALE);
                	} else {
                        // build the playlist from the loaded data
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only reached with a fresh, built playlist.
                        AudioService.onPlaylistLoaded(result);
                	}
                } else if (!playlistLoader.isCancelled()) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException f) {
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
 
    /** read PlaylistManager's last known status 
     * @return current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_STATUS)) {
                // Stored values must remain valid constant names, because valueOf throws on an
                // unknown name.
                result = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Return the constant prefix for actions and broadcasts
     * @return constant prefix string
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** set current playlist */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}
    	

    /** save playlist to given filename */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) { 
            setStatus(PlaylistStatus.SAVING);
            
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Skips the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** set current status and store it in preferences */
    private void setStatus(PlaylistStatus newStatus) {
        // Kept in memory for broadcastError and onDestroy, and persisted for readStatus.
        status = newStatus;
        writeStatus(PREFERENCES_STATUS, newStatus);
    }

    /** send playlist saved notifications to possible observers */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

    /** write a status to preferences under the given key */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, value.name());
                // commit blocks until written, which this class only does from the worker thread.
                prefsEdit.commit();
            }
        }
    }

    /** send error broadcast to possible observers */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the last status set, so receivers can tell the reason for the error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	/** get the current playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /** get whether it is currently still working on expanding the playlist */
    static boolean isExpanding(ContextWrapper context) {
    	// These helpers read the persisted status, so a service stopped in the middle of work
    	// leaves LOADING or EXPANDING behind.
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /** get whether it is currently still working on loading or expanding the playlist */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** get whether it is currently still working on saving or expanding the playlist */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel running work, unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is only cancelled while it is preparing or expanding.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // set state before the processor even gets running
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms applies only when the extra
                // is absent. createLoadIntent always puts 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation is checked before the result, so a playlist finished just
                	// before a cancel is not published. The loader and expander fields keep their
                	// values across intents.
                	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                	} else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Static, so the playlist outlives this service and getCurrentPlaylist
                            // serves other components in the same process.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                	} else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                	}
                } else {
                    // Reached when the filename is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // set state before the processor even gets running
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // resource ids of the arrays used to expand the playlist
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here. A null one reaches savePlaylist,
                    // which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist resultPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
            				// A new expander per request, so onDestroy and CANCEL reach the one
            				// that is running.
            				playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            				if (playlistExpander != null) {
                        		// load arrays from resource file
                        		String[] files = resources.getStringArray(filesResID);
                        		String[] titles = resources.getStringArray(titlesResID);
                        		String[] descriptions = resources.getStringArray(descriptionsResID);
                        		String[] trackTypes = resources.getStringArray(trackTypesResID);

                        		// expand the loaded playlist
                        		playlistExpander.artist = playlist.artist;
                        		playlistExpander.genre = playlist.genre;
                        		playlistExpander.album = playlist.album;
                        		playlistExpander.imageUrl = playlist.imageUrl;
                        		resultPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            				}
                        }
                    }
                    // stop here if the expansion was cancelled
                    if (playlistExpander != null && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the playlist as loaded, not resultPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (resultPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so a failed expansion keeps the loaded
                            // playlist current.
                            currentPlaylist = resultPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        
                        // Runs after the EXPANDED broadcast, so receivers see that broadcast
                        // before SAVED or the error.
                        if (saveAfterExpanding) {
                            // save expanded playlist
                            savePlaylist(resultPlaylist, filename);
                        }
                    } else {
                        // set error status if anything fails
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // set state before saving
                setStatus(PlaylistStatus.SAVING);
                                
                // Saves whatever playlist is current now. A null playlist leads to ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                // the filename to save the playlist into
                final String filename = (intent.getStringExtra(EXTRA_FILENAME));
                
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued. CANCEL must act here, because a queued
	 * CANCEL would only reach onHandleIntent after the running work ends.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// Never reset, so it holds for the rest of this service instance.
            	cancelled = true;
                // stop running work
                if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
                // Leads to onDestroy, which cancels any loader or expander still running.
                stopSelf();
            }
        }
        
		// Also queues CANCEL for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
