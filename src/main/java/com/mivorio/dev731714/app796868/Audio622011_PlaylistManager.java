/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeps the result in a
 * static field other classes read, persists progress as a status name in shared preferences, and
 * reports each outcome through a local broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE:
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from
 * four string-array resources plus the shared playlist's metadata, and SAVE writes the shared
 * playlist out. Cancellation arrives through onStartCommand on the main thread, which flags the
 * service and marks the current loader and expander cancelled. Because status is persisted, the
 * static helpers can query it from any ContextWrapper without a service instance.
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
public class Audio622011_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the persisted status under the key "STATUS";
     * getStatus and saveStatus both open this exact name.
     */
    public static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622011.PlaylistManager";

    /**
     * In-memory copy of the last status set; broadcasts read EXTRA_STATUS from here. Volatile
     * because onDestroy reads it on the main thread while onHandleIntent writes it on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader for the current read or write; savePlaylist replaces it with a writing
     * loader, which is how onDestroy tells saving from loading.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio622011.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio622011.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio622011.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio622011.PlaylistManager.action.CANCEL";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622011.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622011.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622011.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio622011.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Process-wide playlist: replaced after a successful load or expansion, read by SAVE and
     * EXPAND, and exposed through the static getter and setter.
     */
    private static Playlist sharedPlaylist;

    public Audio622011_PlaylistManager() {
        super("Audio622011_PlaylistManager");
    }

    /**
     * The broadcast manager is obtained here, before any intent is handled, because every
     * broadcast method dereferences it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get the broadcast manager instance
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left to finish writing; otherwise a running or pending
        // loader is marked cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, since an unfinished expansion has nothing
        // to preserve.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here rather than in onHandleIntent because this runs on the main
            // thread as soon as the intent arrives, so it can reach a load or expansion already
            // running on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on to be queued; the CANCEL branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that makes this service load the playlist stored in the
     * given file, regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622011_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, which only applies when the
        // age limit is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms, which is 24 × 60 × 60 × 1000, one
                // day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty name fails at once with ERROR_LOADING; a null name leaves
                // EXTRA_FILENAME out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loading returns, so a cancelled load
                    // reports CANCELLED_LOADING even if a playlist was read, and the shared
                    // playlist stays unchanged. An expander cancelled by an earlier request also
                    // counts here.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast so receivers
                            // calling getSharedPlaylist see the new one.
                            sharedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without cancellation carries the status loadPlaylist set,
                        // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever playlist is shared at this moment; a null playlist or a
                // missing name ends in ERROR_SAVING inside savePlaylist.
                Playlist playlistToSave = sharedPlaylist;
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist playlistToExpand = sharedPlaylist;
                // Expansion needs a shared playlist to copy metadata from; without one it stops
                // with ERROR_EXPANDING.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistIdBeforeExpansion = playlistToExpand != null ? playlistToExpand.id : null;
                // Each of the four ids must name a string array; an absent extra reads as 0.
                final int filesRsrcId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int namesRsrcId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsRsrcId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesRsrcId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because it is not equal to "", but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this request started stops it before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand != null ? playlistToExpand.id : null);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source playlist's id and name, then takes
                        // its album, image URL, artist and genre before the four arrays are
                        // applied. The field keeps this expander afterwards, so later cancellation
                        // checks still see it.
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesRsrcId);
                            String[] names = resources.getStringArray(namesRsrcId);
                            String[] descriptions = resources.getStringArray(descriptionsRsrcId);
                            String[] types = resources.getStringArray(typesRsrcId);
                            this.expander.album = playlistToExpand.album;
                            this.expander.imageUrl = playlistToExpand.imageUrl;
                            this.expander.artist = playlistToExpand.artist;
                            this.expander.genre = playlistToExpand.genre;
                            Playlist.PlaylistExpander builder = this.expander.expand(files, names, descriptions, types);
                            newPlaylist = builder.build();
                        }
                    }
                }

                // Checked after build because onStartCommand or onDestroy may cancel the expander
                // while it runs.
                if ((this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdBeforeExpansion);
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist as it was before expansion, not the
                        // newly built one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in the load branch, so receivers
                            // read the expanded playlist.
                            sharedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // store the expanded version of the playlist
                        if (saveAfterExpanding) {
                            // Saving moves the persisted status from EXPANDED on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdBeforeExpansion);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Updates the field and commits the name to preferences, so the static query helpers see the
     * change immediately.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audio622011_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper service) {
        PlaylistStatus status = getStatus(service);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper service) {
        return getStatus(service) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the preferences name followed by a dot, which differs from the file name getStatus
     * and saveStatus open.
     */
    public static String getPrefsName() {
        return PREFS_NAME + '.';
    }

    static PlaylistStatus getStatus(ContextWrapper service) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = service.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN; the stored string must match a constant name, which
        // saveStatus guarantees by writing name().
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step of the
                // handler runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds, is not cancelled and is fresh enough; every
     * other outcome returns null with the reason left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Time is taken before reading so the time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                this.loader.read(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long lastModifiedAge = now - this.loader.timestamp;
                    // With a limit of 86,400,000 and a timestamp 90,000,000 ms before now, the age
                    // exceeds the limit and the playlist is STALE. A timestamp after now gives a
                    // negative age and is stale too.
                    if (maxAgeMillisecs > 0L && (lastModifiedAge < 0L || lastModifiedAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.isFailed()) {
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
     * Wraps the playlist in a new loader that replaces the field; the early return after success
     * keeps the error path below for a null playlist, a null or empty name, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Because the field now holds this writer, onDestroy leaves it running while the
            // status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * EXTRA_STATUS comes from the field, so callers set the status before calling; the filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
