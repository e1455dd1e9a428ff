/*
 * Runs playlist load, expand and save jobs as an IntentService. Queued intents are handled one at
 * a time on a worker thread by onHandleIntent, while a CANCEL intent is caught earlier in
 * onStartCommand on the main thread so it can flag the job in progress. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * methods can read it through any ContextWrapper. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later EXPAND and SAVE jobs read, and each outcome is announced by
 * a local broadcast.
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

public class Audio621940_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Used by both loading and saving. It is assigned on the worker thread and read on the main
     * thread by onStartCommand and onDestroy, and volatile makes the new reference visible there.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by a CANCEL intent and never cleared in this class. Once it is set, later LOAD and
     * EXPAND jobs handled by the same service instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. The broadcasts read the status from here rather
     * than from SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared with callers of the static accessors and outlives each service
     * instance, which IntentService stops once its queue drains.
     */
    private static Playlist currentPlaylist;

    public Audio621940_PlaylistManager() {
        super("Audio621940_PlaylistManager");
    }

    /**
     * Builds a LOAD job with a max age of 0, which turns off the staleness check in loadPlaylist.
     * Any file that reads cleanly is then accepted, whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.action.LOAD", null, context, Audio621940_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.";
    }

    /**
     * Reads the status that storeStatus persisted, returning UNKNOWN when none is stored. A stored
     * string that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true while
     * an expand job runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the file through a new PlaylistLoader kept in loadTask so that a CANCEL can reach it,
     * then checks the file's timestamp against maxAge. On success it converts the data to a
     * Playlist, sets FRESH and notifies AudioService. Every other path returns null, with the
     * status telling why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        try {
            if (loadTask != null) {
                // The clock is read before the read starts, so the time spent reading is not
                // counted in the file's age.
                long now = System.currentTimeMillis();
                loadTask.read(this, filename);
                if (!(loadTask.isCancelled() || loadTask.isFailed())) {
                    // A positive max age rejects files that are too old or dated in the future
                    long age = now - loadTask.timestamp;
                    // Example: with maxAge = 86400000 and a file written 90000000 ms ago, age > maxAge, so
                    // the result is STALE and null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // If the load is cancelled, the method returns null and the status stays
                    // LOADING. A failure sets ERROR_LOADING.
                    playlist = loadTask.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loadTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // give NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Updates the in-memory field first, then persists the value so the static query methods see
     * the same status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        storeStatus("STATUS", playlistStatus);
    }

    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences.Editor edit;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously on the calling thread, which is the worker thread
                // for every job. The status is therefore stored before the next step or broadcast.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Receivers tell errors apart by this status name, for example CANCELLED_LOADING versus
        // ERROR_LOADING. The filename and playlist id are added only when they are known.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new PlaylistLoader and written; with the status at SAVING,
     * onDestroy leaves that loader alone. Success gives SAVED and a PLAYLIST_SAVED broadcast,
     * while an IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask != null) {
            try {
                loadTask.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled unless a save is under way or the loader is
        // neither running nor pending. The expander is cancelled the same way if it is running or
        // pending.
        if (!(status == PlaylistStatus.SAVING || loadTask == null || (!loadTask.isRunning() && !loadTask.isPending()))) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, ahead of the queue, so it can flag a job that
        // onHandleIntent is still running. stopSelf then asks the service to stop.
        if (intent != null && "com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // Without this extra the max age defaults to 86400000 ms, which is one day.
                // createLoadIntent always sets 0 instead, which disables the check.
                long maxAge = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation takes precedence over the load result: even a playlist that loaded
                // is dropped and reported as CANCELLED_LOADING, though loadPlaylist may already
                // have set FRESH and notified AudioService. The expandTask test sees any expander
                // left from an earlier EXPAND job in this instance.
                if (cancelled || ((loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadPlaylist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // For a null result this carries the status set by loadPlaylist, such as STALE
                    // or NOT_FOUND, or ERROR_LOADING after a silent failure.
                    notLoadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                } else if (loadPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced only on a successful, uncancelled load, so later
                    // EXPAND and SAVE jobs act on it.
                    currentPlaylist = loadPlaylist;
                    loadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            } else if ("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left in currentPlaylist by an earlier LOAD or by
                // setCurrentPlaylist. If there is none, the job ends as ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                Playlist expand;
                if (playlist != null) {
                    // Each ID must name a string array, because getStringArray in expand throws
                    // Resources.NotFoundException for an ID it cannot find, such as the default 0.
                    int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String file = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty. A missing filename
                    // passes this test, then fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expand = null;
                        return;
                    } else {
                        expand = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expand != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist here, before currentPlaylist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expand != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expand;
                            expandedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs in the same job, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expand, file);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever is in currentPlaylist. If that is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Builds a new playlist with the source's id and name from four parallel string arrays read
     * from resources. The PlaylistExpander is stored in expandTask before it runs, so a CANCEL or
     * onDestroy can cancel it. Returns null when the playlist or the resources are null.
     */
    private Playlist expand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expanded = null;
        Resources resources = getResources();
        if (!(playlist == null || resources == null)) {
            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expandTask != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = expandTask;
                // The expanded playlist takes its artist, image, album and genre from the source
                // playlist.
                expander.artist = playlist.artist;
                expander.imageUrl = playlist.imageUrl;
                expander.album = playlist.album;
                expander.genre = playlist.genre;
                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return expanded;
    }
}
