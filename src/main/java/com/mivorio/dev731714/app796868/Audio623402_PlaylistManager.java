/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome as
 * a local broadcast and recording progress as a status name in shared preferences. LOAD reads a
 * file through a Playlist.PlaylistLoader, rejects failed, cancelled or stale reads and stores the
 * result in the static currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus
 * four string-array resources named in the intent, replaces currentPlaylist with it and can then
 * save it. SAVE writes currentPlaylist to a file. CANCEL is handled on the main thread in
 * onStartCommand by setting flags and cancelling the loader or expander, which the worker checks
 * between steps.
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

public class Audio623402_PlaylistManager extends IntentService {

    /**
     * Written on the main thread by the CANCEL action and read on the worker thread in
     * onHandleIntent; volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus. Error and not-loaded broadcasts send its name, and onDestroy
     * reads it to decide whether the loader may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent loader, used both for reading in loadPlaylist and for writing in
     * savePlaylist, so onStartCommand and onDestroy can reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. It is replaced only after a successful load or expand, and it is the
     * source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    public Audio623402_PlaylistManager() {
        super("Audio623402_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the writer created by savePlaylist, so it is left
        // alone and the write is not cut off.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // takes effect at once instead of waiting behind the work already running in
            // onHandleIntent.
            if ("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // Load
            if ("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding reports true for
                // the whole LOAD, including its validation.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent
                        .getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;

                // Load and parse playlist
                if (fileName != null && !"".equals(fileName)) {
                    // Returns null when the read fails, is cancelled, is stale or the file is
                    // missing, and sets status to match (a cancelled read leaves it at LOADING).
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename sends the error without a FILENAME extra, because
                    // broadcastError skips null values.
                    broadcastError(fileName, null);
                    return;
                }

                // Cancellation may have come from the CANCEL flag, the loader, or an expander
                // object left in the field by an earlier EXPAND.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander
                        .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Save in current and broadcast
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Returning here keeps the PLAYLIST_NOT_LOADED broadcast below from also being
                    // sent.
                    return;
                }
                // STATUS holds the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                final Intent broadcastIntent = new Intent();
                broadcastIntent
                        .setAction("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // Expand
            else if ("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;

                // Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
                // source partway through the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;

                // Expand playlist
                int filesResId = intent.getIntExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent
                        .getIntExtra(
                                "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                                0);
                int descriptionsResId = intent
                        .getIntExtra(
                                "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);
                int trackTypeResId = intent
                        .getIntExtra(
                                "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);

                String filename = intent
                        .getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");

                // True only when the flag is set and the filename is not empty. A null filename
                // passes this test; savePlaylist then rejects it, setting ERROR_SAVING and
                // broadcasting an error with neither extra.
                boolean saveAfterExpanding = intent.getBooleanExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false)
                        && !"".equals(filename);

                // Checked before any resources are read, so a CANCEL received earlier skips the
                // expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source's id and name; album, artist, genre and
                            // imageUrl are copied next, so the built playlist carries the source
                            // metadata.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypeResId);

                                expander.album = sourcePlaylist.album;
                                expander.artist = sourcePlaylist.artist;
                                expander.genre = sourcePlaylist.genre;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                // The four arrays are passed side by side to expand, and build
                                // turns the expander's result into the new playlist.
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // The expander can be cancelled from the main thread while expand runs, so the
                // built result is discarded if that happened.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify AudioService about the expansion of the source playlist
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    // Save in current and broadcast
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on EXPAND and SAVE act on the expanded playlist, not the one
                        // that was loaded.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the PLAYLIST_EXPANDED broadcast. The stored status then moves on
                    // to SAVING and ends at SAVED or ERROR_SAVING, not EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            // Save
            else if ("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent
                        .getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");

                // With a null currentPlaylist, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, filename);
            }

            // Cancel
            else if ("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.action.CANCEL".equals(action)) {
                // Done in onStartCommand (before onDestroy())
            }
        }
    }

    /**
     * Creates a fresh loader in the shared field so that cancellation from the main thread reaches
     * this read. It returns the parsed playlist, or null after setting the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time the read takes is not counted in the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.read(this, fileName);

                // Only a playlist that is not cancelled, not failed and not
                // older than maxAge is valid
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
                // which is over the limit, so STALE. A timestamp in the future gives a negative
                // age and is also STALE.
                long age = now - loader.timestamp;
                if (maxAgeMilliSecs > 0
                        && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Parse contents into a playlist
                Playlist playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Update AudioService after all data is loaded
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Sets the volatile field for this instance and the preference for other components, so both
     * views stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so that it can be queried through getStoredStatus()
        storeStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Wraps the playlist in a loader for writing and stores it in the shared field; with status at
     * SAVING, onDestroy will not cancel it.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException during the
        // write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * STATUS is whatever setStatus stored last. FILENAME and PLAYLIST_ID are added only when they
     * are not null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",
                    id);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the new value is in the preferences before setStatus
     * returns.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev731714.app796868.Audio623402.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences
                    .edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Stored values come only from
     * status.name(), so valueOf maps them back to constants.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String key = "STATUS";
            if (sharedPreferences.contains(key)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(key,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Reads the preferences, not a service field, so any component with a context can call it even
     * when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;

        PlaylistStatus status = getStoredStatus(contextWrapper);
        isExpanding = status == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        boolean isLoadingOrExpanding = status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
        return isLoadingOrExpanding;
    }

    /**
     * True during SAVING or EXPANDING, the two states in which currentPlaylist is being read or
     * replaced.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);

        boolean isExpanding = status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    /**
     * Matches the start of every action and broadcast string used by this class, and the
     * preferences file name with a trailing dot.
     */
    public static String getPrefix() {
        return "com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.action.LOAD",
                null, context, Audio623402_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                filename);
        // A max age of 0 turns off the staleness check, so a LOAD started from this intent never
        // reports STALE.
        intent.putExtra(
                "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) 0);
        return intent;

    }

}
