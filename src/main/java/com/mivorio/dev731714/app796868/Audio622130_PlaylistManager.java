/*
 * Runs playlist work on the service's worker thread: it loads a playlist file, expands the cached
 * playlist from four string-array resources, saves it to a file, or cancels work that is under
 * way. onHandleIntent dispatches on the action, built from getActionPrefix(). LOAD goes through
 * loadPlaylist, EXPAND can chain into savePlaylist, and SAVE calls savePlaylist directly. Results
 * go out as local broadcasts carrying filename, playlist id or status extras. Every status change
 * passes through setStatus, which stores it in a field and in private SharedPreferences, where
 * getStatus and the is* helpers read it. CANCEL is acted on in onStartCommand, on the main thread,
 * while the worker is still busy.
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

public class Audio622130_PlaylistManager extends IntentService
{
    /**
     * Static, so the cached playlist outlives any one service instance for the life of the
     * process; LOAD and EXPAND replace it and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy, on the main thread, reads it to
     * decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the loader or expander
     * the worker thread most recently created.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL in onStartCommand. Once true it stays true for this instance, so every
     * later LOAD or EXPAND it handles reports a cancel.
     */
    private volatile boolean cancelled;

    public Audio622130_PlaylistManager()
    {
        super("Audio622130_PlaylistManager");
    }

    /**
     * Returns null whenever no fresh playlist results: on cancel, read failure, a stale file, a
     * missing file or an IOException, with the status telling these apart. Example: with
     * maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before now, fileAge exceeds the
     * limit, so the status is STALE and null comes back.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
        {
            return playlist;
        }

        try
        {
            // Taken before the read, so the time spent reading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            playlistLoader.read(this, filename);
            // A cancelled loader returns without changing the status; the caller sees the cancel
            // and sets CANCELLED_LOADING itself.
            if (playlistLoader.isCancelled() || playlistLoader.isFailed())
            {
                // Loading was cancelled or failed.
                if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long fileAge = now - playlistLoader.timestamp;
            // A maxAgeMillis of zero or less accepts any age. Otherwise a negative age, meaning a
            // timestamp later than now, counts as stale just like one that is too old.
            if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
            {
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before the caller checks for a
                // cancel and before the cache is updated.
                AudioService.onPlaylistLoaded(playlist);
            }
            else
            {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Success ends in SAVED, a PLAYLIST_SAVED broadcast and an early return. A null playlist, a
     * null or empty filename, or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        try
        {
            if (playlist != null && filename != null && !"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);
                // This replaces the shared playlistLoader. onDestroy skips cancelling it while the
                // status is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null)
                {
                    return;
                }

                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // Save failed for some reason
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persists the status under its enum name so that components outside this service can read it
     * through getStatus.
     */
    private void putStatusPref(String prefName, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(prefName, status.name());
                // commit writes synchronously, so the stored status is already updated before any
                // broadcast that follows it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Must run before broadcastError, because broadcastError puts the status field into its STATUS
     * extra.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers get the current status name, plus the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override public void onCreate()
    {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast in this class goes through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy()
    {
        // A save in progress is left alone. Only a pending or running load is marked cancelled, by
        // setting its state field directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            // If the service is being killed before loading
            // has completed, tell the loader to shut down now.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Builds a LOAD intent with a max age of 0, so the file is accepted however old it is. An
     * intent lacking the extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Audio622130_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);

        // Max age of file in milliseconds. 0 = no limit
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev731714.app796868.Audio622130.PlaylistManager.";
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time in arrival order, so
     * LOAD, EXPAND and SAVE never overlap.
     */
    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // Default of 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent
                // carries no max-age extra.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename))
                {
                    // Error: no filename passed in
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel takes precedence over a result. A playlist that loaded before the
                // cancel arrived is neither cached nor broadcast, although loadPlaylist has
                // already passed it to AudioService.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                         (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Update the current playlist cached in the service
                        Audio622130_PlaylistManager.setPlaylist(playlist);
                        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        // The cache is updated before sending, so a receiver that calls
                        // getPlaylist gets this playlist.
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Reached when loading returned null without a cancel. The STATUS extra
                    // carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell which.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read into a local once, so a setPlaylist call during expansion cannot swap the
                // playlist being expanded.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = originalPlaylist.id;

                Playlist expandedPlaylist = null;
                boolean save = false;

                // Each of the four ids defaults to 0 when absent. Each id must name a string-array
                // resource for the getStringArray calls below.
                int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");

                // Saving after expansion is considered only when the filename is not the empty
                // string; otherwise save stays false.
                if (!"".equals(filename))
                {
                    save = intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // Expansion is skipped if the service was cancelled.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if (originalPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander takes the original id and name. Album, genre, artist and
                        // image URL are copied onto it before expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.album = originalPlaylist.album;
                            playlistExpander.genre = originalPlaylist.genre;
                            playlistExpander.artist = originalPlaylist.artist;
                            playlistExpander.imageUrl = originalPlaylist.imageUrl;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expansion wins over the built playlist, which is
                // then dropped.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the playlist as it was before expansion; the expanded
                    // playlist goes to the cache and the broadcast.
                    AudioService.onPlaylistExpanded(originalPlaylist);

                    if (expandedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Update the current playlist cached in the service
                        Audio622130_PlaylistManager.setPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast, and savePlaylist then moves the
                    // status on to SAVED or ERROR_SAVING.
                    if (save)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached; if nothing is cached, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL reaches the loader,
     * the expander and the flag while an earlier intent is still running. super still queues the
     * CANCEL, and onHandleIntent ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
            {
                cancelled = true;

                if (playlistLoader != null)
                {
                    // Change the state to "cancelling" in case it's currently loading
                    // content.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any ContextWrapper even when the
     * service is not running. It returns UNKNOWN when no status has been stored. The stored string
     * must be a PlaylistStatus name for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622130.PlaylistManager", MODE_PRIVATE);

        if (prefs != null)
        {
            String prefName = "STATUS";
            if (prefs.contains(prefName))
            {
                String name = prefs.getString(prefName, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }

        return status;
    }

    /**
     * True for both LOADING and EXPANDING, as last persisted.
     */
    static boolean isLoading(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING, as last persisted.
     */
    static boolean isSaving(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
    }
}
