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
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on a worker thread. Progress goes
 * into the status kept in shared preferences and out through local broadcasts.
 */
public class Audio622144_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so the playlist outlives one intent and one service instance. LOAD sets it, EXPAND
     * reads and replaces it, and SAVE writes it out.
     */
    private static Playlist sharedPlaylist;

    public Audio622144_PlaylistManager() {
        super("Audio622144_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns prefix to add to actions or broadcasts.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.";
    }

    /**
     * Returns the current status stored in the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // Default to UNKNOWN if no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. putStatus only ever stores name() values.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as both loading and saving, so a check for either one sees an expansion
        // in progress.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.action.LOAD", null, context, Audio622144_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the freshness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day (86400000 ms).
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager for service.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left alone so a save already under way is not marked cancelled.
     * Only a load is stopped here.
     */
    @Override
    public void onDestroy() {
        // If we have local classes that are still working,
        // tell them to stop.
        if (status != PlaylistStatus.SAVING) {
            // If the loader is still working, mark it cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel the expander if it is running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
 * (non-Javadoc)
 *
 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Called on a worker thread
        String action = intent.getAction();
        if ("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
            // The one-day default applies only when the extra is absent.
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load playlist. If the playlist is too old or there was an error
            // it won't be loaded.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Check if canceled & handle it.
            boolean mustStop = this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());

            // Checked after loading because CANCEL is handled on the main thread and can arrive
            // while loadPlaylist runs. A cancelled load never publishes its playlist.
            if (mustStop) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // See if we got a playlist
            if (playlist == null) {
                // The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
                // ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Put current status into the message.
                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());

                // Put filename in broadcast intent
                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);

                // Broadcast intent
                localBroadcastManager.sendBroadcast(broadcastIntent);

                return;
            }

            // Playlist successfully loaded.
            if (playlist != null) {
                // Create and send broadcast about the good news!
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The playlist is shared before the broadcast so receivers that call getPlaylist
                // get the new one.
                Audio622144_PlaylistManager.setPlaylist(playlist);

                // Put filename in broadcast intent
                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);

                // Put playlist ID in broadcast intent
                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                // Broadcast intent
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if ("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND works on sharedPlaylist, so a LOAD or setPlaylist must come first. Otherwise
            // it ends in ERROR_EXPANDING with neither a filename nor an ID.
            setStatus(PlaylistStatus.EXPANDING);
            // Get the playlist to expand. It should already be shared.
            Playlist playlist = getPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The ID is kept so later error broadcasts can still name the playlist.
            String playlistId = playlist.id;

            // Get resource identifiers
            int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // Get filename & determine if playlist will be saved.
            String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");

            // Only an empty filename turns saving off here. savePlaylist separately rejects a null
            // or empty name with ERROR_SAVING.
            boolean mustSave = false;
            if (!"".equals(filename)) {
                // Only save the playlist if its filename can be used.
                mustSave = intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            // Stop if canceled.
            Playlist expandedPlaylist = null;

            if (this.cancelled) {
                // If service has been canceled, report it and keep a null
                // playlist to indicate it has not been expanded.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
                // Expand the playlist
                Resources res = getResources();
                if (res != null) {

                    // Kept in a field so onStartCommand and onDestroy can cancel it while expand()
                    // runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Copy the playlist's values to the expander
                        expander.artist = playlist.artist;
                        expander.genre = playlist.genre;
                        expander.album = playlist.album;
                        expander.imageUrl = playlist.imageUrl;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Check whether the expander was cancelled
            boolean mustStop = this.expander != null && this.expander.isCancelled();
            // Checked even after expand() returns, because cancel() can land from the main thread
            // during expansion. A cancelled result is reported, never shared.
            if (mustStop) {
                // Thread has been canceled. Broadcast the fact.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                // We have our expanded playlist.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(playlist);

                // Create and send broadcast about the good news!
                if (expandedPlaylist != null) {
                    // sharedPlaylist is replaced before sending so receivers of PLAYLIST_EXPANDED
                    // read the expanded playlist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Share the expanded playlist with anyone who's listening.
                    sharedPlaylist = expandedPlaylist;

                    // Put playlist ID in broadcast intent
                    broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    // Broadcast intent
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving comes after the expanded broadcast and sends its own SAVED or ERROR
                // broadcast.
                if (mustSave) {
                    // Okay, save the playlist.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is shared right now. A null playlist or a missing filename
            // ends in ERROR_SAVING.
            savePlaylist(Audio622144_PlaylistManager.getPlaylist(), intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because onHandleIntent runs intents in
        // order. A queued CANCEL would only be seen after the work it should stop.
        if (intent != null && "com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Set a flag if the service is running.
            this.cancelled = true;

            // A loader marked cancelled makes the check after loadPlaylist report
            // CANCELLED_LOADING.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // cancelled is never reset, so any later LOAD or EXPAND handled by this same instance
            // is reported as cancelled.
            stopSelf();
        }

        // CANCEL still reaches the queue, where onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader was cancelled
     * or stopped. The status records which case it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before reading, so the time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();

                loader.read(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long age = now - loader.timestamp;

                // A max age of 0 or less means no limit. A future timestamp gives a negative age
                // and counts as stale. For example, with a max age of 86400000, a file 2 hours old
                // (7200000) is fresh and one 25 hours old (90000000) is STALE.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    // File is still considered fresh. Time to
                    // load it.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Playlist was found but was too old to load.
                    setStatus(PlaylistStatus.STALE);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught before the
                // general case.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves playlist to a file.
     *
     * @param playlist The playlist to save
     * @param filename The file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Both a playlist and a non-empty filename are required. Either missing means ERROR_SAVING
        // and an error broadcast carrying whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Without a playlist we can't broadcast an ID.
            // We can only broadcast the filename
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is replaced so onStartCommand and onDestroy see the saving loader.
        // onDestroy leaves it untouched while status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {

            try {

                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                e.printStackTrace();

                // We can only broadcast the filename
                broadcastError(filename, null);
            }

        }
    }

    /**
     * The field feeds the broadcasts, and the stored copy is what getStatus returns to callers
     * outside the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS comes from the field, so setStatus must run before this. Filename and ID are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put status enum name in the intent
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());

        // If filename is available, put it into the intent.
        if (filename != null) {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        }

        // If the playlist ID is available, put it into the intent.
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622144.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so the status is stored before the following
                // broadcast goes out. This runs on the worker thread.
                editor.commit();
            }
        }
    }
}
