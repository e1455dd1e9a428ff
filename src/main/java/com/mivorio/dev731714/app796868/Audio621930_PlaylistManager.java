/*
 * Loads, expands and saves playlists on an IntentService worker thread, keeps the latest
 * PlaylistStatus in SharedPreferences, and reports results through local broadcasts.
 * onHandleIntent switches on the action. Load runs through loadPlaylist. Expand builds a new
 * playlist from string-array resources and can go on into savePlaylist. Save writes whatever
 * currentPlaylist holds. Cancel intents are handled in onStartCommand on the main thread, which
 * flags the volatile loader, expander and cancelled fields; the worker checks those flags after
 * each long step. The static currentPlaylist and the static status readers let other components
 * share the playlist and read progress without binding to the service.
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

public class Audio621930_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate and used by every broadcast helper, so no broadcast can be sent before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns the prefix used for the action and broadcast names.
     *
     * @return The prefix string
     */
    public static String getPrefix() {
        // The ACTION_ and BROADCAST_ names start with this prefix; the EXTRA_ keys do not, because
        // they lack the Audio621930 segment.
        return "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.";
    }

    /**
     * Key inside the SHARED_PREFS_NAME file; the value is a PlaylistStatus name as written by
     * writeStatus and parsed back by readStatus.
     */
    private static final String STATUS = "STATUS";
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.action.CANCEL";

    /**
     * PLAYLIST_LOADED carries the filename and playlist id, while PLAYLIST_NOT_LOADED carries the
     * status name and filename.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The error broadcast always carries the current status name, and adds the filename or
     * playlist id only when that argument is non-null.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.Audio621930.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

    /**
     * Used only when a load intent has no max-age extra: 1000*60*60*24 = 86,400,000, which still
     * fits in an int before widening.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24);//24 hours in milliseconds

    /**
     * Static, so it outlives each service instance; it is replaced after a successful load or
     * expand and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns it and the main thread cancels it from
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so setStatus must be called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and cleared by nothing in this class, so once set, later load
     * and expand intents in the same instance report cancellation.
     */
    private volatile boolean cancelled = false;


    public Audio621930_PlaylistManager()
    {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super(Audio621930_PlaylistManager.class.getSimpleName());
    }


    /**
     * Max age 0 turns off the age check in loadPlaylist (it needs a positive limit), so a saved
     * playlist is accepted whatever its timestamp.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621930_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillisecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }


    /**
     * Returns null when the load is cancelled, failed, stale, not found or unreadable. Status is
     * set for failed, stale, not found and IO errors, but left unchanged when the loader reports
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand or onDestroy can mark it
        // cancelled while read is still running.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the read, so time spent reading does not add to the computed age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);

                if(loader.isCancelled() || loader.isFailed()) {
                    if(loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    //Return null so broadcast receiver knows not to use the playlist
                    return playlist;
                }

                // Example: a timestamp of 10:00:00 read at 10:30:00 gives 1,800,000 ms; a
                // timestamp in the future gives a negative age.
                long ageMillisecs = now - loader.timestamp;

                //Discard playlists which are older than the allowed maximum age
                if((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    //Return null so broadcast receiver knows not to use the playlist
                    return playlist;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast;
     * otherwise the outcome is SAVED with PLAYLIST_SAVED, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean badPlaylist = (playlist == null);
        boolean badFilename = ((filename == null) || ("".equals(filename)));
        if(badPlaylist || badFilename) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load; while status is SAVING, onDestroy leaves this
            // one uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                //Bail because PlaylistLoader not created
                return;
            }
            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper wrapper) {
        boolean expanding = false;
        // Reads the persisted value, so it works from any component that has a Context, not only
        // from this service.
        if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }


    static boolean isLoading(ContextWrapper wrapper) {
        boolean loading = false;
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading and, below, as saving, since an expand can go straight on
        // into savePlaylist.
        if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            loading = true;
        }
        return loading;
    }


    static boolean isSaving(ContextWrapper wrapper) {
        boolean saving = false;
        PlaylistStatus status = readStatus(wrapper);
        if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            saving = true;
        }
        return saving;
    }


    /**
     * Both copies are updated together: the field feeds broadcasts from this instance, and the
     * preference feeds readStatus elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }


    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }


    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status in force at call time, which is why callers set the error status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        //Initialise the local broadcast manager used for all broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader that is writing (status SAVING) is left to finish; otherwise a pending or
        // running read is marked cancelled so its owner sees isCancelled.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename check, so isLoading reports true for the whole
                // duration of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; newLoadIntent always
                // supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                boolean noFilename = ((filename == null) || ("".equals(filename)));

                if(noFilename) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the read because a cancel can arrive mid-read; when it
                    // matches, CANCELLED_LOADING is reported even if a playlist was built.
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if(playlist != null) {
                            if (playlist != null) {
                                //The Playlist was loaded so broadcast the event
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else if(playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever was last loaded or set; with nothing there, the else
                // branch reports ERROR_EXPANDING.
                Playlist original = currentPlaylist;
                if(original != null) {
                    String playlistId = original.id;
                    // Missing extras default to 0, which is not a valid resource id;
                    // getStringArray throws Resources.NotFoundException for ids that do not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so saving can still be requested, and
                    // savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist playlist = null;
                    // A cancel flag already set skips all expansion work and returns without
                    // touching currentPlaylist.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //Use playlist ID here not filename
                        broadcastError(null, original.id);
                        return;
                    }
                    else {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander
                                    (original.id, original.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // Copies the album metadata that the PlaylistExpander constructor
                                // does not take, so the expanded playlist keeps it.
                                expander.artist = original.artist;
                                expander.imageUrl = original.imageUrl;
                                expander.album = original.album;
                                expander.genre = original.genre;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    //The expander may have been cancelled from onStartCommand() while expanding
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //Use playlist ID here not filename
                        broadcastError(null, playlistId);
                    }
                    else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the original playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(original);

                        if(playlist != null) {
                            //The Playlist was expanded so broadcast the event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, save and later expand intents act on the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            //Use playlist ID here not filename
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }


                        // Runs after the EXPANDED broadcast, so status moves on through SAVING to
                        // SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        //Use playlist ID here not filename
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    //Save PlaylistStatus in SharedPreferences
                    //so that Activity can retrieve latest status after it's relaunched
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Both arguments are null, so the error intent carries only the status.
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, so a null playlist or filename still passes
                // through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while
    // onHandleIntent is busy with earlier work.
    if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {

        cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                    expander.cancel();
            }

            // After the flags are set, stopSelf lets onDestroy run; the running handler then sees
            // cancellation at its next check.
            stopSelf();
        }

        // The cancel intent still goes to super, so it is queued and later reaches the empty
        // ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
