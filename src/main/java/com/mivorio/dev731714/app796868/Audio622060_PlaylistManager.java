/*
 * Runs playlist work on the IntentService's single worker thread, one intent at a time. A load
 * intent reads a playlist file and accepts it only if it is young enough. An expand intent builds
 * a fuller playlist from the current one and four string-array resources, and may save the result.
 * A save intent writes the current playlist to a file. Each step records a status in a volatile
 * field and in private shared preferences, which the static getStatus helpers read, and reports
 * its outcome as a local broadcast. A successful load or expand also replaces the static current
 * playlist, which later expand and save intents work on.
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
 * An {@link IntentService} subclass for handling playlist management functions:  load, save,
 * and expand.
 */
public class Audio622060_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names carry an Audio622060 segment that extra keys lack, so receivers
     * must match the exact constants rather than build names from one shared prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622060.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * These are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read them or cancel through them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing here clears it, so it stays true until this
     * service instance is destroyed.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives any one service instance and is shared with package code through the
     * getter and setter; sendBroadcast replaces it after each successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Audio622060_PlaylistManager() {
        super("Audio622060_PlaylistManager");
    }

    /**
     * Covers every action and broadcast name, so a receiver can recognise all of this service's
     * intents by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an intent that makes this service load a playlist from the given file, whatever
     * its age.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622060_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file at any age, because it treats a
        // value of 0 or less as no limit. An intent without this extra falls back to the one-day
        // default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Status is read from shared preferences rather than from the service field, so any component
     * with a context can check it without holding the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWithPackage) {
        PlaylistStatus status = getStatus(contextWithPackage);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a loader that is still working, unless the playlist is being saved to disk
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stop an expander that is still working
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // Destroy the service
        super.onDestroy();
    }

    /**
     * Each branch sets a status before it does any work, so callers that poll getStatus see
     * LOADING, EXPANDING or SAVING at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist loadedPlaylist = null;
                // A missing or empty filename fails at once with ERROR_LOADING; when the extra is
                // absent, the error broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Try loading the playlist, but hang on to the loader in a private
                    // instance variable to allow canceling a load operation
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A playlist that was read is still thrown away when the cancel flag is set or
                    // when the loader or expander reports cancellation. In that case the status
                    // becomes CANCELLED_LOADING and an error broadcast is sent.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            // This also makes the loaded playlist the current one, through
                            // sendBroadcast.
                            sendBroadcast(BROADCAST_PLAYLIST_LOADED, filename, loadedPlaylist);
                        } else {
                            // The status extra tells receivers why nothing was loaded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // The static field is read once, so the whole expansion works on one playlist even
                // if the field is replaced meanwhile.
                Playlist workingPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (workingPlaylist != null) {
                    playlistId = workingPlaylist.id;

                    // Callers must supply all four ids. The default 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // The expanded playlist is saved when requested and the filename isn't blank
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the blank check. For example, with the save flag set
                    // and no filename, saveAfterExpanding is true, and savePlaylist then rejects
                    // the null name with ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Resources localResources = null;
                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (!cancelled) {
                        if (workingPlaylist != null && (localResources = getResources()) != null) {
                            // The expander is stored in the field so that a cancel handled in
                            // onStartCommand can stop it while expand runs.
                            expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
                            if (expander != null) {
                                String[] baseFilenames = localResources.getStringArray(filesResId);
                                String[] titles = localResources.getStringArray(titlesResId);
                                String[] descriptions = localResources.getStringArray(descriptionsResId);
                                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist so the built
                                // playlist keeps its album, genre, image and artist.
                                expander.album = workingPlaylist.album;
                                expander.genre = workingPlaylist.genre;
                                expander.imageUrl = workingPlaylist.imageUrl;
                                expander.artist = workingPlaylist.artist;

                                expandedPlaylist = expander.expand(baseFilenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Bail out if the expansion was canceled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the source playlist, while the broadcast carries
                            // the expanded one, which sendBroadcast makes current.
                            AudioService.onPlaylistExpanded(workingPlaylist);
                            sendBroadcast(BROADCAST_PLAYLIST_EXPANDED, null, expandedPlaylist);

                            // The save runs only after the EXPANDED broadcast, so receivers see
                            // that broadcast first, then SAVED or an error.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the given file; returns null when it is stale, missing or
     * can't be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // The loader goes into the field before reading, so a cancel during read can flag it.
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading is not counted in
                // the playlist's age.
                long currentTime = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = (currentTime - loader.timestamp);
                    // Example: timestamp 1,000 and now 86,401,000 give an age of 86,400,000, which
                    // equals the one-day default and is accepted as FRESH; one more millisecond
                    // makes it STALE. A negative age, from a timestamp in the future, counts as
                    // stale unless there is no age limit.
                    if (maxAgeMilliSecs <= 0 ||
                            (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        //At this point loadedPlaylist is still null
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // The playlist file doesn't exist; null is returned for the loaded playlist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING. Success returns early after the SAVED broadcast; an IOException falls through
     * to the same error path.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Save through a loader built from the playlist
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the intent being handled. The cancel intent is still passed to
     * super, so it is queued and later reaches the empty branch of onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio622060_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even while other intents are still
                // queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field serves checks inside this instance; the preference copy serves the static
     * getStatus helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a getStatus call made right after a broadcast
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf would throw IllegalArgumentException
     * for a name that is not a constant, but the only writer, saveStatus, stores names from
     * name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWithPackage) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWithPackage.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622060.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * loadedPlaylist must be non-null because its id is read. Sending through
     * LocalBroadcastManager keeps the broadcast inside this app's process.
     */
    private void sendBroadcast(String action,
                               String filename, Playlist loadedPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = loadedPlaylist;
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio622060_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Callers set the failing status first, because its name is sent as EXTRA_STATUS so receivers
     * can tell which operation failed and why.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
