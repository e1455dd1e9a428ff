/*
 * An IntentService that loads, saves and expands a playlist on its worker thread and reports each
 * outcome through local broadcasts. Each action in onHandleIntent moves a PlaylistStatus through
 * setStatus, which keeps it in a volatile field and also commits it to a private SharedPreferences
 * file, so the static isLoading, isSaving and isExpanding helpers can read progress from any
 * ContextWrapper. The loaded or expanded playlist lives in a static field, and SAVE and EXPAND act
 * on whatever it holds, so a load or setCurrentPlaylist must come first. CANCEL intents are caught
 * in onStartCommand on the main thread, which flags the active loader or expander while
 * onHandleIntent is still busy.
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

public class Audio622078_PlaylistManager extends IntentService {

    // Event broadcast sent by the service
    private static final String PLAYLIST_SAVED_EVENT = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Event actions are built from getActionPrefix in static initializers, which works because
     * that method only returns a constant string.
     */
    private static final String PLAYLIST_LOADED_EVENT = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_EVENT = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_EVENT = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_EVENT = getActionPrefix() + "broadcast.ERROR";

    // Extras of the intents received and sent by the service
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read with getLongExtra, so an intent without this extra gets MAX_AGE_DEFAULT rather than
     * never-stale.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA =
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILENAME_EXTRA =
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA =
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA =
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID_EXTRA =
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA =
            "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

    // Actions handled by the service
    private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
    private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
    private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
    private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

    private static final String PLAYLIST_MANAGER_PREFS_NAME =
            "com.mivorio.dev731714.app796868.Audio622078.PlaylistManager";

    /**
     * Zero disables the age check, because loadPlaylist only compares ages when maxAgeMillis is
     * above zero.
     */
    private static final long MAX_AGE_NEVER_STALE = 0L;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
     */
    private static final long MAX_AGE_DEFAULT = 86400000L; // One day in milliseconds

    private static final String STATUS_PREF_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * The loader and expander fields are volatile because onStartCommand and onDestroy run on the
     * main thread and flag these objects while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only in onStartCommand and cleared nowhere, so once a CANCEL arrives, any later LOAD or
     * EXPAND handled by this same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio622078_PlaylistManager() {
        super("Audio622078_PlaylistManager");
    }

    /**
     * Builds a LOAD intent that accepts the stored file whatever its age, because it sets the
     * never-stale value explicitly.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {

        Intent result = new Intent(LOAD_ACTION, null, context, Audio622078_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, MAX_AGE_NEVER_STALE);
        return result;
    }

    /**
     * Returns the playlist only when the read neither failed nor was cancelled and the file is
     * fresh enough; every other path returns null and leaves a status (STALE, NOT_FOUND or
     * ERROR_LOADING) that onHandleIntent then puts in its not-loaded broadcast.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {

        PlaylistStatus playlistStatus = PlaylistStatus.ERROR_LOADING;
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.read(this,
                        filename);
                if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed())) {
                    long age = now - playlistLoader.timestamp;
                    // A future timestamp (negative age) also counts as stale; for example, with
                    // timestamp 1,000, now 90,000,000 and a max of 86,400,000, age is 89,999,000,
                    // which is over the limit, so STALE is set and null returned.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist here, before onHandleIntent
                    // stores it as current and broadcasts.
                    AudioService.onPlaylistLoaded(result);
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Cancelled loads leave the status unchanged
                return result;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }

        return result;
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise valueOf turns the stored enum name back
     * into a constant and throws IllegalArgumentException if the string matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) &&
                (prefs.contains(STATUS_PREF_KEY))) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Public so receivers can build the same event and action strings the service uses.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio622078.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast; a successful write sets SAVED and broadcasts the
     * filename, while an IOException ends as ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        boolean saved = false;
        if ((playlist != null) &&
                (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this,
                            filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!saved) {
            PlaylistStatus playlistStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(playlistStatus);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and the stored one in step; every status change in the service
     * goes through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_PREF_KEY,
                status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_EVENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(final String key,
                             final PlaylistStatus status) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key,
                        status.name());
                // commit writes synchronously, so by the time the next broadcast goes out, a
                // receiver calling readStatus already sees the new status.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The current status name travels with every error, letting receivers tell a cancelled load
     * from a failed expand; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_EVENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only for EXPANDING, read from preferences rather than from a running instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus playlistStatus = readStatus(context);
        if (playlistStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus playlistStatus = readStatus(context);
        if ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    /**
     * EXPANDING also counts as saving, matching the optional save that can follow an expansion.
     */
    static boolean isSaving(final ContextWrapper context) {
        boolean result = false;
        PlaylistStatus playlistStatus = readStatus(context);
        if ((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, and every broadcast helper depends on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a pending or running
        // loader is marked cancelled. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) &&
                    ((playlistLoader.isPending() || playlistLoader.isRunning()))) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) &&
                ((playlistExpander.isRunning() || playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING first, so isLoading reports true for the whole read.
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                        MAX_AGE_DEFAULT);
                // A null or empty filename never reaches loadPlaylist and is reported as
                // ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMillis);
                    // Cancellation is checked after the load returns and wins over a successful
                    // read, so a cancelled load never replaces the current playlist.
                    if ((cancelled) ||
                            ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        PlaylistStatus playlistStatus =
                                PlaylistStatus.CANCELLED_LOADING;
                        setStatus(playlistStatus);
                        broadcastError(filename,
                                null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoguedIntent = new Intent();
                            playlistLoguedIntent.setAction(PLAYLIST_LOADED_EVENT);
                            playlistLoguedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            playlistLoguedIntent.putExtra(FILENAME_EXTRA,
                                    filename);
                            playlistLoguedIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    playlist.id);
                            broadcastManager.sendBroadcast(playlistLoguedIntent);
                        }
                    } else {
                        Intent playlistNotLoguedIntent = new Intent();
                        playlistNotLoguedIntent.setAction(PLAYLIST_NOT_LOADED_EVENT);
                        playlistNotLoguedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers know why nothing was loaded.
                        playlistNotLoguedIntent.putExtra(STATUS_EXTRA, status.name());
                        playlistNotLoguedIntent.putExtra(FILENAME_EXTRA,
                                filename);
                        broadcastManager.sendBroadcast(playlistNotLoguedIntent);
                    }
                } else {
                    PlaylistStatus playlistStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(playlistStatus);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                // EXPAND works on the static current playlist; without one it goes straight to
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four array resource ids default to 0 when missing, and each is passed to
                    // getStringArray below, so the intent must carry all of them.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this check, because "".equals(null) is false;
                    // savePlaylist then rejects it as ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                                false);
                    }
                    // A CANCEL that arrived before expansion began stops here, before any
                    // resources are read.
                    if (cancelled) {
                        PlaylistStatus playlistStatus =
                                PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(playlistStatus);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes the current playlist's artist, image, album and
                                // genre before the resource arrays are added.
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.album = playlist.album;
                                playlistExpander.genre = playlist.genre;
                                newPlaylist = playlistExpander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // The expander may be cancelled from the main thread while expand runs; its
                    // result is then thrown away and the current playlist is kept.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        PlaylistStatus playlistStatus =
                                PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(playlistStatus);
                        broadcastError(null,
                                playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        // EXPANDED is set first; if a save follows, it moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_EVENT);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // and before the save that follows.
                            currentPlaylist = newPlaylist;
                            playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // The save uses the expanded playlist and the filename from the intent,
                        // and it runs in the same onHandleIntent call.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist,
                                    filename);
                        }
                    } else {
                        PlaylistStatus playlistStatus = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(playlistStatus);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists, so the error carries a null
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a CANCEL
     * reaches the loader or expander while an earlier intent is still in progress. The intent is
     * still passed to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                (CANCEL_ACTION.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the expander and, unless saving, the
            // loader once more.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
