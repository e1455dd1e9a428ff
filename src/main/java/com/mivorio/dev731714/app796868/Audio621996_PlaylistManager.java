/*
 * Runs playlist loading, expansion and saving as queued background jobs, recording each phase as a
 * PlaylistStatus both in a field and in private SharedPreferences so other components can poll it
 * through the static readers. onHandleIntent handles load, save and expand intents one at a time
 * on the worker thread. Cancel intents are caught earlier, in onStartCommand on the main thread,
 * where they flag the live loader or expander. Outcomes go out as LocalBroadcastManager
 * broadcasts. The current playlist sits in a static field that expand and save read from, so a
 * successful load or expand, or a setLoadedPlaylist call, has to happen first.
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

public class Audio621996_PlaylistManager extends IntentService {
    /**
     * Built from getPrefix, while the extra keys below use a separate literal prefix. Receivers
     * and intent builders must use these exact strings.
     */
    private final static String ACTION_LOAD = Audio621996_PlaylistManager.getPrefix() + "action.LOAD";
    private final static String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private final static String ACTION_SAVE = Audio621996_PlaylistManager.getPrefix() + "action.SAVE";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

    private final static String ACTION_EXPAND = Audio621996_PlaylistManager.getPrefix() + "action.EXPAND";
    private final static String ACTION_CANCEL = Audio621996_PlaylistManager.getPrefix() + "action.CANCEL";
    private final static String BROADCAST_PLAYLIST_LOADED = Audio621996_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = Audio621996_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = Audio621996_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = Audio621996_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = Audio621996_PlaylistManager.getPrefix() + "broadcast.ERROR";
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and later load, save or expand jobs
     * see it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile so that onStartCommand, on the main thread, sees the loader and expander the worker
     * thread just created and can cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL. The load path checks it before broadcasting, and the expand path
     * checks it before doing any work.
     */
    private volatile boolean cancelled;

    public Audio621996_PlaylistManager() {
        super("Audio621996_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.";
    }

    /**
     * Intents built elsewhere without the max-age extra get the 24-hour default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621996_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // Zero disables the age check
        return intent;
    }


    private static final String STATUS_PREFERENCE_KEY = "STATUS";
    private static final String PREFERENCES = "com.mivorio.dev731714.app796868.Audio621996.PlaylistManager";

    static void setLoadedPlaylist(Playlist playlist) {
        Audio621996_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not an enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keeps the field and the preference in step. The broadcasts read the field, so every path
     * calls this before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFERENCE_KEY, status);
    }

    /**
     * The three static checks read the persisted status, not the field, so callers with only a
     * Context can query them without binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the load is cancelled, fails, is too old, the file is missing, or an
     * IOException occurs. On cancel the status is left unchanged here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age counts from the moment the job
                // started. For example, a file stamped 3,600,000 ms earlier with the 86,400,000 ms
                // default gives an age of 3,600,000 and is FRESH.
                long now = System.currentTimeMillis();
                loader.read(Audio621996_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A timestamp in the future gives a negative age. With a positive max age,
                    // that sends the playlist to STALE.
                    long age = now - loader.timestamp;
                    // A max age of zero or less skips the age test entirely. Otherwise the age
                    // must fall within the range 0 to maxAgeMilliseconds, inclusive.
                    if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
                        playlist = loader.toPlaylist(Audio621996_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        // Tell AudioService about the playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    // A cancelled read matches neither branch, so the status stays LOADING until
                    // onHandleIntent sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass. A missing file is reported
                // as NOT_FOUND rather than as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel a save
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by writing its state directly. This is skipped while saving
            // so a half-written file is not abandoned.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onHandleIntent runs queued intents one by one. A
            // cancel waiting behind a long load would only arrive after that load finished.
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
        // super still queues the cancel intent, which later reaches the empty ACTION_CANCEL branch
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so an empty name moves the status from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, computed as an int and widened to long. It
                // is used only when the intent has no max-age extra.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
                    // If cancelled, do not mess with UI
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null result here means NOT_FOUND, STALE or ERROR_LOADING. The status
                        // carried by the not-loaded broadcast tells which.
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlistFilename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(playlistFilename);
                        }
                    } else {
                        // Reached when the flag, the loader or the expander reports a cancel. The
                        // status is only set to CANCELLED_LOADING at this point.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the static field holds. savePlaylist reports
                // ERROR_SAVING when that field is null or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio621996_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio621996_PlaylistManager.loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve, so callers should
                    // supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion. A null filename keeps
                    // the extra's value, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel that arrived while this job was queued stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String urls[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;
                                expander.artist = playlist.artist;
                                expander.genre = playlist.genre;
                                // The expander takes the album, image, artist and genre from the
                                // source playlist, then builds the expanded playlist from the four
                                // parallel arrays.
                                expanded = expander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If cancelled, do not mess with UI
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // The expander's cancel check comes first, so a cancelled expansion is
                        // never reported as EXPANDED, even if it built a result.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell AudioService about the playlist
                        AudioService.onPlaylistExpanded(playlist);
                        // This broadcast also replaces the static playlist with the expanded one,
                        // so a later ACTION_SAVE writes the expanded version.
                        broadcastPlaylistExpanded(playlistId, expanded);
                        // Saving runs after the broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when nothing has been loaded, so the error broadcast carries neither
                    // a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Also called from the expand path with the expanded playlist. It reuses the loader field, so
     * onDestroy sees the writer while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(Audio621996_PlaylistManager.this, filename);
                    // SAVED is set only after write returns without throwing. Any IOException goes
                    // to ERROR_SAVING instead.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The current status name is attached, so one error action can tell receivers whether loading,
     * expanding or saving failed, or was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The status carried here separates NOT_FOUND, STALE and ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The static playlist is stored before sending, so receivers that call getLoadedPlaylist get
     * this playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio621996_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The id is read from the expanded playlist, not from the playlistId argument.
     */
    private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio621996_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Sent only after the status is set to SAVED, so a receiver that checks isSavingOrExpanding
     * sees false unless another expand has started.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }
}
