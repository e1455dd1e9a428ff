/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time, and reports each outcome as a local broadcast. onHandleIntent picks the work by action:
 * LOAD reads a file through loadPlaylist, EXPAND builds a fuller playlist from four string-array
 * resources, and SAVE writes the current playlist through savePlaylist. Every step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so other components can
 * poll it through the static getStatus helpers. The static currentPlaylist links requests: LOAD
 * and EXPAND replace it, while EXPAND and SAVE read it, so they need an earlier successful LOAD or
 * a setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main thread, which sets
 * flags that the worker checks.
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

public class Audio622119_PlaylistManager extends IntentService {

    public Audio622119_PlaylistManager() {
        super("Audio622119_PlaylistManager");
    }

    /**
     * The trailing dot matters: dropping the last character of this prefix gives the
     * SharedPreferences file name shared by getStatus and saveStatusPref. Extras use the separate
     * EXTRA_PREFIX, so receivers must read extras by these constants, not by rebuilding names from
     * the action prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622119.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";

    public static final String ACTION_CANCEL                    = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND                    = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD                      = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE                      = ACTION_PREFIX + "action.SAVE";
    public static final String EXTRA_FILES_RES_ID               = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME                   = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                     = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID                = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS          = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_ERROR                  = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED         = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.PlaylistExpander  expander;
    private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager               broadcastManager;
    /**
     * Set only in onStartCommand, and it stays true for the life of this service instance, so each
     * later LOAD or EXPAND on the same instance is reported as cancelled.
     */
    private volatile boolean                    cancelled;
    /**
     * Static so the playlist outlives the service instance, which is destroyed and recreated
     * between bursts of requests.
     */
    private static Playlist                     currentPlaylist;

    /**
     * Passing a max age of 0 turns off the staleness check in loadPlaylist, which only runs when
     * the age limit is above zero. Without this extra onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio622119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel
     * without an exception leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The clock is read before the file, so the age is measured from the start of the
                // read.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long modified = loader.timestamp;
                    long age = now - modified;
                    // Example with the one-day default of 86,400,000 ms: a file stamped two hours
                    // ago has age 7,200,000 and loads as FRESH, while one stamped two days ago is
                    // STALE. A negative age means a timestamp in the future and is also treated as
                    // STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the new playlist here, before onHandleIntent stores it
                    // as current and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance and returns the last value saved, even from an earlier run.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
     * constant name; saveStatusPref only ever stores names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and ends in
        // ERROR_SAVING with an error broadcast, whose filename extra is left out when null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // On success the method returns here so the error status and broadcast at the
                    // end are not sent.
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    // fall through to status = ERROR_SAVING below
                }
            }
            else {
                // if loader == null, don't change the status
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first because broadcastError and the not-loaded broadcast read it right
     * after this call.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // save the status in a shared preference for retrieval by other activities
        saveStatusPref("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reason sent is whatever status was set just before, so every caller sets the failure
        // status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The three is-helpers below all read the persisted status through getStatus, not the
     * in-memory field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // broadcastManager is ready before any intent is handled; every broadcast method depends
        // on it.
        super.onCreate();
        // Get a handle (singleton) to the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // make sure that a loader and expander are cancelled
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intent is a request to start the service.

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a one-day limit: 1000*60*60*24 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three signals turns the result into CANCELLED_LOADING, even when a
                    // playlist was read, so no PLAYLIST_LOADED broadcast follows a cancel.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            // save the loaded playlist as the current playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // A null result without a cancel is reported as PLAYLIST_NOT_LOADED rather
                        // than ERROR, carrying the reason from loadPlaylist.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Reached only when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is current; without one it fails at once
                // with ERROR_EXPANDING.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = unexpandedPlaylist.id;
                // The four ids must name string-array resources; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, and 0 is the value
                // used when an extra is missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since "".equals(null) is false, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                }
                else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A fresh expander per request, carrying over the metadata the resource
                        // arrays do not supply.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (expander != null) {
                            String filesArray[], titlesArray[], descriptionsArray[], trackTypesArray[];
                            filesArray = resources.getStringArray(filesResId);
                            titlesArray = resources.getStringArray(titlesResId);
                            descriptionsArray = resources.getStringArray(descriptionsResId);
                            trackTypesArray = resources.getStringArray(trackTypesResId);
                            expander.artist = unexpandedPlaylist.artist;
                            expander.album = unexpandedPlaylist.album;
                            expander.imageUrl = unexpandedPlaylist.imageUrl;
                            expander.genre = unexpandedPlaylist.genre;
                            expandedPlaylist = expander.expand(
                                filesArray,
                                titlesArray,
                                descriptionsArray,
                                trackTypesArray).build();
                        }
                    }
                }
                // Cancellation is checked after expansion returns, so a cancel during expand wins
                // over any result it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the unexpanded playlist, before the expanded one
                    // replaces it as current.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    // save the expanded playlist as the current playlist
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The save sends its own PLAYLIST_SAVED or ERROR broadcast after
                        // PLAYLIST_EXPANDED, and moves the status on from EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first covers the early
                // exits where it would go straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    // called on the main thread for each start request, before the intent is queued
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check to see if it's a request to cancel the current activity
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL acts here, on the main thread before queuing, so it reaches a request the
            // worker is still busy with; queued CANCEL intents then do nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stop myself
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent on the worker thread, CANCEL intents
        // included.
        return super.onStartCommand(intent, flags, startId);
    }
}
