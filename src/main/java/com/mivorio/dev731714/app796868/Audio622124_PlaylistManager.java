/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * step records its progress as a PlaylistStatus, both in a field and in private SharedPreferences,
 * so that static helpers can report it without the service instance. Results go out as local
 * broadcasts. The playlist being worked on is held in a static field that the LOAD and EXPAND
 * steps replace and that EXPAND and SAVE read, so a playlist must first be loaded or set with
 * setCurrentPlaylist. CANCEL requests are caught in onStartCommand on the main thread and flag the
 * loader or expander that the worker is using.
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

public class Audio622124_PlaylistManager
extends IntentService
{

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent, so
     * it is volatile to make the change visible between threads.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. A successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker may be running it.
     */
    private volatile com.mivorio.dev731714.app796868.Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced on every load or save so that a cancel request reaches whichever read or write is
     * in progress.
     */
    private volatile com.mivorio.dev731714.app796868.Playlist.PlaylistLoader loader;

    public Audio622124_PlaylistManager()
    {
        super("Audio622124_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // The max age of 0 makes loadPlaylist accept a saved copy of any age. An intent without
        // this extra gets one day (86400000 ms) in onHandleIntent instead.
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.LOAD", null, context, Audio622124_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Returns null when the saved copy is older than the given maximum age (0 or less means any age).
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Kept in the field rather than a local variable so that onStartCommand and onDestroy can
        // mark it cancelled during read.
        loader = new com.mivorio.dev731714.app796868.Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so a slow read does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // If the loader was cancelled, no status is set here and null is returned. The
                // status stays LOADING until onHandleIntent sees the cancellation and reports
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: max age 86400000, file written 90000000 ms ago, so age = 90000000 >
                    // maxAge and the result is STALE. A negative age (timestamp in the future) is also
                    // treated as stale.
                    long age = now - loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    // FRESH is stored before AudioService is told, so any code it runs that checks
                    // the stored status sees the load as done.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first. Otherwise a missing file would be reported as ERROR_LOADING instead of
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status, not the instance field, so it works without a running service. It
     * returns UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename and an empty filename all skip the write and end in
     * ERROR_SAVING with an error broadcast. An IOException during the write falls through to the
     * same ending.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new com.mivorio.dev731714.app796868.Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.write(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so that the field and the stored copy stay the same.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new value is stored before any broadcast that follows.
     * This ordering is what receivers calling getStatus depend on.
     */
    private void saveStatus(String key, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString(key, playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the error status first. FILENAME and
     * PLAYLIST_ID are added only when non-null; for example, EXPAND errors pass only the playlist
     * id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the two helpers below read the stored status through getStatus, so they reflect the
     * last step recorded by any instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        boolean flag;
        if (getStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        boolean flag;
        if (playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        boolean flag;
        if (playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here, before the worker handles any intent, because every broadcast in
        // onHandleIntent uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left to finish so the file write is not cut short. A pending
        // or running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = com.mivorio.dev731714.app796868.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Called on the worker thread, one intent at a time, in the order the intents arrived.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. createLoadIntent always supplies
                // 0, which means no limit.
                long maxAge = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loaded;
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                loaded = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loadPlaylist returns and takes priority, so a
                // playlist loaded just before the cancel is dropped and currentPlaylist keeps its
                // old value.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if (loaded != null)
                {
                    if (loaded != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist gets the newly loaded playlist.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else
                {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                    notLoadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            } else
            if ("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expansion works from whatever playlist is current. With none, the outer else
                // stores ERROR_EXPANDING and sends an error with no extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // The four IDs must name string-array resources, since getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist. That exception is
                    // not caught here.
                    int filesId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    Playlist expanded;
                    // Saving after expansion happens only when the filename is not empty and the
                    // extra is true. A null filename passes this test but is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    else
                        saveAfterExpanding = false;
                    // Checked before the resources are read, so a cancel that has already arrived
                    // skips the expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    } else
                    if (playlist == null)
                    {
                        expanded = null;
                    } else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new com.mivorio.dev731714.app796868.Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String files[] = resources.getStringArray(filesId);
                                String titles[] = resources.getStringArray(titlesId);
                                String descriptions[] = resources.getStringArray(descriptionsId);
                                String trackTypes[] = resources.getStringArray(trackTypesId);
                                com.mivorio.dev731714.app796868.Playlist.PlaylistExpander playlistexpander = expander;
                                // Copies the current playlist's artist, image, album and genre
                                // onto the expander before expand and build, so these values can
                                // reach the expanded playlist.
                                playlistexpander.artist = playlist.artist;
                                playlistexpander.imageUrl = playlist.imageUrl;
                                playlistexpander.album = playlist.album;
                                playlistexpander.genre = playlist.genre;
                                expanded = playlistexpander.expand(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    }
                    // A cancel that arrives during expansion wins over any result, and
                    // currentPlaylist keeps the unexpanded playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast, as in LOAD, so receivers see the
                            // expanded playlist.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if ("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current. If nothing has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
            } else
            {
                "com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread when each intent is delivered, before it is queued for the worker.
     * This is why a CANCEL can reach a load or expansion that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // Cancel requests are handled here so they take effect while another intent is being processed.
        if (intent != null && "com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = com.mivorio.dev731714.app796868.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service runs onDestroy, which repeats the cancellation for any loader
            // or expander that is still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, which queues it for onHandleIntent
        // like any other intent.
        return super.onStartCommand(intent, i, j);
    }
}
