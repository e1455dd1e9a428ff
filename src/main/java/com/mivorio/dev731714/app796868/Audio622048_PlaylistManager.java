/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * outcome through local broadcasts. Progress is mirrored as a status name in a private
 * SharedPreferences file, so other components can poll it through the static query helpers. Load
 * reads a file, rejects it if it is too old, and publishes it as the shared static current
 * playlist. Expand builds a new playlist from four string-array resources and can then save it,
 * while save writes the current playlist. Cancel intents are caught in onStartCommand on the main
 * thread, which sets a flag and cancels any active loader or expander that the queued work later
 * checks.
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

public class Audio622048_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance in the process; set only by a successful
     * load or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * onStartCommand read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so the main-thread cancel paths can reach whichever loader
     * or expander the worker is using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent in onStartCommand; the load path checks it after reading, the
     * expand path before touching resources.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio622048_PlaylistManager() {
        super("Audio622048_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio622048_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness test in loadPlaylist, unlike the one-day default
        // used when the extra is missing.
        long maxAge = 0;
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return i;
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAge) { // load the playlist file unless it is stale
        Playlist playlist = null;
        // Published to the field before reading so a cancel arriving mid-read can mark this loader
        // CANCELLED.
        Playlist.PlaylistLoader loader = playlistLoader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                playlistLoader.read(this, playlistFilename);
                // A loader that was cancelled but not failed sets no status here; onHandleIntent
                // then records CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // The load start time is taken before read() runs, so the time spent loading
                    // does not count toward the age.
                    long age = loadStartTime - playlistLoader.timestamp;
                    // Worked example: maxAge 86400000 and a timestamp 25 hours before the start
                    // gives age 90000000, which is stale; a future timestamp gives a negative age,
                    // also stale; maxAge 0 is never stale.
                    boolean stale = (maxAge > 0) && ((age < 0) || (age > maxAge));
                    if (!stale) {
                        // Only a fresh file is converted and handed to AudioService; a stale one
                        // returns null, so the caller broadcasts NOT_LOADED carrying STALE.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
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

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename reports ERROR_SAVING without touching the
        // file system.
        if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces any previous loader with one built from the playlist for writing; onDestroy
        // leaves it alone while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, playlistFilename);
            // SAVED is recorded only after write returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(playlistFilename);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(playlistFilename, null);
        }
    }

    /**
     * Writes both the in-memory field and the stored preference; the static query methods read
     * only the preference.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * True for LOADING and for EXPANDING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True for SAVING and for EXPANDING, but not for LOADING.
     */
    static boolean isBusy(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    private void sendPlaylistSavedBroadcast(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell the cause apart; filename and id
     * extras are added only when non-null.
     */
    private void sendErrorBroadcast(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the worker moves to its
     * next step.
     */
    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String ACTION_BASE = "com.mivorio.dev731714.app796868.Audio622048.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String EXTRA_BASE = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    /**
     * Broadcast actions extend ACTION_BASE, so every action and broadcast name starts with the
     * prefix that getActionPrefix returns.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev731714.app796868.Audio622048.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // one day

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) { // stop the loader unless a save is in progress
            // The loader is stopped by setting its state directly, while the expander is stopped
            // through cancel().
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to onHandleIntent one at a time, so load, expand and save
        // never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before validation, so a bad filename still goes from LOADING
                // to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((playlistFilename == null) || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(playlistFilename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(playlistFilename, maxPlaylistAge);

                // Checked even when a playlist came back; a cancelled result is dropped and
                // currentPlaylist stays unchanged, although loadPlaylist has already notified
                // AudioService.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(playlistFilename, null);
                    return;
                }
                if (newPlaylist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken as a local snapshot so a later setCurrentPlaylist call does not change the
                // source partway through expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // All four ids must be supplied; 0 is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(newFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else { // normal completion
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    String[] audioFiles = res.getStringArray(filesResId);
                                    String[] trackTitles = res.getStringArray(titlesResId);
                                    String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Album metadata is copied from the source playlist; id and
                                    // name come through the constructor.
                                    playlistExpander.album = playlist.album;
                                    playlistExpander.artist = playlist.artist;
                                    playlistExpander.genre = playlist.genre;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    newPlaylist = playlistExpander.expand(audioFiles, trackTitles, trackDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Expander cancellation takes precedence over a null result, so a cancelled
                    // expansion reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else { // succeeded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist object, not the newly built
                        // one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast and before any
                            // save, so save-after-expanding writes the expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread, so the status moves from EXPANDED
                            // through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, newFilename);
                        }
                    }
                } else { // playlist is null
                    // With no current playlist there is no id, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                savePlaylist(playlist, newFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by the flag set in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a long load or expand is still running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the system to stop the service; when onDestroy runs, it again cancels any
            // loader or expander still pending or running.
            stopSelf();
        }
        // The super call queues the intent for onHandleIntent, where a cancel action does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }
}
