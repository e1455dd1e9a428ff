/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action. Each step records its progress through setStatus, which
 * updates the volatile status field and also commits the enum name to shared preferences. That
 * stored copy is what lets the static isExpanding, isLoadingOrExpanding and isSavingOrExpanding
 * checks read the status from other components. The last loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE take as their input. Outcomes go out as local
 * broadcasts, and a CANCEL intent is caught in onStartCommand so it can flag work already running
 * on the worker thread.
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

public class Audio622044_PlaylistManager extends IntentService {
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile; nothing in this class clears it, so it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used for both reading and writing: loadPlaylist and savePlaylist each replace it, and
     * onDestroy and onStartCommand read it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so every instance in the process shares it and it outlives a single run of the
     * service; EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;

	public Audio622044_PlaylistManager() {
		super("Audio622044_PlaylistManager");
	}

    /**
     * Builds an explicit LOAD intent for this service. The max age extra is 86400000 * 0 = 0, and
     * loadPlaylist treats any maxAge <= 0 as no age limit, so a file loaded this way is never
     * reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.action.LOAD", null, context,
                Audio622044_PlaylistManager.class);
        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L * 0L);
        return i;
    }

    /**
     * Reads the named file through a fresh loader and returns the playlist only when the read
     * succeeded and its timestamp is within maxAge; every other outcome returns null and leaves
     * the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the request time. Example: with
                // maxAge 86400000 and timestamp 90000000 ms before now, age exceeds maxAge and the
                // result is STALE. A negative age, where timestamp is later than now, is also
                // rejected unless maxAge <= 0.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);
                // On cancel, no status is set here and null is returned. The status stays as the
                // caller left it. A failure without an exception sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Too stale to use
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell NOT_FOUND apart from
                // other I/O failures, which become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status committed by saveStatus and returns UNKNOWN if nothing has been stored yet.
     * If the stored string names no constant, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager",
                    MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the shared-preferences name used by readStatus and saveStatus, with a trailing dot
     * added.
     */
    public static String getPrefsPrefix() {
        return "com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new loader. A null playlist, or a null or empty filename,
     * skips the write and falls through to ERROR_SAVING with an error broadcast. A successful
     * write returns early, so the trailing error lines run only on rejected input or an
     * IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String filenameForPlaylist) {
        if ((playlistToSave != null)
                && (filenameForPlaylist != null) && !"".equals(filenameForPlaylist)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filenameForPlaylist);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filenameForPlaylist);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameForPlaylist, null);
    }

    /**
     * Updates the field first and then persists it, so the local value and the stored copy agree
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filenameForPlaylist) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filenameForPlaylist);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager",
                    MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call from another component right
                // after setStatus sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filenameForPlaylist, String idForPlaylist) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers must set the failure status before calling
        // this.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
        if (filenameForPlaylist != null) {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filenameForPlaylist);
        }
        if (idForPlaylist != null) {
            intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", idForPlaylist);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * Context can use them without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            loading = true;
        }
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            saving = true;
        }
        return saving;
    }

	@Override
	public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // While SAVING, loader holds the writer created by savePlaylist, so it is left alone and
        // the write is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // Cancel any load in progress
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // Cancel any expanding in progress
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, so LOAD, EXPAND and
        // SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            long maxPlaylistAge;
            if ("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the read so that isLoadingOrExpanding reports true while the read
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filenameForPlaylist = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit defaults to 86400000 ms, which is one day.
                maxPlaylistAge = intent.getLongExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L * 1L);
                if ((filenameForPlaylist != null) && !"".equals(filenameForPlaylist)) {
                    Playlist playlist = loadPlaylist(filenameForPlaylist, maxPlaylistAge);
                    // A cancel seen through the flag, the loader or the expander takes precedence
                    // over the load result, even if a playlist was read.
                    if (!cancelled
                            && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sendBroadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filenameForPlaylist);
                                broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Not loaded; the reason is in the status
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Depending on the outcome, this is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filenameForPlaylist);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameForPlaylist, null);
                    }
                } else {
                    // filename not provided
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameForPlaylist, null);
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist the last LOAD or EXPAND left in
                // currentPlaylist; if there is none, it fails at once with ERROR_EXPANDING.
                Playlist playlistToExpand = Audio622044_PlaylistManager.currentPlaylist;
                if (playlistToExpand == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistToExpandId = null;
                Playlist expandedPlaylist = null;
                boolean saveAfter = false;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filenameForPlaylist = null;
                if (playlistToExpand != null) {
                    playlistToExpandId = playlistToExpand.id;
                }
                // Each id must name a string array resource; otherwise getStringArray throws
                // Resources.NotFoundException, and this includes the default 0.
                filesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                // A missing filename gives null, and "".equals(null) is false, so saveAfter can
                // still be true; savePlaylist then rejects the null name and reports ERROR_SAVING.
                filenameForPlaylist = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME");
                // filenameForPlaylist should not be blank if saving
                saveAfter = (!"".equals(filenameForPlaylist))
                            && intent.getBooleanExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Checked once before expanding; a cancel that arrives during expand is caught
                // afterwards through expander.isCancelled().
                if (cancelled) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so that onStartCommand and
                        // onDestroy can cancel it while it runs.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the folder, album, artist and genre of
                            // the playlist it came from.
                            expander.folder = playlistToExpand.folder;
                            expander.album = playlistToExpand.album;
                            expander.artist = playlistToExpand.artist;
                            expander.genre = playlistToExpand.genre;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expansion throws away any result, even one that was already built.
                if ((expander != null) && expander.isCancelled()) {
                    // Cancelled
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before the optional save, so receivers
                        // and the save both act on the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfter) {
                        // Runs after setStatus(EXPANDED), so the status then moves on to SAVING,
                        // and after that to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filenameForPlaylist);
                    }
                } else {
                    // Expanding failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; if currentPlaylist is null, the request
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio622044_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which is how a
        // CANCEL reaches work already running in onHandleIntent.
        if ((intent != null) && "com.mivorio.dev731714.app796868.Audio622044.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
