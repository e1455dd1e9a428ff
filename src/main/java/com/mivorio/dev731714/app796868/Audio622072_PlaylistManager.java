/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a LocalBroadcastManager broadcast. Every step records a
 * PlaylistStatus through setStatus, which commits it to private shared preferences, so other
 * components can query the last known state through readStatus and the is... helpers without
 * binding. A successful load stores the playlist in the static currentPlaylist, and expand and
 * save both read that field, so a load or setCurrentPlaylist must come first or they end in
 * ERROR_EXPANDING or ERROR_SAVING. Cancel intents are caught in onStartCommand on the main thread
 * and set volatile flags that the worker checks between steps.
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
 * Primary responsibilities
 * - Load, expand, and save playlists as requested by intents
 * - Persist status
 * - Broadcast results
 */

public class Audio622072_PlaylistManager extends IntentService {

    // Background task status persistence keys
    private static final String STATUS = "STATUS";
    // Background task prefs file name
    private static final String PREFS_FILE_NAME = "com.mivorio.dev731714.app796868.Audio622072.PlaylistManager";
    // Intent action names
    private static final String ACTION_PREFIX = PREFS_FILE_NAME + ".";
    /**
     * Every action and broadcast name is built from ACTION_PREFIX, which getActionPrefix hands to
     * other code so receivers can match these names.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // Broadcast names
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load returns no playlist; its EXTRA_STATUS says why (STALE, NOT_FOUND or
     * ERROR_LOADING).
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the current status name, plus the filename or the pre-expansion playlist id when the
     * caller passes one.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Extra names
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868." + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868." + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868." + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868." + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868." + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Intent extras with defaults
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; shared by the load, expand and save paths and the static accessors.
     */
    private static Playlist currentPlaylist = null;

    // Loader for the current load or save
    private volatile Playlist.PlaylistLoader loader;
    // Expander for the current expansion
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; nothing in this class clears it for the rest
     * of the instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio622072_PlaylistManager() {
        super("Audio622072_PlaylistManager");
    }

    // Create an intent to request loading of a particular playlist
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent with no data URI, so it reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622072_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored file however old it is, overriding
        // the 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Load the playlist file
     *
     * @param filename      filename of the stored playlist
     * @param maxAgeMillis  maximum age before the stored playlist counts as stale; 0 or less for no limit
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only in the FRESH case; every other outcome returns null and leaves
        // the reason in status for the caller's broadcast.
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while read is in
        // progress.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        PlaylistStatus currentStatus;

        try {
            // Taken before the read, so time spent reading does not add to the file's age.
            long currentTimeMillis = System.currentTimeMillis();
            loader.read(this, filename);
            // A cancelled load sets no status here, so LOADING stays and null is returned.
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Example: timestamp 1,000,000 and now 1,050,000 give age 50,000, within the
                // 86,400,000 default, so FRESH; a timestamp later than now gives a negative age,
                // which counts as STALE unless maxAgeMillis is 0 or less.
                long age = currentTimeMillis - loader.timestamp;
                if (maxAgeMillis <= 0 || ((age)>=0 && (age<=maxAgeMillis))) {
                    playlist = loader.toPlaylist(this);
                    currentStatus = PlaylistStatus.FRESH;
                    setStatus(currentStatus);
                    // AudioService gets the playlist before onHandleIntent stores it in
                    // currentPlaylist and sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else { // Stale version
                    currentStatus = PlaylistStatus.STALE;
                    setStatus(currentStatus);
                }
            } else if (loader.isFailed()) {
                // A loader that reports failure without throwing ends in the same status as an
                // IOException.
                currentStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(currentStatus);
            }
        } catch (FileNotFoundException e) { // No stored playlist file
            // FileNotFoundException is a subclass of IOException, so this catch must stay first or
            // a missing file would be reported as ERROR_LOADING.
            currentStatus = PlaylistStatus.NOT_FOUND;
            setStatus(currentStatus);
        } catch (IOException e) {
            e.printStackTrace();
            currentStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(currentStatus);
        }
        return playlist;
    }

    /**
     * Utility function to get last known playlist state from prefs
     *
     * @return playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Gives UNKNOWN when the key was never written; a stored string that is not an enum name
        // makes valueOf throw IllegalArgumentException.
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        // Same file and key that persistStatus writes, so any component with a ContextWrapper sees
        // the worker's last committed status.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            statusValue = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusValue;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code install the playlist that later expand and save intents will use, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once; a null filename is then left
        // out of the error broadcast.
        if ((playlist == null) || ((filename == null) || ("".equals(filename)))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the write; it goes in the shared field, and
        // onDestroy leaves it running while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Broadcast helpers read this.status, so setStatus must run before the matching broadcast is
     * sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void persistStatus(String status_key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) return;
        edit.putString(status_key, status.name());
        // commit writes synchronously, so readStatus elsewhere sees the new value as soon as
        // setStatus returns.
        edit.commit();
    }

    private void sendErrorBroadcast(String filename, String oldPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (oldPlaylistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers check only the persisted status, e.g. isLoadingOrExpanding is true for
     * LOADING or EXPANDING and false for every other value, UNKNOWN included.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this
        // field being set.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone so the write can finish; in any other state a
        // pending or running loader is marked cancelled. The expander is cancelled regardless of
        // status.
        if (status != PlaylistStatus.SAVING) { // Don't stop a save
            if (loader != null) { // Attempt to stop loader gracefully
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before validation, so an empty filename still passes through
            // LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to 24 hours only when the extra is absent; createLoadIntent always puts
            // 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // The expander field may still hold one from an earlier expand handled by this
            // instance, so its cancelled state also cancels this load.
            if ((cancelled)
                    || ((loader != null) && (loader.isCancelled()))
                    || ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // The broadcast carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
                return;
            }

            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on success; any failed or cancelled load keeps the
                // previous playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;

            if (playlist != null) {
                final String oldPlaylistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here; a null filename still reaches
                // savePlaylist, which rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename))?false:(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // The cancel flag is checked once before expansion starts; cancelling during
                // expansion is caught through expander.isCancelled afterwards.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    playlist = null;
                    return;
                } else {
                    if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies id and name, then artist, image URL, album and
                            // genre, so the built playlist keeps the source's metadata; expand
                            // takes four arrays read from the resource ids in the intent.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else playlist = null;
                        } else playlist = null;
                    }
                }

                // On cancel, currentPlaylist is left as it was and the error names the
                // pre-expansion id.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast, moving status on to SAVING and then
                        // SAVED or ERROR_SAVING, with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                    }
                }
            } else {
                // No current playlist, so there is neither a filename nor an old id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on valid input, or ERROR_SAVING when the playlist or
            // filename is missing.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier intent. The cancel intent is still passed to super, which queues
     * it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Sets the loader's state field directly; the expander is stopped through its
                // cancel method.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
