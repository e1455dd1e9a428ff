/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus both in the status field and
 * in SharedPreferences, so other components can poll progress through readStatus and the is...
 * helpers. A load stores the loaded playlist in the static currentPlaylist. An expand and a save
 * then work from that stored playlist, so a load (or setCurrentPlaylist) has to come first. A
 * cancel request is handled in onStartCommand on the main thread and reaches the running job only
 * through the volatile fields, which onHandleIntent and the loader or expander check.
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

public class Audio621999_PlaylistManager extends IntentService {
    /**
     * Action names share this prefix, which getActionPrefix exposes so callers can build or match
     * them; the four private actions are requests, and the public ones are broadcast back.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE_PLAYLIST =
            ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a prefix without the audio item part.
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +
            "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
            "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX +
            "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
            "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
            "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the freshness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds only the last status, stored under KEY_STATUS as the enum
     * constant's name.
     */
    static final String PREFERENCES = "com.mivorio.dev731714.app796868.Audio621999.PlaylistManager";
    static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors; it
     * is set when a load or expand succeeds and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 skips the age test in loadPlaylist, so a readable file gives a playlist
     * whatever its stored timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio621999_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null for every outcome except a fresh load: cancel, loader failure, missing file,
     * I/O error or a stale timestamp; each of these except cancel leaves a distinct status for the
     * caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxLoadedUrlAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before the read, so the time spent reading is not counted in the age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled or failed load returns null; a cancel leaves the status as it was, a
                // failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long loadedUrlAgeMilliseconds = now - loader.timestamp;
                // With a max of 86400000 and a timestamp two days old, the age is 172800000, which
                // is over the max and gives STALE; a timestamp later than now gives a negative
                // age, which also counts as stale unless the max is zero or less.
                if (maxLoadedUrlAgeMilliseconds <= 0 || (loadedUrlAgeMilliseconds >= 0 &&
                        loadedUrlAgeMilliseconds <= maxLoadedUrlAgeMilliseconds)) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException ignored) {
                // Kept apart from ERROR_LOADING so that broadcastPlaylistNotLoaded can report a
                // missing file in EXTRA_STATUS.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; a missing input or a write error ends in
     * ERROR_SAVING plus an error broadcast, and a success ends in SAVED plus a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; because status is SAVING
            // here, onDestroy leaves this loader's state alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                // Falls through to the ERROR_SAVING path after the try block.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the status field as it stands, so callers call setStatus before this; the filename and
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gives UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES,
                MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio621999_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Keeps the field and the stored copy in step; commit writes at once, so a readStatus call
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audio621999_PlaylistManager() {
        super("Audio621999_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and every broadcast helper use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write is not marked cancelled during
        // shutdown; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on one worker thread, handling queued intents one at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                Playlist playlist = null;

                // Stored before the read, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxLoadedUrlAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // Load playlist.

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxLoadedUrlAgeMilliseconds);
                }
                else {
                    // A null or empty filename is reported as a load error, with no attempt to
                    // read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Abort if cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // loadPlaylist returns null on cancel; this branch reports that as
                    // CANCELLED_LOADING instead of a not-loaded result. A cancelled expander left
                    // from an earlier expand in this instance also leads here.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Sends the broadcast and also makes this playlist the current one.
                    broadcastPlaylistLoaded(filename, playlist);
                }
                else {
                    broadcastPlaylistNotLoaded(filename);
                }
            }

            // Expand playlist.
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                Playlist expandedPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist already stored by an earlier load, expand or
                // setCurrentPlaylist call.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = currentPlaylist.id;
                // A missing resource-id extra gives 0, and Resources.getStringArray throws
                // Resources.NotFoundException for that id.
                int fileKeysResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleKeysResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionKeysResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeKeysResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after expanding; a null filename keeps the
                // flag, and savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Abort if cancelled.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }

                // Expand playlist.
                else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(fileKeysResId);
                            String[] titles = resources.getStringArray(titleKeysResId);
                            String[] descriptions = resources.getStringArray(descriptionKeysResId);
                            String[] trackTypes = resources.getStringArray(trackTypeKeysResId);
                            // The expanded playlist takes the current playlist's metadata; only
                            // the track lists come from the resource arrays.
                            expander.genre = currentPlaylist.genre;
                            expander.album = currentPlaylist.album;
                            expander.artist = currentPlaylist.artist;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // Abort if cancelled.
                if (expander != null && expander.isCancelled()) {
                    // Catches a cancel that came in during expand, which may still have returned a
                    // result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist from before expansion, while
                    // broadcastPlaylistExpanded then stores the expanded one as current.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so the final stored status becomes
                        // SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is stored, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Stores the playlist before broadcasting, so receivers that call getCurrentPlaylist get the
     * new one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Makes the expanded playlist current before the broadcast, as in
            // broadcastPlaylistLoaded.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
