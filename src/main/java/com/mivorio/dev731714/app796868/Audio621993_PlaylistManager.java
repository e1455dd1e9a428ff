/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and answers each with a local broadcast. Progress is kept both in the status field and in a
 * private SharedPreferences entry named STATUS, so other components can poll readStatus,
 * isLoading, isSaving and isExpanding. The current playlist lives in a static field. A successful
 * load or expand replaces it before its broadcast goes out, and EXPAND and SAVE work on whatever
 * it holds when they start. CANCEL intents are caught in onStartCommand on the main thread, which
 * sets volatile fields that the running load or expand checks afterwards.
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

// Background playlist operations
public class Audio621993_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by broadcastLoaded and broadcastExpanded, and by callers
     * through setPlaylist; EXPAND and SAVE read it when they start.
     */
    private static Playlist sharedPlaylist;

    static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.action.LOAD", null,
                context, Audio621993_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", playlistFilename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a load started from here
        // accepts a stored playlist of any age.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getPlaylist() {

        return Audio621993_PlaylistManager.sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so either query is true
        // while an expand runs.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setPlaylist(Playlist playlist) {
        Audio621993_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Every action string in this class begins with this prefix, and the preferences file name is
     * the same text without the trailing dot.
     */
    public static String getPrefix() {
        return "com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.";
    }

    // Members --------------------------------------------------------------------------

    private volatile PlaylistStatus status;
    /**
     * Set on the worker thread and read on the main thread by onStartCommand and onDestroy, hence
     * volatile; savePlaylist reuses it for writing, not only reading.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept after an EXPAND finishes, so a later LOAD in the same instance still sees its cancelled
     * state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by a CANCEL intent, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // Ctor

    public Audio621993_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio621993_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    // Service override

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless it's currently saving.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // The state is set directly rather than through a cancel call; the SAVING test above
            // leaves a write in progress untouched.
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel the expander if it's currently working in any way.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one queued intent at a time, so
        // LOAD, EXPAND and SAVE never overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // The 24-hour default (86,400,000 ms, which fits in an int before widening)
                // applies only when the extra is absent; createLoadIntent always sets it to 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);

                // A missing or empty filename ends with ERROR_LOADING, and the error broadcast
                // then carries no filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: even if a playlist was read, a set flag or
                    // a cancelled loader or expander (possibly one left from an earlier EXPAND)
                    // reports CANCELLED_LOADING instead.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        // Status here holds what loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, and broadcastNotLoaded sends it along.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Taken once, so the whole expand works on the playlist present at the start even
                // if the static field changes meanwhile.
                final Playlist playlist = Audio621993_PlaylistManager.sharedPlaylist;
                boolean saveOnCompletion = false;
                String saveFilename = null;
                Playlist expanded = null;

                if (playlist != null) {
                    // Captured up front so every error broadcast below names the playlist as it
                    // was before expanding.
                    final String unexpandedPlaylistId = playlist.id;
                    boolean success = false;

                    // Each resource id falls back to 0 when its extra is missing.
                    int filesId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    saveFilename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                    // Saving after the expand needs both a non-empty filename and the
                    // SAVE_AFTER_EXPANDING extra set to true.
                    saveOnCompletion = !"".equals(saveFilename)
                            && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any resource is read, so a CANCEL that arrived while this
                    // intent was queued ends the expand at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            String[] titles = null,
                                    descriptions = null,
                                    trackTypes = null,
                                    files = null;
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                files = res.getStringArray(filesId);
                                titles = res.getStringArray(titlesId);
                                descriptions = res.getStringArray(descriptionsId);
                                trackTypes = res.getStringArray(trackTypesId);
                                expander.album = playlist.album;
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expander.genre = playlist.genre;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before success is decided, so an expand cancelled midway reports
                    // CANCELLED_EXPANDING even if build still returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Given the unexpanded playlist object; the expanded one reaches receivers
                        // only through broadcastExpanded.
                        AudioService.onPlaylistExpanded(playlist);
                        success = true;
                    }

                    // Report the failure with the id of the unexpanded playlist
                    if (!success) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                        return;
                    }
                    // Replaces the shared playlist with the expanded one before receivers hear of
                    // it.
                    broadcastExpanded(expanded);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Runs after the expanded broadcast, so status moves on from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING.
                if (saveOnCompletion) {
                    savePlaylist(expanded, saveFilename);
                }
            } else if ("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // Saves whatever the shared field holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio621993_PlaylistManager.sharedPlaylist, filename);

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel requests only
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, which lets it reach a load or
            // expand already running on the worker thread.
            if ("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Operation methods ----------------------------------------------------------------

    // Returns null if the stored playlist is older than maxAge (when maxAge > 0) or can't be read.
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent reading does not add to the age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 500 and a timestamp 1000 ms before now, age is 1000 and
                    // the playlist is STALE; a negative age, from a timestamp after now, also
                    // counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist toSave, String filename) {
        // Every rejected input and every write failure falls through to the ERROR_SAVING report at
        // the end.
        if (toSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any reading loader; onDestroy sees status SAVING and leaves this one
            // running.
            loader = new Playlist.PlaylistLoader(toSave);
            if (loader == null) return;
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Broadcast methods ----------------------------------------------------------------

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so a receiver calling getPlaylist sees the new playlist.
        sharedPlaylist = playlist;
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name, so receivers can tell cancellation, not-found and other
        // failures apart.
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = expandedPlaylist;
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Status methods --------------------------------------------------------------------

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Also stored in preferences so readStatus in other components sees it; commit writes
        // synchronously before returning.
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio621993.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
