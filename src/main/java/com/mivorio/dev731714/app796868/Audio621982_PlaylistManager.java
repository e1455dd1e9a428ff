/*
 * Runs playlist work on an IntentService worker thread, chosen by the intent action: LOAD reads a
 * playlist file, EXPAND adds tracks from string-array resources to the current playlist, and SAVE
 * writes the current playlist to a file. The current playlist lives in a static field, so EXPAND
 * and SAVE only have something to work on after a LOAD or a call to setCurrentPlaylist. Each
 * step's status goes into a field and also into shared preferences, which the static is* helpers
 * read. Results and failures go out as local broadcasts. CANCEL is handled in onStartCommand,
 * which flags the active loader and expander and stops the service.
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

public class Audio621982_PlaylistManager extends IntentService
{
    /**
     * Written by onStartCommand and onDestroy on the main thread and used by onHandleIntent on the
     * worker thread, so these fields are volatile.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances and by callers of getCurrentPlaylist and setCurrentPlaylist; a
     * successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    
    public Audio621982_PlaylistManager() {
        super("Audio621982_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Max age 0 turns off the staleness check in loadPlaylist, because that check needs a positive
     * value.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.action.LOAD", null, context, Audio621982_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    // Loads the playlist file; a positive max age rejects files older than that as stale.
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        final Playlist playlist = null;
        // Kept in a field so a CANCEL in onStartCommand or onDestroy can flag the read that is
        // running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            Playlist loaded;
            try {
                // The time is taken before the read, so a slow read does not add to the file's
                // measured age.
                final long now = System.currentTimeMillis();
                this.loader.read(this, filename);
                // A cancelled header read returns null and the caller reports the cancellation;
                // a failed one sets ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (!this.loader.isCancelled()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    loaded = playlist;
                }
                else {
                    // Age of the file. A negative value means its timestamp is in the future, which
                    // also counts as stale. For example, with max age 86400000, a file modified
                    // 90000000 ms ago is STALE.
                    final long age = now - this.loader.timestamp;
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The status becomes FRESH, and AudioService is told, before onHandleIntent
                    // checks for cancellation; a late cancel can still turn the final status into
                    // CANCELLED_LOADING.
                    loaded = this.loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loaded);
                }
                return loaded;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored. valueOf throws if the stored string is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796868.Audio621982.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Matches the start of the action and broadcast strings used in this class.
     */
    public static String getPrefix() {
        return "com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio621982_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename, without creating a
     * loader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy does not cancel a loader while the status is
            // SAVING, so a write that is running is left alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Keeps the field and the stored preference in step; other components see only the stored
     * value, through readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }
    
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so once setStatus returns, readStatus in another component sees
     * the new value.
     */
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev731714.app796868.Audio621982.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the current field, so callers set the failure status before
     * calling this. A null filename or id leaves that extra out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio621982_PlaylistManager.currentPlaylist;
    }
    
    /**
     * All three helpers read the stored status, not the field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // onDestroy also runs after a CANCEL calls stopSelf, so cancelling again here reaches a
        // loader or expander started afterwards as well.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is missing. Intents from
                // createLoadIntent carry 0, which skips the age check.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result. An expander left from an earlier EXPAND
                    // in this instance also counts if it was cancelled.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            Audio621982_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Neither cancelled nor loaded. The STATUS extra tells why: for example
                        // STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio621982_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;
                    // All four extras must name string-array resources; the 0 default is not a
                    // valid resource id.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    // A cancel that arrived before this intent ends the expansion before any
                    // expander is created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        expanded = null;
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // The expander takes the current playlist's folder, artist, image
                                // and album before the resource arrays
                                // are added.
                                expander.folder = currentPlaylist.folder;
                                expander.artist = currentPlaylist.artist;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.album = currentPlaylist.album;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                    // As with LOAD, a cancelled expander is reported even if build returned a
                    // playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion, since the
                        // static field is swapped to the expanded one only below.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            Audio621982_PlaylistManager.currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // When this saves, the stored status ends as SAVED or ERROR_SAVING and no
                        // longer as EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again before writing; a null current playlist leads to
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio621982_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
            }
            // CANCEL is handled in onStartCommand.
            else if (!"com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect
        // at once and does not wait behind queued intents. The super call still queues it, and
        // onHandleIntent then does nothing with it.
        if (intent != null && "com.mivorio.dev731714.app796868.Audio621982.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
