/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. It also records a status name in shared preferences. onHandleIntent
 * dispatches on the intent action. LOAD reads a file through a PlaylistLoader and checks its age.
 * EXPAND builds a larger playlist from string-array resources on top of the current one. SAVE
 * writes the current playlist. The static currentPlaylist links these steps, so EXPAND and SAVE
 * depend on an earlier successful LOAD or setCurrentPlaylist call. CANCEL is caught in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread
 * may be using at that moment.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622023_PlaylistManager extends IntentService {

    // Intent actions that this service will respond to.
    public static final String ACTION_BASE = "com.mivorio.dev731714.app796868.Audio622023.PlaylistManager";
    /**
     * Every one of these actions except CANCEL is handled in onHandleIntent; CANCEL is acted on
     * earlier, in onStartCommand.
     */
    static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers registered in this
     * app's process get it.
     */
    public static final String ACTION_BROADCAST_BASE = ACTION_BASE + ".broadcast";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + ".PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + ".PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + ".ERROR";

    static final String EXTRA_BASE = "com.mivorio.dev731714.app796868.PlaylistManager";
    static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    /**
     * A value of 0 or less makes loadPlaylist accept a file of any age.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    /**
     * Each of these four resource ids must name a string array, because EXPAND passes them
     * straight to Resources.getStringArray.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file takes its name from ACTION_BASE and holds a single key, whose value is
     * a PlaylistStatus name.
     */
    static final String PREFS_CATEGORY = ACTION_BASE;
    static final String PREFS_KEY_STATUS = "STATUS";


    // The last loaded playlist.
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate, which Android calls before any intent is delivered, so every broadcast
     * helper can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it must be volatile. Nothing sets it back to false, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Keeps the value most recently passed to setStatus, so broadcastError and onDestroy can read
     * it without going to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Reference to the loader, so that they can be cancelled.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Like loader, this field is published so that onStartCommand and onDestroy can cancel work
     * that is in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name passed to super becomes the name of the IntentService worker thread.
     */
    public Audio622023_PlaylistManager() {
        super("Audio622023_PlaylistManager");
    }

    /**
     * Returns whatever LOAD, EXPAND or setCurrentPlaylist stored last, which is null until one of
     * them succeeds.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max age of 0 means the stored file is
     * used however old it is.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(
                Audio622023_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio622023_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the load is cancelled or
     * fails. On cancel the status is not changed here and stays LOADING; on failure it becomes
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is stored in a field before the read, so that a CANCEL arriving while read is
        // blocked can mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled()) {
                    // Cancelled, give up..
                } else if (loader.isFailed()) {
                    // Failed, give up..
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long ageMillis = now - loader.timestamp;
                    // Because && binds tighter than ||, this reads maxAge<=0 || (age in
                    // 0..maxAge). For example, with a max age of 86,400,000 and a file written two
                    // hours ago, the age is 7,200,000 and the result is FRESH. A timestamp in the
                    // future gives a negative age, which is STALE.
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        // Either the age is unknown, or fresh enough, use that playlist.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent decides
                        // whether to broadcast it or report a cancel.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader built from it. Success sets SAVED and broadcasts the
     * filename. A null playlist, a null or empty filename, or an IOException all lead to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        boolean saved = false;
        if (null != playlist &&
                null != filename &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field, and onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if (null != loader) {
                    loader.write(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then persists the status. Because commit is synchronous, readStatus
     * in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_CATEGORY, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller sees both as true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case LOADING:
                return true;
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        switch (status) {
            case SAVING:
                return true;
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_CATEGORY, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREFS_KEY_STATUS)) {
            String statusString = prefs.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    // Invoked by the Android system to initialize the service.
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so a write that is under way is not abandoned
        // when the service is destroyed. The expander is cancelled in every case.
        if (PlaylistStatus.SAVING != status) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so an empty filename still
                // passes through LOADING and then becomes ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day by default.
                long timeoutMillis = 86400000L;
                // The one-day default is used only when the extra is missing; createLoadIntent
                // always supplies 0.
                timeoutMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, timeoutMillis);
                if (null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, timeoutMillis);
                    // A cancel takes priority over the load result. A playlist that was read and
                    // already passed to AudioService is then neither stored in currentPlaylist nor
                    // broadcast as loaded.
                    if (cancelled || (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent completionIntent = new Intent();
                            completionIntent
                                    .setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            completionIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep the loaded playlist.
                            Audio622023_PlaylistManager.currentPlaylist = playlist;
                            // So that the receiver knows the playlist's filename.
                            completionIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            // Receivers get the id here and fetch the playlist itself through
                            // getCurrentPlaylist.
                            completionIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(completionIntent);
                        }
                    } else {
                        // Covers the cases where loadPlaylist returned null without a cancel.
                        Intent completionIntent = new Intent();
                        completionIntent
                                .setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells the receiver why nothing was loaded: NOT_FOUND, STALE
                        // or ERROR_LOADING.
                        completionIntent.putExtra(EXTRA_STATUS, status.name());
                        completionIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(completionIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist. If it is null, control
                // drops to the end of this branch and reports ERROR_EXPANDING with no filename and
                // no id.
                Playlist basePlaylist = currentPlaylist;

                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (null != basePlaylist) {
                    playlistId = basePlaylist.id;
                    // These default to 0 when the extra is missing, so the intent has to carry all
                    // four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    Resources resources = getResources();
                    // A cancel that arrived before the expander was created is reported here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        if (null != basePlaylist && null != resources) {
                            expander = new Playlist.PlaylistExpander(
                                    basePlaylist.id,
                                    basePlaylist.name);
                            if (null != expander) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The artist, image and playback modes are copied from the base playlist so that
                                // the expanded playlist keeps them.
                                expander.artist = basePlaylist.artist;
                                expander.shuffleMode = basePlaylist.shuffleMode;
                                expander.repeatMode = basePlaylist.repeatMode;
                                expander.imageUrl = basePlaylist.imageUrl;
                                // The expander takes its id and name from the base playlist, so
                                // the expanded playlist keeps the same id.
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that happened during expand wins over any result that was built.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the base playlist, and currentPlaylist is replaced
                        // with the expanded one below.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        if (null != expandedPlaylist) {
                            Intent completionIntent = new Intent();
                            completionIntent
                                    .setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            completionIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Update the current playlist with the expanded version.
                            currentPlaylist = expandedPlaylist;
                            completionIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(completionIntent);
                        }
                        // A null filename passes this test, because "".equals(null) is false.
                        // savePlaylist then rejects it with ERROR_SAVING.
                        if (saveAfterExpanding && !"".equals(filename)) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // Returns so that a playlist that was present never falls through to the
                    // null-base error below.
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever is in currentPlaylist at the moment the intent reaches the
                // worker thread.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
            // reaches work in progress without waiting behind it in the queue. super is still
            // called, which queues CANCEL for onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels again any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns ACTION_BASE with a trailing dot, a prefix that every action and broadcast name built
     * from ACTION_BASE starts with.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent completionIntent = new Intent();
        completionIntent
                .setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        completionIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
        completionIntent.putExtra(
                EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(completionIntent);
    }

    /**
     * The current status name goes into the extra so receivers can tell which failure happened.
     * The filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
