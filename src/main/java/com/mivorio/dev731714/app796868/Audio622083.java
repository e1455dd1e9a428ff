/*
 * Shows a playlist of audio tracks in a RecyclerView and controls their playback by binding to
 * AudioService, handing it the playlist and sending it play, pause, stop, next and previous
 * intents. onStart() binds the audio and cache services and registers the local broadcast
 * receivers, and onStop() saves, unbinds and unregisters them, so service references and receivers
 * are live only between those two calls. Loading and expanding the playlist go through
 * Audio622083_PlaylistManager: its broadcasts replace the playlist field, which
 * syncServicePlaylist() then passes to the service. CacheSyncTask checks the cache service's
 * records against the files on disk and the playback state. Context menu actions set a track as a
 * ringtone, notification or alarm sound, share it, download it, or show its details through
 * dialogs 2 and 3. Shuffle and repeat modes are kept in shared preferences, which take precedence
 * over the playlist's own modes.
 */
package com.mivorio.dev731714.app796868;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and mode button, and as PlaylistAdapter's row
 * click and context menu callback, so row taps and long presses come back to onItemClick() and
 * onCreateContextMenu() here.
 */
public class Audio622083 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance. isParentReachable() asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Replaced in onStart() with the mode read from PodcastPreferences; STREAM applies only until
     * the first start.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Set in onServiceConnected() from the binder's serviceReference, which can yield null, so
     * every use checks for null. onDestroy() clears it.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared when it disconnects. While it is null, the
     * download and delete menu actions reach the service through startService() intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Created and registered in onStart() only when null, and unregistered and nulled in onStop(),
     * so at most one is registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Only passed to StationNames.getName() to build the share text when no track text is
     * available.
     */
    int currentIndex = -1;
    private int toolbarColor;

    /**
     * Holds the result of bindService() in onStart() and is set again on connect. onStop() unbinds
     * only when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * At most one sync task is kept. startCacheSync() cancels the previous one before replacing
     * it, and onStop() cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The playlist on screen. It is replaced by the playlist manager's LOADED and EXPANDED
     * broadcasts, and by the service's own instance when the service connects holding a playlist
     * with the same id.
     */
    private Playlist playlist;

    /**
     * Sound type 1 (ringtone), 2 (notification) or 3 (alarm) waiting for a permission, with -1
     * meaning none. It is kept across the settings screen and the permission prompt, and cleared
     * once the request is resolved or abandoned.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1. It is set and cleared
     * together with pendingSoundType.
     */
    private int pendingSoundTrack = -1;
    /**
     * A single toast is reused by showToast(), so repeated mode changes replace its text instead
     * of queuing more toasts.
     */
    private Toast toast = null;

    /**
     * Initial tint for active controls, used until applyToolbarTheme() replaces it from the
     * toolbar theme or accent colour.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. It is derived from
     * iconColor in applyToolbarTheme().
     */
    private int inactiveIconColor = 0xdfffffff;

    /**
     * True between onServiceConnected() and onStop() or a disconnect. playTrack() checks it to
     * decide whether to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService() is called and left set after the connection arrives. It stops
     * onStart() from binding twice, and onStop() clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu() whether the share item stays as an always-shown action or
     * is removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the current time. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread. Task callbacks post dialog
     * changes through it so they run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * True on a fresh launch that did not come from the notification. The first track is then
     * played once a playlist and the service are both available, and the flag is cleared after
     * that decision.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It takes priority over
     * autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * True when Playlist.isExpandable() says the track resources must be expanded by the playlist
     * manager. It selects the loading path in onCreate(), re-checks the manager in onRestart(),
     * and lets onStop() save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is saved and restored with the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh indicator was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu() shows the indicator once it finds the item.
     */
    private boolean progressPending;
    private boolean isRetainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistLoadTask cacheTask;
    /**
     * Refresh action found in onCreateOptionsMenu(), or null when the item was removed or the menu
     * is not yet built. The show and hide calls for the refresh indicator check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Binds playback to this screen. On connect it records the service, refreshes the controls,
     * reconciles the service's playlist with this one, and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service's binder must be a ServiceBinder; the cast fails otherwise.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // serviceBinding is left set here. onStop() clears both flags when it unbinds.
            serviceBound = true;
            updateControls();
            // A paused track of this playlist makes the current time blink, the same as the Paused
            // broadcast in AudioServiceReceiver does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // Adopt the service's playlist when it matches this one; otherwise hand this
                    // playlist to the service.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service holds a non-empty playlist. When its id differs, neither branch
                    // runs and the service keeps playing its own list.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.hasSameId(servicePlaylist)) {
                            // The field now refers to the same object as the service, so track
                            // changes the service makes are visible to the adapter without
                            // copying.
                            playlist = servicePlaylist;
                            // Every place that hands a playlist to the service also sets
                            // playerType to 0, matching the PLAYER_TYPE extra of 0 sent in the
                            // start and play intents.
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // With no playlist, or an empty one, in the service, this activity's
                        // playlist becomes the service's.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    }
                    // An explicit AutoPlayTrack index wins over the default first-track autoplay.
                    // Both are cleared so the next bind from onStart() does not start playback
                    // again. As in refreshPlaylistView(), a busy service is left alone.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                    // An explicit index from the launch intent is used once, whether or not
                    // playback could start.
                    if (autoPlayTrackIndex >= 0) {
                        if (canAutoPlay)
                            playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay)
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are refreshed after the service is known, because getShuffleMode()
            // and getRepeatMode() can fall back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy().
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service, loads its records, gives the service to the adapter so rows show
     * cache state, and starts a sync of those records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Both calls run on every connect, in this order, before the adapter gets the service
            // and before the sync reads the records.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622083_cache.dat");

            // the rows show the tracks' cache state
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // The records are synced right after loading so their downloaded flags and states
            // match the cache folder and the current playback before the user acts on them.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the service gone, the download, delete and cancel menu actions either send
            // intents or do nothing, depending on the action.
            audioCacheService = null;
            cacheTask = null;
        }
    };

    /**
     * Updates the cache records to match the files in the cache folder and the playback state of
     * the playlist's tracks.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Activity whose cache service, audio service and list this task reads and updates.
         * startCacheSync() sets it before execute().
         */
        Audio622083 owner;

        /**
         * The playlist to check, assigned on the main thread before execute().
         */
        Playlist playlist;

        /**
         * Runs off the main thread, reads the playlist above and owner's services directly. It returns
         * whether any cache record changed, which decides whether onPostExecute() redraws the
         * list.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            // Becomes true when any record is changed, so the list is redrawn only when something
            // it shows may differ.
            boolean dirty = false;
            if (playlist != null && owner.audioCacheService != null) {
                // Both settings are read once per run, so a setting changed during the loop
                // applies from the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isDownloaderEnabled();
                AudioService playerService = owner.audioService;
                if (playerService != null) {
                    // trackItem is AudioItem.empty() when the service plays another playlist.
                    // currentTrack is then only used together with isPlayingPlaylist, which is
                    // false.
                    boolean isPlayingPlaylist = playlist.hasSameId(playerService.getPlaylist());
                    AudioItem trackItem = isPlayingPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled() before each item, so a sync replaced by
                    // startCacheSync() or stopped by onStop() ends between items. Null items are
                    // skipped.
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean currentTrack = item.isSameTrack(trackItem);
                            if (owner.audioCacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);
                                // A record marked downloaded needs its file to exist. With caching
                                // disabled, or with no file name, cacheFound stays false and the
                                // record is marked incomplete. Example: cache disabled and
                                // downloaded true lead to setCompleted(uri, false) and a redraw.
                                if (cacheItem.downloaded) {
                                    boolean cacheFound = false;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        cacheFound = cacheFile.exists();
                                    }
                                    if (!cacheFound) {
                                        owner.audioCacheService.setCompleted(trackUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFound = false;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        cacheFound = cacheFile.exists();
                                    }
                                    if (cacheFound) {
                                        owner.audioCacheService.setCompleted(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                // Queued remote files are handed to the downloader when
                                // auto-download is on. A PLAYING or STREAMING mark on any track
                                // other than the service's current track of this playlist is reset
                                // to STOPPED, which clears marks left over from earlier playback.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingPlaylist || !currentTrack) {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current track takes its state from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state, continue leaves the record as it was and does not mark
                            // the list dirty.
                            if (isPlayingPlaylist && currentTrack) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (playerService.isPaused()) {
                                    owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run: no playback states are
                    // set or reset, and queued items are not handed to the downloader.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i += 1) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (owner.audioCacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean cacheFound = false;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        cacheFound = cacheFile.exists();
                                    }
                                    // A downloaded record whose file exists needs no change, so
                                    // continue skips the dirty flag. This differs from the branch
                                    // with a service, which leaves the flag unchanged in that
                                    // case.
                                    if (!cacheFound) {
                                        owner.audioCacheService.setCompleted(trackUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFound = false;
                                    if (cacheEnabled && owner.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(owner.audioCacheService.getCacheDirectory(), cacheItem.fileName);
                                        cacheFound = cacheFile.exists();
                                    }
                                    if (cacheFound) {
                                        owner.audioCacheService.setCompleted(trackUri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled sync never redraws, because a newer task or onStop() has taken over. The
            // Boolean result is unboxed only when not cancelled.
            if (!isCancelled()) {
                boolean dirty = result;
                if (dirty) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick shows the current time when blinkVisible is true and hides it otherwise, then
     * flips the flag. Example: starting from false, the first tick hides the time and the second
     * shows it. The tick does nothing while currentTimeView is unset.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position. It reposts itself on the seek bar every 1000 ms
     * while the service is playing, and stops once playback stops or the seek bar is released in
     * onStop().
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to setProgress() unchanged and shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep updating while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: loaded and expanded playlists replace the field, a
     * failed load starts an expansion, and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced, so it tells whether the service was
                // holding the old playlist, or no playlist at all.
                boolean wasPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist)));
                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio622083_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new playlist before the list is redrawn, so the current
                    // index the sync copies from the service is the one the adapter shows.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded playlist is saved here. The expansion request asks the manager
                    // to save after expanding.
                    savePlaylist();
                    // Runs even when syncServicePlaylist() returned early because of a different
                    // id. Example: the service had no playlist, so wasPlayingPlaylist is true and
                    // the new list is handed to it here.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();

                    // After a reload the paused state is shown again by the blinking time, as on
                    // service connect.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was usable, so the track resources are expanded instead. The
                // reply is the EXPANDED broadcast handled below.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a loaded playlist, except that it neither saves nor refreshes
                // the controls, and the refresh indicator is hidden even when the manager has no
                // playlist.
                boolean wasPlayingPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist)));
                // Keep the current repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio622083_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshIndicator();
            } else if ("com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Enum.valueOf() throws IllegalArgumentException for a name that is not a
                // PlaylistStatus, so the STATUS extra must hold an exact constant name.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's playback broadcasts onto the controls: play and pause buttons, seek
     * bar, time and title, and redraws the rows for STATE_CHANGED.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts arrive for whatever the service plays. Those for another playlist are
            // ignored so they do not change this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Enum.valueOf() throws for
                // null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A track that is starting shows its title and is reset to position 0 before
                    // any POSITION_CHANGED update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateControls() reads the duration and position, and starts the
                        // one-second progress polling while playing.
                        updateControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // Pausing keeps the position and starts the blinking time, which onStop() and
                    // the next state change stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop() nulls the seek bar, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // After a stop, any title other than the no_track text is cleared, which
                        // keeps the no_track placeholder set by updateControls().
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show playback state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing, and the text comes from the
                    // same value.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string.
                if (extra == null || extra.length() == 0) {
                    extra = getString(R.string.no_track);
                } else {
                    // While stopped, clear the title instead of showing the new text.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            extra = "";
                        }
                    }
                }
                setTitleText(extra);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // The error message replaces the title and stays until new title text arrives.
                String error = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Registered in onStart() for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and
     * LOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Created and registered in onStart() only when null, and unregistered and nulled in onStop().
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the old task's thread. Its onPostExecute() checks
        // isCancelled(), so only the new task can redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        // The task keeps the playlist current at this moment. A later replacement of the field is
        // covered by refreshPlaylistView(), which calls this method again.
        cacheSyncTask.playlist = playlist;
        cacheSyncTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores track-info and refresh state, reads autoplay
        // intent extras, and starts loading, expanding or building the playlist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622083_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The control bar layout is inflated into the stub, and all later lookups of the play,
            // pause and other controls find views from that layout.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, inflate() leaves the inflated root with the id
            // given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The fields may already be set, so they are looked up only when null. The same lazy
        // lookup is used in updatePlayPauseButtons().
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler. It is used without a null check here and in most
        // list updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the recycler's own size, so adapter updates skip a full layout of the
        // view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;
        // The keys read here are the ones onSaveInstanceState() writes. A pending track item means
        // the progress dialog was loading details, so track information counts as being restored.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, before the service connects and
                // updateControls() may replace it.
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Only a fresh launch reads AutoPlayTrack. After recreation it is -1, so a rotation
            // does not start playback again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: opened from the notification, autoPlayPending is false, so returning to the
        // screen does not restart the first track.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // While the manager is loading, this screen waits for its broadcast instead of starting
        // another load or expansion.
        if (!Audio622083_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio622083_track_types, R.array.Audio622083_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to a day old, unless track information is being restored.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 24L * 60L * 60L * 1000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // Build the playlist directly from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622083/playlist_91";
                expander = expander.fromResources(this,
                        R.array.Audio622083_track_files,
                        R.array.Audio622083_track_titles,
                        R.array.Audio622083_track_descriptions,
                        R.array.Audio622083_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = Audio622083.this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept. On a fresh launch they are computed
            // again, and the refresh action exists only for expandable playlists.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio622083_track_types, R.array.Audio622083_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh indicator is requested now. The menu may not exist yet, in which case
            // progressPending carries the request to onCreateOptionsMenu().
            if (Audio622083_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no accent colour, so the icon colours come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        // The manager loads the named file if it is not older than the given age. Replies reach
        // PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads
        // to an expansion.
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.action.LOAD",
                null, this, Audio622083_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622083_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Stores the information about a track and shows it in the track information dialog in place
     * of the progress dialog.
     *
     * @param infoItem  The track shown.
     * @param trackInfo The stream information or the tags of the track, or null.
     */
    void showTrackInfo(final AudioItem infoItem, final StreamMetadata trackInfo) {
        // The task and pending item are cleared first, so the progress dialog's cancel listener
        // finds no task to cancel once a result is in.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Task callbacks may run off the main thread, so the dialog work is posted through the
            // handler created on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the information dialog is shown.
                    removeDialog(3);

                    String shoutcastString;
                    // A null result and StreamMetadata.empty() both mean there are no details.
                    // Only the item title is used, and the stream section stays empty, which
                    // onPrepareDialog() hides. A file's details are its tags.
                    boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
                    // Only a live stream with results gets the stream section. Any other track, or
                    // a stream without results, shows just its title, and the stream section stays
                    // empty.
                    if (hasInfo && infoItem.trackType.isLiveStream()) {
                        // Use the track title, followed by the song title from the stream when it has one.
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = infoItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = infoItem.title;
                        }
                        // A nonzero status selects the online string, and 0 selects offline. The
                        // listener counts and bitrate are inserted into their format strings.
                        shoutcastString = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = infoItem.title;
                        shoutcastString = "";
                    }
                    trackInfoShoutcast = shoutcastString;
                    // A file's artist, album and year come from its tags; left blank, those
                    // sections stay hidden.
                    trackInfoArtist = hasInfo ? trackInfo.artist : "";
                    trackInfoAlbum = hasInfo ? trackInfo.album : "";
                    trackInfoYear = hasInfo ? trackInfo.year : "";
                    trackInfoDescription = infoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog() creates dialog 2 on first use, then calls onPrepareDialog(),
                    // which copies these fields into its views.
                    showDialog(2);
                    // A stream that returned no details is remembered, so the next request for the
                    // same URL skips the fetch and shows the title alone. Example: a URL that
                    // failed once shows StreamMetadata.empty() immediately on the next request.
                    if (!hasInfo && infoItem.trackType.isLiveStream() && isNewFailureUrl(infoItem.uri)) {
                        lastFailedUrl = infoItem.uri;
                    }
                }
            });
        }
    }

    /**
     * A null URL returns false, so a stream without a URL never starts a fetch. A URL equal to the
     * last failure also returns false.
     */
    private boolean isNewFailureUrl(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastFailedUrl);
    }

    /**
     * Fills the track information dialog, or starts loading the track information while the
     * progress dialog is shown.
     *
     * @param id The dialog to prepare.
     * @param d  The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog d) {
        // Dialog 2 copies the stored track fields into its views. Dialog 3 starts the task that
        // loads them, and that task's callback later replaces dialog 3 with dialog 2.
        super.onPrepareDialog(id, d);
        if (id == 2) {
            // trackInfoView is null until onCreateDialog() inflates it, and only the showing state
            // fills it. An empty title shows the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream, description) is shown with its
                // heading and divider when its text is non-empty, and hidden entirely otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Must set the scroll position after layout occurs.
                        final ScrollView showScrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (showScrollView != null) {
                            final ScrollView scrollView = showScrollView;
                            showScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is 0 for newly loaded information, and
                                    // holds the saved offset after recreation.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item was set by the context menu or restored from instance state. Each path
            // below either starts a task that calls showTrackInfo(), or removes the progress
            // dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Streams are queried through ShoutcastInfoTask unless their URL is the last one
                // that failed.
                if (item.trackType.isLiveStream()) {
                    if (isNewFailureUrl(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoListener runnable = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                Audio622083.this.showTrackInfo(item, trackInfo);
                            }
                        };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(runnable);
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // A URL that failed before shows the dialog at once, with only the title.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener runnable = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                            Audio622083.this.showTrackInfo(item, trackInfo);
                        }
                    };
                    // An asset is opened inside the playlist's folder. Example: folder music and
                    // URI a.mp3 open music/a.mp3; with no folder, the URI is used as it is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(runnable);
                        metadataTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
                            assetTask.execute(assetFD);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks, files or remote URIs, are read by StreamInfoTask from
                        // their URI.
                        StreamInfoTask fileTask = new StreamInfoTask(runnable);
                        metadataTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // With nothing to load, for example after recreation without a pending item, the
                // progress dialog is closed at once.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the track information dialog or the progress dialog shown while the information is
     * loading. {@link #onPrepareDialog(int, android.app.Dialog)} fills in the content.
     *
     * @param id The dialog to create.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track information and dialog 3 shows progress while it loads. Other ids
        // go to the superclass.
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog() can fill it and
                // onSaveInstanceState() can read its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo, so a
                                // recreation does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Indeterminate progress indicator while onPrepareDialog() loads the track information.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running task and forgets the
                        // item, so no information dialog appears later.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are kept or removed by their flags. The refresh item is also
        // stored so the refresh indicator can expand or collapse it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An indicator requested before the menu existed is shown now that the refresh item
            // has been found.
            if (progressPending) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Any task still loading track information is cancelled, and the item and service
        // references are dropped with the activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622083_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides from this activity and the given key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the settings screen opened by requestWriteSettingsPermission(). The
        // permission is re-checked here rather than relying on the result code, and on success the
        // storage permission step follows in setSoundWithPermission().
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingSoundTrack != -1) {
                    setSoundWithPermission(pendingSoundType, pendingSoundTrack);
                }
            } else {
                pendingSoundType = -1;
                pendingSoundTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts the playlist's current index, or
            // index 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    {
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                    }
                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // If the playlist is not loaded in the audio service, move only the current
                // playlist index.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // If the playlist is not loaded in the audio service, move only the current
                // playlist index.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE, and the toast names the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each press moves OFF → ONE_TRACK → ALL_TRACKS → OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The user chose one of the options in the context menu.
     *
     * @param item The chosen item.
     * @return true if the selection was consumed or false to allow other handlers to process it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu() adds each entry with the track index as its item id and the action
        // as its group id. An id of -1 goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Setting a sound needs the WRITE_SETTINGS permission first. Without it, the
                    // user is sent to the system settings screen, and onActivityResult() continues
                    // with the same type and track.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // When buildNowPlayingText() gives nothing, for example for a
                                // track with no title or URI, the station name is shared instead.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNames.getName(this, currentIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // Show the track information.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            // Dialog 3 shows progress, and its onPrepareDialog() starts loading
                            // pendingTrackItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download the item into the cache and play it when the download is done.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only remote items that are not live streams are downloaded. Others
                            // are ignored, and the selection still counts as handled.
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                // The play intent and the playlist-load intent get separate
                                // request codes, so the two PendingIntents for the same service
                                // are not treated as one and neither replaces the other's extras.
                                int requestCode = RequestCodes.next();
                                String title = audioItem.title;
                                Intent servicePlayIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                        null, this, AudioService.class);
                                servicePlayIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                                servicePlayIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                servicePlayIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
                                        playlist.id);
                                servicePlayIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio622083_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    servicePlayIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio622083_PlaylistManager.createLoadIntent(this,
                                        "Audio622083_playlist.json");
                                // The service receives an intent that asks the playlist manager to
                                // load the saved playlist file, along with the playlist id, the
                                // manager's action prefix and the track title.
                                servicePlayIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                        servicePlayIntent, 0);
                                if (playIntent != null) {
                                    // The bound cache service is called directly. Without it, the
                                    // download and its autoplay intent are sent as a DOWNLOAD
                                    // intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the item into the cache without playing it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (!(audioItem.isRemote() && !audioItem.trackType.isLiveStream())) {
                                // Only remote items that aren't live streams can be cached.
                                return true;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel the cache download.
                    if (playlist != null) {
                        // Cancelling a download needs the bound cache service, and without it
                        // nothing happens.
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the selected track.
                case 15:
                    // Play the item.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause the item if it is the current track.
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service holds this playlist and the selected
                        // row is its current track.
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop the item if it is the current track.
                    if (audioService != null && playlist != null) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Move the item back to its beginning.
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;
                        // For the current track the player seeks to 0 and the cached position is
                        // reset. For any other track only the cached position is reset, which
                        // needs the cache service.
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            }
                            dirty = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the item from the cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // Menu items without a track index are left to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is saved each time the screen is paused, and
        // refreshPlaylistView() scrolls back to it.
        saveListPosition();

        isRetainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound type (1 ringtone, 2 notification, 3 alarm) passed by
        // setSoundWithPermission(). A grant sets pendingSoundTrack as the matching RingtoneManager
        // type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Pass up the chain.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending sound is cleared after every result, granted or not, including codes handled
        // by the superclass.
        pendingSoundType = -1;
        pendingSoundTrack = -1;
    }

    /**
     * Checks the playlist manager status when the activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, an EXPANDED status means the manager finished
        // expanding while away, so an expansion is requested again. A SAVED status loads the file
        // if it is under one day old.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio622083_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is taken from the live dialog view, and only while the dialog is
        // showing. Otherwise the stored trackInfoScrollY is not written.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode is read again on every start, so a change made in preferences while
        // away applies.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // serviceBinding prevents a second bindService() between this call and
        // onServiceConnected(). onStop() unbinds it whether bound or still pending.
        if (!serviceBound && !serviceBinding) {
            // The START intent with player type 0 is the one the service is bound with.
            // BIND_AUTO_CREATE creates the service if it is not running.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop() unregisters and
        // nulls it, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter
                    = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter
                    = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioServiceFilter.addAction(
                    "com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioServiceFilter.addAction(
                    "com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioServiceFilter.addAction(
                    "com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioServiceFilter.addAction(
                    "com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, audioServiceFilter);
            }
        }

        // bind to the cache service
        if (!cacheServiceBound) {
            // The return value of bindService() becomes the flag, so a bind that fails is not
            // unbound in onStop().
            cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // The controls show the no-track state until the service connects and onServiceConnected()
        // calls updateControls() again.
        updateControls();

    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and while the manager is idle, so a save
        // never overlaps a load or expansion in progress.
        if (playlistExpandable && !Audio622083_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is unbound too, which drops the callback that would otherwise
        // arrive after stop.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stopping the blink leaves the time visible, so it is not hidden when the screen returns.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Release references to the views.
        titleView = null;
        seekBar = null;

        // Any refresh progress still shown is collapsed, and the pending flag is cleared.
        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // A swatch of -1 keeps the current control bar colour. The icon colours are still
        // re-themed from the accent colour.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlBand = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBand != null) {
                controlBand.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * An accent colour of -1 takes the control colour from the toolbar theme, if the theme
     * attribute resolves. Otherwise the accent colour is used. Active controls get iconColor; the
     * shuffle and repeat indicators get the inactive tint until their update methods run.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                iconColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarThemeId));
            }
        } else {
            iconColor = accentColor;
        }
        // Without a toolbar theme the inactive tint equals the active one.
        inactiveIconColor = iconColor;
        int toolbarThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveIconColor = ColorInfo.getInactiveColor(
                    ColorInfo.getThemedContext(this, toolbarThemeId), iconColor);
        }

        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(iconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(iconColor);
        }
        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null) {
            controlView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null) {
            controlView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null) {
            controlView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null) {
            controlView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(iconColor);
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative index from the adapter means no row, and is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called by PlaylistAdapter before displaying the menu.
     *
     * @param menu    The context menu to build.
     * @param trackId The track index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackId) {
        // Each entry's item id is the track index and its group id selects the action in
        // onContextItemSelected(). Example: the Share entry for row 4 is added as group 4, id 4.
        // The ringtone entry appears only on devices with phone service.
        if (playlist != null) {
            if (playlist.isValidIndex(trackId)) {
                AudioItem item = playlist.getItem(trackId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, trackId, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, trackId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Handles user's selection in the options menu.
     *
     * @param item The selected item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedMenuId = item.getItemId();

        boolean handled = false;
        switch (selectedMenuId) {
            // Only a toast is shown; the list does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a prepared service, the text is the now-playing title wrapped by
                // listening_to, followed by the URI when the current item is remote. Otherwise the
                // playlist's current item is described by buildNowPlayingText().
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    }
                }
                // Example: with no playlist and no prepared service the text is empty, so the
                // station name for currentIndex is shared.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, currentIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // The repeat items count as handled only when a playlist exists. Otherwise
                    // they fall through to the superclass.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat menu items that match the current modes.
     *
     * @param menu The menu to prepare.
     * @return true if the menu is to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one shuffle item and one repeat item are checked, chosen from the effective
        // modes, so the radio groups match the indicators.
        SubMenu subMenu;
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * selected when the service plays a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps playback continuous when the playlist is reloaded. If the service's playlist has
        // the same id but different contents, the service's current track is looked up in the new
        // list and made current there before the new list replaces the service's.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist without the new one's id is left alone.
                    // Nothing is handed to the service in that case, and the method returns early.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but item 3 is no longer the track
                    // playing. The track is searched in the new list, first as an item and then by
                    // URI; found at 5, index 5 becomes current, and if not found the current index
                    // stays unchanged.
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(audioItem);
                            if (servicePlaylistIndex == -1) {
                                // Fall back to matching by URI.
                                servicePlaylistIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The new list takes over the service's playback state whenever the service holds
                // any playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * True whenever the service holds a playlist with this playlist's id, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return (playlist.hasSameId(audioService.getPlaylist()));
        }
        return false;
    }

    /**
     * Example: title "Song", album "A", no artist and details "Live" give "Song (A, Live)",
     * followed by the URI when shouldShareUri() is true, all wrapped by listening_to. Without a
     * title, the URI alone is used and is not appended twice. A null item, or one with neither
     * title nor URI, gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            // The title comes first, followed by any further details in parentheses. Without a
            // title, the URI is used.
            String fullTitle = item.title;
            if (fullTitle == null || fullTitle.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String albumTitle = item.album;
                String artistTitle = item.artist;
                String shoutcastTitle = item.details;
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artistTitle != null && artistTitle.length() > 0);
                boolean hasShoutcast = (shoutcastTitle != null && shoutcastTitle.length() > 0);
                if (hasAlbum || hasArtist || hasShoutcast) {
                    fullTitle += " (";
                    if (hasAlbum) {
                        fullTitle += albumTitle;
                        if (hasArtist) {
                            fullTitle += ", " + artistTitle;
                        }
                        if (hasShoutcast) {
                            fullTitle += ", " + shoutcastTitle;
                        }
                    } else if (hasArtist) {
                        fullTitle += artistTitle;
                        if (hasShoutcast) {
                            fullTitle += ", " + shoutcastTitle;
                        }
                    } else {
                        if (hasShoutcast) {
                            fullTitle += shoutcastTitle;
                        }
                    }
                    fullTitle += ")";
                }
                // A remote item's URI follows the title. A local item shares only its title and
                // details.
                if (item.isRemote()) {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }
                    fullTitle += item.uri;
                }
                nowPlaying = fullTitle;
            }
        }

        // The text is wrapped by listening_to only when non-empty, so callers can test for "" and
        // choose their own fallback.
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return nowPlaying;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and a phone for ringtones. Each failure shows its own toast. Only then does
     * SetRingtoneService receive the item, folder and type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony service counts as having a phone. Only a reported PHONE_TYPE_NONE hides
     * the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        // Only the three RingtoneManager types have labels, and any other type throws.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Sets the given track as the sound indicated by the type, asking for the storage permission
     * first if it is not granted.
     *
     * @param type  The sound type: 1 ringtone, 2 notification, 3 alarm.
     * @param track The track to use for the chosen sound type.
     */
    private void setSoundWithPermission(int type, int track) {
        // The pending values outlive this call, because the rationale dialog and
        // onRequestPermissionsResult() need them.
        pendingSoundType = type;
        pendingSoundTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the permission again.
                                ActivityCompat.requestPermissions(Audio622083.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Give up.
                                pendingSoundType = -1;
                                pendingSoundTrack = -1;
                                break;
                            default:
                                // Any other button gives up as well.
                                pendingSoundType = -1;
                                pendingSoundTrack = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // The system shows its standard permission dialog.
                ActivityCompat.requestPermissions(Audio622083.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The build version is < M or the permission has been granted.
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // With the permission granted, the sound is set at once and nothing stays pending.
            pendingSoundType = -1;
            pendingSoundTrack = -1;
        }
    }

    /**
     * Selects the track in this playlist, then starts it in the service with a PLAY intent for
     * that index. Nothing is sent when the adapter has no item there or the service is not
     * connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes updateControls() refresh the title from the
                // service.
                titleView = null;
                if (!serviceBound) {
                    // Bind to the service; onServiceConnected() updates the controls.
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                updateControls();
            }
        }
    }

    /**
     * Rebuilds the control state from the service. While the service holds this playlist, the seek
     * bar is enabled and shows the duration, position and title; otherwise everything is reset to
     * the no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet, or when it
                    // is the no_track placeholder, so an error message set by a broadcast is kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    timeString = "0:00";
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress polling, which stops by itself once
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call. A user drag seeks the service only
                // while it holds this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                startTitleBlink();
                // Rows show per-track state, so they are redrawn when playback is not on this
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Stops the blinking of the current time and leaves it visible.
    private void startTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only when it holds this playlist. Otherwise the play button is
        // shown.
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String s) {
        // The view is looked up on first use and kept. The same holds for the total time view
        // below.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the pending sound and asks to open the system write-settings screen for this package.
     * The result comes back in onActivityResult() with request code 50; declining clears the
     * pending sound.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingSoundType = type;
        pendingSoundTrack = track;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));

                        // Start the settings app.
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Give up.
                        pendingSoundType = -1;
                        pendingSoundTrack = -1;
                        break;
                    default:
                        // Any other button gives up as well.
                        pendingSoundType = -1;
                        pendingSoundTrack = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingSoundTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before Android M, apps do not need to ask for write-settings access, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Creates the adapter on first use, or hands it the new playlist, then attaches the cache
     * service, syncs the cache records and restores the scroll position. It then starts any
     * pending autoplay, using the same rule as onServiceConnected().
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio622083);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        } else {
            return;
        }

        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();

        restoreListPosition();

        // With no service yet, the autoplay flags stay set, so onServiceConnected() performs the
        // autoplay instead.
        if (playlist != null && audioService != null) {
            boolean startPlaying = false;
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                startPlaying = (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist));
                if (startPlaying) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                startPlaying = (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist));
                if (startPlaying) {
                    playTrack(0);
                }
            } else {
                // autoPlayPending is cleared only after an autoplay decision has been made.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons. Callers tell positive from negative by the which
        // argument, and a back press goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The saved preference wins whenever the preferences exist, since getSavedShuffleMode() falls
     * back to SEQUENTIAL. The playlist, the service and SEQUENTIAL are used only when it returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode(): the saved preference, defaulting to OFF, then the playlist,
     * the service, and OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getPlayerPreferences() {
        String prefName = "com.mivorio.dev731714.app796868.AudioActivity";
        return getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String prefName = "PLAYLIST_MODE";
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            // The stored string must be a ShuffleMode constant name, or valueOf() throws.
            // setShuffleMode() stores name(), which keeps this round trip exact.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(prefName, defaultName));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String prefName = "REPEAT_MODE";
            String defaultName = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(prefName, defaultName));
        }
        return repeatMode;
    }

    /**
     * Sets the shuffle mode of this playlist and the service's playlist, saves it in the
     * preferences and shows the given message.
     *
     * @param shuffleMode        The new shuffle mode.
     * @param shuffleModeChanged The message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleModeChanged) {
        // Both this playlist and the service's are set to the mode and shuffled. When they are the
        // same object, as after adoption in onServiceConnected(), only one shuffle runs, so the
        // order is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so a following getShuffleMode() reads the new
                // value.
                editor.commit();
            }
        }

        if (!(shuffleModeChanged == null || shuffleModeChanged.length() <= 0)) {
            showToast(shuffleModeChanged);
        }
    }

    /**
     * Sets the repeat mode of the service and this playlist, saves it in the preferences and shows
     * the given message.
     *
     * @param repeatMode        The new repeat mode.
     * @param repeatModeChanged The message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeChanged) {
        // The service gets the mode through its own setter, and this playlist through its field.
        // The preference is saved so getRepeatMode() returns it from now on.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (!(repeatModeChanged == null || repeatModeChanged.length() <= 0)) {
            showToast(repeatModeChanged);
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing. Otherwise the shared toast's text is replaced and
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and switches to the active tint. Every other mode
            // restores the shuffle drawable with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the playlist repeat mode in the repeat indicator.
     *
     * @param repeatMode The mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable,
            // both with the active tint. OFF and any other mode use the plain drawable with the
            // inactive tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ColorInfo.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTitleText(String s) {
        // statusText is stored even when the view is missing, so it can be saved in instance state
        // and compared against no_track by the broadcast handlers.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * Gives the manager an empty template playlist with this screen's modes and class name, then
     * asks it to fill that from the four resource arrays and save the result. The template must be
     * set before the service starts, because the manager reads it as the current playlist.
     */
    private void expandPlaylist() {
        Intent expanderTask = new Intent("com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio622083_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622083/playlist_91";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = Audio622083.this.getClass().getName();
        Audio622083_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderTask.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622083_track_files);
        expanderTask.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622083_track_titles);
        expanderTask.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622083_track_descriptions);
        expanderTask.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622083_track_types);
        expanderTask.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                "Audio622083_playlist.json");
        expanderTask.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderTask);
        showRefreshIndicator();
    }

    private void showRefreshIndicator() {
        // Without a menu item yet, the request is remembered in progressPending for
        // onCreateOptionsMenu().
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The playlist is published to the manager before the SAVE intent starts it, so the manager
     * saves this activity's current list.
     */
    private void savePlaylist() {
        // Ask the playlist manager service to save the playlist.
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622083.PlaylistManager.action.SAVE",
                null, this, Audio622083_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622083_playlist.json");
        Audio622083_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        // Restore the last list scroll position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Uses the index saved by saveListPosition(), defaulting to the top row when none was
            // saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, -1 becomes 0 so a later restore starts at the top.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state and current track index are stored alongside the scroll
                    // position when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Contents of the track information dialog. They are set by showTrackInfo(), read by
     * onPrepareDialog(), and saved and restored with the instance state so the dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState()
     * and applied after layout in onPrepareDialog().
     */
    int trackInfoScrollY;

    /**
     * Content view of dialog 2, created once in onCreateDialog().
     */
    private View trackInfoView;

    /**
     * Task loading the track information, or null.
     */
    TrackInfoTask metadataTask;

    /**
     * Track whose information is being loaded, or null.
     */
    AudioItem pendingTrackItem;

    /**
     * Last stream URL whose details came back empty. isNewFailureUrl() compares against it to skip
     * repeat fetches, and it is saved with the instance state.
     */
    volatile String lastFailedUrl;
    /**
     * Last text given to setTitleText(). It is null until the first call, and is saved and
     * restored with the instance state.
     */
    private String statusText;
    // True while the track information dialog is showing.
    boolean showingTrackInfo;

}
