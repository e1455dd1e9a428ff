/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus,
 * which setStatus keeps both in the status field and in private SharedPreferences, so static
 * queries such as isLoading can be answered from any component. A loaded or expanded playlist is
 * kept in the static lastPlaylist, which later EXPAND and SAVE requests take as their input, so a
 * load has to succeed before expanding or saving has anything to work on. A CANCEL request is
 * acted on in onStartCommand on the main thread, which sets the cancelled flag and cancels the
 * current loader or expander; the worker checks these after each step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous load, expand and save method 
 * calls on a background thread.
 */
public class Audio621983_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix; the extra keys below use a
     * different prefix of their own.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio621983.PlaylistManager.";
    }

    // Action codes
    protected static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    protected static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    protected static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * CANCEL is matched in onStartCommand before the intent is queued; once it reaches
     * onHandleIntent it does nothing.
     */
    protected static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    // Parameters, for use with out Intents
    protected static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT added, so they reach only
     * receivers registered in this app's process.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    // PERSISTENCE CONSTANTS
    private static final String PERSIST_GROUP = "com.mivorio.dev731714.app796868.Audio621983.PlaylistManager";
    /**
     * The status is stored under this single key as the enum constant's name, which getStatus
     * parses back with valueOf.
     */
    private static final String PERSIST_STATUS_KEY = "STATUS";
    
    /**
     * Mirrors the last persisted status; it is written on the worker thread and read by onDestroy
     * and sendError, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread;
     * nothing in this class resets it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The current loader and expander are replaced by each load, save or expand request, so a
     * cancel or onDestroy can reach the one in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared across service instances: set by a successful load or expand, or through
     * setLastPlaylist, and read as input by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;

    public Audio621983_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio621983_PlaylistManager");
    }

    /**
     * Builds the explicit LOAD intent that a caller passes to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621983_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero accepts a stored playlist of any age
        long maxAgeMilliSecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);

        return intent;
    }

    /**
     * Leaves the status untouched when the header read is cancelled, so the caller's LOADING status
     * stays in place, and sets ERROR_LOADING when it fails; null is returned.
     */
    private Playlist loadPlaylist(String sdDirectory, long maxAgeMillisecs) {
        // Stays null unless the file is read without being cancelled or failing, and is fresh
        // enough.
        Playlist result = null;
        
        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel this
        // read while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Try and load the Playlist from the given file
                long now = System.currentTimeMillis();

                // A FileNotFoundException from this read becomes NOT_FOUND; any other IOException
                // becomes ERROR_LOADING.
                loader.read(this, sdDirectory);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from the time taken before the read began, not after it.
                    long age = now - loader.timestamp;
                    // With the default one-day limit of 86400000 ms, a file stamped two hours
                    // earlier has an age of 7200000 and is accepted; a timestamp later than now
                    // gives a negative age and is stale; a limit of zero or less accepts any age.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is handed the playlist here, before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // A stale file yields no playlist; onHandleIntent then broadcasts
                        // PLAYLIST_NOT_LOADED carrying STALE.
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
        
        return result;
    }

    static void setLastPlaylist(Playlist lastPlaylist) {
        Audio621983_PlaylistManager.lastPlaylist = lastPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String sdDirectory) {
        // Starts as an error and is cleared only after write returns, so a null playlist, a null
        // or empty directory, or an IOException each end as ERROR_SAVING with an error broadcast
        // naming the directory.
        boolean error = true;
        
        if (playlist != null && sdDirectory != null && !"".equals(sdDirectory)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader that writes the file sits in the loader field; onDestroy skips cancelling
            // the loader while status is SAVING, so a save in progress is left to finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                // Save the Playlist to the given file
                try {
                    loader.write(this, sdDirectory);
                    error = false;
                    
                    setStatus(PlaylistStatus.SAVED);
                    // PLAYLIST_SAVED is sent only after SAVED has been persisted.
                    sendPlaylistSaved(sdDirectory);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                error = false;
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(sdDirectory, null);
        }
    }

    /**
     * Reads the persisted status rather than a service field, so it works from any component even
     * while no service instance exists; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PERSIST_GROUP, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PERSIST_STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(PERSIST_STATUS_KEY, 
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The field is set first, then the name is written with a synchronous commit, so a static
     * query made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PERSIST_STATUS_KEY, status);
    }

    private void sendPlaylistSaved(String sdDirectory) {
        Intent notification = new Intent();
        
        notification.setAction(BROADCAST_PLAYLIST_SAVED);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_FILENAME, sdDirectory);
        
        broadcastManager.sendBroadcast(notification);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        // Get the key-value store in which settings are (to be) stored
        SharedPreferences prefs = getSharedPreferences(PERSIST_GROUP, MODE_PRIVATE);
        
        if (prefs != null) {
            // Edit the key-value store
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Change the stored value (if any) 
                editor.putString(key, value.name());
                
                // Save the new stored value
                editor.commit();
            }
        }
    }

    private void sendError(String filename, String playlistId) {
        Intent notification = new Intent();
        
        notification.setAction(BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read at send time, so every caller sets the failing status before
        // calling this method.
        notification.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out, so receivers find that extra absent; expand errors
        // pass only the id.
        if (filename != null) {
            notification.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(notification);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = getStatus(context) == PlaylistStatus.EXPANDING;
        
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts as loading here, so a component checking isLoading also waits through
        // an expansion.
        boolean result = currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING;
        
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        
        PlaylistStatus currentStatus = getStatus(context);
        if (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING) {
            result = true;
        }
        
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Get a handle to the singleton instance of the LocalBroadcastManager, to send messages
        // between the IntentService that may be running on another thread an the UI components
        // of the current App
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone while status is SAVING; any other pending or
        // running loader is marked cancelled directly, and an active expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so the static queries
                // report loading for the whole request.
                setStatus(PlaylistStatus.LOADING);
                
                // Load an existing Playlist-file
                final String sdDirectory = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age: one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        86400000L);

                Playlist playlist = null;
                if (sdDirectory != null && !"".equals(sdDirectory)) {
                    // Try and load the Playlist from the given file
                    playlist = loadPlaylist(sdDirectory, maxAgeMillisecs);
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(sdDirectory, null);
                    return;
                }
                
                // A cancel wins over a loaded result: the playlist is then dropped and
                // lastPlaylist keeps its previous value. The expander check also catches a
                // cancelled expansion left from an earlier request on this instance.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(sdDirectory, null);                        
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Send a success-message back to any receivers
                        Intent callBack = new Intent();
                        callBack.setAction(BROADCAST_PLAYLIST_LOADED);
                        callBack.addCategory(Intent.CATEGORY_DEFAULT);
                        // Storing the playlist here makes it the input for later EXPAND and SAVE
                        // requests; receivers get only its id.
                        lastPlaylist = playlist;
                        callBack.putExtra(EXTRA_FILENAME, sdDirectory);
                        callBack.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcastManager.sendBroadcast(callBack);
                    }
                } else {
                    // Send an error message back to any receivers
                    Intent callBack = new Intent();
                    callBack.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    callBack.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whichever status loadPlaylist() left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    callBack.putExtra(EXTRA_STATUS, status.name());
                    callBack.putExtra(EXTRA_FILENAME, sdDirectory);
                    
                    broadcastManager.sendBroadcast(callBack);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expand the previously loaded Playlist
                Playlist playlist = null;
                // Expansion works on the playlist from the last successful load or expand; with
                // none, the request ends as ERROR_EXPANDING with no id.
                Playlist oldPlaylist = lastPlaylist;
                String playlistId = null;
                
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // All four ids must name string-array resources; each defaults to 0 when its
                    // extra is absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String sdDirectory = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    
                    // Only a filename other than the empty string enables saving; a null filename
                    // still passes this test, and savePlaylist then ends as ERROR_SAVING.
                    if (!"".equals(sdDirectory)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                                false);
                    }
                    
                    // Expand the Playlist
                    if (cancelled) {
                        // A cancel that arrived before expansion started skips the resource reads
                        // altogether.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the old playlist's id and name, and the
                            // album, artist, genre and image URL are copied onto it below.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, 
                                    oldPlaylist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] types = resources.getStringArray(typesId);
                                
                                // Pass the existing Playlist's properties on to the expander
                                expander.album = oldPlaylist.album;
                                expander.artist = oldPlaylist.artist;
                                expander.genre = oldPlaylist.genre;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                
                                // The four arrays are passed in the same order as the extras, and
                                // build produces the new Playlist.
                                playlist = expander.expand(files, titles, descriptions, 
                                        types).build();
                            }
                        }
                    }
                    
                    // Return the expanded Playlist via broadcast, if any
                    if (expander != null && expander.isCancelled()) {
                        // Cancellation is checked before the result, so a playlist built while a
                        // cancel arrived is discarded as CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the playlist as it was before expanding, since
                        // lastPlaylist is replaced only a few lines below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        
                        // Send a success-message back to any receivers
                        if (playlist != null) {
                            Intent callBack = new Intent();
                            callBack.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            callBack.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist means a later SAVE writes the expanded
                            // playlist.
                            lastPlaylist = playlist;
                            callBack.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            broadcastManager.sendBroadcast(callBack);
                        }
                        
                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread after the EXPANDED
                            // broadcast, so status moves from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING.
                            savePlaylist(playlist, sdDirectory);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // lastPlaylist may still be null if nothing has been loaded; savePlaylist then
                // replaces this SAVING status with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Get the Playlist to be saved
                Playlist playlist = Audio621983_PlaylistManager.getLastPlaylist();
                
                // Get the location in which to save the Playlist 
                String sdDirectory = intent.getStringExtra(EXTRA_FILENAME);
                
                // Save the Playlist
                savePlaylist(playlist, sdDirectory);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, ahead of the worker queue, so a
        // cancel takes effect while an earlier request is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Mark the work as cancelled and stop any loading or expansion in progress,
                // since onHandleIntent() runs on another thread.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                
                // Stop the service to free up resources
                stopSelf();
            }
        }
        
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
