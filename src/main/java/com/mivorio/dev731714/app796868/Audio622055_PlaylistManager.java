/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. Results reach other components through local broadcasts, through the static
 * current playlist and through a status value kept in private preferences. A load reads a file
 * through a PlaylistLoader and may reject it as stale. An expand builds a larger playlist from the
 * current one plus four string-array resources and can then save it. A cancel intent is acted on
 * in onStartCommand on the main thread, so it can stop work the worker has already begun.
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

public class Audio622055_PlaylistManager extends IntentService {
    /**
     * Names the private preferences file where setStatus keeps the latest status under the key
     * "STATUS", which lets the static getters report state without a service instance.
     */
    public final static String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622055.PlaylistManager";
    //	prefix for actions and broadcasts
    public static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.";

    //	prefix for actions
    public final static String ACTION_BASE = ACTION_PREFIX + "action.";
    /**
     * Load, expand and save are dispatched in onHandleIntent, while CANCEL takes effect in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    //	prefix for broadcasts
    public final static String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";
    /**
     * Each broadcast is sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * receivers must register locally to get them.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";

    //	prefix for extras
    public final static String EXTRA_BASE = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * These four extras name string arrays that expand reads side by side; an extra that is absent
     * yields id 0.
     */
    public final static String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    /**
     * Saving after expanding also needs a non-empty EXTRA_FILENAME on the same intent.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name() on not-loaded and error broadcasts, so receivers can tell NOT_FOUND,
     * STALE or a cancel apart.
     */
    public final static String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    //	current playlist
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and checked by the worker after a load and before
     * an expand; nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Used both for reading (loadPlaylist) and for writing (savePlaylist), so whichever ran last
     * is the one that cancel and onDestroy see.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // for sending local broadcasts
    private LocalBroadcastManager localBroadcastManager;

    public Audio622055_PlaylistManager() {
        super("Audio622055_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test, because loadPlaylist only compares ages when
     * maxAge is above 0; the one-day default applies only when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622055_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the stored status rather than the field, so it reflects the last setStatus of any
     * service instance and is UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")){
            state = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return state;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = getStatus(context);
        return (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = getStatus(context);
        return (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so a static getter called right after setStatus sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is the one doing the write, so it is not marked cancelled; at
        // other times a loader still running or pending is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches loaders and
        // expanders the worker is busy with instead of waiting behind them.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued here; onHandleIntent passes over it without acting.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name reports ERROR_LOADING without touching any loader.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                    // Checked after loadPlaylist returns so that a cancel which arrived during the
                    // read wins over any result, even a loaded playlist.
                    if (cancelled ||
                            /* loader cancelled */
                            (loader != null && loader.isCancelled()) ||
                            /* expander cancelled */
                            (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null){
                            // LOADED
                            // broadcast result of background fetch / parse
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // save currently loading playlist
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // NOT_LOADED
                        // broadcast result of background fetch / parse
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist so that the whole expand uses one source, even
                // if setCurrentPlaylist is called meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    // A cancel already received means no resources are read and the source id goes
                    // out with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {

                            // The expander starts with the source's id and name; album, genre,
                            // artist and image URL are copied onto it next so the built playlist
                            // keeps them.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                // The four arrays are passed to expand in the order files, titles,
                                // descriptions, track types.
                                String[] audioFiles = res.getStringArray(filesResId);
                                String[] audioTitles = res.getStringArray(titlesResId);
                                String[] audioDescs = res.getStringArray(descsResId);
                                String[] audioTrackTypes = res.getStringArray(trackTypeResId);
                                expander.album = sourcePlaylist.album;
                                expander.genre = sourcePlaylist.genre;
                                expander.artist = sourcePlaylist.artist;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                playlist = expander.expand(audioFiles, audioTitles, audioDescs, audioTrackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Catches a cancel that reached the expander while expand ran; any built
                    // playlist is dropped and not broadcast or saved.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source playlist before currentPlaylist is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null){
                            // broadcast result of expansion
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // save expanded playlist
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at the moment this intent is handled.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Success is reported only when write returns without an IOException; every other path,
     * including a null playlist or an empty name, ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader kept from an earlier load; onDestroy leaves it alone because
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.write(this, fileName);
                {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // Reached when an argument is missing or write threw IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns a playlist only when the read ends neither cancelled nor failed and the file is not
     * stale; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // Taken before read, so the time spent loading never adds to the age.
            long loadStart = System.currentTimeMillis();
            loader.read(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // For example, a load starting at 1000000000 with a stored timestamp of 900000000
                // gives an age of 100000000, which is more than one day and so is stale.
                long age = loadStart - loader.timestamp;
                // A negative age, meaning a timestamp later than the load start, also counts as
                // stale when a max age is set.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = loader.toPlaylist(this);
                }
                setStatus(PlaylistStatus.FRESH);
                // Only reached for a playlist that is not stale, after status is already FRESH.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, which is kept apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra always goes on the broadcast; filename and playlist id are added only when
     * given, so load and save errors carry a filename and expand errors carry an id.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast result of background fetch / parse
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the enum name, which getStatus turns back into a value with valueOf.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
