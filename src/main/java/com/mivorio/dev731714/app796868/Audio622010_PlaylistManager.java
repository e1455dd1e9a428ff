/*
 * Runs playlist work on the IntentService's single worker thread: onHandleIntent handles each
 * LOAD, EXPAND or SAVE intent in turn. It reads a playlist from a file through
 * Playlist.PlaylistLoader, builds an expanded playlist from four resource string arrays through
 * Playlist.PlaylistExpander, or writes the current playlist back to a file. Results go into the
 * static loadedPlaylist field and are announced by local broadcasts whose actions share the prefix
 * from getActionPrefix(). Each step records its PlaylistStatus both in the volatile status field
 * and in a private SharedPreferences file, so the static helpers such as isLoading can answer from
 * any context without a service instance. A CANCEL intent is acted on at once in onStartCommand on
 * the main thread; it flags the service and its current loader or expander, and the load and
 * expand paths check those flags once their work returns.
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

public class Audio622010_PlaylistManager extends IntentService {

    // key to string value in shared preferences
    private static final String STATUS_KEY = "STATUS";

    // used to indicate which shared preferences file to save to
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev731714.app796868.Audio622010.PlaylistManager";

    /**
     * Set to true only by onStartCommand on the main thread and read on the worker thread, hence
     * volatile; nothing resets it, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled;

    // used to broadcast results
    private LocalBroadcastManager broadcastManager;

    // playlist is accessible from everywhere in this package
    private static Playlist loadedPlaylist;

    // loader and expander need to be accessible from cancel code
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Each load or save replaces playlistLoader, and each expand replaces playlistExpander, so a
     * cancel always targets the most recent one.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // status is volatile as it is read and written from different threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The system creates the service through this no-argument constructor; the string names the
     * worker thread.
     */
    public Audio622010_PlaylistManager() {
        super("Audio622010_PlaylistManager");
    }

    /**
     * Called on the worker thread for one intent at a time, after onStartCommand has queued it; a
     * null intent is ignored.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails immediately with ERROR_LOADING and never
                // creates a loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // no point broadcasting results if cancelled
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null)
                        broadcastPlaylistLoaded(playlist, filename);
                    else
                        broadcastPlaylistNotLoaded(filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the static loadedPlaylist, so an earlier successful LOAD or a
                // setLoadedPlaylist call is needed; otherwise the result is ERROR_EXPANDING with
                // neither filename nor id.
                final Playlist existingPlaylist = getLoadedPlaylist();
                if (existingPlaylist != null) {
                    final String playlist_id = existingPlaylist.id;
                    Playlist expandedPlaylist;
                    // A missing ID defaults to 0, which Android never assigns to a resource, so
                    // callers must supply all four array IDs.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // Saving is only considered when a non-empty filename came with the intent;
                    // savePlaylist checks the filename again.
                    if (!"".equals(filename))
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // no point expanding if cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, existingPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (existingPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the existing playlist's id, name, artist, album,
                            // genre and image URL; expand receives the arrays in the order files,
                            // titles, descriptions, track types.
                            playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                            if (playlistExpander != null) {
                                playlistExpander.artist = existingPlaylist.artist;
                                playlistExpander.album = existingPlaylist.album;
                                playlistExpander.genre = existingPlaylist.genre;
                                playlistExpander.imageUrl = existingPlaylist.imageUrl;
                                expandedPlaylist = playlistExpander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    } else
                        expandedPlaylist = null;
                    // the expander may have been cancelled while running, so don't save a cancelled playlist
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist_id);
                    } else if (expandedPlaylist != null) {
                        // With save set, the status then moves on to SAVING and ends as SAVED or
                        // ERROR_SAVING, so EXPANDED is only the final status when no save follows.
                        setStatus(PlaylistStatus.EXPANDED);
                        // let AudioService know about the playlist
                        AudioService.onPlaylistExpanded(existingPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist currently holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, not cancelled or failed, and young enough;
     * every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while read is running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the time the read takes is not counted
                // against the file's age.
                final long systemTime = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // only use the file if the loader has not been stopped
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with the default 86400000 ms and a file stamped 3600000 ms before
                    // systemTime, elapsed is 3600000, within the limit, so FRESH; a timestamp
                    // later than systemTime gives a negative elapsed and STALE.
                    final long elapsedMillisecs = systemTime - playlistLoader.timestamp;
                    // a max age of zero or less means no limit, otherwise the elapsed time must be within it
                    if (maxAgeMillisecs <= 0 || (elapsedMillisecs >= 0 && elapsedMillisecs <= maxAgeMillisecs)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // make available to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
     * through a loader wrapped around the playlist and ends in SAVED or ERROR_SAVING, each with
     * its broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets a cancel reach the writer; onDestroy leaves it alone while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    // applies to loading or expanding a playlist
    static boolean isLoading(ContextWrapper com) {
        // expanding also counts as loading
        final PlaylistStatus status = readStatus(com);
        // Reads the shared preferences, not the instance field, so it works from any component in
        // the app.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper com) {
        return readStatus(com) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper com) {
        final PlaylistStatus status = readStatus(com);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every status change goes through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // unless listening for the broadcasts it is only possible to get status from the shared preferences file
        writeStatus(STATUS_KEY, status);
    }

    /**
     * commit() writes synchronously, so the new status is on disk before the worker moves on; only
     * status.name() is ever stored.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences savedValues = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (savedValues != null) {
            final SharedPreferences.Editor spEditor = savedValues.edit();
            if (spEditor != null) {
                spEditor.putString(key, status.name());
                spEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored value stays after the service
     * stops, so this reports the last status written.
     */
    static PlaylistStatus readStatus(ContextWrapper com) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences savedValues = com.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (savedValues != null && savedValues.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name; writeStatus only ever stores enum names.
            status = PlaylistStatus.valueOf(savedValues.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is delivered, so every broadcast method can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // earlier work is still running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf() does not interrupt the current onHandleIntent call; that call ends
                // early only by checking the flags set just above.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // stop a loader that is still busy, unless a playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        // Called last so the loader and expander are already flagged when the base class shuts
        // down the worker.
        super.onDestroy();
    }

    /**
     * Actions
     */

    // ACTIONs which should be invoked by the intent
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Each action is the prefix plus a suffix, for example the prefix followed by "action.EXPAND";
     * getActionPrefix() returns a constant, so it can be used during static initialisation.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // broadcast ACTIONs
    private static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * The broadcast actions follow the same pattern with a "broadcast." suffix, for example the
     * prefix followed by "broadcast.ERROR".
     */
    private static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extras
     */

    // extra keys
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";
    /**
     * Extra keys use their own prefix, which differs from the action prefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS_NAME = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Read as a long in milliseconds; loadPlaylist treats zero or less as no age limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Resource IDs of the string arrays that the expand step reads.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // expand a previously unexpanded playlist or expand and save to a new file
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // called after loading a playlist
    protected void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        // loadedPlaylist is set before sending, so a receiver that calls getLoadedPlaylist on
        // delivery sees the new playlist.
        Intent intent = new Intent();
        intent.setAction(getBroadcastLoaded());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    // called when a playlist has not been loaded
    protected void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getBroadcastNotLoaded());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands at the moment of sending.
        intent.putExtra(EXTRA_STATUS_NAME, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * extra to be absent.
     */
    protected void sendErrorBroadcast(final String filename, final String playlist_id) {
        final Intent intent = new Intent();
        intent.setAction(getBroadcastError());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS_NAME, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(intent);
    }

    protected void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getBroadcastSaved());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    protected void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(getBroadcastExpanded());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the loaded playlist with the expanded one, so a later SAVE writes the expanded
        // version.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    protected static String getBroadcastNotLoaded() {
        return BROADCAST_NOT_LOADED;
    }

    protected static String getBroadcastLoaded() {
        return BROADCAST_LOADED;
    }

    private static String getBroadcastError() {
        return BROADCAST_ERROR;
    }

    public static String getBroadcastSaved() {
        return BROADCAST_SAVED;
    }

    private static String getBroadcastExpanded() {
        return BROADCAST_EXPANDED;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Installing a playlist here lets EXPAND and SAVE run without a prior LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio622010_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Use the following to construct intents for the intent service.
     */

    static Intent buildLoadIntent(Context context, final String filename) {
        // The max age of 0 means the file is accepted whatever its timestamp, unless the read is
        // cancelled or fails.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio622010_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Prefix used for the action and broadcast strings of this service.
     */
    public static String getActionPrefix() {
        // Shared by every action and broadcast string, so a receiver must match the exact
        // resulting value.
        return "com.mivorio.dev731714.app796868.Audio622010.PlaylistManager.";
    }

}
