/*
 * Runs playlist load, expand, save and cancel requests for the app's audio playback, with
 * IntentService handling each queued request in turn on one worker thread. Load reads a file
 * through Playlist.PlaylistLoader and checks its age. Expand builds a larger playlist from four
 * string-array resources through Playlist.PlaylistExpander, and save writes a playlist back
 * through a loader. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so other components can poll it through the static checks, and results go out as local
 * broadcasts. The static currentPlaylist carries a loaded playlist into later expand and save
 * requests, and a cancel arriving through onStartCommand flags whatever work is in progress.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio623432_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names below all start with the string getActionPrefix returns, so
     * they can be matched by that prefix.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio623432.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio623432.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio623432.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio623432.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio623432.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio623432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio623432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio623432.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio623432.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_FILENAME and EXTRA_STATUS are public so receivers of the broadcasts can read the file
     * name and status name they carry.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";


    /**
     * Resource IDs of the four string arrays an expand request reads; an absent extra reads as 0,
     * which is no valid resource ID, so getStringArray would throw Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when expansion succeeds; the expanded playlist is then written to the file
     * named by EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio623432.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Last status set by this instance, kept in step with the stored preference by setStatus;
     * broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives each service instance: a load stores its playlist here, and a later
     * expand or save request, possibly in a new instance, reads it back.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and not cleared anywhere here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Default age limit for LOAD intents that carry no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000;

    public Audio623432_PlaylistManager() {
        super("Audio623432_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit, so a playlist of any age
     * loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623432_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the read was cancelled;
     * in every case but cancellation it first sets a status that says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before the read, so age measures the saved timestamp against the time of
                // the request.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // If the loader stopped or failed without throwing, null is returned; a stop leaves
                // the status as the caller set it.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A positive limit rejects timestamps in the future as well as old ones; for
                    // example, with a one-day limit of 86400000 and a file written 25 hours
                    // earlier, age is 90000000 and the result is STALE.
                    if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the stored status, so it works from any context and not only this service; the stored
     * name must match a PlaylistStatus constant, since valueOf throws IllegalArgumentException
     * otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper classInstance) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = classInstance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio623432.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio623432_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null or empty argument or a failed write ends at ERROR_SAVING plus an error broadcast;
     * only a completed write reaches SAVED.
     */
    private void savePlaylist(Playlist playlist, String saveToFilename) {
        if (playlist != null && saveToFilename != null && !"".equals(saveToFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, where onDestroy sees it; the SAVING status set just before
            // makes onDestroy leave this writer running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, saveToFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveToFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveToFilename, null);
    }

    /**
     * Updates the field and the preferences together, so reads inside this instance and the static
     * getStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker thread goes on to
     * broadcast.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field, so callers must set the failure status before calling; a
     * null file name or playlist ID is simply left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper classInstance) {
        return getStatus(classInstance) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other static checks, this reads the stored status, so it reflects the last step of
     * any instance, even one since destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper classInstance) {
        PlaylistStatus status = getStatus(classInstance);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper classInstance) {
        PlaylistStatus status = getStatus(classInstance);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is the writer made by savePlaylist, so it is not marked
        // cancelled and the save can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true while the read runs.
                setStatus(PlaylistStatus.LOADING);
                final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always sends 0, which
                // disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (saveToFilename != null && !"".equals(saveToFilename)) {
                    Playlist playlist = loadPlaylist(saveToFilename, maxAgeMillis);
                    // Checked after the read, because a cancel only flags the loader; this
                    // overrides whatever status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(saveToFilename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can fetch
                            // the playlist with getCurrentPlaylist at once.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, saveToFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why no playlist came back: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, saveToFilename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                // A null or empty file name skips loading entirely.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(saveToFilename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works from the playlist left by an earlier load or by
                // setCurrentPlaylist; with none, it ends at ERROR_EXPANDING with no playlist ID.
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this test, so a save-after-expanding request
                    // with no name reaches savePlaylist and ends at ERROR_SAVING.
                    boolean saveNow = ! "".equals(saveToFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources;
                    // Checked before reading resources, so a cancel that already arrived skips the
                    // work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null && (resources = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Metadata that the expander does not take in its constructor is
                            // copied here, so the expanded playlist keeps it.
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.artist = oldPlaylist.artist;
                            expander.genre = oldPlaylist.genre;
                            expander.album = oldPlaylist.album;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after expand returns, since cancel() from onStartCommand can arrive
                    // mid-expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
                        // and then SAVED or an error.
                        if (saveNow) {
                            savePlaylist(playlist, saveToFilename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if that is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before IntentService queues it,
        // so a cancel reaches work already running on the worker thread instead of waiting behind
        // it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The intent is still passed on, so CANCEL also reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
