/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file through a
 * Playlist.PlaylistLoader, EXPAND builds a playlist from string-array resources through a
 * Playlist.PlaylistExpander, and SAVE writes the cached playlist to a file. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static status
 * checks can read it from other components. Results go out as local broadcasts, and a loaded or
 * expanded playlist is kept in the static cachedPlaylist that EXPAND and SAVE later read. CANCEL
 * is caught in onStartCommand so it can reach work already running.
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

public class Audio622058_PlaylistManager extends IntentService {

    /**
     * Shared across service instances and replaced whenever a success broadcast carries a
     * playlist; EXPAND uses it as its source collection and SAVE writes it, so a LOAD or
     * setCachedPlaylist must fill it first.
     */
    static private Playlist cachedPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; cancelled is set only by CANCEL and never reset for this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Held so CANCEL and onDestroy can cancel them from the main thread; each is replaced, not
     * cleared, by the next operation that needs one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;


    public Audio622058_PlaylistManager() {
        super(Audio622058_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    static void setCachedPlaylist(Playlist pl) {
        cachedPlaylist = pl;
    }

    /**
     * The max age of 0 turns off the age check in loadPlaylist, which applies only to a positive
     * value, so a file loaded this way is never STALE; an intent lacking the extra falls back to
     * one day (86400000 ms).
     */
    static Intent buildLoadIntent(Context context, String filename) {

        Intent loadPlaylistIntent = new Intent(context, Audio622058_PlaylistManager.class);
        loadPlaylistIntent.setAction("com.mivorio.dev731714.app796868.Audio622058" + ".PlaylistManager.action.LOAD");
        loadPlaylistIntent.putExtra("com.mivorio.dev731714.app796868" + ".PlaylistManager.extra.FILENAME", filename);
        loadPlaylistIntent.putExtra("com.mivorio.dev731714.app796868" +
                ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadPlaylistIntent;
    }

    /**
     * Reads the value saveStatusPref last committed; with no STATUS key the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714" +
                ".app796868.Audio622058.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here, so isLoading stays true through both phases.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is a writer, so it is left alone; only a pending or
        // running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("com.mivorio.dev731714.app796868.Audio622058" + ".PlaylistManager.action.LOAD").equals(action)) {
                // LOADING is set before the filename check, so a missing or empty name goes
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev731714" + ".app796868.PlaylistManager.extra.FILENAME");
                long maxAgeMS = intent.getLongExtra("com.mivorio.dev731714" +
                        ".app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Cancellation wins over the result: even a fully read playlist is dropped and
                    // reported as CANCELLED_LOADING if any of the three cancel signals is set.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING alike; the STATUS extra
                        // carries the value loadPlaylist set so receivers can tell them apart.
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.mivorio.dev731714.app796868.Audio622058" +
                                ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (("com.mivorio.dev731714.app796868.Audio622058" + ".PlaylistManager.action.EXPAND").equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // With no cached playlist, expansion fails at once with ERROR_EXPANDING and an
                // error broadcast carrying no id.
                Playlist collection = cachedPlaylist;
                String plId = "";

                if (collection != null) {
                    plId = collection.id;

                    // A missing id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four array ids.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev731714" +
                            ".app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev731714" +
                            ".app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714" +
                            ".app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714" +
                            ".app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev731714" +
                            ".app796868.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since only the empty string is excluded;
                    // savePlaylist then rejects it and ends with ERROR_SAVING after EXPANDED.
                    final boolean saveAfterLoad = (!"".equals(filename)) && (intent.getBooleanExtra
                            ("com.mivorio.dev731714.app796868.PlaylistManager" +
                                    ".extra.SAVE_AFTER_EXPANDING", false));

                    // A CANCEL that arrived earlier stops the expansion before any resource arrays
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, collection.id);
                        playlist = null;
                        return;
                    } else if (collection != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(collection.id, collection.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the collection's metadata so the expanded playlist keeps
                                // its folder, image, album and artist.
                                expander.folder = collection.folder;
                                expander.imageUrl = collection.imageUrl;
                                expander.album = collection.album;
                                expander.artist = collection.artist;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As with loading, a cancelled expander is reported even if expand produced a
                    // playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the source collection; broadcastExpanded then
                        // stores the expanded playlist in cachedPlaylist, so a later SAVE intent
                        // writes the expanded form.
                        AudioService.onPlaylistExpanded(collection);
                        broadcastExpanded(playlist);

                        if (saveAfterLoad) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (("com.mivorio.dev731714.app796868.Audio622058" + ".PlaylistManager.action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev731714" +
                        ".app796868.PlaylistManager.extra.FILENAME");

                // A null cache or a missing or empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(cachedPlaylist, filename);
            } else if (("com.mivorio.dev731714.app796868.Audio622058" + ".PlaylistManager.action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        if (startIntent != null) {
            final String action = startIntent.getAction();
            if (("com.mivorio.dev731714.app796868.Audio622058" + ".PlaylistManager.action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still handed to super and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(startIntent, flags, startId);
    }

    /**
     * Shared prefix of the action and broadcast names used here; the extra keys use a different
     * prefix without Audio622058.
     */
    static public String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio622058" + ".PlaylistManager.";
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so reading time does not add to the file's age.
                final long refTime = System.currentTimeMillis();
                loader.read(this, fileName);
                // A cancelled read returns null and leaves the status as the caller set it. A
                // failed read returns null and reports ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // a positive max age rejects files that are too old or dated in the future
                    final long age = refTime - loader.timestamp;
                    // With max age 86400000, a file stamped 90000000 ms before refTime has age
                    // 90000000 and is STALE; one stamped 1000 ms after refTime has age -1000 and
                    // is STALE too.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Only a successful write returns early; every other path, including a null playlist or empty
     * filename, falls through to ERROR_SAVING and an error broadcast. The loader field now holds a
     * writer, which onDestroy skips while status is SAVING.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        if (pl != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so broadcasts built on this thread read the new status; the
        // preference copy serves readStatus callers elsewhere.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714" +
                ".app796868.Audio622058.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(prefName, status.name());
                // commit writes synchronously, so a readStatus call after setStatus returns sees
                // the new value.
                edit.commit();
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist pl) {
        broadcastError("com.mivorio.dev731714.app796868.Audio622058" + ".PlaylistManager.broadcast.PLAYLIST_LOADED", filename, pl);
    }

    private void broadcastExpanded(Playlist pl) {
        broadcastError("com.mivorio.dev731714.app796868.Audio622058" +
                        ".PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                null, pl);
    }

    private void broadcastSaved(String filename) {
        broadcastError("com.mivorio.dev731714.app796868.Audio622058" +
                        ".PlaylistManager.broadcast.PLAYLIST_SAVED",
                filename, null);
    }

    /**
     * Carries the current status; filename and playlist id are added only when non-null, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev731714.app796868.Audio622058" +
                ".PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * Used by broadcastLoaded, broadcastExpanded and broadcastSaved for their success broadcasts.
     * A carried playlist is stored in cachedPlaylist before sending, and the intent holds only its
     * id, so receivers reach the playlist itself through the static cache.
     */
    private void broadcastError(String action, String filename, Playlist pl) {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (filename != null)
            i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        if (pl != null) {
            cachedPlaylist = pl;
            i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID",
                    pl.id);
        }

        broadcastManager.sendBroadcast(i);

    }
}
