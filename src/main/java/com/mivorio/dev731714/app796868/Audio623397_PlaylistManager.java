/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile status field and in private shared preferences, so the static query methods can report
 * progress from outside the service. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then read, so a load or setCurrentPlaylist has to come
 * before them. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * loader or expander and stops the service; the worker checks these flags once the work returns.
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

public class Audio623397_PlaylistManager extends IntentService {

    /**
     * Request actions for this service; they and the broadcast actions below share the prefix
     * returned by getExtraPrefix.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio623397.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio623397.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio623397.PlaylistManager.action.SAVE";
    static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio623397.PlaylistManager.action.LOAD";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio623397.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio623397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio623397.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio623397.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev731714.app796868.Audio623397.PlaylistManager.broadcast.ERROR";

    /**
     * The filename, status and playlist id keys also travel in outgoing broadcasts; the resource
     * id, max age and save flag keys appear only in request intents.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the single STATUS key; setStatus writes it from the service and
     * readStatus reads it from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio623397.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Used only when a load intent has no max-age extra; 86,400,000 ms is 24 hours.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    /**
     * Static so it outlives a single service instance; written by setCurrentPlaylist and by
     * successful load and expand broadcasts, read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    public static String getExtraPrefix() {
        return "com.mivorio.dev731714.app796868.Audio623397.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623397_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns true if the stored status shows a load or expand in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status shows a save or expand in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the last status stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // The stored value is written by saveStatusPreference as an enum name, so valueOf maps
            // it back; a string that is not a constant name would make valueOf throw
            // IllegalArgumentException.
            returnValue = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return returnValue;
    }

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; once cancelled becomes true it stays true for this
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, so it is ready before any intent is delivered.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio623397_PlaylistManager() {
        super("Audio623397_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //Don't cancel the loader while a playlist is being saved.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a pending or running loader is marked; this class cancels a loader by setting
            // its state field directly, as onStartCommand also does.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including while a save follows an
        // expansion.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is written before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                // A missing or empty filename ends the request with ERROR_LOADING; broadcastError
                // adds the filename extra only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING, or keeps
                    // LOADING when the loader was cancelled; broadcastNotLoaded forwards that
                    // status.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even when a playlist was produced, and that playlist then never becomes
                    // currentPlaylist.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from whatever the last load, expand or setCurrentPlaylist left;
                // with none, there is nothing to expand.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so the cancel and error broadcasts further down can name the
                // playlist.
                final String playlistId = original.id;
                // Resource ids that are missing from the intent default to 0.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename other than ""; a null filename passes
                // this test, so savePlaylist later rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(newFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel seen before this point ends the request without reading any resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (expander != null) {
                            String titles[] = resources.getStringArray(titlesResId);
                            String filenames[] = resources.getStringArray(filenamesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the original's artist, album, genre and
                            // image URL.
                            expander.artist = original.artist;
                            expander.album = original.album;
                            expander.genre = original.genre;
                            expander.imageUrl = original.imageUrl;
                            // expand takes the parallel arrays as filenames, titles,
                            // descriptions, trackTypes, which differs from the order they are read
                            // in above.
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                //Stopped by the PlaylistExpander.cancel() call
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist object, and is called before
                        // broadcastExpanded replaces currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        broadcastExpanded(playlist);
                        if (saveAfterExpanding) {
                            // The save runs in the same worker call, so its SAVED or ERROR_SAVING
                            // broadcast comes after the EXPANDED one.
                            savePlaylist(playlist, newFilename);
                        }
                    } else {
                        // Reached when getResources returned null or the built playlist was null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if none
                // has been loaded or set.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand.
            }
        }

    }

    /**
     * Loads the playlist from the given file.
     * Returns null if loading was stopped, the file is stale, or it couldn't be read.
     *
     * @param filename
     * @param maxAgeMillis
     * @return
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist;
        loader = new Playlist.PlaylistLoader();
        playlist = null;
        if (loader != null) {
            try {
                // The time is taken before read, so age runs from the file's timestamp to the
                // start of this read.
                long timeFinished = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    //Stopped before the playlist could be created
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: a timestamp 1000 ms before timeFinished with maxAgeMillis 500 gives
                    // age 1000 > 500, so STALE; with maxAgeMillis 0 the check is skipped and the
                    // result is FRESH.
                    long age = timeFinished - loader.timestamp;
                    //A negative age is always considered stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch yields a playlist, and AudioService hears about it
                        // before the loaded broadcast goes out.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because the broadcast methods read status; the preference lets
        // readStatus see the value from other components.
        status = newStatus;
        saveStatusPreference(PREF_STATUS, newStatus);
    }

    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit finishes before returning, so a receiver that calls readStatus on the
                // following broadcast sees this status.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent;
        // A null playlist sends nothing and leaves currentPlaylist unchanged.
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //Store in memory for subsequent intents
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String file) {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
        // why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }


    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Because of short-circuit order, tryToSavePlaylist runs only when both the playlist and a
        // non-empty filename are present.
        if (playlistToSave == null ||
                filename == null || "".equals(filename) ||
                !tryToSavePlaylist(playlistToSave, filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
    }

    private boolean tryToSavePlaylist(Playlist playlistToSave, String filename) {
        boolean saved = true;
        // SAVING is set before loader is replaced, so an onDestroy in between skips marking the
        // writer cancelled.
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds the writer, replacing any loader left from an earlier load.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader != null) {
            try {
                loader.write(this, filename);
            } catch (IOException e) {
                saved = false;
                e.printStackTrace();
            }
        }
        // Only an IOException from write makes this false.
        return saved;
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //Store in memory for subsequent intents
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error together with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancels are handled here because onStartCommand runs on the main thread at once,
            // while onHandleIntent would only see the cancel after the current request finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a pending loader or
                // expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
