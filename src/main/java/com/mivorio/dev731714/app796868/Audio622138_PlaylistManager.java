/*
 * Runs playlist requests (load from a file, expand from string-array resources, save to a file)
 * one at a time on the IntentService worker thread, and reports each outcome through local
 * broadcasts. Each request moves a PlaylistStatus that is kept both in a field and in private
 * shared preferences, so other components can read it through the static getStatus helpers. The
 * playlist last loaded or expanded sits in a static field that EXPAND and SAVE read, so those
 * requests only have something to work on after a successful LOAD or a setCurrentPlaylist call.
 * Cancel requests arrive on the main thread in onStartCommand and set flags on the loader and
 * expander that the worker thread checks.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev731714.app796868.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app796868.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622138_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a destroyed service instance between requests; LOAD and EXPAND
     * replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError copies its name into EXTRA_STATUS, so it must be set before any error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
    /**
     * Set on the main thread by broadcastCancel; nothing in this class clears it, so it stays set
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;


    public Audio622138_PlaylistManager() {
        super(Audio622138_PlaylistManager.class.getSimpleName());
    }

    /**
     * Puts a max age of 0, which makes loadPlaylist skip the age check and accept the file however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622138_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or with status left at LOADING when the loader reports
     * cancellation, a case onHandleIntent reports itself.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before read, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();

                loader.read(this, filename);
                if (!loader.isCancelled()  && !loader.isFailed()) {
                    // Example: now 10000 and timestamp 4000 give an age of 6000, which is STALE
                    // with maxAge 5000 and accepted with maxAge 0; a timestamp later than now
                    // gives a negative age, also STALE when maxAge is positive.
                    long downloadedPlaylistAge = now - loader.timestamp;
                    if (maxAge > 0 && (downloadedPlaylistAge < 0 || downloadedPlaylistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so it reflects the last setStatus of any instance, even a
     * destroyed one, and gives UNKNOWN when nothing was ever stored; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                String statusStr = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }
    /**
     * Actions and broadcasts share this prefix, for example ACTION_LOAD is this prefix followed by
     * "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796868" + ".Audio622138.PlaylistManager.";
    }

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extras use a prefix built differently from getActionPrefix, so senders should use these
     * constants rather than assembling names.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Name of the preferences file; PREF_STATUS is the key under which the enum name is stored.
     */
    protected static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.mivorio.dev731714.app796868.Audio622138.PlaylistManager";
    protected static final String PREF_STATUS = "STATUS";

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * otherwise status goes SAVING, then SAVED with BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING when
     * the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the shared loader, so onDestroy and broadcastCancel now see this writer;
            // onDestroy leaves it alone while status is SAVING.
            loader = new PlaylistLoader(playlist);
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
     * Field first, then preferences, so both hold the value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String keyName, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(keyName, value.name());
                // commit writes synchronously, so a receiver calling getStatus after the next
                // broadcast sees this value.
                ed.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the error status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read preferences, not the field, so any context can call them without a
     * running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must happen before any intent is handled, since every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is not flagged, so the write can finish; the expander
        // is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 86400000 ms when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns, so a cancel wins even when a playlist came
                    // back; the flags are set on the main thread by broadcastCancel.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so a receiver calling getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // The status here tells why nothing was loaded. It is STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist;
                int filesResID;
                int titlesResID;
                int trackTypesResID;
                int descriptionsResID;

                // Local copy so a concurrent setCurrentPlaylist cannot change which playlist this
                // request expands.
                Playlist plist = currentPlaylist;
                if (plist != null) {
                    String playlistId = plist.id;
                    expandedPlaylist = null;
                    // The sender must supply all four array resource IDs; each defaults to 0 when
                    // absent.
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived earlier in this instance ends the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plist.id);
                        return;
                    } else if (plist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes id and name here and the other metadata below, so
                            // the built playlist keeps the source playlist's details.
                            this.expander = new PlaylistExpander(plist.id, plist.name);
                            if (this.expander != null) {
                                String[]  filesArray = res.getStringArray(filesResID);
                                String[]  titlesArray = res.getStringArray(titlesResID);
                                String[]  descriptionsArray = res.getStringArray(descriptionsResID);
                                String[]  trackTypesArray = res.getStringArray(trackTypesResID);

                                expander.artist = plist.artist;
                                expander.album = plist.album;
                                expander.imageUrl = plist.imageUrl;
                                expander.genre = plist.genre;
                                PlaylistExpander ePlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray);
                                expandedPlaylist = ePlaylist.build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any playlist that was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(plist);

                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers hear about the
                        // expansion before status moves to SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well so the status reads SAVING even before savePlaylist checks its
                // input.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here; cancelling is handled in onStartCommand()
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread while the worker may be busy, so the cancel
            // takes effect at once instead of waiting behind the running request; the intent is
            // still passed on and reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                broadcastCancel();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends no broadcast; it only sets the cancel flags and stops the service.
     */
    private void broadcastCancel() {
        cancelled = true;

        if (loader != null) {
            // tell the loader to exit when it can
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            // tell the expander to exit as soon as possible
            expander.cancel();
        }

        // Stopping the service leads to onDestroy, which cancels any expander that is still
        // pending or running.
        stopSelf();
    }

}
