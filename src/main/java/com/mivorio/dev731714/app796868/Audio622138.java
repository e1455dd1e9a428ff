/*
 * Shows one playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, driving a bound AudioService while a bound AudioCacheService tracks cached copies of
 * the tracks. The playlist is either built in onCreate from resource arrays or loaded and expanded
 * by Audio622138_PlaylistManager, which returns it through its static current playlist and a local
 * broadcast. Service bindings and broadcast receivers exist only between onStart and onStop.
 * Commands reach the service as startService intents, and its state broadcasts update the
 * controls. Setting a track as a system sound passes through permission requests, with the pending
 * action kept in pendingType and pendingTrackIndex.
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
import android.graphics.Color;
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
 * refreshList passes this activity to the PlaylistAdapter constructor three times: once as the
 * context and once for each of the row click and context menu listener roles declared here.
 */
public class Audio622138 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it with the
     * "material" argument.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * The literal is lower-cased, so every call returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Resource id handed to StationNames.getName to name the station in the fallback "listening
     * to" text. That text is used when a share message would otherwise be empty.
     */
    int fallbackNameRes = -1;
    /**
     * pendingType holds the sound action waiting on a permission (1 ringtone, 2 notification, 3
     * alarm, the same numbers as the context menu groups), and pendingTrackIndex holds the track
     * it applies to. A value of -1 in either field means nothing is pending. Both survive the trip
     * to the system settings screen and the permission dialog, and the completion, denial and
     * cancel paths reset them to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Set when playerConnection connects and cleared only in onDestroy. onServiceDisconnected and
     * onStop leave it set and change only serviceBound, so code here checks the reference for null
     * rather than the flag.
     */
    private AudioService audioService;
    /**
     * Last text passed to setTitleText; it is saved and restored with the instance state. Several
     * places compare it with the no_track string to decide whether the title may be replaced or
     * blanked.
     */
    private String statusText;
    /**
     * Binding callbacks for AudioService. On connect, the local playlist is reconciled with the
     * service's playlist, and then any autoplay that was waiting for the service runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the checks that follow cover
            // audioService being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // updateControls runs before the playlist reconciliation below, so the controls first
            // reflect whatever playlist the service held when the connection was made.
            updateControls();

            // A pause that happened before this screen started produces no Paused broadcast here.
            // So when the service is already paused on this playlist, the blinking of the current
            // time is started from the service's state.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinkTimer != null) titleBlinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // A missing or empty service playlist is replaced by the local one. When both
                    // lists share an id, the local side adopts the service's instance instead and
                    // switches the adapter to it, so the rows show the service's current index and
                    // state. A service playlist with a different id is left alone.
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        if (playlist.hasSameId(svcPlaylist)) {
                            playlist = svcPlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            // The adapter may not exist yet if refreshList has not run; in that
                            // case refreshList later receives the adopted instance through the
                            // playlist field.
                            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                            if (adapter != null) adapter.setPlaylist(svcPlaylist);
                        }
                    }

                    // Autoplay may start only when the service is stopped, or is paused on a
                    // playlist with another id. For example, returning to this screen while this
                    // same playlist is paused gives false, so the paused track is not restarted.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                    // An explicit AutoPlayTrack index from the launch intent takes priority over
                    // autoPlayPending, which starts track 0. Both flags are cleared whether or not
                    // playback started, and refreshList does the same. Whichever of the two first
                    // has both a playlist and a service makes the single attempt.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else {
                        if (autoPlayPending) {
                            if (canAutoPlay)
                                playTrack(0);
                            autoPlayPending = false;
                        }
                    }
            }
            // The shuffle and repeat indicators are redrawn now that the service's modes can be
            // read.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Binding callbacks for AudioCacheService. On connect, the cache records are loaded, the
     * adapter is given the service, and a CacheSyncTask checks the records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this activity's own cache file is merged
            // in. Both calls finish before the adapter receives the service and before the sync
            // task starts.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622138_cache.dat");

            // the rows show the tracks' cache state
            if ((trackList != null) && (trackList.getAdapter() != null)) {
                ((PlaylistAdapter) trackList.getAdapter()).setCacheService(cacheService);
            }
            // Reconciles the loaded records with the files on disk and with the player's state;
            // see CacheSyncTask.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound is left true here, so onStop still unbinds the connection.
            cacheService = null;
            pendingLoader = null;
        }
    };
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService. A failed bind therefore leaves it false, and the next
     * onStart tries again.
     */
    private boolean cacheBound;
    private PlaylistLoadTask pendingLoader;
    /**
     * At most one task is tracked at a time: startCacheSync cancels the previous task, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu,
     * and shareShown gates the share action of the options menu. All of them start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareShown = true;

    /**
     * Obtained in onCreate. Every receiver below is registered on it in onStart and unregistered
     * in onStop, so the receivers only hear LocalBroadcastManager broadcasts sent inside this
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the visibility of the current time label. titleBlinkOn starts false,
            // so the first tick hides the label and the next one shows it. stopTitleBlink forces
            // the label visible but does not reset this flag.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                    }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                    }
                titleBlinkOn = !titleBlinkOn;
                }
            }
        });
    private boolean titleBlinkOn = false;

    @Override
    public void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on a device with telephony, matching the check
            // setAsSound makes again.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone); // Ringtone
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); // Notification sound
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); // Alarm sound
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share); // Share
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the track index and the group id holds the action (see
        // onCreateContextMenu). An id of -1 means no track, and the item goes to super.
        long index = item.getItemId();
        if (index != -1) {
            int subIndex = (int)index;
            Intent intent = null;
            int groupId = item.getGroupId();
            // Groups 1 to 3 share one flow. With write-settings access, the storage permission is
            // requested next; without it, the write-settings screen is requested first. In both
            // cases the group and index stay in pendingType and pendingTrackIndex until the flow
            // completes.
            switch (groupId) {
                case 1 : {
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, subIndex);
                            }
                        else {
                            // Need to grant the app permission to write system settings
                            this.requestWriteSettingsPermission(1, subIndex);
                            }
                        }
                    break;
                }
                case 2 : {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, subIndex);
                            }
                        else {
                            // Need to grant the app permission to write system settings
                            this.requestWriteSettingsPermission(2, subIndex);
                            }
                        }
                    break;
                }
                case 3 : {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, subIndex);
                            }
                        else {
                            // Need to grant the app permission to write system settings
                            this.requestWriteSettingsPermission(3, subIndex);
                            }
                        }
                    break;
                }
                case 4 : {
                    if (this.shareAllowed) {
                        // The share text comes from describeItem. A send intent is started only
                        // when the item was found; a missing playlist or item gives an error toast
                        // instead.
                        String message = null;
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(subIndex);
                            if (trackItem != null) {
                                message = this.describeItem(trackItem);

                                if (message.length() == 0) {
                                    // Can't send an empty message!
                                    message = this.getString(R.string.listening_to,
                                                StationNames.getName(this, this.fallbackNameRes));
                                    }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                                }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        if (intent != null) startActivity(intent);
                        }
                    break;
                }
            case 6: {
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(subIndex);
                    if (trackItem != null) {
                        // The item is kept in pendingItem and the progress dialog is shown.
                        // onPrepareDialog for that dialog then starts the metadata task for
                        // pendingItem.
                        this.pendingItem = trackItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
            case 11: {
                // Pin item for download
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(subIndex);
                    // Only cacheable tracks that are not live streams can be pinned; any other
                    // item reaches the break with no feedback.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        // Set up a pending intent that plays the track once the download completes.
                        int newRequestCode = RequestCodes.next();
                        Playlist newPlaylist = this.playlist;
                        String playlistName = trackItem.title;
            // The play intent names the track index, player type 0, this playlist's id, the
            // playlist manager's action prefix and, when non-empty, the track title. It also
            // carries a nested PendingIntent that starts the manager's load of
            // Audio622138_playlist.json.
            Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", subIndex);
            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            if (newPlaylist != null) playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", newPlaylist.id);
            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622138_PlaylistManager.getActionPrefix());
            if (playlistName != null && !playlistName.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", playlistName);
                            }
            Intent loadPlaylistIntent = Audio622138_PlaylistManager.createLoadIntent(this, "Audio622138_playlist.json");
            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
            PendingIntent autoPlay = PendingIntent.getService(this,
                                newRequestCode, playIntent, 0);

                        // Run the download.
            if (autoPlay != null) {
                // With a bound cache service, the download is requested directly with autoPlay
                // attached. Otherwise the service is started with a DOWNLOAD intent carrying the
                // same URI, the autoplay flag and the PendingIntent.
                if (this.cacheService != null) {
                                        this.cacheService.download(trackItem.uri, false, true, autoPlay);
                                        }
                                    else {
                                        // No cache service yet; have to start one and provide an autoplay intent.
                                        Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", trackItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoPlay);
                                        this.startService(serviceIntent);
                                        }
                                getEventName();
                                getActivityTitleForAnalytics();
                                }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                        }
                    }
                    break;
                }
            case 12: {
                // Queue item for download
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(subIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                        // Queue the download.
                        if (this.cacheService != null) {
                            // Queued downloads carry no autoplay intent. Without a bound cache
                            // service, the same DOWNLOAD action is sent with AUTOPLAY set to
                            // false.
                            this.cacheService.queueDownload(trackItem.uri);
                            }
                        else {
                            // No cache service yet; have to start one.
                            Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", trackItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case 13 : {
                    // Cancel download
                    if (this.playlist != null && this.cacheService != null) {
                        // Cancelling needs a bound cache service. Unlike pinning and queueing,
                        // there is no intent to start the service here, so the entry has no effect
                        // while the service is unbound.
                        AudioItem cancelItem = this.playlist.getItem(subIndex);
                        if (cancelItem != null) {
                            // Cancel the download.
                            this.cacheService.cancelDownload(cancelItem.uri);
                            }
                        }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both play the track at the index.
                    this.playTrack(subIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15 : {
                    this.playTrack(subIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service is playing this same playlist and the
                // index is its current track. Otherwise the item is ignored.
                case 16 : {
                    // Pause playback
                    if (this.audioService != null && this.playlist != null &&
                        this.playlist.hasSameId(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrent(subIndex)) {
                        // The service is switched to player type 0 with autoresume off before the
                        // pause request goes out as an intent built from the service's own action
                        // string and class.
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                        }
                    break;
                }
                case 17 : {
                    // Stop playback
                    if (this.audioService != null && this.playlist != null &&
                        this.playlist.hasSameId(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrent(subIndex)) {
                        // Stopping follows the same steps as pausing, with the service's stop
                        // action.
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                        }
                    break;
                }
                case 18 : {
                    // Reset playback. Set time to zero, and don't autostart.
                    if (this.audioService != null && this.playlist != null) {
                        // The saved position is reset in the cache records whenever the cache
                        // service is bound. The player itself is rewound only when the chosen
                        // index is this playlist's current track on the service. If neither
                        // applies, for example another track while the cache service is unbound,
                        // nothing changes and the rows are not redrawn.
                        boolean refreshAdapter = false;
                        if (this.playlist.hasSameId(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrent(subIndex)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setPlaybackPosition(this.playlist.getUri(subIndex), 0);
                            }
                            refreshAdapter = true;
                            }
                        else if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUri(subIndex), 0);
                            refreshAdapter = true;
                            }
                        if (refreshAdapter) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    break;
                }
                case 19 : {
                    // Remove track from cache list
                    if (this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(subIndex);
                        if (cacheItem != null) {
                            // Removal works whether or not the cache service is bound. When
                            // unbound, a DELETE intent with the track URI starts the service; when
                            // bound, the cached file is deleted through it directly.
                            if (this.cacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", cacheItem.uri);
                                startService(serviceIntent);
                                }
                            else {
                                this.cacheService.deleteCachedFile(cacheItem.uri);
                                }
                            }
                        }
                    break;
                }
            default: {
                // Any other group is left to the superclass handler.
                return super.onContextItemSelected(item);
                }
            }

        // Every group handled above reports the selection as consumed, even when its checks let it
        // do nothing.
        return true;
        }
    return super.onContextItemSelected(item);
    }

    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set by onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Both colors are replaced by applyThemeColors, which onCreate calls. activeColor tints the
     * playback controls, and a shuffle or repeat indicator whose mode is on; inactiveColor tints
     * an indicator whose mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Background pass over the shown playlist that brings each track's cache record in line with
     * the files on disk and with the player. owner must be set before execute, as startCacheSync
     * does, because doInBackground reads the activity's playlist and services through it on the
     * worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622138 owner;

        @Override
        protected void onCancelled () {
            }

        @Override
        protected Object doInBackground(Object[] args) {
            // For each track, look up its status and fix things if necessary.
            boolean somethingChanged = false;
            // The playlist reference is read once, so the loop keeps walking the same list even if
            // the activity swaps its playlist meanwhile. The cache service is read through owner
            // at each use.
            final Playlist currentPlaylist = this.owner.playlist;
            if (currentPlaylist != null && this.owner.cacheService != null) {
                // useOnWiFiOnly holds CacheSettings.isCacheEnabled(). When it is false, no file is
                // looked up, so every pinned record is marked not completed and every DOWNLOADED
                // record is reset to NONE.
                final boolean useOnWiFiOnly = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isDownloaderEnabled();
                AudioItem currentItem;
                // The service reference is read once. A null service takes the simpler loop
                // further down, which does no play-state fixes.
                final AudioService playerService = this.owner.audioService;
                if (playerService != null) {
                    boolean playlistIsPlaying = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // currentItem is the service's current track only when the service holds a
                    // playlist with this list's id.
                    if (playlistIsPlaying) {
                        currentItem = playerService.getCurrentItem();
                        }
                    else {
                        // An empty placeholder item, so that isSameTrack() is false for every track
                        // when the service is playing another playlist.
                        currentItem = AudioItem.empty();
                        }
                    int total = currentPlaylist.size();
                    // Each iteration checks isCancelled, so a task cancelled by startCacheSync or
                    // onStop stops at the next track. The result of a cancelled task goes to
                    // onCancelled, which does nothing, and not to onPostExecute.
                    for (int i = 0 ; i < total && !isCancelled() ; ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        // Null items are skipped, and so are tracks without a cache record; a
                        // track without a record can still get the play-state update further down.
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            // Get any existing status for this track
                            if (this.owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // A pinned record stays as it is only if caching is enabled, the
                                // record names a file, and that file exists in the cache
                                // directory. For example, a pinned record whose file has been
                                // deleted is marked not completed, and the list is redrawn.
                                if (cacheItem.downloaded) {
                                    // Pinned item. Make sure it's still available.
                                    boolean available = false;
                                    if (useOnWiFiOnly && this.owner.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(this.owner.cacheService.getCacheDirectory(), cacheItem.fileName);
                                        if (cacheFile.exists()) {
                                            available = true;
                                            }
                                        }
                                    if (!available) {
                                        this.owner.cacheService.setCompleted(uri, false);
                                        somethingChanged = true;
                                        }
                                    }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check that file still exists, and update status if not
                                    if (useOnWiFiOnly && this.owner.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(this.owner.cacheService.getCacheDirectory(), cacheItem.fileName);
                                        if (cacheFile.exists()) {
                                            this.owner.cacheService.setCompleted(uri, true);
                                            }
                                        else {
                                            this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                            }
                                        }
                                    else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    somethingChanged = true;
                                    }
                                // QUEUED records are handed to the downloader when auto download
                                // is on and the track is cacheable and not a live stream. PLAYING
                                // or STREAMING records left over from earlier playback become
                                // STOPPED unless the track is the service's current one on this
                                // playlist.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start auto download
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        this.owner.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Fix track if it is no longer playing.
                                    if (!playlistIsPlaying || !isCurrentTrack) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                        }
                                    }
                                }

                            // For the service's current track on this list, the record follows the
                            // service: STREAMING or PLAYING while playing, and PAUSED while
                            // paused. In any other player state, the record is left as set above.
                            if (playlistIsPlaying && isCurrentTrack) {
                                // Update status to playing or paused, as appropriate.
                                CacheItem.CacheState state;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                        }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                        }
                                    this.owner.cacheService.setStatus(uri, state);
                                    somethingChanged = true;
                                    }
                                else if (playerService.isPaused()) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                    }
                                }
                            }
                        }
                    }
                else {
                    // No audio service, so not playing anything.
                    int total = currentPlaylist.size();
                    for (int i = 0 ; i < total && !isCancelled() ; ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Get any existing status for this track
                            if (this.owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // Pinned item. Make sure it's still available.
                                    boolean available = false;
                                    if (useOnWiFiOnly && this.owner.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(this.owner.cacheService.getCacheDirectory(), cacheItem.fileName);
                                        if (cacheFile.exists()) {
                                            available = true;
                                            }
                                        }
                                    if (!available) {
                                        this.owner.cacheService.setCompleted(uri, false);
                                        somethingChanged = true;
                                        }
                                    }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check that file still exists, and update status if not
                                    if (useOnWiFiOnly && this.owner.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(this.owner.cacheService.getCacheDirectory(), cacheItem.fileName);
                                        if (cacheFile.exists()) {
                                            this.owner.cacheService.setCompleted(uri, true);
                                            }
                                        else {
                                            this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                            }
                                        }
                                    else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    somethingChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
                }
            return somethingChanged;
            }

        @Override
        protected void onPostExecute(Object result) {
            // The adapter is notified only when something changed and the task was not cancelled,
            // and only if the list view still exists.
            Boolean somethingChanged = (Boolean)result;
            if (!isCancelled() && somethingChanged && this.owner.trackList != null) {
                RecyclerView.Adapter adapter = this.owner.trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    /**
     * Handles playback state changes broadcast by the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds a playlist with this list's id;
            // this check also covers a service that is not connected.
            if (!isCurrentPlaylistPlaying()) {
                // Don't do anything; we're running a different playlist.
                return;
                }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant, because
                // valueOf throws for anything else, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped: {
                        // The seek bar reference is dropped in onStop, so it is looked up again
                        // before being reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                            }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        // The title is blanked on stop unless it already shows the no_track text
                        // or nothing has been shown yet.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTitleText("");
                        break;
                        }
                    case Preparing: {
                        // While preparing, the title shows the service's now-playing text and the
                        // pause button appears, and the position starts again at 0:00.
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                            }
                        setCurrentTimeText("0:00");
                        break;
                        }
                    case Playing: {
                        // Playing refreshes every control through updateControls, which also
                        // schedules progressTicker.
                        updateControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                        }
                    case Paused: {
                        updatePlayButtons(false);
                        // Paused keeps the position and title and starts the blink. Stopped,
                        // Preparing and Playing end the blink through stopTitleBlink.
                        if (titleBlinkTimer != null) titleBlinkTimer.start();
                        break;
                        }
                    default: {
                        break;
                        }
                    }
                // The rows are redrawn after every state change. trackList is used without a check
                // because onCreate assigns it.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                }
            else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates reach the seek bar and the current time label only while the
                // bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
            else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // the service is Stopped blanks the title, unless the title shows no_track or
                // nothing has been shown yet; in those cases the text itself is used.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                    }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                        }
                    }
                setTitleText(message);
                }
            else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                    }
                }
            }

        }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
     * broadcasts, and removed in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            else if ((trackList != null) && (trackList.getAdapter() != null)) {
                trackList.getAdapter().notifyDataSetChanged();
            }
            }
        }
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            // The old task's loop checks isCancelled, so it stops at its next track; cancel(true)
            // may also interrupt its thread.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, since doInBackground dereferences it at once.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * True only for a fresh launch that was not opened from a notification. The first autoplay
     * attempt, in playerConnection or in refreshList, clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained, and set false again in onPause.
     */
    private boolean configRetained;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayout;
    private int autoPlayTrack = -1;
    private MenuItem refreshItem;
    /**
     * Records that the refresh progress was requested before the options menu created refreshItem;
     * onCreateOptionsMenu then shows it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It follows playlistExpandable and is
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports the track resources as expandable. Such playlists
     * are loaded, expanded and saved through the playlist manager rather than built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * The list being shown. It can be replaced by the service's instance when both share an id,
     * and by the manager's playlist after a load or an expansion.
     */
    private Playlist playlist;

    /**
     * These views are found on first use and cached. onStop drops seekBar and titleView, so their
     * next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * on the main thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * Rotation of the default display at the time the activity was created.
     */
    private int displayRotation = -1;
    /**
     * One toast is reused, so a new message replaces the text of the toast on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar color of -1 leaves the controls bar background unchanged. The text color is
        // applied to the controls either way.
        if (toolbarColor != -1) {
            // Use the toolbar color for the background of the music controls bar, as it now matches.
            this.toolbarColor = toolbarColor;
            LinearLayout contentLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (contentLayout != null) {
                contentLayout.setBackgroundColor(this.toolbarColor);
                }

            }
        this.applyThemeColors(textColor);
        }

    /**
     * Updates the seek bar and current time, then reposts itself after 1000 ms for as long as the
     * service reports playing. It stops when playback stops, the service is null, or the seek bar
     * has been dropped. A position of -1 goes to the seek bar, which clamps it to its minimum,
     * while the label shows 0:00.
     */
    private Runnable progressTicker = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar == null) {
                        return;
                        }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                        }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                        }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                        }
                    }
                }
            };

    /**
     * A white text color takes the active color from the control color of the theme named by the
     * toolbar_theme attribute, when that attribute resolves; any other text color is used as
     * given. The inactive color starts equal to the active color and is derived from it through
     * the same theme. The playback buttons and the time and title texts get the active color, and
     * the shuffle and repeat indicators get the inactive color until updateShuffleIcon or
     * updateRepeatIcon recolors them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == Color.WHITE) {
            int primary = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (primary != 0) {
                Context primaryContext = ColorInfo.getThemedContext(this, primary);
                this.activeColor = ColorInfo.getControlColor(primaryContext);
                }
            }
        else {
            this.activeColor = textColor;
            }
        this.inactiveColor = this.activeColor;
        int secondary = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (secondary != 0) {
            Context secondaryContext = ColorInfo.getThemedContext(this, secondary);
            this.inactiveColor = ColorInfo.getInactiveColor(secondaryContext, this.activeColor);
            }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
            }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
            }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
            }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
            }
        }

    /**
     * Contents of the track info dialog. They are saved and restored with the instance state, so
     * the dialog can be filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured on save and applied again when the
     * description is shown.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose metadata came back empty. A request for the same URI shows
     * the dialog without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * The metadata fetch in progress, if any. The progress dialog's cancel and onDestroy both
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Item whose info is being fetched. It is saved with the instance state, so a recreated
     * activity reloads its playlist with no age allowance.
     */
    AudioItem pendingItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio622138_activity_title);
        // The controls bar comes from a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout, and the stub is replaced by that root in the view
        // tree.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
                }
            }
        // Each control that exists is wired to onClick; a missing view is skipped.
        this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
            }
        this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
            }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
            }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
            }
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
            }
        indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
            }
        // trackList is used here and in several other methods without a null check, so the layout
        // must contain R.id.recycler.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayout);
        boolean autoStart = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem sets autoStart, which later forces the playlist load to use a
            // maximum age of 0.
            if (pendingItem != null) autoStart = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is put back on the title at once.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
                }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        boolean startedFromNotification = false;
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // The launch intent's AutoPlayTrack is honoured only on a fresh start, so recreating
            // the activity, for example after rotation, does not replay a track.
            this.autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
            }
        // A launch from a notification, or a recreation, does not start track 0 on its own.
        this.autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // While the manager is already loading or expanding, this activity waits for its
        // broadcast. On a fresh start the expandable flag is worked out now. The refresh progress
        // is shown only for an expansion, not for a plain load.
        if (Audio622138_PlaylistManager.isLoadingOrExpanding(this)) {
            // Wait for expanded playlist broadcast
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622138_track_types, R.array.Audio622138_track_files);
                this.needRefreshAction = this.playlistExpandable;
                }
            if (Audio622138_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
                }
            }
        else {
            // Load playlist if expandable, otherwise expand and initialise now.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622138_track_types, R.array.Audio622138_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 when the track info dialog or a pending fetch is being
                // restored. Otherwise it is 24*60*60*1000 = 86,400,000 ms, which is one day.
                this.loadPlaylistIfStale((this.showingTrackInfo || autoStart) ? 0 : 24*60*60*1000);
                }
            else {
                // A playlist that is not expandable is built here from the four resource arrays
                // with the current shuffle and repeat modes, and then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622138/" + "playlist_122";
                expander = expander.fromResources(this, R.array.Audio622138_track_files,
                                               R.array.Audio622138_track_titles,
                                               R.array.Audio622138_track_descriptions,
                                               R.array.Audio622138_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
                }
            }
        // While this screen is in front, the volume keys change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
            }

        // White is passed so the controls start with colors from the toolbar theme;
        // onToolbarSwatchReady can recolor them later.
        this.applyThemeColors(Color.WHITE);
        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If access was granted and a sound action is pending, the flow continues with the storage
        // permission; otherwise the pending action is dropped. The superclass sees every result.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Permission was granted, carry on and do whatever we were trying to do
                if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingType, this.pendingTrackIndex);
                    }
                }
            else {
                // No permission; nothing we can do.
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
                }
            }
        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this list to the service and starts the list's current index, or
                    // 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    }
                }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                    }
                }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                    }
                }
            else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying guarantees that audioService is non-null before its
                // action is read.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                    }
                else if (this.playlist != null) {
                    // When the service is not on this list, previous and next only move the list's
                    // current index without playing, and then redraw the rows.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                    }
                else if (this.playlist != null) {
                    // The MANUAL trigger marks this step as a user action for Playlist.next.
                    this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the button turns shuffle off
                // from it.
                Playlist.ShuffleMode currentShuffleMode = this.getShuffleMode();
                Playlist.ShuffleMode newShuffleMode;
                String message;
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                    }
                else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getString(R.string.audio_shuffle_is_off);
                    }
                this.setShuffleMode(newShuffleMode, message);
                }
            else if (id == R.id.indicator_repeat) {
                // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each step. Any other mode leaves everything unchanged.
                Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
                Playlist.RepeatMode newRepeatMode;
                String message;
                switch (currentRepeatMode) {
                    case OFF : {
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = this.getString(R.string.repeating_current_song);
                        break;
                        }
                    case ONE_TRACK : {
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = this.getString(R.string.repeating_all_songs);
                        break;
                        }
                    case ALL_TRACKS : {
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        message = this.getString(R.string.repeat_is_off);
                        break;
                        }
                    default : {
                        return;
                        }
                    }
                this.setRepeatMode(newRepeatMode, message);
                }
            }
        }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio622138_activity_title);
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
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.check(this, "material");
        }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
        }

    @Override
    protected boolean isDetailActivity() {
        return false;
        }

    @Override
    protected void onUserLeaveHint() {
        }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
                }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel will cancel the task to get the metadata, not close the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;
                }
            default: {
                dialog = super.onCreateDialog(id);
                }
            }
        return dialog;
        }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // An empty or null title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                        }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                        }
                    titleText.setText(text);
                    }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                        }
                    }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                        }
                    }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                        }
                    }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroller = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted to the view's queue, so it runs after the current
                        // layout pass.
                        if (scroller != null) scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (this.pendingItem != null) {
                if (this.pendingItem.trackType.isLiveStream()) {
                    // A live stream gets a network fetch through ShoutcastInfoTask unless its URI
                    // matches lastBadHtml, the last stream that gave no metadata. In that case the
                    // dialog opens at once with empty metadata.
                    if (this.isNewBadHtml(this.pendingItem.uri)) {
                        final AudioItem pending = this.pendingItem;
                        // Both listener callbacks clear metadataTask and remove the progress
                        // dialog. Only success shows the info; cancellation also drops
                        // pendingItem.
                        TrackInfoListener handler = new TrackInfoListener() {

                            @Override
                            public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                metadataTask = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showTrackInfo(pending, trackInfo);
                                }

                            public void taskCancelled() {
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            };

                        this.metadataTask = new ShoutcastInfoTask(handler);
                        this.metadataTask.execute(new String[] {this.pendingItem.uri});
                        }
                    else {
                        // We can use the data we already have.
                        this.showTrackInfo(this.pendingItem, StreamMetadata.empty());
                        }
                    }
                else {
                    final AudioItem pending = this.pendingItem;
                    TrackInfoListener handler = new TrackInfoListener() {

                        @Override
                        public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                            metadataTask = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showTrackInfo(pending, trackInfo);
                            }

                        public void taskCancelled() {
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        };

                    // Asset tracks are read from the app's assets through AssetInfoTask. Other
                    // tracks go to StreamInfoTask with their URI.
                    if (pendingItem.isAsset()) {
                        this.metadataTask = new AssetInfoTask(handler);
                        try {
                            String trackFile = this.pendingItem.uri;
                            // For example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A
                            // null or empty folder leaves the uri as it is.
                            if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                    trackFile = this.playlist.folder + "/" + trackFile;
                                    }
                            ((AssetInfoTask)this.metadataTask).execute(new AssetFileDescriptor[] {this.getAssets().openFd(trackFile)});
                            }
                        catch (IOException e) {
                            // The catch covers openFd failing, for example on a missing asset or
                            // one stored compressed. The dialog is then shown with empty metadata,
                            // posted so that removing the progress dialog waits until
                            // onPrepareDialog has returned.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(pending, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        }
                    else {
                        this.metadataTask = new StreamInfoTask(handler);
                        this.metadataTask.execute(new String[] {this.pendingItem.uri});
                        }
                    }
                }
            else {
                // With no pending item there is nothing to fetch, and the progress dialog is
                // removed through a post, after onPrepareDialog has returned.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
        }

    /**
     * Clears the fetch state at once and builds the dialog text on the main thread through
     * uiHandler. hasInfo compares by identity with StreamMetadata.empty(), so only a real result
     * counts. For a live stream with info, the stream block lists online or offline status,
     * current and unique listeners, peak listeners, maximum listeners and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
                if (hasInfo && item.trackType.isLiveStream()) {
                    String eol = System.getProperty("line.separator");
                    StringBuilder builder = new StringBuilder();
                    // Track title
                    if (trackInfo.getSongTitle().length() > 0) {
                        // For example, item title "Radio" with song title "Tune" gives "Radio", a
                        // blank line, then "Tune". An empty song title leaves just "Radio".
                        builder.append(item.title).append(eol);
                        builder.append(eol);
                        builder.append(trackInfo.getSongTitle());
                        }
                    else {
                        builder.append(item.title);
                        }
                    trackInfoTitle = builder.toString();
                    builder.setLength(0);
                    // Stream info
                    String statusText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    builder.append(statusText).append(eol);
                    builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(eol);
                    builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(eol);
                    builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(eol);
                    builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

                    trackInfoShoutcast = builder.toString();
                    }
                else {
                    // Show anyway, so user can see track name.
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                    }
                // Artist, album and year come from a file's tags. The description comes from the
                // item itself.
                trackInfoArtist = hasInfo ? trackInfo.artist : "";
                trackInfoAlbum = hasInfo ? trackInfo.album : "";
                trackInfoYear = hasInfo ? trackInfo.year : "";
                // The description comes from the item even when metadata was found.
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                // sections only while it is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // A live stream with no metadata is remembered in lastBadHtml, so the next request
                // for the same URI opens the dialog without another fetch.
                if (!hasInfo && item.trackType.isLiveStream()) {
                    lastBadHtml = item.uri;
                }
                }
            });
        }

    private boolean isNewBadHtml(String url) {
        // A null URL never counts as new, so a live item with a null URI skips the fetch. For
        // example, with lastBadHtml "a", the url "a" gives false and the url "b" gives true.
        return (url != null && !url.equals(this.lastBadHtml));
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareShown is set, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if (this.shareShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else {
            menu.removeItem(R.id.share);
            }

        // The refresh item is kept only when needRefreshAction is set. A progress display
        // requested before the menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
                }
            }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(inflater, menu, true);
        }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);

        // Ads are set up again in the content ad layout after the superclass's delayed load.
        AdManager.setupAds(this, contentAdLayout);
        }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so that its callbacks do not show a dialog for a
        // destroyed activity. Service bindings and receivers are released in onStop.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
            }
        this.pendingItem = null;
        this.audioService = null;
        this.titleBlinkTimer.stop();
        super.onDestroy();
        }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh : {
            // The list position is saved before the refresh, so restoreScrollPosition can return
            // to it once the expanded playlist is shown.
            this.saveScrollPosition();
            this.expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
            }
        case R.id.share : {
            String message = "";
            // With a prepared service, the text is "listening to" plus the now-playing text,
            // unless that text is empty or no_track, followed by the URI when the current item is
            // remote. Otherwise the local current item is described. An empty result falls back to
            // the station name.
            if (this.audioService != null && this.audioService.isPrepared()) {
                String trackName = this.audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                    message = this.getString(R.string.listening_to, trackName);
                    }
                AudioItem currentTrack = this.audioService.getCurrentItem();
                if (currentTrack != null && currentTrack.isRemote()) {
                    if (message.length() > 0) message += " ";
                    message += currentTrack.uri;
                    }
                }
            else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                message = this.describeItem(this.playlist.getCurrentItem());
                }

            if (message.length() == 0) {
                // Can't send an empty message!
                message = this.getString(R.string.listening_to,
                            StationNames.getName(this, this.fallbackNameRes));
                }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            this.startActivity(intent);
            handled = true;
            break;
            }
        case R.id.shuffle_mode_off : {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // The shuffle items leave handled false, so the superclass handler also receives them
            // after the mode is set.
            handled = false;
            break;
            }
        case R.id.shuffle_mode_on : {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
            }
        case R.id.repeat_mode_all : {
            // Repeat items take effect only when a playlist exists; without one, they fall through
            // to the superclass.
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                }
            break;
            }
        case R.id.repeat_mode_off : {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                }
            break;
            }
        case R.id.repeat_mode_single : {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                }
            break;
            }
        case R.id.stop: {
            // Stop playback
            if (this.audioService != null) {
                Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(serviceIntent);
                }
            handled = true;
            break;
            }
        case R.id.goto_current_track: {
            // This item only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
        }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved whenever the screen leaves the foreground, and the retained
        // flag is cleared.
        this.saveScrollPosition();
        this.configRetained = false;
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the current shuffle and repeat modes, which come
        // from the saved preferences first. Repeat falls back to the off item.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
                }
            }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF : {
                        id = R.id.repeat_mode_off;
                        break;
                        }
                    case ONE_TRACK : {
                        id = R.id.repeat_mode_single;
                        break;
                        }
                    case ALL_TRACKS : {
                        id = R.id.repeat_mode_all;
                        break;
                        }
                    }
                MenuItem item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
                }
            }

        return super.onPrepareOptionsMenu(menu);
        }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. An EXPANDED status triggers a new
        // expansion, and SAVED asks for a load with a maximum age of 86,400,000 ms, one day. Other
        // statuses leave the list as it is.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus plState = Audio622138_PlaylistManager.getStatus(this);
            if (plState == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                }
            else if (plState == PlaylistStatus.SAVED) {
                // Saved; reload if 24h old
                this.loadPlaylistIfStale(24*60*60*1000);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
        }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate, including the spelling of LastBad7Html. The
        // dialog scroll offset is captured only while the track info dialog is showing.
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
            }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollViewParent = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewParent != null) {
                this.trackInfoScrollY = scrollViewParent.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
        }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
        }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // The player binding is requested only once until onStop. bindRequested tracks this
        // because serviceBound turns true only when the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }

        // Each receiver is created and registered only when its field is null, so a second onStart
        // without an onStop does not register it twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }

        // bind to the cache service
        if (!cacheBound) {
            // BIND_AUTO_CREATE creates the cache service if needed. The value bindService returns
            // decides whether onStop will unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Controls are refreshed from whatever service state is already known; the connection
        // callback refreshes them again.
        this.updateControls();
        }

    private void stopTitleBlink() {
        // Acts only once the current time view has been found. The label is made visible, so a
        // blink stopped mid-cycle does not leave it hidden.
        if (this.titleBlinkTimer != null && this.currentTimeView != null) {
            this.titleBlinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved to its file unless the manager is busy saving or
        // expanding.
        if (this.playlistExpandable && !Audio622138_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
            }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
            }
        // The player connection is unbound even when only the bind request is outstanding, since
        // bindService registered it already.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
            }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
            }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
            }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
            }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The cached seek bar and title view are dropped, so the next start looks them up again,
        // and the refresh progress is hidden.
        this.titleView = null;
        this.seekBar = null;

        this.hideRefreshItem();
        }

    private void playTrack(int trackIndex) {
        // The list's current index moves even when the track cannot be sent to the service.
        if (this.playlist != null) this.playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        // Needs an adapter item at the index and a connected service. The service receives this
        // playlist and the play action with the index.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // titleView is dropped so that updateControls takes the new now-playing text.
            this.titleView = null;
            // Without a live binding, the same intent is used to bind again.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
            else {
                this.updateControls();
                }
            }
        }

    private void updateControls() {
        // The seek bar is looked up on every call, and without it nothing happens.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) return;

        if (this.audioService != null && isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);

            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the title view is not cached, nothing has been
                // shown yet, or the title shows no_track.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTitleText(this.audioService.getNowPlayingText());
                    }

                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    }
                else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    }

                int duration = this.audioService.getDuration();
                if (duration != -1) setTotalTimeText(TimeFormatter.format(duration));
                else setTotalTimeText("0:00");

                // While playing, progressTicker is scheduled to keep the position moving.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressTicker, 1000);
                    }
                }
            else {
                this.seekBar.setProgress(0);
                }

            // A new listener is set on each call. Only user drags seek, and only while this
            // playlist is on the service; the current time label follows the drag whenever the
            // service is connected.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { /* Nothing */ }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { /* Nothing */ }
                });

            updatePlayButtons(this.audioService.isPlaying());
            }
        else {
            // When the service is not on this list, every control is reset to the no_track state
            // and the rows are redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    private void showRefreshItem() {
        // If the menu has not created refreshItem yet, the request is kept in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            }
        else {
            this.startProgressWhenReady = true;
            }
        }

    private void hideRefreshItem() {
        // Collapses the progress view and drops any request still waiting for the menu.
        if (this.refreshItem != null) MenuItemCompat.collapseActionView(this.refreshItem);
        this.startProgressWhenReady = false;
        }

    /**
     * Sets the track title text and remembers it as the status text.
     *
     * @param text
     */
    private void setTitleText(String text) {
        // statusText is updated even when no title view exists, so the saved state and the
        // no_track checks see the latest text.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
            }
        if (this.titleView != null) {
            this.titleView.setText(text);
            }
        }

    private void setCurrentTimeText(String text) {
        // The label is found once and kept; a layout without it makes the call do nothing.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
            }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
            }
        }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
            }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
            }
        }

    private void updatePlayButtons(boolean isPlaying) {
        // isPlaying counts only when this playlist is on the service, so playback of another
        // playlist shows the play button here. Playing shows only pause, and otherwise only play
        // is shown.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
            }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
                }
            else {
                this.playButton.setVisibility(View.VISIBLE);
                }
            }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
            }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
                }
            else {
                this.pauseButton.setVisibility(View.GONE);
                }
            }
        }

    /**
     * The local playlist is reshuffled on SHUFFLE. The service's playlist is reshuffled only when
     * there is no local playlist or when it is another object than the local one. The mode is stored under "PLAYLIST_MODE", the key readSavedShuffleMode reads,
     * and commit writes it synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
            }
        Playlist svcPlaylist = null;
        if (this.audioService != null) svcPlaylist = this.audioService.getPlaylist();
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                ((this.playlist != null) ? !svcPlaylist.isSameInstance(this.playlist) : true)) {
                    svcPlaylist.shuffle();
                    }
            }
        this.updateShuffleIcon(mode);
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
                }
            }
        // Menu items pass null, which changes the mode without a toast; the indicator buttons pass
        // a message.
        if (message != null && message.length() > 0) this.showToast(message);
        }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through setRepeatMode and the local list through its field.
        // The choice is committed under REPEAT_MODE, the key readSavedRepeatMode reads.
        if (this.audioService != null) this.audioService.setRepeatMode(mode);
        if (this.playlist != null) this.playlist.repeatMode = mode;
        this.updateRepeatIcon(mode);
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
                }
            }
        if (message != null && message.length() > 0) this.showToast(message);
        }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any
            // other value reset the plain shuffle drawable, tinted with inactiveColor.
            switch (shuffleMode) {
                case SEQUENTIAL : {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                    }
                case SHUFFLE : {
                    color = this.activeColor;
                    break;
                    }
                default : {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                    }
                }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // OFF shows the plain repeat drawable in inactiveColor. ONE_TRACK shows the repeat-one
            // drawable and ALL_TRACKS the plain one, and the final SRC_IN filter tints both with
            // activeColor.
            switch (repeatMode) {
                case OFF : {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                    }
                case ONE_TRACK : {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                    }
                case ALL_TRACKS : {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                    }
                default : {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                    }
                }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     *
     */
    private void loadPlaylistIfStale(long maxAge) {
        // The file name and the age limit travel as extras. PlaylistManagerReceiver handles
        // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, the latter by starting an expansion.
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.action.LOAD", null, this, Audio622138_PlaylistManager.class);
        // Pass the name of the file to load, and the maximum age
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622138_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
        }

    /**
     * Refreshes the playlist by having the playlist manager fetch it in the background.
     */
    private void expandPlaylist() {
        // The template playlist is built without track resources and passed to the manager through
        // its static current playlist. The intent carries the ids of the four resource arrays and
        // the file to save into afterwards. PlaylistManagerReceiver picks up the expanded list on
        // PLAYLIST_EXPANDED and hides the progress shown here.
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622138_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622138/" + "playlist_122";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio622138_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622138_track_files);
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622138_track_titles);
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622138_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622138_track_types);
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622138_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(serviceIntent);

        this.showRefreshItem();
        }

    private void savePlaylistFile() {
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's static current playlist just before the service starts.
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.action.SAVE", null, this, Audio622138_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622138_playlist.json");
        Audio622138_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
        }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 (API 23), write-settings access needs no runtime grant, so the check
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
            }
        return result;
        }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist with this list's id, whether that playlist is
        // playing, paused or stopped. It is false with no service or no local playlist.
        return this.audioService != null && this.playlist != null
                && this.playlist.hasSameId(this.audioService.getPlaylist());
        }

    private static boolean isExternalStorageReady() {
        // External storage counts as ready only when it is mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

    private boolean hasTelephony() {
        TelephonyManager tMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE gives
        // false.
        return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // Refuses with a toast when external storage is not mounted, when the index is invalid,
        // when the track is a live stream, or when a ringtone is asked for without telephony.
        if (!isExternalStorageReady()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
            }

        if (this.playlist != null) {
            AudioItem selected = null;
            if (this.playlist.isValidIndex(trackIndex)) selected = this.playlist.getItem(trackIndex);
            if (selected != null) {
                if (selected.trackType.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(ringtoneType)),
                                   Toast.LENGTH_LONG)
                        .show();
                    return;
                    }

                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Explain that the user can't set a ringtone on wifi
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                    }

                // SetRingtoneService receives the item, the playlist folder and the
                // RingtoneManager type, and does the work.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", selected);
                serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(serviceIntent);
                }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

    private void requestRingtonePermission(int type, int trackIndex) {
        // The action and the track are stored first, since both permission results read them.
        // Without storage permission, a rationale dialog may come first. The request code given to
        // requestPermissions is the action number 1 to 3, which onRequestPermissionsResult maps
        // back to a sound type. With permission already granted, the sound is set now and the
        // pending state is cleared; a type outside 1 to 3 only clears it.
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is requested
                // again once the user confirms.
                this.showConfirmDialog(getString(R.string.file_save_permission_request),
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               // BUTTON1 and BUTTON2 are the legacy names of the
                                               // positive and negative buttons, and
                                               // showConfirmDialog gives both buttons this one
                                               // listener.
                                               switch (which) {
                                                   case Dialog.BUTTON1: {
                                                       // Request that the user grant us permission to write to external storage.
                                                       ActivityCompat.requestPermissions(Audio622138.this,
                                                                                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                         pendingType);
                                                       break;
                                                       }
                                                   case Dialog.BUTTON2: {
                                                       pendingType = -1;
                                                       pendingTrackIndex = -1;
                                                       break;
                                                       }
                                                   default: {
                                                       pendingType = -1;
                                                       pendingTrackIndex = -1;
                                                       break;
                                                       }
                                                   }
                                               }
                                           },
                                       new DialogInterface.OnCancelListener() {
                                           @Override
                                           public void onCancel(DialogInterface dialog) {
                                               pendingType = -1;
                                               pendingTrackIndex = -1;
                                               }
                                           }
                );
            }
            else {
                // Request that the user grant us permission to write to external storage.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);

            }
        }
        else {
            switch (type) {
                case 1: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    }
                case 2: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    }
                case 3: {
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                    }
                }
            this.pendingType = -1;
            this.pendingTrackIndex = -1;
            }
        }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // The positive button opens the system write-settings screen for this package with request
        // code 50, and onActivityResult resumes the flow from pendingType and pendingTrackIndex.
        // The negative button or a cancel drops it.
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                               new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   switch (which) {
                                       case Dialog.BUTTON1: {
                                           // Request that the user grant us permission to write system settings.
                                           Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                           // The package URI makes the settings screen open on
                                           // this app's own entry.
                                           intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                           startActivityForResult(intent, 50);
                                           // The onActivityResult method will proceed with our attempt to set the ring or sound
                                           break;
                                           }
                                       case Dialog.BUTTON2: {
                                           pendingType = -1;
                                           pendingTrackIndex = -1;
                                           break;
                                           }
                                       default: {
                                           pendingType = -1;
                                           pendingTrackIndex = -1;
                                           break;
                                           }
                                       }
                                   }
                               },
                               new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   pendingType = -1;
                                   pendingTrackIndex = -1;
                                   }
                               }
            );
        }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * removed in onStop.
     */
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
     * Hands the loaded playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncWithServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded list. A service with no playlist receives
        // the loaded one directly.
        if (this.audioService != null && loaded != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.verify();
                // When the service holds a playlist that differs from the local one and whose id
                // also differs from the loaded one, the service keeps its playlist and this method
                // returns. Otherwise the loaded list is handed over, with its current index mapped
                // to the service's track.
                if (!svcPlaylist.isEqualTo(this.playlist)) {
                    if (!svcPlaylist.hasSameId(loaded)) {
                        return;
                        }
                    // Find the current track on the new list
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    // The service's own index is kept unless it is -1 or points to an item other
                    // than the service's current track. In those cases the track is searched in
                    // the loaded list, first as an item and then by URI. For example, if the
                    // service plays "b.mp3" and the loaded list holds it at index 5, index 5
                    // becomes current.
                    if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Fall back to comparing URIs
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                                }
                            }
                        else {
                            currentIndex = -1;
                            }
                        }
                    // An index of -1 or one outside the loaded list leaves the list's current
                    // index unchanged.
                    if (loaded.isValidIndex(currentIndex)) loaded.setCurrentIndex(currentIndex);
                    }
                // The loaded list takes over the service's playback state before the service is
                // given it.
                loaded.playerState = this.audioService.getPlaybackState();
                }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 0;
            }
        }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistMatched is computed before the local playlist is replaced, so it
                // compares the service with the previous list. It is true when the service has no
                // playlist or has one with the same id.
                boolean playlistMatched = (audioService != null &&
                        ((audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist))));

                // The current repeat and shuffle modes, normally the saved preferences, are copied
                // onto the loaded list, so a load does not change them.
                Playlist.RepeatMode desiredRepeat = getRepeatMode();
                Playlist.ShuffleMode desiredShuffle = getShuffleMode();

                Playlist loaded = Audio622138_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves everything as it was.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = desiredRepeat;
                    playlist.shuffleMode = desiredShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back to its file.
                    savePlaylistFile();
                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        }
                    updateControls();
                    // See if we need to begin animating the title.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinkTimer != null) titleBlinkTimer.start();
                            }
                        }
                    }
                }
            else if ("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from its resources.
                expandPlaylist();
                }
            else if ("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here, since the expansion was
                // requested with SAVE_AFTER_EXPANDING. The refresh progress is hidden even when no
                // playlist came back.
                boolean playlistMatched = (audioService != null &&
                                          ((audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist))));

                Playlist.RepeatMode desiredRepeat = getRepeatMode();
                Playlist.ShuffleMode desiredShuffle = getShuffleMode();

                Playlist loaded = Audio622138_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = desiredRepeat;
                    playlist.shuffleMode = desiredShuffle;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        }
                    }

                hideRefreshItem();
                }
            else if ("com.mivorio.dev731714.app796868.Audio622138.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws for any other name.
                // Only ERROR_EXPANDING has an effect: it hides the refresh progress.
                String stateStr = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateStr);
                    switch (state) {
                        case ERROR_EXPANDING : {
                            hideRefreshItem();
                            break;
                            }
                        default : {
                            break;
                            }
                        }
                    }
                }
            }
        }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then only has its text replaced.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
                }
            }
        }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, so it has to tell them apart by its which
        // argument. Dismissing the dialog any other way goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message)
                                                                  .setPositiveButton(android.R.string.ok, clickListener)
                                                                  .setNegativeButton(android.R.string.cancel, clickListener)
                                                                  .setOnCancelListener(cancelListener)
                                                                  .create()
                                                                  .show();
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pendingType values used by requestRingtonePermission. A
        // refused or cancelled request, which has empty grantResults, does nothing. The pending
        // action is cleared for every request code.
        switch (requestCode) {
            case 1 : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                break;
                }
            case 2 : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;
                }
            case 3 : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                break;
                }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
                }
            }

        this.pendingType = -1;
        this.pendingTrackIndex = -1;
        }

    private String getSoundTypeLabel(int ringtoneType) {
        int id;
        // Only the three RingtoneManager types have labels, and any other value throws
        // IllegalArgumentException. setAsSound is called with these three types only.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE : {
                id = R.string.ringtone;
                break;
                }
            case RingtoneManager.TYPE_NOTIFICATION : {
                id = R.string.notification_sound;
                break;
                }
            case RingtoneManager.TYPE_ALARM : {
                id = R.string.alarm_sound;
                break;
                }
            default : {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
                }
            }
        return this.getString(id);
        }

    /**
     * Builds "title (artist, album, genre)" from whichever parts are non-empty, then appends " "
     * and the URI when the item has a link. For example, title "Song" with artist "A" and genre
     * "Pop" gives "Song (A, Pop)". An empty title falls back to the URI. A non-empty result is
     * wrapped in the "listening to" string, and a null item gives "".
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.genre;
                boolean artistOK = (artist != null && artist.length() > 0);
                boolean albumOK = (album != null && album.length() > 0);
                boolean genreOK = (genre != null && genre.length() > 0);
                // The parenthesised part is added only when at least one of artist, album or genre
                // is non-empty; with all three, "Song" becomes "Song (A, Alb, Pop)".
                if (artistOK || albumOK || genreOK) {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");
                    if (artistOK) {
                        builder.append(artist);
                        if (albumOK) builder.append(", ").append(album);
                        if (genreOK) builder.append(", ").append(genre);
                        }
                    else if (albumOK) {
                        builder.append(album);
                        if (genreOK) builder.append(", ").append(genre);
                        }
                    else if (genreOK) {
                        builder.append(genre);
                        }
                    builder.append(")");
                    title = builder.toString();
                    }
                message = title;

                // The URI is appended only for remote items, separated by one space.
                if (item.isRemote()) {
                    if (message.length() > 0) message += " ";
                    message += item.uri;
                    }
                }
            else {
                // Without a title, the URI alone is used when it is non-empty.
                String url = item.uri;
                if (url != null && url.length() > 0) message = item.uri;
                }
            }

        message = message.length() > 0 ? this.getString(R.string.listening_to, message) : "";
        return message;
        }

    /**
     * The adapter is created once and then only given the new playlist. Autoplay runs only when
     * the service is stopped, or paused on a different playlist. The autoplay flags are cleared
     * either way, so it is tried once.
     */
    private void refreshList() {
        if (this.trackList == null) return;

        RecyclerView.Adapter current = this.trackList.getAdapter();
        if (current == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio622138));
            }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)current;
            if (adapter != null) adapter.setPlaylist(this.playlist);
            }
        ((PlaylistAdapter) trackList.getAdapter()).setCacheService(cacheService);
        // A new list starts a fresh cache sync, which cancels any running one, and then scrolls to
        // the saved list position.
        startCacheSync();
        this.restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            // The autoplay rules here mirror those in playerConnection, so whichever runs first
            // with both a playlist and a service makes the one attempt.
            if (this.autoPlayTrack >= 0) {
                boolean playlistMatched = this.playlist.hasSameId(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatched)) {
                    this.playTrack(this.autoPlayTrack);
                    }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
                }
            else {
                if (this.autoPlayPending) {
                    boolean playlistMatched = this.playlist.hasSameId(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistMatched)) {
                        this.playTrack(0);
                        }
                    this.autoPlayPending = false;
                    }
                }
            }
        }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins. readSavedShuffleMode gives SEQUENTIAL when nothing is stored,
        // so the playlist and service fallbacks are reached only when getPrefs returns null.
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
                }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
                }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        return mode;
        }

    private Playlist.RepeatMode getRepeatMode() {
        // Works like getShuffleMode, with OFF as the stored default.
        Playlist.RepeatMode mode = this.readSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
                }
            else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
                }
            else {
                mode = Playlist.RepeatMode.OFF;
                }
            }
        return mode;
        }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            String modeStr = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(modeStr);
            }
        return mode;
        }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            String modeStr = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that is not a ShuffleMode constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(modeStr);
            }
        return mode;
        }

    private void saveScrollPosition() {
        // Stores the first fully visible row, or 0 when no row is fully visible, in this
        // activity's private preferences, together with the playlist's player state and current
        // index. These keys are kept apart from the mode preferences in getPrefs.
        if (this.listLayout != null) {
            int listIndex = this.listLayout.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                        }
                    ed.commit();
                    }
                }
            }
        }

    private void restoreScrollPosition() {
        // Only the list position is read back here; an empty store scrolls to row 0.
        SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (this.listLayout != null) this.listLayout.scrollToPosition(listIndex);
            }
        }

    private SharedPreferences getPrefs() {
        // Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
        // preferences used for the scroll position.
        return this.getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
        }

}
