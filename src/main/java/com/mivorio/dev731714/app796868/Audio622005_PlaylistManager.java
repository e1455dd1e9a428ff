/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Cancel requests act earlier, in
 * onStartCommand on the main thread, by flagging the live loader and expander, which the worker
 * re-checks after each long step. Every status change goes to both the status field and shared
 * preferences, so the static readStatus and isX helpers can answer without a service instance. The
 * playlist last loaded or expanded sits in a static field that expand and save read, so those
 * actions need a prior load or a setCurrentPlaylist call.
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
 * An {@link IntentService} that loads, expands and saves a playlist. Anyone who starts it should
 * listen for local Intent broadcasts to know when it is done.
 */
public class Audio622005_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix, which getActionPrefix exposes. Extra keys use
     * EXTRA_KEY_PREFIX, which lacks the Audio622005 segment, so the two families never share a
     * key.
     */
    private static final String KEY_PREFIX = "com.mivorio.dev731714.app796868.Audio622005.PlaylistManager.";
    private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";
    /**
     * Preferences file that holds only the persisted status, under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio622005.PlaylistManager";

    // Action names
    private static final String LOAD_ACTION = KEY_PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = KEY_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = KEY_PREFIX + "action.SAVE";
    /**
     * Handled in onStartCommand, because onHandleIntent would only reach it after every queued
     * task ahead of it had finished.
     */
    private static final String CANCEL_ACTION = KEY_PREFIX + "action.CANCEL";

    // Status keys
    private static final String STATUS_KEY = "STATUS";

    // Extras for actions
    private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less accepts a cached playlist of any age, per the check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Extras for EXPAND_ACTION
    private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read together with EXTRA_FILENAME, which names the file the expanded playlist is written to.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    private static final String BROADCAST_PREFIX = KEY_PREFIX + "broadcast.";
    /**
     * Loaded carries filename and id, not-loaded carries filename and status, expanded carries id,
     * and saved carries filename. Error carries status plus whichever of filename and id the
     * failing step knew.
     */
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras for broadcasts
    private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), so a listener can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Cancellation
    private volatile boolean cancelled;

    // Classes that do the real work
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Like loader above, this is volatile because onStartCommand and onDestroy touch it on the
     * main thread while onHandleIntent replaces it on the worker thread for each task.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Playlist most recently loaded or expanded
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, because savePlaylist then holds it as
        // the writer, so a save in progress is not flagged cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an intent that starts this service to load the specified filename. A cached
     * playlist of any age is accepted. If the service is already performing a task this action
     * will be queued.<p/>
     *
     * @param filename Filename of playlist to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this class, with the load action, so it is routed to the LOAD
        // branch of onHandleIntent.
        Intent result = new Intent(LOAD_ACTION, null, context, Audio622005_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist accept any age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public Audio622005_PlaylistManager() {
        super("Audio622005_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time, in the order they were queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) applies only when the extra is absent.
                // Intents from createLoadIntent always carry 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel can arrive while read() runs, so the flags are checked after it
                    // returns, and a cancel wins over any result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    }
                    else {
                        Intent message = new Intent();
                        message.setAction(PLAYLIST_NOT_LOADED);
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING. Listeners tell these cases apart through EXTRA_STATUS.
                        message.putExtra(EXTRA_STATUS, status.name());
                        message.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(message);
                    }
                }
                else {
                    // Reached for a null or empty filename. A null filename means broadcastError
                    // adds no filename extra.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (EXPAND_ACTION.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The local copy shadows the static field, so the whole expansion uses one
                // snapshot even if setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    final String currentPlaylistId = currentPlaylist.id;
                    // A missing resource extra leaves 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Requires the flag and a non-empty filename. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts skips the resource work
                    // entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Each expand builds a fresh expander and copies the album, image,
                            // artist and genre fields from the current playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] audioFileNames = resources.getStringArray(filesResId);
                                final String[] audioTitles = resources.getStringArray(titlesResId);
                                final String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
                                expander.album = currentPlaylist.album;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.artist = currentPlaylist.artist;
                                expander.genre = currentPlaylist.genre;
                                // The four arrays are passed side by side in files, titles,
                                // descriptions, track-types order, and the builder turns the
                                // result into a new Playlist.
                                playlist = expander.expand(audioFileNames, audioTitles, audioDescriptions, audioTrackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand() wins over any result, just as it does for loading.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            // This also makes the expanded playlist current, so a later
                            // SAVE_ACTION writes it.
                            broadcastExpanded(playlist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (SAVE_ACTION.equals(action)) {
                // Saves whatever playlist is current. savePlaylist sets SAVING again and checks
                // for a null playlist or filename.
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (CANCEL_ACTION.equals(action)) {
                // Nothing to do here since it's handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // Runs on the main thread for every startService call, before IntentService queues the
            // intent.
            if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                // The flag stays true for the rest of this instance's life. Marking the live
                // loader and expander lets the checks after read() and expand() in onHandleIntent
                // report a cancel.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
                // super still queues the cancel intent, and onHandleIntent ignores it.
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the specified playlist.
     *
     * @param filename Filename to load from.
     * @param maxAgeMillis Max age of cached playlist to load.
     *
     * @return Loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field, not a local, so a cancel from onStartCommand or onDestroy can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // Time is taken before read(), so age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: now=1,000,000 and timestamp=940,000 give thePast=60,000. That is
                    // fresh for a max age of 86,400,000 but stale for 30,000. A negative thePast
                    // (timestamp in the future) is stale unless maxAgeMillis is zero or less.
                    long thePast = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (thePast >= 0 && thePast <= maxAgeMillis)) {
                        result = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        // A stale result still returns null, and onHandleIntent sends
                        // PLAYLIST_NOT_LOADED with STALE.
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnf) {
                // Caught before IOException, of which it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves the specified playlist.
     *
     * @param playlist Playlist to save.
     * @param filename Filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so onDestroy's SAVING check applies to this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                // Status is SAVED before listeners hear of it, so readStatus in a receiver already
                // sees SAVED.
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Gets the status of the playlist. Reads the stored value from preferences. If none has been
     * stored, {@link PlaylistStatus#UNKNOWN} is returned.
     *
     * @param context Context to use in retrieving the status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored text is not an enum name. Only
            // saveStatus writes this key, and it uses name().
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void updateStatus(PlaylistStatus value) {
        // The field serves broadcasts in this instance, and the preference serves readStatus
        // everywhere else.
        status = value;
        saveStatus(STATUS_KEY, value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent message = new Intent();
        message.setAction(PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(message);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so by the time the next broadcast goes out,
                // readStatus returns the new value.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so each caller here calls updateStatus first to make the
        // error's status correct.
        message.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(message);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Static and shared across service instances, so another component can supply the playlist
        // for expand or save without a load.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works without a running service and reflects the last
        // state written.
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

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent message = new Intent();
            message.setAction(PLAYLIST_EXPANDED);
            message.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes the one later saves and expansions use.
            currentPlaylist = playlist;
            message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(message);
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent message = new Intent();
            message.setAction(PLAYLIST_LOADED);
            message.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful load replaces the current playlist before listeners are told.
            currentPlaylist = playlist;
            message.putExtra(EXTRA_FILENAME, filename);
            message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(message);
        }
    }

    public static String getActionPrefix() {
        // Callers can build the action and broadcast names above from this prefix.
        return KEY_PREFIX;
    }

}
