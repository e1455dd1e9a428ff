/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, chosen by the
 * intent action, and reports each outcome as a local broadcast carrying the filename, playlist id
 * or status name. Every status change goes through setStatus, which also writes the status name to
 * private SharedPreferences so the static isLoading, isSaving and isExpanding checks can read it
 * from any component. The static currentPlaylist links the jobs: a successful load or expand
 * replaces it, and expand and save use whatever it holds when they run. A cancel intent is handled
 * in onStartCommand on the main thread, marking the running loader or expander cancelled through
 * volatile fields while the worker is busy.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621937_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all begin with getActionPrefix(); onHandleIntent compares actions
     * with equals, so any other action falls through and does nothing.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio621937.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio621937.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio621937.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio621937.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process see
     * them; every one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio621937.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio621937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio621937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio621937.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio621937.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix without Audio621937, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The last status name is kept in this private preferences file under one key, written by
     * saveStatusPref and read by readStatus.
     */
    private static final String pref_name = "com.mivorio.dev731714.app796868.Audio621937.PlaylistManager";
    private static final String pref_key_status = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and flag these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so every later load or expand handled by the
     * same instance ends as cancelled; saves do not check it.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;


    public Audio621937_PlaylistManager() {
        super("Audio621937_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so the
     * 24-hour default read in onHandleIntent applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context,
                                    String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                com.mivorio.dev731714.app796868.Audio621937_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // The cast stores the extra as a long; getLongExtra does not read an int extra and would
        // fall back to its default.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                (long) 0);

        return loadIntent;
    }


    /**
     * Returns the playlist only when the read finishes uncancelled, unfailed and within the age
     * limit; otherwise null, with status left at LOADING for a cancelled or failed read, or set to
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long cacheMaxAge) {

        Playlist res = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                long now = System.currentTimeMillis();
                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {

                    // Example: with cacheMaxAge 86400000 and a copy written 90000000 ms before
                    // now, age exceeds the limit and the result is STALE with a null playlist.
                    long age = now - loader.timestamp;

                    // a positive max age rejects copies that are too old or dated in the future
                    if (cacheMaxAge > 0 && (age < 0 || age > cacheMaxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        res = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(res);
                    }
                }

            } catch (java.io.FileNotFoundException e) {
                // A missing file gets its own status, which onHandleIntent keeps in the not-loaded
                // broadcast because it only overwrites a status still at LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return res;
    }

    /**
     * Returns UNKNOWN when the key has never been written, which is the case before any job has
     * run in this app.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus res = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(pref_name, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(pref_key_status)) {
                res = PlaylistStatus.valueOf(prefs.getString(pref_key_status,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }


        return res;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio621937.PlaylistManager" + ".";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio621937_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist to the named file, broadcasting PLAYLIST_SAVED on success; a null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from an earlier load, so a cancel or onDestroy during the save
        // acts on this writer.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }




    /**
     * Keeps the in-memory status and the stored preference in step; the field is what broadcasts
     * report and the preference is what the static checks read.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        saveStatusPref(pref_key_status, status);
    }


    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }


    private void saveStatusPref(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(pref_name, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn the kind of failure from the status name set just before this call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }




    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and isSaving also counts it, so an expand makes both checks
     * true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The loader is left alone while a save is under way; otherwise a pending or running load
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {

                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored without changing status or broadcasting.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default is used only when the extra is absent.
            long cacheMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000); // default is 24 hours

            // An empty filename is rejected before any read, reporting ERROR_LOADING with the
            // filename as given.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist res = loadPlaylist(filename, cacheMaxAge);

            // Any of the three cancel signals wins even if a playlist was read, so currentPlaylist
            // stays unchanged and the result is CANCELLED_LOADING.
            if (!cancelled && (loader == null || !loader.isCancelled())
                    && (expander == null || !expander.isCancelled())) {

                if (res == null) {
                    // Only a status still at LOADING, from a cancelled or failed read, is turned
                    // into ERROR_LOADING; STALE, NOT_FOUND and ERROR_LOADING from loadPlaylist
                    // pass through unchanged.
                    if (status == PlaylistStatus.LOADING) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    Intent loadResult = new Intent();
                    loadResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadResult.addCategory(Intent.CATEGORY_DEFAULT);

                    loadResult.putExtra(EXTRA_STATUS, status.name());
                    loadResult.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(loadResult);
                } else {

                    if (res != null) {

                        Intent loadResult = new Intent();
                        loadResult.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadResult.addCategory(Intent.CATEGORY_DEFAULT);

                        // The loaded playlist becomes the one later expand and save jobs use.
                        currentPlaylist = res;
                        loadResult.putExtra(EXTRA_FILENAME, filename);
                        loadResult.putExtra(EXTRA_PLAYLIST_ID, res.id);

                        broadcaster.sendBroadcast(loadResult);
                    }
                }

            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist res = null;
            Playlist playlist = currentPlaylist;
            String playlistId = null;

            boolean autoSave = false;

            if (playlist != null) {
                playlistId = playlist.id;

                int filesResId = intent.getIntExtra(Audio621937_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio621937_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio621937_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(Audio621937_PlaylistManager.EXTRA_FILENAME);
                // A null filename also passes this test, since only the empty string is excluded;
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    autoSave = true;
                }

                // A cancel received earlier in this instance stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.album = playlist.album;
                            expander.imageUrl = playlist.imageUrl;
                            expander.artist = playlist.artist;
                            expander.genre = playlist.genre;

                            res = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander takes precedence even when expand produced a playlist, so
                // currentPlaylist keeps the unexpanded one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (res != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (res != null) {
                        Intent expandResult = new Intent();
                        expandResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandResult.addCategory(Intent.CATEGORY_DEFAULT);
                        expandResult.putExtra(EXTRA_PLAYLIST_ID, res.id);

                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // a receiver calling getCurrentPlaylist gets the new one.
                        currentPlaylist = res;

                        broadcaster.sendBroadcast(expandResult);
                    }

                    // Saving runs after the expand broadcast on the same worker, moving status
                    // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (autoSave) {
                        savePlaylist(res, filename);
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

            // Status is set before reading currentPlaylist; if nothing is loaded, savePlaylist
            // turns it into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier job.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf asks the service to stop; onDestroy then flags any loader or expander still
            // pending or running.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
