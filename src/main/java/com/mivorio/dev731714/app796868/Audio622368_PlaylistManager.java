/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step calls setStatus, which keeps the
 * status in a field and also writes it to shared preferences, so the static helpers at the end can
 * read it from other components without a service instance. A playlist that loads or expands
 * successfully is kept in a static field, and expand and save act on whatever that field holds, so
 * a load or setSharedPlaylist has to come first. A cancel request is handled in onStartCommand on
 * the main thread: it sets a flag and cancels the current loader and expander, and the worker
 * checks these after its current step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio622368_PlaylistManager extends IntentService {
    /**
     * Read on the main thread in onDestroy and written on the worker thread, hence volatile.
     * broadcastError copies its name into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, since savePlaylist reuses this field for
     * writing. Cancellation marks its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand. The load and expand branches both check it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance and is reachable through getSharedPlaylist. It
     * is replaced only after a successful load or expand.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public static String prefix() {
        return "com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.";
    }

    public static final String INTENT_ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.action.";
    public static final String ACTION_LOAD_PLAYLIST = INTENT_ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = INTENT_ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = INTENT_ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = INTENT_ACTION_PREFIX + "CANCEL";

    /**
     * This prefix lacks the Audio622368 segment that the action prefixes have, so receivers must
     * use these constants rather than building keys from prefix().
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796868.PlaylistManager.extra.";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
     * the load branch uses 86400000 ms, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";


    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";


    public Audio622368_PlaylistManager() {
        super("Audio622368_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so results reach only receivers registered in
        // this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist uses the same field to write,
        // and cancelling it then would cut into a save. The expander is cancelled in any state.
        if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String playlistPath) {
        final Intent i = new Intent(Audio622368_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio622368_PlaylistManager.class);
        i.putExtra(Audio622368_PlaylistManager.EXTRA_FILENAME, playlistPath);
        // A max age of 0 disables the staleness check, so a playlist file of any age is accepted.
        i.putExtra(Audio622368_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(playlistPath != null && !"".equals(playlistPath)) {
                    final Playlist playlist = this.loadPlaylist(playlistPath, maxAgeMs);
                    // Any cancel signal overrides a successful read, so a loaded playlist is
                    // discarded and CANCELLED_LOADING is reported. The expander test looks at
                    // whatever expander an earlier expand request left behind.
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistPath, null);
                    }
                    else {
                        if (playlist != null) {
                            if(playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast so that receivers
                                // calling getSharedPlaylist see the new playlist.
                                sharedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, playlistPath);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status left by loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, playlistPath);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    // A null or empty path is reported as ERROR_LOADING. When the path is null,
                    // the error broadcast carries no filename.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistPath, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expand. If none exists,
                // ERROR_EXPANDING is broadcast with neither a filename nor an id.
                final Playlist in = sharedPlaylist;
                if(in != null) {
                    final String inId = in.id;
                    Playlist out = null;
                    // Each id defaults to 0 when its extra is missing, and is passed as given to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the flag and a filename that is not empty. A null filename
                    // still passes this test, then savePlaylist rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(!this.cancelled) {
                        if (in != null) {
                            final Resources res = this.getResources();
                            if(res != null) {
                                // The expander takes the id and name from the input playlist, and
                                // the album, genre, artist and image URL are copied across before
                                // expand runs.
                                this.expander = new Playlist.PlaylistExpander(in.id, in.name);
                                if(expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    this.expander.album = in.album;
                                    this.expander.genre = in.genre;
                                    this.expander.artist = in.artist;
                                    this.expander.imageUrl = in.imageUrl;
                                    out = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else {
                        // If a cancel arrived before expansion began, the request ends here with
                        // CANCELLED_EXPANDING and the input id.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, in.id);
                        return;
                    }

                    // A cancel that came during expand wins over any result the expander returned.
                    if(this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, inId);
                    }
                    else if(out != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the input playlist, and then the static field
                        // is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(in);
                        if(out != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = out;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, out.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if(saveAfterExpanding) {
                            this.savePlaylist(out, expandedPlaylistFilename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, inId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist the static field holds. If it is null, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist out = sharedPlaylist;
                final String destFilename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(out, destFilename);
            }
            else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            // Runs on the main thread, so it can cancel work that onHandleIntent is still doing.
            // The super call still queues this intent, and onHandleIntent then ignores it.
            if(ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
                this.cancelled = true;
                if(this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the read succeeds and the data is fresh enough. Otherwise it
     * returns null and leaves STALE, ERROR_LOADING or NOT_FOUND as the status, or leaves LOADING
     * unchanged if the loader was cancelled. For example, with maxAgeMs 86400000 and a timestamp
     * two days old, ageMs is 172800000, which exceeds the limit and gives STALE. A timestamp in
     * the future makes ageMs negative, which is also STALE.
     */
    private Playlist loadPlaylist(String playlistPath, long maxAgeMs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if(this.loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.read(this, playlistPath);
                if(!this.loader.isCancelled() && !this.loader.isFailed()) {
                    final long ageMs = now - loader.timestamp;
                    if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
                        playlist = null;
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every status change is also persisted, which is what getStatus and the is* helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatusPref("STATUS", status);

    }

    /**
     * Writes through a fresh loader held in the shared field. Any failure, whether a null
     * playlist, a null or empty filename or an IOException, falls through to ERROR_SAVING and an
     * error broadcast naming the filename.
     */
    private void savePlaylist(Playlist out, String destFilename) {
        if(out != null && destFilename != null && !"".equals(destFilename)) {
            this.setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(out);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, destFilename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(destFilename);
                return;
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(destFilename, null);
    }

    private void broadcastSaved(String destFilename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, destFilename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status comes from the field, so callers set it before calling. The filename and id are
     * added only when they are not null.
     */
    private void broadcastError(String destFilename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if(destFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, destFilename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatusPref(String pref, PlaylistStatus status) {
        // This preferences name must match the one getStatus reads, or other components will
        // always see UNKNOWN.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings == null ? null : settings.edit();
        if(editor != null) {
            editor.putString(pref, status.name());
            // commit writes synchronously, so a getStatus call made right after sees the new
            // value.
            editor.commit();
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus constant name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets other components provide the playlist that a later expand or save works on, without
     * loading it first.
     */
    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audio622368_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work with no running
     * service. The value stays until the next setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio622368_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio622368_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio622368_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
