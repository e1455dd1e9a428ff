/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome as a
 * local broadcast, and keeps the latest status name in shared preferences. onHandleIntent
 * dispatches by action. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND
 * builds a new playlist from the static currentPlaylist plus four string-array resources, then may
 * save it. SAVE writes currentPlaylist. Cancel intents are handled first in onStartCommand, which
 * sets flags the worker checks, and the static helpers read the stored status so other components
 * can tell whether work is under way.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622418_PlaylistManager extends IntentService {

    /**
     * Shared prefix for the action strings and, through BROADCAST_BASE, the broadcast actions;
     * getActionPrefix hands it to callers that need to match them.
     */
    private static final String ACTION_BASE = "com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.";

    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

    /**
     * Name of the SharedPreferences file whose single STATUS_KEY entry holds the status, written
     * by storeStatus and read by readStatus.
     */
    private static final String STATUS_PREFIX = "com.mivorio.dev731714.app796868.Audio622418.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    // Last loaded or expanded playlist
    private static Playlist currentPlaylist;

    // Condition / flag for telling the service to cancel any loading / expanding
    private volatile boolean cancelled;

    // Class to assist with loading and saving the current / specified playlist
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Volatile, like the other state fields, because onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the worker thread and may be using these objects.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Status of the last load / expand / save operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local manager for sending broadcast intents within the application
    private LocalBroadcastManager broadcastManager;

    public Audio622418_PlaylistManager() {
        super("Audio622418_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept a file of any age, unlike the one-day default used when
     * the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622418_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);    // No age limit.
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from
     * PlaylistStatus.name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref =
                context.getSharedPreferences(STATUS_PREFIX, Context.MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(STATUS_KEY)) {
            String statusName = sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());

            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    /**
     * SAVING is not counted as busy here, while isSavingOrExpanding does count it, so callers pick
     * the check that matches the work they would clash with.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, because every broadcast helper sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running its loader is left alone, so only a pending or running read is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {

            // Cancel any current operations...
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {

            // Cancel any expanding that may still be in progress...
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, so LOAD, EXPAND and
        // SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMS =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Nothing to do if there's no filename specified
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast that playlist loading failed...
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMS);

                // Make sure the loading wasn't cancelled...
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // Broadcast that playlist loading failed...
                    broadcastError(filename, null);
                    return;
                }
                // A null result leaves whichever status loadPlaylist set (NOT_FOUND, STALE,
                // ERROR_LOADING, or LOADING after a cancelled read) for the not-loaded broadcast.
                if (playlist != null) {
                    // The playlist was loaded, so use it...
                    onPlaylistLoaded(filename, playlist);
                } else {
                    // No playlist was loaded...
                    onPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The source playlist is whatever a previous load or expand broadcast, or
                // setCurrentPlaylist, left in the static field.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast that playlist expanding failed
                    broadcastError(null, null);
                    return;
                }

                String playlistId = oldPlaylist.id;

                // A missing extra gives 0, which is never a valid resource id, so getStringArray
                // would throw; callers must supply all four ids.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Only the empty string is excluded here: with a null filename and the flag true,
                // savePlaylist is still called, rejects the null and ends in ERROR_SAVING with an
                // error broadcast.
                final boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // cancelled is set only in onStartCommand and never cleared in this class, so once
                // it is set every later load or expand on this instance reports as cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast that playlist expanding failed
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the long-running expand so onStartCommand and
                        // onDestroy can reach it and cancel it.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] globPatterns =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // Carried over before expand() so the new playlist keeps the old
                            // folder, image, album and genre.
                            expander.folder = oldPlaylist.folder;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.album = oldPlaylist.album;
                            expander.genre = oldPlaylist.genre;

                            // The four arrays are passed to expand together.
                            newPlaylist = expander.expand(globPatterns, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand discards whatever build() returned and reports
                // CANCELLED_EXPANDING instead.
                if (expander != null && expander.isCancelled()) {
                    // The expanding was cancelled...

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast that playlist expanding failed
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    // When saveAfterExpanding is set, savePlaylist then moves the status on
                    // through SAVING to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    onPlaylistExpanded(oldPlaylist, newPlaylist);

                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast that playlist expanding failed
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, so the EXPAND path gets the same status
                // sequence.
                setStatus(PlaylistStatus.SAVING);

                // The playlist to save comes from the static field, not the intent; if none is
                // loaded, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent joins the worker queue, so
            // a cancel reaches the loader and expander while an earlier intent is still being
            // handled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the loader and expander cancellation.
                stopSelf();
            }
        }

        // The cancel intent is still queued by super, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            // FileNotFoundException is caught before its superclass IOException so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            try {
                // Captured before the read, so age is measured from when loading started.
                final long currentTime = System.currentTimeMillis();

                playlistFile.read(this, filename);

                // A cancelled read returns null with status still LOADING; onHandleIntent then
                // turns that into CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // Nothing was loaded; a cancel leaves the status unchanged
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: maxAgeMS 86,400,000 (one day) and a file written 90,000,000 ms ago
                // gives an age above the limit, so the status becomes STALE and null is returned.
                // A timestamp in the future gives a negative age and is treated as stale too.
                long age = currentTime - playlistFile.timestamp;
                if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistFile.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified here, before onHandleIntent's cancel check and before
                // the loaded broadcast updates currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void onPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // Broadcast the loaded Playlist
            broadcastPlaylistLoaded(filename, playlist);
        }
    }

    private void onPlaylistNotLoaded(String filename) {
        // Broadcast that no Playlist was loaded
        broadcastPlaylistNotLoaded(filename);
    }

    /**
     * AudioService receives the playlist being replaced, while the broadcast carries the new one's
     * id.
     */
    private void onPlaylistExpanded(Playlist oldPlaylist, Playlist newPlaylist) {
        AudioService.onPlaylistExpanded(oldPlaylist);

        if (newPlaylist != null) {
            // Broadcast the expanded Playlist
            broadcastPlaylistExpanded(newPlaylist);
        }
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and falls through to
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the field onDestroy inspects; because status is SAVING at this point,
            // onDestroy will not mark this writer cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                saved = true;

                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the Playlist was saved
                broadcastPlaylistSaved(filename);

            } catch (IOException e) {
                e.printStackTrace();
                //Leave saved as false
            }
        }

        // Reached both when the inputs were rejected and when write threw IOException.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Broadcast that playlist saving failed
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds EXTRA_STATUS in the error and not-loaded broadcasts, so setStatus must run
     * before those are sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status in the shared preferences
        storeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Replacing currentPlaylist as the broadcast is sent makes the loaded playlist the source
        // for later EXPAND and SAVE intents; playlist must be non-null because its id is read
        // next.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // As with loading, the expanded playlist becomes the current one that a following save or
        // expand works on.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref =
                getSharedPreferences(STATUS_PREFIX, Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus called by another component right
                // afterwards sees the new value; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the most recent setStatus value, such as ERROR_SAVING or CANCELLED_EXPANDING, so
        // receivers can tell failures apart.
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
     * Lets other code choose the playlist that the next EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
