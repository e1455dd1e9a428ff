/*
 * Runs playlist jobs on the worker thread of an IntentService: loading a stored playlist under an
 * age limit, expanding the current playlist with tracks from string-array resources and optionally
 * saving it, and saving the current playlist to a named file. Each job moves a status through
 * setStatus, which keeps it in a volatile field and in private SharedPreferences, so the static
 * readStatus, isLoading, isSaving and isExpanding checks can read it from any ContextWrapper.
 * Results go out as local broadcasts that carry the status name, file name or playlist id, and
 * successful loads and expansions replace the static current playlist. A cancel intent is caught
 * in onStartCommand on the calling thread, marks the live loader and expander as cancelled and
 * stops the service, while the worker checks those flags after its blocking calls.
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

public class Audio622407_PlaylistManager extends IntentService {
    // Intent Actions
    private static final String ACTION_LOAD = Audio622407_PlaylistManager.getActionPrefix() + "action.LOAD";
    /**
     * onHandleIntent acts on LOAD, EXPAND and SAVE; CANCEL is acted on in onStartCommand and
     * matches no branch in onHandleIntent.
     */
    private static final String ACTION_EXPAND = Audio622407_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = Audio622407_PlaylistManager.getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = Audio622407_PlaylistManager.getActionPrefix() + "action.SAVE";
    // Broadcasts
    public static final String BCAST_PLAYLIST_LOADED = Audio622407_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * ERROR is sent for an empty source path, any cancellation, and failed expansion or saving,
     * while NOT_LOADED covers a load that finished without a playlist and without being cancelled.
     */
    public static final String BCAST_PLAYLIST_NOT_LOADED = Audio622407_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = Audio622407_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = Audio622407_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR = Audio622407_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    // Extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    /**
     * Holds a PlaylistStatus name produced by name(), so a receiver can turn it back with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    /**
     * When this extra is absent, onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Each resource id extra defaults to 0 when absent, and that 0 is passed straight to
     * getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string; see the trace in the EXPAND
     * branch.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preferences constants
    public static final String PREF_STATUS = "STATUS";

    // Other constants
    public static final String PLAYLIST_PREF_FILENAME = Audio622407_PlaylistManager.getActionPrefix()
            .substring(0, Audio622407_PlaylistManager.getActionPrefix().length() - 1);
    /**
     * The product is computed in int arithmetic as 86,400,000, well below Integer.MAX_VALUE, and
     * then widened to long.
     */
    public static long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 1 day

    /**
     * The prefix ends with a dot, and PLAYLIST_PREF_FILENAME drops that last character to name the
     * preferences file. Static initializers call this method, which works because it returns a
     * literal and reads no fields.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio622407.PlaylistManager.";
    }

    // These volatile fields allow for different threads (such as for service & activity) to read/write fields:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only set, to true, in onStartCommand; checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so onDestroy and a cancel intent on another
     * thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; broadcastLoaded and broadcastExpanded replace
     * it, and the EXPAND and SAVE jobs read it.
     */
    private static Playlist currentPlaylist;


    /**
     * Sending the intent created here to the service will cause it to load the playlist of the specified name.
     */
    static Intent createLoadIntent(Context context, String sourcePath) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio622407_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, sourcePath);
        // A max age of 0 overrides the one-day default read in onHandleIntent, so a load started
        // through this intent accepts a playlist of any age.
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Loads the playlist stored under the given name; returns null if it is stale, missing or could not be read.
     * A non-positive maximum age accepts a playlist of any age.
     */
    private Playlist loadPlaylist(String sourcePath, long maxAgeMillisecs) {
        // The new loader goes into both the local and the field, so cancellation from
        // onStartCommand or onDestroy reaches the same object this method reads.
        Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before read(), so age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.read(this, sourcePath);

                // If the loader reports cancelled, this returns null and leaves the status
                // unchanged.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the one-day limit of 86,400,000 ms and a playlist written
                    // 90,000,000 ms before now, age exceeds the limit and the status becomes
                    // STALE.
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as stale
                    // whenever a limit is set.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // FRESH is stored before AudioService is told, so a status read during that
                    // callback already shows the finished load.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfEx) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file and MODE_PRIVATE as putStatusPref, so this reads what setStatus last
        // committed.
        SharedPreferences sp = contextWrapper.getSharedPreferences(Audio622407_PlaylistManager.PLAYLIST_PREF_FILENAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; in the shown code only putStatusPref writes this key, using name().
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name() ));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as both saving and loading, so isSaving and isLoading are each true
        // while an expansion runs.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    public Audio622407_PlaylistManager() {
        // Names the worker thread that IntentService uses for onHandleIntent.
        super("Audio622407_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled; local broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a write in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method blocks while it does the work. It runs on a separate thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the path check, so readers see it for the whole job,
                // even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String sourcePath = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null path also sends no EXTRA_FILENAME, since broadcastError skips null
                // values.
                if (sourcePath == null || "".equals(sourcePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourcePath, null);
                } else {
                    Playlist playlist = loadPlaylist(sourcePath, maxAgeMillisecs);

                    // CANCELLED_LOADING replaces whatever loadPlaylist stored, even FRESH, and no
                    // loaded broadcast is sent even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourcePath, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(sourcePath, playlist);
                        } else {
                            // The status extra tells receivers why: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastNotLoaded(sourcePath);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field for the rest of the branch.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Trace: a null filename with the flag set gives true, because "".equals(null)
                    // is false, and savePlaylist then reports ERROR_SAVING; an empty filename
                    // gives false.
                    boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point stops the job with no expansion
                    // attempted.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (currentPlaylist != null) { // clone basic info for loading
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a cancel intent can call
                            // cancel() on it while expand() runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null) {
                                // A missing id extra leaves 0 here, and getStringArray throws
                                // Resources.NotFoundException for an id it cannot find.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes the current playlist's artist, image, album and genre, and the
                                // resource arrays are passed to expand().
                                expander.artist = currentPlaylist.artist;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.album = currentPlaylist.album;
                                expander.genre = currentPlaylist.genre;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after expand() returns, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion;
                        // broadcastExpanded then makes the expanded one current.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist the last load or expansion made current; a null one
                // ends in ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, saveFilename);
            }
        }
    }

    private void savePlaylist(Playlist playlist, String saveFilename) {
        if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        } else {
            // SAVING is stored before the loader field is replaced, so onDestroy will not mark
            // this write's loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader because writing goes through
            // PlaylistLoader.write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(saveFilename);
            } catch (IOException saveEx) {
                saveEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFilename, null);
            }
        }
    }

    private void broadcastSaved(String saveFilename) {
        Intent intent = new Intent();
        intent.setAction(Audio622407_PlaylistManager.BCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, saveFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio622407_PlaylistManager.BCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist gets the expanded one.
            setCurrentPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastLoaded(String sourcePath, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audio622407_PlaylistManager.BCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the playlist becomes current before receivers hear of it.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, sourcePath);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String sourcePath) {
        Intent intent = new Intent();
        intent.setAction(Audio622407_PlaylistManager.BCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before this broadcast.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, sourcePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String sourcePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio622407_PlaylistManager.BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out rather than put as null extras.
        if (sourcePath != null)
            intent.putExtra(EXTRA_FILENAME, sourcePath);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first for this instance; the preference makes the status visible to the
        // static readers.
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    private void putStatusPref(String pref, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(Audio622407_PlaylistManager.PLAYLIST_PREF_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(pref, status.name());
                // commit writes synchronously on the calling thread, the worker thread for every
                // setStatus call shown here; its boolean result is not checked.
                spEditor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here so that it takes effect while another intent is being processed
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Runs on the thread that delivers start commands, so it takes effect while the
                // worker is still blocked in a read, write or expansion.
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // The worker notices the flags only after its current blocking call returns.
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService, which queues it like any other.
        return super.onStartCommand(intent, flags, startId);
    }

}
