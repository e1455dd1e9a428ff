/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, with the job
 * picked by the action of each start intent, and reports every outcome as a local broadcast. Each
 * step records a PlaylistStatus in a volatile field and also in a private SharedPreferences entry,
 * so static helpers such as readStatus and isLoading can check progress without a service
 * instance. A successful load sets the static current playlist, an expand replaces it with the
 * expanded copy and can then save it, and a save writes whatever is current. Cancellation arrives
 * through onStartCommand on the main thread, which flags the loader or expander the worker thread
 * is using.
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
 * IntentService delivers queued intents one at a time to a single worker thread, so LOAD, EXPAND
 * and SAVE handled there never run at the same time.
 */
public class Audio623391_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. Callers share it through getCurrentPlaylist
     * and setCurrentPlaylist, and the worker thread replaces it after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND. Nothing shown clears it, so it stays
     * set for the life of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * createLoadIntent builds the LOAD intent, and getActionPrefix returns the prefix that these
     * names and the broadcast names share.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_ERROR =
            "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The extra names use a shorter prefix than the actions, so getActionPrefix does not match
     * them. A missing MAX_AGE falls back to 86400000 ms in onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Audio623391_PlaylistManager() {
        super("Audio623391_PlaylistManager");
    }

    /**
     * Passing a max age of 0 makes loadPlaylist accept a saved copy of any age. For example, a
     * file saved a week earlier still loads as FRESH.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623391_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. A cancelled
     * loader sets no status here, so LOADING stays stored. Example: a copy saved 90000000 ms before
     * start with the default max age of 86400000 is STALE. A timestamp later than start gives a
     * negative age, which is also STALE unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field so a CANCEL or onDestroy can mark it cancelled while read is still
        // running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                final long start = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = start - loader.timestamp;
                    // A non-positive max age accepts a saved copy of any age
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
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
     * Reads the same preferences file and key that saveStatus writes, so it works from any
     * ContextWrapper without a service. It returns UNKNOWN when the key was never written, and
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not an enum
     * name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            final String statusName = "STATUS";
            if (settings.contains(statusName)) {
                String statusString = settings.getString(statusName, PlaylistStatus.UNKNOWN.name());
                storedStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return storedStatus;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager.";
    }

    /**
     * Lets other components set the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast
     * carrying that filename. Otherwise the playlist is wrapped in a new loader and written, then
     * SAVED or ERROR_SAVING is recorded and broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the field means onDestroy and a CANCEL act on this writing loader, although
        // onDestroy skips it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the stored copy are updated together. commit writes to disk before returning,
     * so readStatus on another thread sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final String statusName = "STATUS";
        saveStatus(statusName, newStatus);
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio623391_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every call from this class passes the key "STATUS", which is the key readStatus looks up.
     * The blocking commit is acceptable because setStatus runs only on the worker thread.
     */
    private void saveStatus(final String name, final PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev731714.app796868.Audio623391.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so receivers can tell ERROR_SAVING, ERROR_EXPANDING and
        // the CANCELLED_ states apart.
        broadcastIntent.putExtra(Audio623391_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio623391_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(Audio623391_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, so they show the last recorded step even when no
     * service instance is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while the status is SAVING, so a write in progress is not flagged as
     * cancelled when the service is torn down.
     */
    @Override
	public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty filename moves
                // from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved copy older than 86400000 ms (one day) is rejected as
                // STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checks the instance flag and both workers. A loader cancelled mid-read left
                    // the status at LOADING, and this step replaces it with CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(Audio623391_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio623391_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        broadcastIntent.putExtra(Audio623391_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio623391_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared current playlist. When none is set, the outer else
                // records ERROR_EXPANDING and broadcasts with a null id.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still passes this test when
                    // the flag is true. savePlaylist then records ERROR_SAVING for it.
                    final boolean saveAfterExpanding = 
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a CANCEL handled on the main thread can call
                            // cancel on it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

				// Album, artist, image URL and genre are copied from the source playlist so the
				// built playlist keeps them.
				expander.album = playlist.album;
				expander.artist = playlist.artist;
				expander.imageUrl = playlist.imageUrl;
				expander.genre = playlist.genre;
				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancellation during expansion wins over
                    // any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, before currentPlaylist is
                        // replaced with the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded copy becomes current before the broadcast, so receivers
                            // and any later SAVE see it.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(Audio623391_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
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
                // SAVING is recorded here and again inside savePlaylist when the arguments pass
                // its check.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancellation is handled here rather than queued behind the work it has to stop
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker thread reads this flag at its next check, either before expanding or
                // after loading.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service. onDestroy then cancels again any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, including CANCEL after its flags
        // have been set here.
        return super.onStartCommand(intent, flags, startId);
    }
}
