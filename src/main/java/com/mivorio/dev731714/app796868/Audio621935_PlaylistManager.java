/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Each step records a status both in a
 * field and in SharedPreferences, so the static isLoading, isSaving and isExpanding checks work
 * without a service instance. The static loadedPlaylist links the actions: a successful LOAD or
 * EXPAND fills it, and EXPAND and SAVE read it, so one of those (or setLoadedPlaylist) must come
 * first. A CANCEL intent is caught in onStartCommand on the main thread, which flags and cancels
 * whatever loader or expander the worker is using.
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

public class Audio621935_PlaylistManager
extends IntentService {
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; nothing in this
     * class clears it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; it holds the playlist from the last
     * successful LOAD or EXPAND, or from setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Replaced on every load and every save, so it refers to whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private static final String PREFS = "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager";
    private static final String PREFS_PREFIX = "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.";
    private static final String PREFS_STATUS = "STATUS";
    protected static final String BROADCAST_ERROR_ACTION = "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.action.CANCEL";
    protected static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.action.EXPAND";
    protected static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.action.SAVE";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Null until onCreate runs; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super names the worker thread.
     */
    public Audio621935_PlaylistManager() {
        super("Audio621935_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for startService that accepts a playlist file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621935_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // a max age of 0 turns the staleness check off
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no playlist was read, and sets a status that tells why. A cancelled
     * open returns null without changing the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field before reading so that a CANCEL arriving mid-read can mark this
        // loader cancelled.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.read(this, fileName);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the age
                // exceeds the limit and the result is STALE; a timestamp later than now gives a
                // negative age, which is also STALE.
                if (maxAgeMillis > 0 && ((now -= this.loader.timestamp) < 0 || now > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                Playlist readPlaylist;
                // The status becomes FRESH and AudioService is told only after toPlaylist returns
                // normally.
                playlist = readPlaylist = this.loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(readPlaylist);
                return readPlaylist;
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it still answers after the service has stopped; a key that
     * was never written gives UNKNOWN, and Enum.valueOf throws on a stored name that is not a
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            return PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    public static String getPrefix() {
        return PREFS_PREFIX;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without running LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio621935_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist (for example SAVE before any load) or a null or empty file name fails at
     * once with ERROR_SAVING and an error broadcast; otherwise the status moves SAVING, then SAVED
     * or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing; while the status is SAVING, onDestroy
        // leaves this loader alone.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * The field feeds broadcast extras and the preference feeds the static status checks, so both
     * are updated on every change.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.saveStatus(PREFS_STATUS, playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, which is acceptable here because every caller runs on the
     * worker thread.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present and tells receivers which failure happened; file name and
     * playlist ID are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING also answers true in isLoading and isSaving, so one status can satisfy all three
     * checks.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio621935_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio621935_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio621935_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // IntentService delivers intents only after onCreate, so the broadcast manager is ready
        // before any handler sends.
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when no save is in progress and it is still pending or
        // running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoading is already
                // true while the read runs.
                this.setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day (86,400,000 ms); createLoadIntent passes
                // 0 to skip the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // This check comes after loadPlaylist, so a cancellation overrides any status it
                // set, FRESH included, and the expander test also catches an expansion cancelled
                // earlier in this instance.
                if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, because a cancelled
                // loader was caught just above.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Stored before the broadcast so receivers can call getLoadedPlaylist as soon
                    // as they hear it.
                    Audio621935_PlaylistManager.loadedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last LOAD, EXPAND or setLoadedPlaylist
                // left here.
                Playlist current = Audio621935_PlaylistManager.loadedPlaylist;
                if (current == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = current.id;
                // Each resource ID defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off, but a null one passes this test, so a null
                // name with the flag set ends in ERROR_SAVING from savePlaylist.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field so a CANCEL can reach it while expand runs; the
                        // expander keeps the current ID and name and copies artist, album, image
                        // URL and genre.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.artist = current.artist;
                            playlistExpander.album = current.album;
                            playlistExpander.imageUrl = current.imageUrl;
                            playlistExpander.genre = current.genre;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel during expansion discards even a
                // playlist that was built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, because
                    // loadedPlaylist is swapped for the expanded one only afterward.
                    AudioService.onPlaylistExpanded(current);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Audio621935_PlaylistManager.loadedPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving happens after the expanded broadcast, so the status then goes on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, fileName);
                        return;
                    }
                    return;
                }
                // Reached when no playlist was built, for example when getResources returned null.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null loadedPlaylist here makes savePlaylist report ERROR_SAVING.
                this.savePlaylist(Audio621935_PlaylistManager.loadedPlaylist, fileName);
                return;
            }
            // A CANCEL that reaches the worker needs no more work, since onStartCommand already
            // handled it.
            ACTION_CANCEL.equals(action);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation for a loader or expander
            // still pending or running.
            this.stopSelf();
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
