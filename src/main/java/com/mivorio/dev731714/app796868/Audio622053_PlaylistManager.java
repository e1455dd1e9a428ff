/*
 * Runs playlist work on the IntentService's single worker thread: LOAD reads a playlist file and
 * checks its age, EXPAND builds a fuller playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Every step records a PlaylistStatus
 * through setStatus, which also persists it to shared preferences so the static readStatus helpers
 * can report progress to other components. The loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE need a prior LOAD or setCurrentPlaylist. Results go out as local
 * broadcasts named with the action prefix. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the active loader or expander for the worker to notice.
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
 * IntentService that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Audio622053_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; it holds the same value setStatus persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, so it refers to whichever read or write ran last;
     * onStartCommand and onDestroy reach it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread when a CANCEL intent arrives and read by the worker after a load or
     * before an expansion.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so the playlist survives the service stopping once its queue is empty and is visible
     * to every instance and to callers of the static accessors.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    public Audio622053_PlaylistManager() {
        super("Audio622053_PlaylistManager");
    }

    /**
     * Create an intent which when invoked will cause the PlaylistManager to load
     * the specified playlist. The maximum age is 0, so the file is used
     * whatever its age.
     * @param context
     * @param filename Path and file name of the playlist to load.
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;

        intent = new Intent(
                Audio622053_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
                Audio622053_PlaylistManager.class);
        // These extra keys must match the ones onHandleIntent reads.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Opens the preferences file named by the action prefix minus its trailing dot, the same file
     * writeStatus uses. It returns UNKNOWN when no status has been stored, and it reports the last
     * value written, which may come from a run that has already ended.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        SharedPreferences sharedPreferences;
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;
        sharedPreferences = context.getSharedPreferences(
                Audio622053_PlaylistManager.getActionPrefix().substring(0,
                Audio622053_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // Only enum names are ever written, but valueOf throws IllegalArgumentException on any
            // other stored string.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for loading here and also for saving in isBusySaving.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status;

        status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {

        PlaylistStatus status;

        status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers supply the source playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers all use this manager, so they depend on onCreate having run, which
        // the service lifecycle guarantees before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

     /**
      * The IntentService calls this method from the default worker thread with
      * the intent that started the service. When this method returns, 
      * IntentService stops the service, as appropriate.
      * @param intent Intent sent to the service.
      */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist;
        Playlist source;
        String playlistId;
        Intent broadcastIntent;
        String playlistFileName;
        String action;
        long maxAge;
        Resources resources;
        int filesId;
        int titlesId;
        int descriptionsId;
        int typesId;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] types;
        String saveFileName;
        boolean save;
        String message;

        playlist = null;
        // onHandleIntent can receive a null intent, for example when the system restarts the
        // service; nothing is done in that case.
        if (intent != null) {
            action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                playlistFileName = intent.getStringExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // When the extra is missing the age limit defaults to one day: 1000 × 60 × 60 × 24
                // = 86,400,000 ms.
                maxAge = intent.getLongExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000L * 60L * 60L * 24L);
                // A null or empty file name skips the read entirely and reports ERROR_LOADING.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    playlist = loadPlaylistFile(playlistFileName, maxAge);
                }
                 else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                // Cancellation is checked only after loadPlaylistFile returns. A cancelled read
                // leaves the status at LOADING, and it becomes CANCELLED_LOADING here.
                if (cancelRequested || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                }
                 else if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast." +
                                "PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                                playlistFileName);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                 else {
                    // The STATUS extra tells apart STALE, NOT_FOUND and ERROR_LOADING, which
                    // also covers a loader that failed without throwing.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + 
                            "broadcast." +
                            "PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // status already holds the outcome that loadPlaylistFile recorded.
                    broadcastIntent.putExtra(
                            "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcastIntent.putExtra(
                            "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                            playlistFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
             else if ((getActionPrefix() + "action.EXPAND").
                        equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the shared playlist, so a LOAD or setCurrentPlaylist must
                // have run first.
                source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = source.id;
                // Each missing resource-id extra yields 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                filesId = intent.getIntExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesId = intent.getIntExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsId = intent.getIntExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                typesId = intent.getIntExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                saveFileName = intent.getStringExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, because only the empty string is excluded.
                // With the flag set, savePlaylist then records ERROR_SAVING and broadcasts an
                // error.
                save = !"".equals(saveFileName) && intent.getBooleanExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                if (cancelRequested) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                 else if (source == null) {
                    playlist = null;
                }
                 else if ((resources = getResources()) == null) {
                    playlist = null;
                }
                 else {
                    // The expander carries over the source's id, name and album metadata, so the
                    // expanded playlist keeps its identity.
                    this.expander = new Playlist.PlaylistExpander(
                            source.id, source.name);
                    if (expander != null) {
                        files = resources.getStringArray(filesId);
                        titles = resources.getStringArray(titlesId);
                        descriptions = resources.getStringArray(
                                descriptionsId);
                        types = resources.getStringArray(typesId);
                        expander.album = 
                            source.album;
                        expander.artist = 
                            source.artist;
                        expander.genre = 
                            source.genre;
                        expander.imageUrl = 
                            source.imageUrl;
                        playlist = expander.expand(files, titles, descriptions, 
                                types).build();
                    }
                     else {
                        playlist = null;
                    }
                }
                // The expander may have been cancelled from the main thread while expand ran, so
                // the result is discarded here.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist rather than the expanded result.
                    AudioService.onPlaylistExpanded(source);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + 
                                "broadcast." +
                            "PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, saveFileName);
                    }
                }
                 else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
             else if ((getActionPrefix() + "action.SAVE").
                        equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                message = intent.getStringExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // Saves whatever the shared playlist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, message);
            }
             else if ((getActionPrefix() + "action.CANCEL").
                        equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so an in-progress write is not marked
        // cancelled; a pending or running read is.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect at once instead of waiting behind queued work. The intent is still passed to
        // super and later reaches onHandleIntent, where it does nothing.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(
                    intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its cancellation of any
            // loader or expander still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only for a successful, uncancelled read that is young enough. For
     * example, with now 10,000, timestamp 4,000 and maxAge 5,000, the age is 6,000 and the status
     * becomes STALE with null returned. A timestamp later than now gives a negative age, which is
     * also STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylistFile(final String filename,
            long maxAge) {
        
        Playlist playlist;
        long now;
        long age;
        PlaylistStatus failure;

        playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the read, so the time spent reading does not add to the
                // file's age.
                now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    age = now - loader.timestamp;
                    // A max age of 0 or less accepts the file whatever its age.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                     else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                 else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null without calling setStatus, so the status stays
                // LOADING until the caller records the cancel.
                return playlist;
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException exception) {
                exception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Uses a new loader wrapping the playlist, replacing any loader left from a read, and reports
     * SAVED or ERROR_SAVING by broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
         else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException exception) {
                    exception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field for this process's broadcasts and persists the value for readStatus, in
     * that order.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {

        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast." +
                "PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so the worker thread blocks until the status is stored and a
     * readStatus call made after this returns sees it.
     */
    private void writeStatus(String key, PlaylistStatus value) {

        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        preferences = this.getSharedPreferences(
                getActionPrefix().substring(0, 
                getActionPrefix().length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra copies the current field, so callers set the status before calling; the
     * file name and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        Intent broadcast;

        broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast." +
                "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Ends with a dot so action and broadcast suffixes can be appended; the preferences name
     * strips that dot.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio622053.PlaylistManager.";
    }
}
