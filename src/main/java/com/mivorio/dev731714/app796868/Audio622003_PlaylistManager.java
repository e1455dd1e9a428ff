/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps one current playlist in a static field that outlives any single service instance. Each
 * step writes a status to both a volatile field and a private SharedPreferences "STATUS" key, so
 * other components can poll it through readStatus and the isLoading, isSaving and isExpanding
 * helpers. Each handler ends by sending a local broadcast (loaded, not loaded, expanded, saved, or
 * an error carrying the status name). Cancel requests are caught in onStartCommand on the main
 * thread, which sets the volatile cancelled flag and cancels the active loader or expander while a
 * queued request may still be running. An expansion can chain into a save when asked to and given
 * a filename.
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

public class Audio622003_PlaylistManager extends IntentService {

    /**
     * Matches the start of the action and broadcast strings below, but not the extra keys, which
     * lack the Audio622003 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.";
    }

    /**
     * The value is null until a load, an expansion or setCurrentPlaylist stores one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The max age of 0 reaches loadPlaylist, where maxAgeMillis <= 0 accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.action.LOAD", null,
                context, Audio622003_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);   // No maximum age
        return intent;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work without
     * a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here and also in isSaving, so during an expansion both isLoading and
     * isSaving return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev731714.app796868.Audio622003.PlaylistManager",
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio622003_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio622003_PlaylistManager() {
        super("Audio622003_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is only marked cancelled when the service is not saving, so an in-progress
        // write is left alone; the expander is cancelled in every case.
        if ((this.status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which runs the same cancellation checks
                // again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // Do nothing
        } else {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.action.LOAD".equals(action)) {
                handleActionLoad(intent);
            } else if ("com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.action.EXPAND".equals(action)) {
                handleActionExpand(intent);
            } else if ("com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.action.SAVE".equals(action)) {
                handleActionSave(intent);
            } else if ("com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Both copies are needed: broadcastError reads the field, and the static helpers read the
     * preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String prefName, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev731714.app796868.Audio622003.PlaylistManager",
                ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, value.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value; this blocking is on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Builds an expanded copy of the current playlist from four string-array resources whose ids
     * come from the intent, and copies the original's artist, image URL, album and genre onto it.
     */
    private void handleActionExpand(Intent intent) {

        setStatus(PlaylistStatus.EXPANDING);

        // Holds a local reference so the playlist being expanded stays the same even if the static
        // field is replaced during the work.
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        Playlist expandedPlaylist = null;
        boolean playlistChanged = false;

        String originalPlaylistId = originalPlaylist.id;

        // Get arguments
        int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        // An empty filename turns the save off, but a null filename does not: with
        // saveAfterExpanding true, savePlaylist receives null and reports ERROR_SAVING.
        if ("".equals(filename)) {
            saveAfterExpanding = false;
        }

        // A cancel received before this point stops the expansion before any resource is read.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
        } else {
            if (originalPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] typeStrs = res.getStringArray(typesResId);

                        expander.artist = originalPlaylist.artist;
                        expander.imageUrl = originalPlaylist.imageUrl;
                        expander.album = originalPlaylist.album;
                        expander.genre = originalPlaylist.genre;
                        expandedPlaylist = expander.expand(files, titles, descriptions, typeStrs).build();
                    }
                }
            }
        }

        // This is checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
        // even if build returned a playlist.
        if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
        } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            playlistChanged = true;
            // AudioService gets the original playlist, because the static field is only replaced a
            // few lines later.
            AudioService.onPlaylistExpanded(originalPlaylist);
            if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast, so receivers that call
                // getCurrentPlaylist see the expanded playlist.
                Audio622003_PlaylistManager.currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);
        }

        // The save runs only after a successful expansion, and its SAVING and then SAVED or
        // ERROR_SAVING statuses replace EXPANDED.
        if (playlistChanged && saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
        }

    }

    private void handleActionLoad(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
        // When the extra is absent the default is one day; createLoadIntent always passes 0
        // instead.
        long maxAge = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
        if ((filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        } else {
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // && binds tighter than ||, so any one of the three cancellation sources is enough to
            // report CANCELLED_LOADING, even if a playlist was read.
            if (this.cancelled || (loader != null) && loader.isCancelled() || (this.expander != null) && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loadedPlaylist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else if (loadedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes current before receivers are told about it.
                currentPlaylist = loadedPlaylist;
                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh enough; in every other
     * case it returns null, with the reason kept in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before the read, so the read's own duration is not counted in the
                // age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // The status is left unchanged when the loader was cancelled
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadAge = now - loader.timestamp;
                    // Example: with the one-day limit of 86,400,000 ms, a file stamped 2 hours
                    // earlier has loadAge 7,200,000 and is FRESH; one stamped 25 hours earlier has
                    // loadAge 90,000,000 and is STALE. A timestamp later than now gives a negative
                    // age, which is STALE unless the limit is 0 or less.
                    if ((maxAgeMillis <= 0) || ((loadAge >= 0) && (loadAge <= maxAgeMillis))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
        return playlist;
    }

    /**
     * Saves whatever playlist is current when this intent reaches the worker thread, not when it
     * was sent.
     */
    private void handleActionSave(Intent intent) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlistToSave = currentPlaylist;
        final String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
        savePlaylist(playlistToSave, filename);
    }

    /**
     * The loader field is replaced with a writer for this playlist. This is the loader that
     * onDestroy leaves alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching storage.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first; filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622003.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Default max age of a saved playlist before it counts as stale. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (1000L /*millis*/ * 60L /*one min*/ * 60L /*one hour*/ * 24L /*one day*/);

    private LocalBroadcastManager broadcastManager;
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

}
