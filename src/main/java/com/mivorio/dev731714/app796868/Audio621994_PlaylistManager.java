/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording progress as a PlaylistStatus held in a
 * field and persisted in shared preferences, which the static helpers read back. A load reads a
 * file through a Playlist.PlaylistLoader, rejects it when older than a maximum age, and publishes
 * it in the static loadedPlaylist. An expand needs that loaded playlist: it builds a new one from
 * four resource string arrays plus the loaded one's metadata, replaces loadedPlaylist, and can
 * then save. A save writes loadedPlaylist to a file. Cancel requests are caught in onStartCommand
 * on the main thread, which flags the running loader or expander so the worker sees it.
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

public class Audio621994_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these four actions; an intent with any other action is queued
     * and handled with no effect.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.action.LOAD";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; every one is
     * sent with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.ERROR";

    /**
     * Keys used both on request intents and on outgoing broadcasts; STATUS carries a
     * PlaylistStatus constant name.
     */
    private static final String
        EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
        EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",
        EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS",
        EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Shared preferences file in which setStatus stores the current status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager";

    /**
     * Static, so the playlist stays reachable through getLoadedPlaylist and later expand or save
     * requests even after the service instance that loaded it is destroyed.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker; broadcastError reads it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    /**
     * Holds the current reader or, during a save, the writer, so cancel and onDestroy can reach
     * the object doing the work; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio621994_PlaylistManager() {
        super("Audio621994_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * The explicit 0 overrides the one-day default read in onHandleIntent, and a non-positive
     * maximum age skips the staleness test in loadPlaylist, so a playlist loaded through this
     * intent is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621994_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on a fresh, successful read; otherwise it returns null with the
     * status left as STALE, NOT_FOUND or ERROR_LOADING, or unchanged after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        PlaylistStatus endStatus;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                loader.read(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a load starting at 10,000 ms with a file timestamp of 4,000 gives
                    // an age of 6,000; with a maximum of 5,000 that is STALE. A negative age,
                    // meaning a timestamp later than the start, is also treated as stale.
                    long playlistAgeMilliSecs = loadStartTime - loader.timestamp;
                    if(maxAgeMilliSecs > 0L && (playlistAgeMilliSecs < 0L || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent stores the playlist in
                    // loadedPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // When the loader reports cancelled, this returns null and leaves the status
                // unchanged, so from onHandleIntent it stays LOADING.
                return playlist;
            } catch(FileNotFoundException e) {
                endStatus = PlaylistStatus.NOT_FOUND;
            } catch(IOException e) {
                e.printStackTrace();
                endStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(endStatus);
        }

        return playlist;
    }

    /**
     * Reads the persisted value, not an instance field, so it works with no service running; it
     * gives UNKNOWN when the key is absent, and Enum.valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.";
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast; an IOException during the write reaches the same tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast below.
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call site sets the status before broadcasting, so broadcastError's EXTRA_STATUS and any
     * getStatus call from a receiver see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so the stored status is current
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which stage failed; the filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * All three helpers use the persisted status, which keeps its last committed value until
     * setStatus runs again.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING ;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

   @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent call, so every broadcast
        // helper can use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the writer, so the SAVING test leaves a write in progress
        // alone; otherwise a pending or running read is marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of the three cancel signals counts, whatever loadPlaylist returned.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // just cancel
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            if(playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so a receiver that calls
                                // getLoadedPlaylist gets this playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                Playlist expanded, loadedPlaylistCopy;
                setStatus(PlaylistStatus.EXPANDING);
                // The expand works on this one reference, so a later change to loadedPlaylist does
                // not switch playlists midway.
                loadedPlaylistCopy = loadedPlaylist;
                if(loadedPlaylistCopy == null) {
                    // Already unloaded so return
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = loadedPlaylistCopy.id;
                // All four resource ids are required; a missing extra gives 0, which
                // getStringArray cannot resolve and answers with Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: an empty filename gives false whatever the flag; a null filename leaves
                // the flag in control, and savePlaylist then rejects the null name.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                expanded = null;



                // A cancel that arrived before this point ends the request without touching
                // resources.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistCopy.id);
                    return;
                } else if(loadedPlaylistCopy != null) {
                    Resources r = getResources();
                    if(r != null) {
                        expander = new Playlist.PlaylistExpander(loadedPlaylistCopy.id, loadedPlaylistCopy.name);
                        if(expander != null) {
                            String files[] = r.getStringArray(filesResId);
                            String titles[] = r.getStringArray(titlesResId);
                            String descriptions[] = r.getStringArray(descriptionsResId);
                            String trackTypes[] = r.getStringArray(trackTypesResId);
                            expander.genre = loadedPlaylistCopy.genre;
                            expander.artist = loadedPlaylistCopy.artist;
                            expander.album = loadedPlaylistCopy.album;
                            expander.imageUrl = loadedPlaylistCopy.imageUrl;
                            // The expanded playlist keeps the loaded one's id and name, given to
                            // the expander's constructor, and copies genre, artist, album and
                            // image URL.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expand reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist, since loadedPlaylist is
                    // replaced only below.
                    AudioService.onPlaylistExpanded(loadedPlaylistCopy);
                    if(expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save sets SAVING and then SAVED or ERROR_SAVING, so after an expand with
                    // save the final status is the save's.
                    if(saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever loadedPlaylist holds now, which after an expand is the expanded
                // playlist.
                Playlist p = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
