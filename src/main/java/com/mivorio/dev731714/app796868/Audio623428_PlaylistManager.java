/*
 * Runs playlist loading, expansion and saving as background work on the single worker thread of an
 * IntentService, choosing the job from the intent action in onHandleIntent. Each step records its
 * progress through setStatus, which keeps it in a volatile field for broadcasts and onDestroy and
 * also commits it to SharedPreferences so the static readStatus helpers can query it from
 * elsewhere. Results go out as local broadcasts whose actions start with ACTION_PREFIX. A load
 * stores its result in the static current playlist, which a later expand or save reads, so expand
 * and save need a prior load or setCurrentPlaylist call. A cancel intent is caught on the main
 * thread in onStartCommand, which sets volatile flags that the worker checks between steps.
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

public class Audio623428_PlaylistManager extends IntentService {
    /**
     * Create an intent that loads a playlist file in the background.
     */
    static Intent createLoadIntent(Context context, String srcFileName) {
        // The component class makes the intent explicit, and the max age of 0 turns off the
        // staleness check in loadPlaylist, so a file of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623428_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, srcFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;    // Return the intent for future use.
    }

    /**
     * Receivers can build matching filter actions from this, such as getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Indicate whether the stored status says a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the committed status rather than a field, so the answer reflects the last
        // setStatus even when no service instance is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the playlist status from persistent storage.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been stored yet, such as before the first action runs.
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
            // saveStatus writes the constant's name(), which valueOf maps back to the same
            // constant.
            _status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return _status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylistToSet) {
        // Static, so the playlist outlives the service instance and is shared by every action and
        // any caller in the process.
        currentPlaylist = currentPlaylistToSet;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Results are broadcast only within the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless saving, cancel any storage work that is still pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                // Marks the loader cancelled by setting its state directly, the same way
                // onStartCommand does.
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Load, expand or save a playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent here, and then nothing is done.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String srcFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is 1000*60*60*24 = 86,400,000 ms and applies only when the
                // extra is absent; createLoadIntent always supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A missing or empty name ends the load with ERROR_LOADING; the error broadcast
                // then carries no file name, because sendErrorBroadcast skips null values.
                if (srcFileName == null || "".equals(srcFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(srcFileName, null);

                    return;
                }

                // Load up the file's contents.
                Playlist tmpPlaylist = loadPlaylist(srcFileName, maxAgeMilliSecs);
                // A cancel may arrive on the main thread while loadPlaylist runs, so the flag and
                // both workers are checked before any result is used.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(srcFileName, null);

                    return;
                }

                // Null covers not found, stale, I/O error, and a cancelled or failed load. The
                // status sent below is whatever loadPlaylist last set.
                if (tmpPlaylist != null) {
                    if (tmpPlaylist != null) {
                        // Send "playlist loaded" notification.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is set before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(tmpPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, srcFileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, srcFileName);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding;

                // Find the currently set playlist.
                final Playlist currentPlaylist = getCurrentPlaylist();
                // Without a current playlist the expansion fails at once with ERROR_EXPANDING and
                // an error broadcast holding neither a file name nor an id.
                if (currentPlaylist != null) {
                    // Read resource ids and options from the intent.
                    final String playlistId = currentPlaylist.id;
                    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                    // A missing extra leaves 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String destFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off; a null name keeps the flag as sent, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = "".equals(destFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist tmpPlaylist = null;

                    // Expand the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Get strings from resources.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander is built with only the id and name, so the other
                                // metadata is copied over from the current playlist.
                                expander.album = currentPlaylist.album;
                                expander.artist = currentPlaylist.artist;
                                expander.genre = currentPlaylist.genre;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                tmpPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Set the current playlist to the newly expanded one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (tmpPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, because
                        // the replacement is set further down.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (tmpPlaylist != null) {
                            // Send "playlist expanded" notification.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(tmpPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving starts after the EXPANDED broadcast; savePlaylist then moves the
                        // status to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist if requested.
                            savePlaylist(tmpPlaylist, destFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist replaces this with ERROR_SAVING when the current playlist or the
                // file name is missing.
                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist = getCurrentPlaylist();
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing resets this flag, so it stays set for the rest of this instance's life.
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent still goes to super, so it is queued and reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a new playlist from mass storage.
     */
    private Playlist loadPlaylist(String srcFileName, long maxAgeMilliSecs) {
        Playlist tmpPlaylist = null;
        PlaylistStatus _status;

        // Stored in the field so the cancel paths can reach the loader during read.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before reading, so the read time is not counted into the age.
                long now = System.currentTimeMillis();

                storage.read(this, srcFileName);

                // A cancelled load returns null without changing the status.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // See if the data is too old to use.
                    long age = now - storage.timestamp;
                    // With a max age of 86,400,000 ms, a file stamped 2 hours ago has an age of
                    // 7,200,000 and counts as fresh. A timestamp in the future gives a negative
                    // age, which counts as stale unless the check is off (max age 0 or less).
                    if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                        // Load up the file's contents.
                        tmpPlaylist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(tmpPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (storage.isFailed()) {
                    // A failed read returns null with ERROR_LOADING; a cancelled read returns null
                    // and leaves LOADING in place.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return tmpPlaylist;
            } catch (FileNotFoundException e) {
                _status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                _status = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only from the catch blocks, because the try block returns in every case.
            setStatus(_status);
        }

        return tmpPlaylist;
    }

    /**
     * Save a playlist to mass storage.
     */
    private void savePlaylist(Playlist thePlaylist, String destFileName) {
        // Checks the input before touching storage; the error broadcast includes the file name
        // only when it is not null.
        if (thePlaylist == null || destFileName == null || "".equals(destFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(destFileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Write the file's contents.
        storage = new Playlist.PlaylistLoader(thePlaylist);
        if (storage == null) {
            return;
        }
        try {
            storage.write(this, destFileName);

            // SAVED and its broadcast follow only a write that returned without throwing.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(destFileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(destFileName, null);
        }
    }

    private void saveStatus(String statusKey, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, statusValue.name());
                // commit writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus statusToSet) {
        // The field serves the broadcasts and onDestroy in this instance; the stored copy serves
        // the static readers.
        status = statusToSet;
        saveStatus(SHARED_PREFS_STATUS, statusToSet);
    }

    private void sendSavedBroadcast(String destFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, destFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports whatever status the caller set just before, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio623428.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * These fields are written on the worker thread and read or changed on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist;

    public Audio623428_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio623428_PlaylistManager");
    }
}
