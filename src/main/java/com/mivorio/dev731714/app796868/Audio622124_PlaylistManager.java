package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * step's status is persisted to shared preferences so the static is* queries work from any
 * context, and results go out as local broadcasts.
 */
public class Audio622124_PlaylistManager
extends IntentService
{

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance; EXPAND and SAVE both work on whatever the
     * last successful LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist = null;
    private volatile com.mivorio.dev731714.app796868.Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private volatile com.mivorio.dev731714.app796868.Playlist.PlaylistLoader loader;

    public Audio622124_PlaylistManager()
    {
        super("Audio622124_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String s)
    {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.LOAD", null, context, Audio622124_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", s);
        // A max age of 0 accepts a saved copy of any age. Without this extra, onHandleIntent falls
        // back to one day.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Returns null when the saved copy is older than the given maximum age (0 or less means any age).
    private Playlist loadPlaylist(String s, long l)
    {
        loader = new com.mivorio.dev731714.app796868.Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // Time is taken before the read, so the age is measured from the start of loading.
                long l1 = System.currentTimeMillis();
                loader.read(this, s);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: max age 86400000, file written 90000000 ms ago, so l2 = 90000000 >
                    // l and the result is STALE. A negative age (timestamp in the future) is also
                    // treated as stale.
                    long l2 = l1 - loader.timestamp;
                    if (l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // A cancelled or failed read skips this block and returns null without
                    // changing the status; onHandleIntent then decides between cancelled and not
                    // loaded.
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
                // onHandleIntent reports this as PLAYLIST_NOT_LOADED carrying the NOT_FOUND
                // status.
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
     * Reads only the persisted value, so it reflects the last status written even when no service
     * is running. UNKNOWN if nothing was stored; a stored string that is not a PlaylistStatus name
     * makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus1 = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            return PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus1;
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
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. Only a completed write sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new com.mivorio.dev731714.app796868.Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.write(this, s);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(s);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * Keeps the field and the stored copy in step; broadcastError reads the field, so the status
     * must be set before broadcasting.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatus("STATUS", playliststatus);
    }

    private void broadcastSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", s);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String s, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString(s, playliststatus.name());
                // commit writes synchronously, so the new status is visible to getStatus before
                // the next step or broadcast runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Reports whatever status was set last, so callers set the specific error status first.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", s1);
        broadcastManager.sendBroadcast(intent);
    }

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
        // The broadcast helpers depend on this being set before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is not marked cancelled while saving, so a write in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = com.mivorio.dev731714.app796868.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String s = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.LOAD".equals(s))
            {
                // Stored before the filename check, so isLoadingOrExpanding already reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String s7 = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                long l = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist4;
                if (s7 == null || "".equals(s7))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s7, null);
                    return;
                }
                playlist4 = loadPlaylist(s7, l);
                // Checked after the read because a CANCEL arriving during it sets these flags;
                // cancellation wins over a loaded playlist.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s7, null);
                } else
                if (playlist4 != null)
                {
                    if (playlist4 != null)
                    {
                        Intent intent6 = new Intent();
                        intent6.setAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent6.addCategory("android.intent.category.DEFAULT");
                        // Assigned before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist4;
                        intent6.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", s7);
                        intent6.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist4.id);
                        broadcastManager.sendBroadcast(intent6);
                    }
                } else
                {
                    Intent intent5 = new Intent();
                    intent5.setAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent5.addCategory("android.intent.category.DEFAULT");
                    // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                    intent5.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
                    intent5.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", s7);
                    broadcastManager.sendBroadcast(intent5);
                    return;
                }
            } else
            if ("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.EXPAND".equals(s))
            {
                // EXPAND needs a playlist from an earlier LOAD; without one it reports
                // ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String s1 = playlist.id;
                    // All four array ids must be supplied. The default 0 is not a valid resource
                    // id, and getStringArray throws Resources.NotFoundException for it.
                    int i = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int i1 = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s2 = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                    boolean flag;
                    Playlist playlist1;
                    // An empty filename disables saving after expansion. A null filename does not,
                    // but savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(s2))
                        flag = intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    else
                        flag = false;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist1 = null;
                        return;
                    } else
                    if (playlist == null)
                    {
                        playlist1 = null;
                    } else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new com.mivorio.dev731714.app796868.Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String as[] = resources.getStringArray(i);
                                String as1[] = resources.getStringArray(j);
                                String as2[] = resources.getStringArray(k);
                                String as3[] = resources.getStringArray(i1);
                                com.mivorio.dev731714.app796868.Playlist.PlaylistExpander playlistexpander = expander;
                                // Carries the loaded playlist's metadata over to the expanded one.
                                playlistexpander.artist = playlist.artist;
                                playlistexpander.imageUrl = playlist.imageUrl;
                                playlistexpander.album = playlist.album;
                                playlistexpander.genre = playlist.genre;
                                playlist1 = playlistexpander.expand(as, as1, as2, as3).build();
                            } else
                            {
                                playlist1 = null;
                            }
                        } else
                        {
                            playlist1 = null;
                        }
                    }
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s1);
                    } else
                    if (playlist1 != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist1 != null)
                        {
                            Intent intent4 = new Intent();
                            intent4.setAction("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded form.
                            currentPlaylist = playlist1;
                            intent4.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
                            broadcastManager.sendBroadcast(intent4);
                        }
                        // Runs after the EXPANDED broadcast, so the stored status moves from
                        // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (flag)
                            savePlaylist(playlist1, s2);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s1);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if ("com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.SAVE".equals(s))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
            } else
            {
                "com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.CANCEL".equals(s);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // Cancel requests are handled here so they take effect while another intent is being processed.
        if (intent != null && "com.mivorio.dev731714.app796868.Audio622124.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // Stays true for the rest of this instance's life, so later intents on it report as
            // cancelled.
            cancelled = true;
            if (loader != null)
                loader.state = com.mivorio.dev731714.app796868.Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Ends the service: onDestroy cancels the running work, and intents still queued are
            // not processed.
            stopSelf();
        }
        // The CANCEL intent is also queued here; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, i, j);
    }
}
