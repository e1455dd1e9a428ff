/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action: load reads a file through a
 * PlaylistLoader and checks its age; expand builds a new playlist from the static currentPlaylist
 * plus four string-array resources and can then save it; save writes currentPlaylist to a file.
 * Each step records a PlaylistStatus in a volatile field and in SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context. Cancel requests are
 * handled in onStartCommand on the main thread, which sets a flag and cancels the live loader or
 * expander.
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

public class Audio622050_PlaylistManager
        extends
        IntentService
{
    /**
     * Action and broadcast names are built on this prefix, which getActionPrefix exposes so
     * receivers can match them. Extra keys use EXTRA_PREFIX instead.
     */
    private static final String ACTION_PREFIX = 
        "com.mivorio.dev731714.app796868.Audio622050.PlaylistManager.";
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev731714.app796868.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = 
        ACTION_PREFIX + "broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = 
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = 
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = 
        EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String ARG_STATUS = "STATUS";
    
    private static final String PREF_NAME = "com.mivorio.dev731714.app796868.Audio622050.PlaylistManager";
    
    /**
     * Static, so it outlives a single service instance. A successful load or expand replaces it,
     * and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;
    
    public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * sendError and the NOT_LOADED broadcast send this field's name, so it must be set before they
     * are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand; nothing in this class sets it back to false, so later requests
     * on the same instance also see it.
     */
    private volatile boolean cancelled;
    
    public Audio622050_PlaylistManager() {
        super("Audio622050_PlaylistManager");
    }
    
    /**
     * EXPANDING counts as both loading and saving, so during an expand isLoading and isSaving both
     * return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * commit() writes the preference synchronously, so a readStatus call made after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(ARG_STATUS, status);
    }
    
    private void writeStatus(String name, PlaylistStatus status) {
        SharedPreferences sp =
            getSharedPreferences(PREF_NAME, ContextWrapper.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, which tests only positive values. An
     * intent without this extra falls back to 24 * 3600000 = 86,400,000 ms, one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = 
            new Intent(ACTION_LOAD, null, ctx, Audio622050_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = 
            wrapper.getSharedPreferences(PREF_NAME, ContextWrapper.MODE_PRIVATE);
        if (sp != null && sp.contains(ARG_STATUS)) {
            status = 
                PlaylistStatus.valueOf(
                    sp.getString(ARG_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Carries the current status, so receivers can tell a cancel from a failure. The filename and
     * playlist id are added only when they are non-null.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent call, and every send method
        // depends on this field.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000);
                Playlist result = null;
                // A null or empty filename never reaches the loader; it is reported at once as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // Load playlist file
                    result = loadPlaylist(filename, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                // Checked after loading, so a cancel that arrives during the read reports
                // CANCELLED_LOADING even if a playlist was built. An expander cancelled earlier on
                // this instance also counts.
                if (cancelled 
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) 
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                } else if (result != null) {
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist. The status stays FRESH, as loadPlaylist set it.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    // Reached when loadPlaylist returns null. EXTRA_STATUS then holds STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist source = currentPlaylist;
                if (source != null) {
                    final String sourceId = source.id;
                    // Each resource id defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras must be supplied.
                    final int filesResId = 
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = 
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(saveFilename))
                        &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel an
                            // expand that is still running.
                            expander = 
                                new Playlist.PlaylistExpander(
                                    sourceId,
                                    source.name);
                            if (expander != null) {
                                final String[] files = 
                                    resources.getStringArray(filesResId);
                                final String[] titles = 
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions = 
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = 
                                    resources.getStringArray(trackTypesResId);
                                // Gives the expander the source playlist's artist, image, album and genre before
                                // expand() receives the resource arrays.
                                expander.artist = source.artist;
                                expander.imageUrl = source.imageUrl;
                                expander.album = source.album;
                                expander.genre = source.genre;
                                result = 
                                    expander.expand(
                                        files, 
                                        titles, 
                                        descriptions, 
                                        trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if expand() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, sourceId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist here, not the expanded result.
                        AudioService.onPlaylistExpanded(source);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Save the playlist
                        if (saveAfterExpanding) {
                            savePlaylist(result, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid; otherwise the
                // status goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist, 
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService handles intents one at a time, so a cancel left to onHandleIntent
            // would run only after the work it is meant to stop. Here it acts at once, and the
            // intent is still queued afterwards and ignored by onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a write in progress is not marked cancelled.
        // The expander below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null 
            && (loader.isRunning() || loader.isPending())) 
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null 
        && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null
        && filename != null
        && !"".equals(filename)) 
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist, so a later cancel or
            // onDestroy acts on this writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // An IOException from write() skips the SAVED path and ends at ERROR_SAVING below.
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        // Stored in the field before read() starts, so a cancel that arrives during the read can
        // reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from the start of the request. For
                // example, with a max age of 86,400,000 and a timestamp 90,000,000 ms before this
                // time, the age exceeds the limit and the file is STALE; a timestamp later than
                // this time gives a negative age, which is also STALE.
                long time = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled loader leaves result null and the status at LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With a positive max age, reject files that are too old or dated in the future
                    long age = time - loader.timestamp;
                    if (maxAgeMilliSecs > 0
                    && (age < 0 || age > maxAgeMilliSecs)) 
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        } 
        return result;
    }
}
