/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * with a LocalBroadcastManager broadcast. Each step's status is kept in a volatile field and also
 * written to private SharedPreferences under "STATUS", so the static helpers such as readStatus
 * and isLoadingOrExpanding can check progress from any ContextWrapper without binding. A loaded or
 * expanded Playlist is published through the static sharedPlaylist, and the expand and save
 * actions read that field, so a load or a setSharedPlaylist call must come first. A cancel arrives
 * through onStartCommand on the main thread and sets flags on the current loader and expander,
 * which onHandleIntent checks once the blocking work returns.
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

public class Audio622136_PlaylistManager
        extends IntentService {
    /**
     * Holds "STATUS", the same key that readStatus reads as a literal, so whatever updateStatus
     * writes is what the static helpers find.
     */
    private final String STATUS_KEY = "STATUS";
    /**
     * Request actions are matched with equals in onHandleIntent and onStartCommand, and an intent
     * with any other action does no work.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622136.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622136.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622136.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622136.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so they reach only receivers registered
     * in this process.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622136.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622136.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622136.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev731714.app796868.Audio622136.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Maximum playlist age in milliseconds; createLoadIntent sets 0, which turns off the staleness
     * check in loadPlaylist, and an intent without this extra gets 86400000 ms (24 hours).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A save after expanding happens only when this is true and the filename extra is not the
     * empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Assigned in onCreate, and every broadcast sender in this class depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this field on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each loadPlaylist and savePlaylist call; onStartCommand and onDestroy mark it
     * CANCELLED from the main thread while read() may still be running.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so any later load or expand handled by the
     * same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives individual service instances within the process; loads and expands
     * replace it, and expand and save read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * The action and broadcast constants of this class all begin with this prefix, so callers can
     * match them through getActionPrefix.
     */
    private static String actionPrefix = "com.mivorio.dev731714.app796868.Audio622136.PlaylistManager.";

    public Audio622136_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio622136_PlaylistManager");
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Builds an explicit intent with a max age of 0, so loadPlaylist accepts the stored playlist
     * no matter how old it is.
     */
    static Intent createLoadIntent(Context context, String loadFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622136_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622136.PlaylistManager", MODE_PRIVATE);
        if (null != sharedPrefs && sharedPrefs.contains("STATUS")) {
            String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(statusName);
        }
        return retVal;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING) || (status == PlaylistStatus.LOADING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING) || (status == PlaylistStatus.SAVING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left alone; for any other status the loader is marked CANCELLED
        // only when it is pending or running.
        boolean canceling = status != PlaylistStatus.SAVING;

        if (canceling) {
            if (fileLoader != null) {
                if (fileLoader.isPending()) {
                    canceling = true;
                } else {
                    canceling = fileLoader.isRunning();
                }
                if (canceling) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is, as long as it is
        // pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The field and the stored copy are both updated, so the worker thread and the static readers
     * see the same status.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus playlistManagerStatus) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622136.PlaylistManager", MODE_PRIVATE);
        if (null != sharedPrefs) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            if (null != edit) {
                edit.putString(key, playlistManagerStatus.name());
                // commit writes synchronously, so the new status is already stored before any
                // broadcast that follows.
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell which stage failed; the filename and
     * id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String loadFilename;
            String saveFilename;
            long maxAgeMillis = 0;
            Playlist playlist;
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before reading, so isLoadingOrExpanding returns true while
                // loadPlaylist blocks.
                updateStatus(PlaylistStatus.LOADING);
                loadFilename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (loadFilename != null && !"".equals(loadFilename)) {
                    playlist = loadPlaylist(loadFilename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded; an expander cancelled earlier also counts here.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(loadFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The shared playlist is replaced before the broadcast goes out,
                                // so receivers that call getSharedPlaylist get the new one; the
                                // status stays FRESH as loadPlaylist left it.
                                setSharedPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, loadFilename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // or ERROR_LOADING as left by loadPlaylist.
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, loadFilename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(loadFilename, null);
                }
            } else {
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                if (ACTION_EXPAND.equals(action)) {
                    updateStatus(PlaylistStatus.EXPANDING);
                    // Expansion starts from whatever playlist a load or setSharedPlaylist left;
                    // with none, the result is ERROR_EXPANDING and an error broadcast without an
                    // id.
                    Playlist currentPlaylist = getSharedPlaylist();
                    if (currentPlaylist != null) {
                        String oldPlaylistId = currentPlaylist.id;
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename still counts as not empty here, but savePlaylist then
                        // rejects it and reports ERROR_SAVING.
                        boolean saving =
                                (!"".equals(saveFilename))
                                        &&
                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        playlist = null;
                        // Checked before any resources are read, so a cancel that is already
                        // flagged skips the expansion entirely.
                        if (cancelled) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast(null, currentPlaylist.id);
                            return;
                        } else {
                            if (null != currentPlaylist) {
                                resources = getResources();
                                if (null != resources) {
                                    // The new expander keeps the old playlist's id and name, and
                                    // the arrays are filled in below.
                                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                    if (expander != null) {
                                        files = resources.getStringArray(filesResId);
                                        titles = resources.getStringArray(titlesResId);
                                        descriptions = resources.getStringArray(descriptionsResId);
                                        trackTypes = resources.getStringArray(trackTypesResId);
                                        // Copy the playback modes, artist and image so the expanded playlist
                                        // keeps them.
                                        expander.shuffleMode = currentPlaylist.shuffleMode;
                                        expander.artist = currentPlaylist.artist;
                                        expander.repeatMode = currentPlaylist.repeatMode;
                                        expander.imageUrl = currentPlaylist.imageUrl;
                                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }
                        // Checked after expand returns, because onStartCommand may cancel the
                        // expander while it runs.
                        if ((expander != null) && expander.isCancelled()) {
                            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast(null, oldPlaylistId);
                        } else if (playlist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets currentPlaylist, the object from before expansion,
                            // and it gets it before the shared playlist is replaced.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (null != playlist) {
                                broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                setSharedPlaylist(playlist);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and ends as SAVED or ERROR_SAVING.
                            if (saving) {
                                savePlaylist(playlist, saveFilename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, oldPlaylistId);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, null);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    updateStatus(PlaylistStatus.SAVING);
                    // When the shared playlist is null, savePlaylist stores ERROR_SAVING and sends
                    // an error broadcast.
                    savePlaylist(getSharedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancelling is handled in onStartCommand
                }

            }
        }
    }

    /**
     * Returns a playlist only for a fresh read; otherwise it returns null and leaves STALE,
     * NOT_FOUND or ERROR_LOADING, or, on a cancel without failure, the LOADING set by the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        // Kept in the field so onStartCommand and onDestroy can cancel it while read() blocks.
        fileLoader = new Playlist.PlaylistLoader();
        PlaylistStatus targetStatus;
        Playlist retVal = null;
        if (fileLoader != null) {
            try {
                // Taken before read() so the time spent reading does not count toward the age.
                long startTimeMilliSecs = System.currentTimeMillis();
                fileLoader.read(this, fileName);
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    // Example: a start of 1,000,000 and a timestamp of 900,000 give an age of
                    // 100,000, which is fresh at the default 86,400,000 but stale at 50,000; a
                    // negative age, from a timestamp later than the start, is always stale.
                    long ageMilliSecs = startTimeMilliSecs - (fileLoader.timestamp);

                    if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        retVal = fileLoader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(retVal);
                    }
                } else if (fileLoader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                targetStatus = PlaylistStatus.NOT_FOUND;
                updateStatus(targetStatus);
            } catch (IOException e) {
                e.printStackTrace();
                targetStatus = PlaylistStatus.ERROR_LOADING;
                updateStatus(targetStatus);
            }
        }
        return retVal;
    }

    /**
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((null != playlist)
            && (null != fileName)
            && (!"".equals(fileName))) {
            // SAVING is stored before the write, so onDestroy leaves this loader alone while it
            // writes.
            updateStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (null != fileLoader) {
                try {
                    fileLoader.write(this, fileName);
                    updateStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(fileName);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    private void sendPlaylistSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retVal;
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job that is running now instead of waiting behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super queues every intent, the cancel intent included, and onHandleIntent treats a
        // cancel as a no-op.
        retVal = super.onStartCommand(intent, flags, startId);
        return retVal;
    }
}
