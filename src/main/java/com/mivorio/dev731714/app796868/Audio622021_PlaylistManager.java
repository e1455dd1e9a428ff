/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes a
 * playlist back to a file. Results flow through the static loadedPlaylist, which a successful LOAD
 * sets, EXPAND reads and then replaces, and SAVE writes out, so EXPAND and SAVE need an earlier
 * load or a setLoadedPlaylist call. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, where the static readStatus helpers let other components poll it. Outcomes
 * are reported as local broadcasts. A CANCEL intent is handled in onStartCommand, off the worker
 * thread, through volatile flags that the worker checks.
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

public class Audio622021_PlaylistManager extends IntentService {
    /**
     * Key of the single status entry inside the PREFS_NAME preferences file.
     */
    private static final String STATUS_PREF_NAME = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622021.PlaylistManager";

    /**
     * Static, so it outlives one service instance and is shared by every intent handled in this
     * process.
     */
    private static Playlist loadedPlaylist = null;

    // Actions for this service
    private static final String ACTION_LOAD ="com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.action.LOAD";
    /**
     * Each action string starts with the value returned by getActionPrefix().
     */
    private static final String ACTION_EXPAND ="com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE ="com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL ="com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.action.CANCEL";

    // Extras for this service
    private static final String EXTRA_FILENAME ="com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    /**
     * Value is in milliseconds; zero or less turns the staleness check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE ="com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING ="com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name(), not the enum itself.
     */
    private static final String EXTRA_STATUS ="com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID ="com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";

    //Broadcasts for this service
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate, before any intent is handled, and used by every broadcast.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Serves as a reader in loadPlaylist and as a writer in savePlaylist; each call replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset once set, so any LOAD or EXPAND that this instance handles after a cancel takes
     * the cancelled branch.
     */
    private volatile boolean cancelled;

    public Audio622021_PlaylistManager() {
        super("Audio622021_PlaylistManager");
    }

    /**
     * Convenience method for creating the intents to load a playlist.
     * @param context - An android Context
     * @param filename - The name of the playlist file to load.
     * @return the Intent used to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622021_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero max age means the loaded file is accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Convenience method for reading playlist manager status
     * @param contextWrapper - A wrapped android Context
     * @return - status of playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the preferences file or the status key is absent.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(STATUS_PREF_NAME)) {
                String statusString = prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // constant name.
                returnValue = PlaylistStatus.valueOf(statusString);
            }
        }
        return returnValue;
    }

    /**
     * Convenience method for determining if the playlist manager is expanding a playlist.
     * @param contextWrapper - A wrapped android Context.
     * @return - true if the playlist manager is expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, not the live field, so it works from other components and
        // reports the last value written, even after the service has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving too, since an expand can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method for defining the common action name prefix used by all the
     * playlist manager actions; one of which needs to be specified when starting the
     * playlist manager service.
     * @return - the common action name prefix used by all the playlist manager actions.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio622021.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is a writer, so it is not marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancels by setting the state field directly; the expander below has a cancel()
                // method instead.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms (24 × 60 × 60 × 1000, one day);
                // createLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A null or empty name ends with ERROR_LOADING; broadcastError leaves a null
                // filename out of the intent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals discards the result, even though
                    // loadPlaylist may already have set FRESH and notified AudioService.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Send broadcast
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared slot is updated only when a load succeeds and was not
                                // cancelled.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            //Playlist could not be loaded.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is whatever loadPlaylist left. That is STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared slot, so a later replacement does not affect this
                // expand.
                playlist = loadedPlaylist;
                String loadedPlaylistId = null;
                Playlist expandedPlaylist = null;
                if(playlist != null) {
                    loadedPlaylistId = playlist.id;
                    // A missing extra yields id 0, which is not a valid resource id for
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename leaves it on, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so an early cancel costs nothing.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while expand() runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the playlist metadata so the built playlist keeps it.
                                expander.genre = playlist.genre;
                                expander.imageUrl = playlist.imageUrl;
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                // The four arrays are passed positionally; files, titles,
                                // descriptions and track types are matched by index inside the
                                // expander.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a result that was already built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the playlist as loaded, before loadedPlaylist is swapped for
                        // the expanded one below.
                        AudioService.onPlaylistExpanded(playlist);
                        // Send broadcast
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, moving status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // No playlist in the shared slot, so there is neither a filename nor an id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The local variable shadows the static field of the same name.
                Playlist loadedPlaylist = Audio622021_PlaylistManager.loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null playlist or a missing filename is reported as ERROR_SAVING by
                // savePlaylist.
                savePlaylist(loadedPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel acts at once instead
        // of waiting behind the work it means to stop.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Leads to onDestroy, which cancels again any loader or expander still pending or
                // running.
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included; in onHandleIntent CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist returnValue = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before read(), so the time spent reading does not add to the age.
                long timeNow = System.currentTimeMillis();
                loader.read(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    // Example: timeNow 100000000 and timestamp 10000000 give an age of 90000000,
                    // which is over 86400000, so the playlist is STALE; a timestamp in the future
                    // gives a negative age and is stale too.
                    long ageMillisecs = timeNow - loader.timestamp;
                    if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // A stale playlist is not converted, so the caller gets null.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        returnValue = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(returnValue);
                    }
                } else if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnValue;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader used for writing and replaces the field, so a
            // cancel from onStartCommand then reaches this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error reporting below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException from write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field, which broadcasts read, in step with the preferences entry, which the static
     * readers use.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_PREF_NAME, newStatus);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(name, value.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // status once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at call time, so callers set the status before broadcasting.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename !=  null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //Accessors
    /**
     * convenience method for getting the loaded playlist
     * @return the loaded playlist; null if there is no loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        // Null until a load, expand or setLoadedPlaylist has stored one in this process.
        return loadedPlaylist;
    }
}
