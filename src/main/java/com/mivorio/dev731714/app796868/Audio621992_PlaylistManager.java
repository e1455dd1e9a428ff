/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Each phase is written as a PlaylistStatus both to a volatile field and to
 * SharedPreferences, so other components can poll it through the static readStatus helpers.
 * Results go out as local broadcasts. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests read. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags and loader or expander state that the worker
 * checks once its step returns.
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

/**
 * The worker thread runs onHandleIntent while onStartCommand and onDestroy run on the main thread,
 * and both sides touch the loader, expander, status and cancel flag; that is why those fields are
 * volatile.
 */
public class Audio621992_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio621992.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio621992.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio621992.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio621992.PlaylistManager.action.CANCEL";
    /**
     * Every broadcast below is sent through the local broadcaster with CATEGORY_DEFAULT. Each
     * action string shares the prefix returned by getActionPrefix.
     */
    private static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.mivorio.dev731714.app796868.Audio621992.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev731714.app796868.Audio621992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev731714.app796868.Audio621992.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.mivorio.dev731714.app796868.Audio621992.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR_ACTION = "com.mivorio.dev731714.app796868.Audio621992.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This preferences file holds only the STATUS_KEY entry, written by writeStatus and read by
     * readStatus.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev731714.app796868.Audio621992.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 86400000 ms is 24 hours. It applies only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * A new loader is assigned on every load and save, so a cancel always reaches the most recent
     * one.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this flag, and nothing in this class clears it, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives a single service instance. Expand and save read it; successful loads
     * and expands, and setCurrentPlaylist, replace it.
     */
    private static Playlist currentPlaylist;

    public Audio621992_PlaylistManager() {
        super("Audio621992_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audio621992_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, fileName);
        // a max age of 0 disables the staleness check
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
     * read throws nothing and leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        Playlist playlist = null;
        // A fresh loader is stored in the field before reading, so onStartCommand can mark this
        // exact read as cancelled.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.read(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long playlistAge = now - playlistStore.timestamp;
                    // A max age of zero or less accepts any timestamp. Otherwise the age must fall
                    // in 0..max; for example, with a max of 86400000 a file written 1000 ms ago
                    // loads, but a timestamp in the future gives a negative age and is marked
                    // STALE.
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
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
     * Works from any context because it reads the persisted value, not the field. A missing key
     * gives UNKNOWN. valueOf throws IllegalArgumentException for a string that is not a constant
     * name, but writeStatus only stores constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio621992.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an
        // error broadcast. A successful write returns early after the saved broadcast, and an
        // IOException falls through to the same error path.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * The field and the stored value are updated together, so readStatus callers and broadcast
     * extras agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String playlistFileName) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcaster.sendBroadcast(playlistSaved);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which phase failed. The file name and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String fileName, String fileId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR_ACTION);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);
        }
        if (fileId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, fileId);
        }
        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they answer correctly even without a
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method depends on this. It is safe because onCreate runs before any
        // intent is delivered.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

        @Override
        public void onDestroy() {
            // While a save is under way the loader is left alone; otherwise a pending or running
            // loader is marked CANCELLED.
            if (status != PlaylistStatus.SAVING && playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }

            if (playlistExpander != null) {
                if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                    playlistExpander.cancel();
                }
            }

            super.onDestroy();
        }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are checked, so it shows briefly even for a
                // request that is then rejected.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent. Intents from
                // createLoadIntent always carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // The check runs after the read returns. It also counts an expander left
                    // cancelled by an earlier expand request.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                loaded.putExtra(EXTRA_FILENAME, fileName);
                                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loaded);
                            }
                        } else {
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(notLoaded);
                        }
                    }
                } else {
                    // A null or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call during expansion cannot change
                // which playlist this run expands.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test. With the flag set, save
                    // becomes true and savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean save = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any resource work, so a cancel that has already arrived skips
                    // expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Metadata is copied from the original so the expanded
                                    // playlist keeps the same album, image, artist and genre.
                                    playlistExpander.album = originalPlaylist.album;
                                    playlistExpander.imageUrl = originalPlaylist.imageUrl;
                                    playlistExpander.artist = originalPlaylist.artist;
                                    playlistExpander.genre = originalPlaylist.genre;

                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during expand() is seen only here, after build has
                    // returned.
                    boolean expansionCancelled = (playlistExpander != null && playlistExpander.isCancelled());
                    if (expansionCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the original playlist, not the expanded one.
                            AudioService.onPlaylistExpanded(originalPlaylist);

                            if (playlist != null) {
                                Intent expanded = new Intent();
                                expanded.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with loading, the static playlist is replaced before
                                // receivers are told.
                                currentPlaylist = playlist;
                                expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(expanded);
                            }

                            // Saving happens after the expanded broadcast, so receivers get
                            // EXPANDED first and then either SAVED or an error.
                            if (save) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only after its null and empty checks pass.
                // Invalid input goes from this SAVING straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect while the worker is still busy
        // with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy cancelling the loader and
                // expander again if they are still active.
                stopSelf();
            }
        }
        // The superclass queues every intent, including cancels, for onHandleIntent, where a
        // cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
