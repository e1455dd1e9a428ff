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
 * Asynchronous loading, expanding and saving of Playlists
 */
public class Audio622106_PlaylistManager extends IntentService {
    /** Prefix for actions and broadcasts. */
    private static final String TAG = getPrefix();

    /** Intent action to load a playlist */
    private static final String ACTION_LOAD = TAG + "action.LOAD";
    /** Intent action to save a playlist */
    private static final String ACTION_SAVE = TAG + "action.SAVE";
    /** Intent action to expand a playlist */
    private static final String ACTION_EXPAND = TAG + "action.EXPAND";
    /** Intent action to cancel loading, saving or expanding */
    private static final String ACTION_CANCEL = TAG + "action.CANCEL";

    /** Name of FILENAME extra */
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    /** Name of MAX_AGE_MILLISECS extra */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Name of FILES_RES_ID extra */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    /** Name of TITLES_RES_ID extra */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    /** Name of DESCRIPTIONS_RES_ID extra */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Name of TRACK_TYPES_RES_ID extra */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Name of PLAYLIST_ID extra */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    /** Name of SAVE_AFTER_EXPANDING extra  */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of STATUS extra  */
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

    /** Action for broadcast that advises that playlist is loaded */
    private static final String BROADCAST_PLAYLIST_LOADED = TAG + "broadcast.PLAYLIST_LOADED";
    /** Action for broadcast that advises that playlist is expanded */
    private static final String BROADCAST_PLAYLIST_EXPANDED = TAG + "broadcast.PLAYLIST_EXPANDED";
    /** Action for broadcast that advises that playlist is saved */
    private static final String BROADCAST_PLAYLIST_SAVED = TAG + "broadcast.PLAYLIST_SAVED";
    /** Action for broadcast that advises that a playlist was not loaded for some reason  */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = TAG + "broadcast.PLAYLIST_NOT_LOADED";
    /** Action for broadcast that advises that an error occurred */
    private static final String BROADCAST_ERROR = TAG + "broadcast.ERROR";

    /** SharedPreferences name */
    private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app796868.Audio622106.PlaylistManager";
    /** SharedPreferences key for status field  */
    private static final String STATUS_KEY = "STATUS";

    /** The current playlist */
    private static Playlist currentPlaylist;

    /** LocalBroadcastManager used for broadcasts */
    private LocalBroadcastManager broadcastManager;

    /** Status of the Manager (loading, expanding, etc.) */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** PlaylistLoader instance (for loading and saving playlists) */
    private volatile Playlist.PlaylistLoader loader;

    /** PlaylistExpander instance */
    private volatile Playlist.PlaylistExpander expander;

    /** True if current load, save or expand operation should be cancelled */
    private volatile boolean cancelled;

    /**
     * Create an intent for playlist loading
     *
     * @param context   Context
     * @param filename  Playlist filename
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Intents built here always send a max age of 0, so the 24-hour default in onHandleIntent
        // only applies to load intents built elsewhere.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622106_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist, only if it is no more than maxAgeMillisecs old.
     *
     * @param filename          Filename for playlist
     * @param maxAgeMillisecs   Max age in millisecs of the saved playlist; 0 or less means no limit
     * @return The loaded Playlist, or null if there was an error of some sort
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The loader is kept in a field so that onStartCommand and onDestroy, which run on the
        // main thread, can cancel it while this worker thread is inside read().
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the load.
                // A saved timestamp later than now gives a negative age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled or failed load returns null; a cancel leaves the status as the
                // caller set it, a failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Nothing usable was loaded, return null
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // With a limit of 3,600,000 (one hour), a playlist saved 90 minutes earlier
                    // has age 5,400,000 and is STALE. A negative age passes only when the limit is
                    // 0 or less.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

                return playlist;

            } catch (FileNotFoundException ex) {
                // FileNotFoundException has to be caught before IOException, its superclass, or
                // this will not compile. A missing file ends as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached only after one of the exceptions; the stored status says which.
        return null;
    }

    /** Read PlaylistStatus from SharedPreferences */
    static PlaylistStatus readStatus(ContextWrapper resources) {
        // Retrieve status from SharedPreferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status lives in SharedPreferences so the static queries below can read it from any
        // component without a reference to the running service.
        SharedPreferences sp = resources.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant, so renaming a constant breaks a value already saved under the old name.
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Creates the IntentService.  Name is used for the worker thread,
     * but has no other purpose.
     */
    public Audio622106_PlaylistManager() {
        super("Audio622106_PlaylistManager");
    }

    /**
     * @return prefix used for the actions and broadcasts of this class
     */
    public static String getPrefix() {
        // The action and broadcast names are built from TAG, which is set from this method, so TAG
        // has to stay declared above them.
        return "com.mivorio.dev731714.app796868.Audio622106.PlaylistManager.";
    }

    /**
     * Makes a playlist current
     *
     * @param playlist  The playlist to make current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // currentPlaylist is static, so it outlives any one service instance, and it is what
        // ACTION_EXPAND and ACTION_SAVE work on.
        currentPlaylist = playlist;
    }

    /**
     * Save playlist to some file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Prepare loader with the current playlist, and then save to a file.
                    loader.write(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastSaved(filename);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // An IOException from save also lands here, after its stack trace is printed.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Update manager status on both instance and SharedPreferences */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit() writes synchronously, so once this returns, readStatus on any thread reads the
        // new value.
        putStatus(STATUS_KEY, status);
    }

    /** Broadcast a message that playlist has been saved */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /** Store a status value in SharedPreferences */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /** Broadcast a message that an error occurred */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast carries the current status, so receivers can tell which operation
        // failed and how.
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

    static boolean isExpanding(ContextWrapper resources) {
        return readStatus(resources) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper resources) {
        PlaylistStatus status = readStatus(resources);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper resources) {
        PlaylistStatus status = readStatus(resources);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast here goes through this manager and stays within the app's process.
        // onCreate runs before any intent is handled, so it is set before the first send.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel to abort an active operation.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Require a filename
                if (filename == null || "".equals(filename)) {
                    // A missing or empty filename fails at once with ERROR_LOADING, and no loader
                    // is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Handle case where user cancelled loading.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the current playlist, so a load or setCurrentPlaylist must
                // come first. Without one, the request ends in ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                Playlist expanded = null;

                // All four resource ids are needed. A missing extra gives 0, for which
                // getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save after expanding. A null one does not, and
                // savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expand the current playlist from the given resource arrays
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();

                    if (resources != null) {
                        // Stored in the field before expand() runs, so a cancel from
                        // onStartCommand can reach it mid-run.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the album, artist, image and
                            // genre of the current one.
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.imageUrl = playlist.imageUrl;
                            expander.genre = playlist.genre;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Handle case where user cancelled expanding.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let the AudioService know about the expanded playlist
                    AudioService.onPlaylistExpanded(playlist);

                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, as on load, so receivers read the expanded
                    // playlist.
                    currentPlaylist = expanded;
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(bcastIntent);

                    // Saving comes after the expanded broadcast, so the status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set before the playlist and filename are checked, so isSavingOrExpanding reports
                // true even for a request that savePlaylist then rejects.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, is handled in onStartCommand
            }
        }
    }

    /**
     * This method is called every time the intent starts the service.
     *
     * @param intent  The intent that starts this service.
     * @param flags   Flags.
     * @param startId Starting ID.
     * @return Start mode as given by IntentService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread, so these flags take effect while the
                // worker thread is still busy in onHandleIntent.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even with intents still queued,
                // and IntentService then drops them.
                stopSelf();
            }
        }

        // super still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
