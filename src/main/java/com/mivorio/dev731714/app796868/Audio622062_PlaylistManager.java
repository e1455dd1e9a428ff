/*
 * An IntentService that loads, expands and saves a playlist off the main thread, one queued
 * request at a time. LOAD reads a stored file into the shared static lastPlaylist. EXPAND builds a
 * new playlist from four string-array resources and replaces lastPlaylist. SAVE writes
 * lastPlaylist to a file. Each step records a PlaylistStatus in a field and in SharedPreferences
 * so other components can poll it, and reports results as local broadcasts. CANCEL is handled on
 * arrival in onStartCommand, which sets flags that the worker checks between steps.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622062_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never cleared afterwards, so every later LOAD or EXPAND on this
     * same instance reports itself as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance: a later EXPAND or SAVE request, even after
     * the service was stopped and recreated in the same process, works on the playlist the last
     * LOAD or EXPAND left here.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Only assigned in onCreate, which the framework runs before any intent reaches
     * onHandleIntent, so every send path can use it.
     */
    private LocalBroadcastManager broadcastManager;
    
    public Audio622062_PlaylistManager() {
        super("Audio622062_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent that lacks the extra
     * gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String playlistResource) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.action.LOAD", null, context, Audio622062_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", playlistResource);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
     * status is left as the caller set it.
     */
    private Playlist loadPlaylist(String playlistResource, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                long timeStamp = System.currentTimeMillis();
                playlistStore.read(this, playlistResource);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long fileAge = timeStamp - playlistStore.timestamp;
                    // For example, with a one-day limit of 86,400,000 ms and a file stamped
                    // 90,000,000 ms ago, fileAge exceeds the limit and the result is STALE. A
                    // stamp later than now gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the fresh playlist here, before onHandleIntent
                    // stores it in lastPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Callable from any context because it reads the persisted value rather than the instance
     * field. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The only writer, saveStatusPref, stores an enum constant's name(), so valueOf gets a
            // name it recognises.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Action and broadcast names start with this prefix, but the extra keys use a different prefix
     * without the class tag.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        Audio622062_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * A null or empty file name, or no playlist, goes straight to ERROR_SAVING. Otherwise the
     * playlist is wrapped in a loader and written. SAVED and its broadcast follow only if write
     * does not throw.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(fileName);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     * Callers must set the status before sendErrorBroadcast, because that method copies the
     * current value into the intent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", status);
    }

    private void sendSavedBroadcast(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Either id may be null and is then left out of the intent. Receivers always get the STATUS
     * extra.
     */
    private void sendErrorBroadcast(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null)
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filePath);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so one status can make both
     * checks true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never marked cancelled. Otherwise a loader still pending or
        // running is stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filePath = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // The variable holds milliseconds despite its name. When the extra is absent the
                // default is one day; the value 0 from createLoadIntent disables the age check.
                long maxSecs = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filePath, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filePath, maxSecs);
                // The check runs after loadPlaylist, which sets no status on cancel, so
                // CANCELLED_LOADING is set here. An expander left from an earlier EXPAND that was
                // cancelled also makes this LOAD report as cancelled.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filePath, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent reply = new Intent();
                        reply.setAction("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        reply.addCategory("android.intent.category.DEFAULT");
                        // lastPlaylist is set before the broadcast, so a receiver that reacts by
                        // starting EXPAND or SAVE finds the new playlist.
                        lastPlaylist = playlist;
                        reply.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filePath);
                        reply.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(reply);
                    }
                } else {
                    // STATUS tells why nothing loaded, for example STALE, NOT_FOUND or
                    // ERROR_LOADING, as set inside loadPlaylist.
                    Intent reply = new Intent();
                    reply.setAction("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    reply.addCategory("android.intent.category.DEFAULT");
                    reply.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
                    reply.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filePath);
                    broadcastManager.sendBroadcast(reply);
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs an earlier LOAD or EXPAND to have filled lastPlaylist. The playlist
                // id is kept for error broadcasts.
                Playlist playlist = getLastPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String lastPlaylistId = playlist.id;
                Playlist modifiedPlaylist = null;
                // All four resource ids are required. A missing extra yields 0, which is never a
                // valid resource id, and Resources.getStringArray throws
                // Resources.NotFoundException for it.
                int fileResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filePath = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // A null file name still gives saveIt true when the flag is set. savePlaylist then
                // rejects the null name with ERROR_SAVING and an error broadcast.
                boolean saveIt = !"".equals(filePath) && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, lastPlaylistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] playlistDefinition = resources
                                    .getStringArray(fileResId);
                            String[] trackTitles = resources
                                    .getStringArray(titleResId);
                            String[] trackDescriptions = resources
                                    .getStringArray(descriptionResId);
                            String[] trackTypes = resources
                                    .getStringArray(typesResId);
                            // These are copied so the expanded playlist keeps the source
                            // playlist's album, artist, genre and image.
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.genre = playlist.genre;
                            expander.imageUrl = playlist.imageUrl;
                            modifiedPlaylist = expander.expand(
                                    playlistDefinition, trackTitles,
                                    trackDescriptions, trackTypes).build();
                        }
                    }
                }
                // A CANCEL that arrives while expand runs is caught here, after the build, and the
                // built playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, lastPlaylistId);
                    return;
                }
                if (modifiedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (modifiedPlaylist != null) {
                        Intent reply = new Intent();
                        reply.setAction("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        reply.addCategory("android.intent.category.DEFAULT");
                        // Replacing lastPlaylist with the expanded result means a later SAVE
                        // request writes the expanded playlist, not the loaded one.
                        lastPlaylist = modifiedPlaylist;
                        reply.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", modifiedPlaylist.id);
                        broadcastManager.sendBroadcast(reply);
                    }
                    // Status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING. The
                    // PLAYLIST_EXPANDED broadcast has already gone out by then.
                    if (saveIt) {
                        savePlaylist(modifiedPlaylist, filePath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, lastPlaylistId);
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.action.SAVE".equals(action)) {
                // Set here as well so callers polling isSaving see SAVING even when savePlaylist
                // rejects its input at once.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread as soon as it arrives, rather than in
            // onHandleIntent, which would only see it after the current job finishes. stopSelf
            // leads to onDestroy, which also cancels the expander.
            if ("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued. onHandleIntent ignores it when it
        // reaches the worker.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
