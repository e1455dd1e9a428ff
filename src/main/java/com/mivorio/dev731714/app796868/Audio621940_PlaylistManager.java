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
 * Runs LOAD, EXPAND and SAVE requests one at a time on a worker thread. Each status change is also
 * written to shared preferences, so the static helpers can read it from any context.
 */
public class Audio621940_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and touch
     * them while onHandleIntent is working.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by all instances. It is replaced only after a successful load or expand, and SAVE and
     * EXPAND read from it.
     */
    private static Playlist currentPlaylist;

    public Audio621940_PlaylistManager() {
        super("Audio621940_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.action.LOAD", null, context, Audio621940_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. If the extra is missing,
        // onHandleIntent uses 86400000 ms (24 hours) instead.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.";
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The stored string must be a PlaylistStatus constant name, because valueOf throws for
            // anything else.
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

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, since an expand may end in a save.
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(String str, long j) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        try {
            if (loadTask != null) {
                // The age is measured from before the load starts, so load time does not count
                // toward it.
                long currentTimeMillis = System.currentTimeMillis();
                loadTask.read(this, str);
                if (!(loadTask.isCancelled() || loadTask.isFailed())) {
                    // A positive max age rejects files that are too old or dated in the future
                    long j2 = currentTimeMillis - loadTask.timestamp;
                    // Example: with j = 86400000 and a file written 90000000 ms ago, j2 > j, so
                    // the result is STALE and null.
                    if (j > 0 && (j2 < 0 || j2 > j)) {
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
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        storeStatus("STATUS", playlistStatus);
    }

    private void storeStatus(String str, PlaylistStatus playlistStatus) {
        SharedPreferences.Editor edit;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager", 0);
        if (sharedPreferences != null) {
            edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // This sends the current status, so callers must call setStatus before broadcastError.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
        if (str != null) {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String str) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", str);
        broadcaster.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the loadTask field. onDestroy checks for SAVING so it does not cancel
        // this task.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask != null) {
            try {
                loadTask.write(this, str);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(str);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(str, null);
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
        // A running save is not marked cancelled, so it can finish writing. A pending or running
        // load is marked cancelled.
        if (!(status == PlaylistStatus.SAVING || loadTask == null || (!loadTask.isRunning() && !loadTask.isPending()))) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // CANCEL is handled here on the main thread because onHandleIntent would only reach it
        // after the current work finishes. The intent is still passed to super and queued, where
        // it has no effect.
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
        return super.onStartCommand(intent, i, i2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // The 86400000 ms default applies only when the extra is absent. createLoadIntent
                // always sets 0.
                long longExtra = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // Cancellation takes priority over the result, so a playlist that loaded but was
                // cancelled is not published.
                if (cancelled || ((loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (loadPlaylist == null) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // For a null result this carries the status set by loadPlaylist, such as STALE
                    // or NOT_FOUND, or ERROR_LOADING after a silent failure.
                    intent2.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
                    intent2.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", stringExtra);
                    broadcaster.sendBroadcast(intent2);
                } else if (loadPlaylist != null) {
                    Intent intent3 = new Intent();
                    intent3.setAction("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // This is set before broadcasting so receivers can call getCurrentPlaylist.
                    currentPlaylist = loadPlaylist;
                    intent3.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", stringExtra);
                    intent3.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                    broadcaster.sendBroadcast(intent3);
                }
            } else if ("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expand;
                if (playlist != null) {
                    int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String stringExtra2 = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING and a non-empty file name. A null name
                    // still passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean z = !"".equals(stringExtra2) && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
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
                        // This is passed the playlist from before expansion, since currentPlaylist
                        // is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expand != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expand;
                            intent4.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                            broadcaster.sendBroadcast(intent4);
                        }
                        if (z) {
                            savePlaylist(expand, stringExtra2);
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
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev731714.app796868.Audio621940.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist expand(Playlist playlist, int i, int i2, int i3, int i4) {
        Playlist playlist2 = null;
        Resources resources = getResources();
        if (!(playlist == null || resources == null)) {
            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expandTask != null) {
                // Each id is used with getStringArray. Missing extras default to 0, which is not a
                // valid resource id and makes getStringArray throw.
                String[] files = resources.getStringArray(i);
                String[] titles = resources.getStringArray(i2);
                String[] descriptions = resources.getStringArray(i3);
                String[] trackTypes = resources.getStringArray(i4);
                Playlist.PlaylistExpander expander = expandTask;
                // The expanded playlist takes its artist, image, album and genre from the source
                // playlist.
                expander.artist = playlist.artist;
                expander.imageUrl = playlist.imageUrl;
                expander.album = playlist.album;
                expander.genre = playlist.genre;
                playlist2 = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return playlist2;
    }
}
