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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio621985_PlaylistManager extends IntentService {

    private static final String BROADCAST_PACKAGE_PREFIX = "com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.";
    /**
     * The intent filter action to start an intent service to load a playlist.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.action.LOAD";

    /**
     * The intent filter action to start an intent service to expand the current
     * playlist.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.action.EXPAND";

    /**
     * The intent filter action to start an intent service to save the current
     * playlist.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.action.SAVE";

    /**
     * The intent filter action to cancel playlist loading or expanding.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.action.CANCEL";

    /**
     * The intent filter action that indicates a playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAV = BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The intent filter action that indicates a playlist has been successfully
     * loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOAD = BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * The intent filter action that indicates a playlist has not been loaded
     * (possibly because it was not fresh).
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOAD = BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The intent filter action that indicates a playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXP = BROADCAST_PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The intent filter action that indicates there was an error loading,
     * expanding or saving a playlist, or that it was cancelled.
     */
    private static final String BROADCAST_ERR = BROADCAST_PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * The intent extra name that contains the filename of the playlist being
     * loaded or saved.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";

    /**
     * The intent extra name that contains the id unique to the playlist that is
     * being expanded or has been expanded.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The intent extra name that contains the maximum age the current cached
     * playlist can be before it must be reloaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The intent extra name that contains the resource id of the file names in
     * the new playlist being strung out using the current playlist array
     * details.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The intent extra name that contains the resource id of the titles in the
     * new playlist being strung out using the current playlist array details.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The intent extra name that contains the resource id of the descriptions
     * in the new playlist being strung out using the current playlist array
     * details.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The intent extra name that contains the resource id of the track types in
     * the new playlist being strung out using the current playlist array
     * details.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The intent extra name that indicates whether the service should save the
     * expanded playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The intent extra name that contains information on the playlist status.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

    /**
     * Default maximum age for cached playlist: one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Broadcast Manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Any current loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Any current expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag indicating whether loading or expanding the Playlist has been
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Current Playlist. When saving the current playlist, this is the playlist
     * to save.
     */
    private static Playlist currentPlaylist;

    /**
     * The status of the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     */
    public Audio621985_PlaylistManager() {
        // This name is given to the IntentService worker thread.
        super("Audio621985_PlaylistManager");
    }

    /**
     * Package prefix that should be prepended to all broadcast event constants.
     *
     * @return Broadcast prefix
     */
    public static String getPackagePrefix() {
        return BROADCAST_PACKAGE_PREFIX;
    }

    /**
     * Create an intent that may be used to start a playlist loader. The loaded
     * playlist is accepted regardless of its age.
     *
     * @param context
     *            Any context
     * @param filename
     *            File to load playlist from
     * @return An <code>Intent</code> that can be passed to
     *         <code>startService</code>.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Naming this class as the component means the intent can only start this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621985_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gets the status of the loader.
     *
     * @param context
     *            Any context
     * @return The status of the loader
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This must be the same file name that saveStatusPref writes to. Reading from preferences
        // lets static callers see the last status without a service instance, and even after the
        // service has stopped.
        SharedPreferences sharedPreferences = context.getSharedPreferences(BROADCAST_PACKAGE_PREFIX.substring(0, BROADCAST_PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for a stored name that no PlaylistStatus
                // constant has, so renaming a constant affects values already stored.
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Sets the current playlist. When saving the current playlist, this is the
     * playlist to save.
     *
     * @param playlist
     *            Playlist that must be saved.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // This is static, so the value survives between service instances. It must be set before
        // ACTION_SAVE is sent, or the save reports ERROR_SAVING.
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist whether or not it has been saved to disk.
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the loader is currently in the process of expanding the
     * current playlist.
     *
     * @param context
     *            Any context
     * @return <code>true</code> if the loader is expanding items from the
     *         current playlist; <code>false</code> otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This reflects the last persisted status. It stays EXPANDING until some later setStatus
        // call overwrites it.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the loader is currently in the process of loading or
     * expanding items from the current playlist.
     *
     * @param context
     *            Any context
     * @return <code>true</code> if the loader is loading or expanding items
     *         from the current playlist; <code>false</code> otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the loader is currently in the process of saving or
     * expanding items from the current playlist.
     *
     * @param context
     *            Any context
     * @return <code>true</code> if the loader is saving or expanding items from
     *         the current playlist; <code>false</code> otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Called by the system when the service is first created. Do not call this
     * method directly.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This is set once per instance, before any onHandleIntent call, which uses it for every
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is
     * being removed. The service should clean up any resources it holds
     * (threads, registered receivers, etc) at this point. Upon return, there
     * will be no more calls in to this Service object and it is effectively
     * dead. Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the save is not marked cancelled. Elsewhere a
        // loader is cancelled only by setting its state, while the expander is cancelled through
        // cancel().
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Flag the loader as cancelled
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Stop an expander that is still working
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {@link #stopSelf}.
     *
     * @param intent
     *            The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is written before any work starts, so isLoadingOrExpanding is already
                // true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the max age is one day. createLoadIntent always passes 0,
                // which accepts any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Load the Playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after load returns. The flags are set from
                    // onStartCommand while this worker thread is still busy.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result without cancellation means stale, not found or a load
                        // error. The status tells which.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOAD);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // can read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOAD);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This holds STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied once, so a concurrent setCurrentPlaylist cannot
                // change which playlist is expanded.
                Playlist tempCurrentPlaylist = currentPlaylist;

                if (tempCurrentPlaylist != null) {
                    String playlistId = tempCurrentPlaylist.id;
                    // Missing ids default to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for 0, so callers must supply all four ids.
                    int arrayFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int arrayTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int arrayDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int arrayTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when requested and the filename is not empty. A null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveUpToDatePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempCurrentPlaylist.id);
                        return;
                    } else if (tempCurrentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // This is kept in a field so onStartCommand and onDestroy can cancel
                            // it from another thread.
                            expander = new Playlist.PlaylistExpander(tempCurrentPlaylist.id, tempCurrentPlaylist.name);
                            if (expander != null) {
                                String[] strFilenames;
                                String[] strTitles;
                                String[] strDescriptions;
                                String[] strTrackTypes;

                                strFilenames = resources.getStringArray(arrayFilesResId);
                                strTitles = resources.getStringArray(arrayTitlesResId);
                                strDescriptions = resources.getStringArray(arrayDescriptionsResId);
                                strTrackTypes = resources.getStringArray(arrayTrackTypesResId);
                                // The id and name come through the constructor. The remaining
                                // metadata (folder, artist, album, image) is copied here before expanding.
                                expander.folder = tempCurrentPlaylist.folder;
                                expander.artist = tempCurrentPlaylist.artist;
                                expander.album = tempCurrentPlaylist.album;
                                expander.imageUrl = tempCurrentPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(strFilenames, strTitles, strDescriptions, strTrackTypes).build();
                            }
                        }
                    }
                    // The expander may have been cancelled from the main thread while expand ran,
                    // so this is checked after it returns.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion.
                            // currentPlaylist is replaced just below.
                            AudioService.onPlaylistExpanded(tempCurrentPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXP);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // see the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (saveUpToDatePlaylist) {
                                // This moves the status through SAVING to SAVED or ERROR_SAVING,
                                // overwriting EXPANDED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // onDestroy checks SAVING to avoid marking the loader cancelled during a save.
                setStatus(PlaylistStatus.SAVING);

                Playlist savePlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist was set through setCurrentPlaylist, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(savePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service by
     * calling {@link android.content.Context#startService}, providing the
     * arguments it supplied and a unique integer token representing the start
     * request. Do not call this method directly. For backwards compatibility,
     * the default implementation calls {@link #onStart} and returns either
     * {@link #START_STICKY} or {@link #START_STICKY_COMPATIBILITY}.
     *
     * @param intent
     *            The Intent that started the service
     * @param flags
     *            Additional data about this start request. Currently either 0,
     *            {@link #START_FLAG_REDELIVERY}, or {@link #START_FLAG_RETRY}.
     * @param startId
     *            A unique integer representing this specific request to start.
     *            Use with {@link #stopSelfResult}.
     * @return The return value indicates what semantics the system should use
     *         for the service's current started state. It may be one of the
     *         constants associated with the {@link #START_CONTINUATION_MASK}
     *         bits.
     * @see #stopSelfResult(int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Check whether to cancel
        if (intent != null) {
            // Cancel is handled here on the calling thread. onHandleIntent runs one intent at a
            // time, so a queued cancel would only arrive after the work it should stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // If cancelled loading stop service
                stopSelf();
            }
        }
        // super also queues the intent, so a CANCEL intent later reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Attempt to load an existing playlist from the specified file. A playlist
     * older than the maximum age is not loaded.
     *
     * @param filename
     *            Filename to load from
     * @param maxAgeMillisecs
     *            Maximum age in milliseconds before a reload is requested; 0 or
     *            less accepts any age
     * @return Loaded playlist; null if not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus errStatus = PlaylistStatus.UNKNOWN;
        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
        // while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted toward the age.
                long now = System.currentTimeMillis();
                loader.read(Audio621985_PlaylistManager.this, filename);
                // If the loader is cancelled, the result stays null and the status stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // For example, with a max age of 86,400,000 and a timestamp 25 h old, age =
                    // 90,000,000, so the playlist is STALE. A future timestamp gives a negative
                    // age, which is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(Audio621985_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException catch because FileNotFoundException is a
                // subclass of IOException.
                errStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // UNKNOWN here means no exception was caught.
        if (errStatus != PlaylistStatus.UNKNOWN) {
            setStatus(errStatus);
        }

        return result;
    }

    /**
     * Save the current playlist to the specified file.
     *
     * @param savePlaylist
     *            Playlist to save
     * @param filename
     *            Where to save it to
     */
    private void savePlaylist(final Playlist savePlaylist, final String filename) {
        if (savePlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from loading, so a later cancel or onDestroy acts on
            // the saving loader.
            loader = new Playlist.PlaylistLoader(savePlaylist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keep the specified status and save it to the shared preferences.
     *
     * @param status
     *            Status information
     */
    private void setStatus(final PlaylistStatus status) {
        // The field feeds this instance's broadcasts. The preference feeds the static status
        // getters.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Save the status for the specified item.
     *
     * @param key
     *            Key of the status item
     * @param status
     *            Value of the status item to save
     */
    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(BROADCAST_PACKAGE_PREFIX.substring(0, BROADCAST_PACKAGE_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast any error to a local broadcast receiver that may have been
     * registered. Broadcast the current status and the filename and unique ID
     * that identify the playlist, where known.
     *
     * @param id
     *            Unique ID, if known, which identified the actual playlist; may
     *            be null
     * @param filename
     *            Name of the playlist file; may be null
     */
    private void broadcastError(final String filename, final String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the current status field, so setStatus must be called before broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast that the specified file has been saved to a local broadcast
     * receiver that may have been registered.
     *
     * @param filename
     *            Name of the file to which the playlist was saved
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAV);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
