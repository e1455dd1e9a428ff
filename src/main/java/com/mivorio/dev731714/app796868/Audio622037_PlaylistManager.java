/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, picking the work
 * from each intent's action string, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so static helpers
 * such as readStatus and isLoading can check progress from any component without a service
 * instance. A static currentPlaylist passes results between requests: LOAD and EXPAND replace it
 * on success, EXPAND reads it as its source, and SAVE writes it out. CANCEL is handled in
 * onStartCommand, which flags the active loader or expander from outside the worker thread.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio622037_PlaylistManager extends IntentService {
    // Cancellation
    private volatile boolean cancelled;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them outside
     * the worker thread that runs onHandleIntent; status mirrors the last value setStatus wrote to
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared by every caller of getCurrentPlaylist and setCurrentPlaylist; it
     * holds the last playlist that was loaded, expanded or set directly.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, so the broadcast helpers depend on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio622037_PlaylistManager() {
        super("Audio622037_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file with max age fixed at 0, which turns off the
     * staleness check in loadPlaylist; the 24-hour default in onHandleIntent applies only to
     * intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String xmlFilename) {

        Intent msgIntent = new Intent("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.action.LOAD", null, context, Audio622037_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", xmlFilename);
        msgIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return msgIntent;
    }

    /**
     * Reads the file through a new PlaylistLoader kept in the shared loader field, so a cancel can
     * reach it mid-read. Returns a playlist only when the read succeeds and the data is fresh; on
     * failure, staleness, a missing file or an I/O error it returns null and leaves the reason in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long dateCreated;
                // now is taken before the read, so the measured age leaves out the time spent
                // reading.
                long now = System.currentTimeMillis();

                loader.read(this, filename);

                // On cancellation the status is left as LOADING; the caller checks for it itself.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Error or canceled
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    dateCreated = loader.timestamp;
                    long age = now - dateCreated;

                    // A maxAge of 0 or less disables the check; otherwise a future timestamp
                    // (negative age) or one older than maxAge is stale. Example: with maxAge
                    // 86,400,000 ms and a file stamped 90,000,000 ms ago, age exceeds maxAge and
                    // STALE is set.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        // FRESH is stored before AudioService is notified, so anything reading the
                        // stored status during that callback already sees FRESH.
                        setStatus(PlaylistStatus.FRESH);

                        // Callback to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads from the same preferences file that writeStatusPref uses, so it reflects the latest
     * setStatus of any instance; it yields UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio622037_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, ends at ERROR_SAVING plus an error broadcast
     * without writing anything; otherwise the status goes SAVING then SAVED, or ERROR_SAVING if
     * write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (
                (playlist == null)
                        || (filename == null)
                        || ("".equals(filename))
                ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set again even after the SAVE action set it, because the EXPAND path calls
            // this method directly while the status is still EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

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
     * Keeps the field and the stored preference in step; broadcastError reads the field, so this
     * must run before any error broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker thread moves on
     * and other components reading the preferences see it.
     */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, which lets receivers tell a cancel from a
     * load, expand or save error; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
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

    static Playlist getCurrentPlaylist() {
        return Audio622037_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an EXPAND request may
     * end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running loader is marked cancelled unless status is SAVING, so a write in
     * progress is left to finish; a pending or running expander is cancelled in any status.
     */
    @Override
    public void onDestroy() {
        // Cancel
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands queued intents to this method one at a time, so each request's
        // status changes finish before the next request starts.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String xmlFilename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms (24 × 60 × 60 × 1000) and is used only when the
                // extra is absent.
                long maxAge = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

                if ((xmlFilename != null) && (!"".equals(xmlFilename))) {
                    Playlist playlist = loadPlaylist(xmlFilename, maxAge);

                    // Cancellation takes precedence over the result: if the flag, the loader or
                    // the expander reports cancelled, CANCELLED_LOADING is broadcast even when a
                    // playlist was built.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(xmlFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Broadcast result
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before sendBroadcast, so a
                                // receiver that calls getCurrentPlaylist gets the newly loaded
                                // one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", xmlFilename);
                                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast result
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", xmlFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(xmlFilename, null);
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources whose ids come from extras that default to 0 when absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    int mediaFilesRid = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                    int mediaTitlesRid = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int mediaDescriptionsRid = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int mediaTrackTypesRid = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a filename that is not empty; a
                    // null filename still passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    boolean saveAfterCreation = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received before this point ends the request at once with
                    // CANCELLED_EXPANDING; the return skips all result handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources res = getResources();

                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                                if (expander != null) {
                                    // Load file names from array resource
                                    String[] mediaFiles = res.getStringArray(mediaFilesRid);
                                    String[] mediaTitles = res.getStringArray(mediaTitlesRid);
                                    String[] mediaDescriptions = res.getStringArray(mediaDescriptionsRid);
                                    String[] mediaTrackTypes = res.getStringArray(mediaTrackTypesRid);

                                    expander.genre = sourcePlaylist.genre;
                                    expander.album = sourcePlaylist.album;
                                    expander.artist = sourcePlaylist.artist;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    // The four arrays are passed to expand together and build
                                    // produces the playlist that replaces currentPlaylist below.
                                    playlist = expander.expand(mediaFiles, mediaTitles, mediaDescriptions, mediaTrackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during expand is caught here through the expander
                    // itself, since the cancelled flag was checked only before expansion began.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Playlist was expanded
                        if (playlist != null) {
                            // Order: EXPANDED is stored, AudioService is notified with the source
                            // playlist rather than the expanded one, currentPlaylist is swapped
                            // and broadcast, and then an optional save moves status on to SAVING
                            // and SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Callback to AudioService
                            AudioService.onPlaylistExpanded(sourcePlaylist);

                            if (playlist != null) {
                                // Broadcast result
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterCreation) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread for each start request before the intent is queued
     * for the worker, which is how CANCEL can reach a loader or expander already busy in
     * onHandleIntent. The CANCEL intent still goes to super and is queued like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf requests that the service end, which leads to onDestroy and its own
                // cancel checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
