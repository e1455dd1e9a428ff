/*
 * Drives a playlist screen for an audio player: it builds or loads a playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next commands to a bound AudioService as
 * intents. The service answers through local broadcasts, which AudioServiceReceiver turns into
 * seek bar, time, title and play/pause updates, but only while the shown playlist has the same id
 * as the service's. An expandable playlist is loaded, expanded and saved by
 * Audio622037_PlaylistManager, and its broadcasts replace the playlist field and hand it to the
 * service through syncServicePlaylist. A second bound AudioCacheService tracks downloads, and
 * CacheSyncTask matches its records to the files on disk after each list refresh or cache load.
 * onStart binds both services and registers four receivers, onStop undoes each step, and so both
 * service fields can be null between those calls.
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

public class Audio622037 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys in this activity's own getPreferences store. saveScroll writes all three of them, while
     * restoreScroll reads back only PREF_LIST_INDEX.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Managed dialog ids for showDialog. The waiting dialog uses the next number after the info
     * dialog, so the two ids stay distinct in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = DIALOG_TRACK_INFO + 1;
    private static boolean ready = true;
    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable calls
     * it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * service text may replace the title, and it is saved across recreation under "StatusText".
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Every use checks it for
     * null, because the binding may still be pending when a click or broadcast arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService from onStart and is set again in onServiceConnected. onStop
     * unbinds cacheConnection only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one CacheSyncTask is kept here. startCacheSync cancels the old one before starting
     * another, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. setTrackInfo fills them, onSaveInstanceState stores them,
     * and onPrepareDialog reads them, so the dialog can be drawn again after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before
     * showDialog(DIALOG_WAITING_FOR_TRACK_INFO), because onPrepareDialog reads it to pick the
     * fetch task, and it is cleared when the info arrives or the wait is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info came back empty. hasChangedHtml compares against it,
     * so a later request for that same stream shows empty info without starting a new fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start that did not come from a notification. The first refresh or
     * service connection that finds an idle service then plays track 0.
     */
    private boolean autoPlayPending;
    private boolean paused;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Keeps a progress request made before refreshItem exists. onCreateOptionsMenu calls
     * showMenuProgress when it finds this true, and the progress then shows once the menu is
     * built.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is saved across recreation and follows
     * playlistExpandable when onCreate sets it.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onSaveInstanceState
     * stores the dialog's scroll only while it is true, and onPrepareDialog fills the view only
     * then.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoadTask playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Station index handed to StationNames.getName when no share text can be built from a track.
     */
    int nowPlayingIndex = -1;
    /**
     * Action (1 ringtone, 2 notification, 3 alarm) and track position waiting for a permission. A
     * value of -1 in both means nothing is pending. The action number also serves as the
     * permission request code.
     */
    private int pendingPermissionWhat = -1;
    private int pendingPermissionArg = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Defaults until applyToolbarColors runs. The accent colors the active controls and the time
     * texts, and the tint colors the shuffle and repeat indicators when they are inactive.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * bindRequested is set when bindService is called, and serviceBound once the connection
     * arrives. onStop unbinds if either one is set, so a bind that has not connected yet is also
     * released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and their handlers. All of them start true,
     * and this class never changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Visibility that the next blink tick applies to the current time view. The tick flips it each
     * time.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. The
     * first refresh or service connection that sees a bound service uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622037_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Example: "Audio" lowercased and joined with the suffix gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is ignored while the
     * service plays a list with a different id, so this screen never shows the state of a list it
     * is not displaying.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState state;
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold the name of an AudioService.PlaybackState, because
                // valueOf throws on a null or unknown name.
                String stateAction = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateAction)) {
                    // A new track is starting: its text is shown, the pause button appears,
                    // blinking stops, and the position and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked unless it already reads no_track, which keeps that
                        // message visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        // updateControls reads the duration and position again and starts
                        // progressUpdater while the service plays.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    }
                    break;
                    case Paused:
                        // Paused shows the play button and makes the current time blink until
                        // another state stops it.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // After each state change the rows are redrawn, so anything they show that depends
                // on playback follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // updateControls sets from getDuration.
                    int seekPos = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title does not
                // already read no_track, the new text is blanked instead of being shown.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String msg = intent
                        .getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status change, downloaded, deleted and loaded
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the playlist and service through this field in onPreExecute, so it has to
        // be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist but keep the modes this screen uses, NOT_LOADED asks for a new expansion,
     * and an ERROR_EXPANDING status ends the menu progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. The service receives the new list only
                // when it had none or had this screen's list, so playback of another list is left
                // alone.
                boolean playAfterSwitched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // The modes are read before the swap, so the stored preference, or else the old
                // list's mode, carries over to the newly loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio622037_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves the adopted list through the playlist manager;
                    // the EXPANDED branch below does not.
                    savePlaylist();
                    if (playAfterSwitched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    // updateControls stops the blink when the lists differ, so a service paused on
                    // this list gets the blink back here.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the resources are expanded anew; the menu
                // progress shows until EXPANDED or an error arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterSwitched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio622037_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playAfterSwitched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // This ends the progress started by expandPlaylist, even when the manager had no
                // playlist to hand over.
                hideMenuProgress();
            } else if ("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.broadcast.ERROR".equals(action)) {

                String value = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws when the status string does not name a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideMenuProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the service the new playlist in every case. The service's current track and
        // playback state are copied over first when the service already has a playlist, and
        // playerType restarts at 0 with each hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // An identical service playlist keeps its index as it is. Any other service
                // playlist is carried over only when hasSameId accepts it as the same list.
                // For a different list the method returns here, and the service keeps its own
                // playlist untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // Example: the service list is at index 4, but its item there is not the
                    // service's current item. That current item is then looked up in the new list,
                    // first as an object and then by uri, and the index is -1 if neither lookup
                    // finds it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // This runs for any service playlist that reaches this point, including one equal
                // to the old list, so the new list always reports the service's real state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Each tick flips the current time view between visible and invisible. stopBlink leaves the
     * view visible, and the tick period comes from BlinkTimer.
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
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Marks the binding as live before updateControls runs, because updateControls reads
            // the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-play never interrupts running playback, as in refreshList.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameId(servicePlaylist));
                // A non-empty service list with the same id replaces this screen's list, so both
                // share one instance and one current index. A missing or empty service list is
                // given this screen's list instead, and a service list with another id is left as
                // it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the intent wins over the plain auto-play of track 0. Both
                // flags are cleared even when playback was not allowed, so auto-play is tried only
                // once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn after the swap, because the modes may now come from the
            // service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache file is selected before this screen's own cache file is merged into it. A
            // later LOADED broadcast restarts the sync through AudioCacheServiceReceiver.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622037_cache.dat");

            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // Syncs at once against whatever records the service holds right now.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheBound stays true here, so onStop still calls unbindService for this connection.
            audioCacheService = null;
            playlistLoader = null;
        }
    };

    /**
     * Polls the service once a second while it plays. It reschedules itself only while isPlaying
     * is true, so a pause or stop ends the loop, and updateControls starts it again later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar, but the time text then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the adapter on the first call and reuses it later, attaches the cache service, starts
     * a cache sync and restores the saved scroll. It then handles any pending auto-play once a
     * service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622037));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();
        restoreScroll();
        // Auto-play needs a bound service; without one the flags stay set, and onServiceConnected
        // handles them instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: a service paused on another list is taken over, while one paused on
                // this list, or playing any list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameId(servicePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameId(servicePlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M no runtime grant is needed to write system settings, so the method
        // reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Audio622037.this);
        } else {
            return true;
        }
    }

    /**
     * Telephony is assumed when the manager is missing; otherwise it is present unless the phone
     * type is NONE. Ringtone menu items are hidden, and ringtone requests refused, without it.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists,
     * progressWhenReady keeps the request so onCreateOptionsMenu can show it later.
     */
    private void showMenuProgress() {
        progressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
    }

    private void hideMenuProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's player
     * state and current index when there is a list. commit writes the values synchronously before
     * returning.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt(Audio622037.PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        edit.putString(Audio622037.PREF_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(Audio622037.PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, which is 0 when nothing has been saved yet.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(Audio622037.PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The stored preference wins, and the playlist's mode, then the service's mode, then OFF are
     * fallbacks. loadRepeatMode returns null only when there are no prefs; a missing key yields
     * OFF from its default string instead.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored preference, then the playlist, then the service, and
     * SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and playlist both exist and the service's list has the same
        // id as the shown list.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * A named store shared by every user of that name, unlike the per-activity getPreferences
     * store used by saveScroll.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws if the stored string is not a ShuffleMode name.
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Does nothing while the time view has not been looked up yet.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator and stores it under
     * REPEAT_MODE, so getRepeatMode returns it next time. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on shuffles this screen's list right away.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled too, unless it is the same instance, so a shared list
            // is shuffled once rather than twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reuses one Toast, so quick changes replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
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

    private void setCurrentTime(String text) {
        // The view is looked up lazily. onStop does not clear this field, unlike titleView and
        // seekBar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows pause only when playing is true and the service plays this screen's list, and shows
     * play otherwise. Example: a service playing another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean suppressPlay = false;
        if (playing && isPlayingCurrentPlaylist()) {
            suppressPlay = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (suppressPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (suppressPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the current index, hands the list to the service and starts it with a play intent that
     * carries TRACK_INDEX. Nothing happens when the adapter has no item at that position or no
     * service is bound yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing titleView makes setTrackTitle look the view up again on its next call.
                titleView = null;
                // Binds with the play intent when no binding is live; onServiceConnected then
                // refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries that match the current modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // OFF stays the selected id if the switch matches no case.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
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
     * Example: title "Song", artist "Band", year "1999" gives "Song (Band, 1999)", and an album
     * alone gives "Song (Album)". A remote item adds a space and its uri. A titleless item uses its
     * uri alone, and a null item gives "". A non-empty result goes through listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
                result = track;
            } else {
                String msg = item.uri;
                if (msg != null && msg.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * The group id picks the action, and the item id carries the row position set in
     * onCreateContextMenu. Items with id -1 and unknown groups go to the superclass, while every
     * handled group returns true even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != -1) {
            int id = item.getGroupId();
            switch (id) {
                case 1: //set ringtone
                    if (ringtoneAllowed) {
                        // The write-settings grant is checked first. The storage grant follows in
                        // checkStoragePermissionAndSet, either now or after the settings screen
                        // returns in onActivityResult.
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(1, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(1, item.getItemId());
                        }
                    }
                    break;
                case 2: //set notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(2, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(2, item.getItemId());
                        }
                    }
                    break;
                case 3: //set alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(3, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(3, item.getItemId());
                        }
                    }
                    break;
                case 4: //share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        int index = item.getItemId();
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                // When no text can be built from the track, the share text falls
                                // back to a station name.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, nowPlayingIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: //track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item.getItemId());
                        if (selectedItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // pendingItem to start the fetch.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                    break;
                case 11: //download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item.getItemId());
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            // Live streams are skipped, so only finite tracks get a download.
                            if (!selectedItem.trackType.isLiveStream()) {
                                // Builds a play intent with this position, playlist id, manager
                                // prefix and optional title, plus a nested PendingIntent that
                                // loads "Audio622037_playlist.json". Both go to the cache
                                // service's download as the auto-play intent. Each PendingIntent
                                // takes a fresh request code, so it is not matched to an earlier
                                // one of the same action.
                                int requestCode = RequestCodes.next();
                                Playlist itemList = playlist;
                                String title = selectedItem.title;
                                int autoPlayIndex = item.getItemId();
                                Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", autoPlayIndex);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                if (itemList != null) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", itemList.id);
                                }
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622037_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                                }
                                Intent playlistTask = Audio622037_PlaylistManager
                                        .createLoadIntent(this, "Audio622037_playlist.json");
                                playIntent.putExtra(
                                        "com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent
                                                .getService(this, RequestCodes
                                                        .next(), playlistTask, 0));
                                PendingIntent autoPlayIntent = PendingIntent
                                        .getService(this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null) {
                                    // With the cache service bound, download is called on it
                                    // directly; otherwise the same request is sent as a DOWNLOAD
                                    // intent that starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent serviceIntent = new Intent(
                                                "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra(
                                                "com.mivorio.dev731714.app796868.extra.FROM_URI",
                                                selectedItem.uri);
                                        serviceIntent.putExtra(
                                                "com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra(
                                                "com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
                                                autoPlayIntent);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12: //queue
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item.getItemId());
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                            Intent queueIntent;
                            // Queueing likewise calls the bound service directly, or sends a
                            // DOWNLOAD intent with AUTOPLAY false when no service is bound.
                            if (audioCacheService != null) {
                                queueIntent = null;
                                audioCacheService.queueDownload(selectedItem.uri);
                            } else {
                                queueIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
                                queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            }
                            if (queueIntent != null) {
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                case 13: //cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(item.getItemId());
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(item.getItemId());
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: //pause
                    // Pause and stop act only on the row the service is currently playing from
                    // this list, and other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(item.getItemId())) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: //stop
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(item.getItemId())) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: //reset
                    if (audioService != null && playlist != null) {
                        boolean redrawList = false;
                        // For the playing track the service also seeks to 0; for any other track
                        // only its saved cache progress is reset, which needs the cache service.
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(item.getItemId())) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                            }
                            redrawList = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                                redrawList = true;
                            }
                        }
                        if (redrawList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: //delete
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(item.getItemId());
                        if (selectedItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, and through a direct call when it is.
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the pending action first, so the dialog and permission callbacks can find it. With
     * storage granted it calls setAsSound at once and clears the pair; otherwise it asks, after a
     * rationale dialog when Android suggests one, using the action number as request code.
     */
    private void checkStoragePermissionAndSet(int ringtoneType, int position) {
        pendingPermissionWhat = ringtoneType;
        pendingPermissionArg = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionWhat equals ringtoneType here, so
                                // onRequestPermissionsResult maps the code back to the same sound
                                // type.
                                ActivityCompat.requestPermissions(Audio622037.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionWhat);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: //fall through.
                            case DialogInterface.BUTTON_NEUTRAL: //fall through.
                            default:
                                pendingPermissionWhat = -1;
                                pendingPermissionArg = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionWhat = -1;
                        pendingPermissionArg = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(Audio622037.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionWhat = -1;
            pendingPermissionArg = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkClicked, DialogInterface.OnCancelListener canceler) {
        // One listener serves both buttons, so it must tell them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkClicked).setNegativeButton(android.R.string.cancel, onOkClicked).setOnCancelListener(canceler).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm. An empty result array counts
        // as denied, and the pending pair is cleared after every request code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionWhat = -1;
        pendingPermissionArg = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // grant now holds, the pending action moves on to the storage check; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionWhat != -1 && pendingPermissionArg != -1) {
                    checkStoragePermissionAndSet(pendingPermissionWhat, pendingPermissionArg);
                }
            } else {
                pendingPermissionWhat = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending pair, then offers to open this package's write-settings screen with
     * request code 50, which onActivityResult expects.
     */
    private void requestWriteSettingsPermission(int action, int position) {
        pendingPermissionWhat = action;
        pendingPermissionArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: //fall through.
                    case DialogInterface.BUTTON_NEUTRAL: //fall through.
                    default:
                        pendingPermissionWhat = -1;
                        pendingPermissionArg = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionWhat = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /**
     * Checks storage, then playlist, then a valid position, then a non-live track, and for
     * ringtones also telephony, showing a toast for the first check that fails. The work is then
     * sent to SetRingtoneService with the item, folder and RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager types this class uses.
     */
    private String getSoundTypeLabel(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(res);
    }

    /**
     * Records the text in statusText even when no title view is found, so later checks still see
     * it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. With no service, or
     * with another list playing, everything resets to zero and no_track; otherwise duration and
     * position come from a prepared service, and progressUpdater starts while it plays.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no view yet, no text, or no_track,
                    // so any other text already shown, such as an error message, stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user touches seek, and only while this
                // list is playing, but the time text follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter
                                        .format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent = null;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the list to the service and starts at the list's current index,
                    // or at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With another list playing, previous only moves this list's current index and
                // redraws it, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next works the same way, marking the step as MANUAL when only this list moves.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                int messageId = R.string.repeat_is_off;
                switch (mode) {
                    case OFF:
                        messageId = R.string.repeating_current_song;
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(messageId));
                        break;
                    case ONE_TRACK:
                        messageId = R.string.repeating_all_songs;
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(messageId));
                        break;
                    case ALL_TRACKS:
                        messageId = R.string.repeat_is_off;
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(messageId));
                        break;
                }
            }
        }
    }

    /**
     * The icon is drawn in the accent color for SHUFFLE and in the tint color for SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon, while OFF and ALL_TRACKS use the plain icon, told
     * apart by tint and accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

//region Event Handlers

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog's content and scroll, the pending fetch, the menu flags and the
        // title, all of which onCreate reads back.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    // The scroll is read from the live dialog view, and only while the dialog is
                    // shown.
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio622037.parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the controls, restores the saved state, then picks the playlist source: the manager
     * is already loading, an expandable list must be loaded, or a fixed list is built here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622037_activity_title);
        // The stub is inflated into the music controls. NO_ID leaves the inflated root with the id
        // from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean savedInstanceVal = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way, which later makes the playlist
            // load ask for maxAge 0.
            savedInstanceVal = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean someDataComingBack = savedInstanceVal;
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only on a fresh launch that did not come from a
        // notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!Audio622037_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622037_track_types, R.array.Audio622037_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a normal start accepts a saved playlist up to 24 hours old, that is
                // 1000·60·60·24 = 86,400,000 ms; with the info dialog showing or a fetch pending,
                // 0 is passed instead.
                long maxAge = showingTrackInfo || someDataComingBack ? 0 : 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622037/playlist_69";
                expander = expander.fromResources(this,
                        R.array.Audio622037_track_files,
                        R.array.Audio622037_track_titles,
                        R.array.Audio622037_track_descriptions,
                        R.array.Audio622037_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is loading, its broadcast brings the list, so only the flags and
            // the menu progress are set here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622037_track_types, R.array.Audio622037_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio622037_PlaylistManager.isExpanding(this)) {
                showMenuProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors derive the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds AudioService with a START intent unless a binding is live or pending, registers
        // each receiver once, binds the cache service and redraws the controls. onStop reverses
        // each step, and the null checks on the receiver fields prevent double registration.
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            audioFilter
                    .addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // bind to the cache service
        if (!cacheBound) {
            // The result of bindService is stored, so a failed bind leaves cacheBound false, and
            // onStop then skips unbindService.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, an EXPANDED status starts a new expansion, and a SAVED status
        // reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622037_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll and player state are saved on every pause, so refreshList can restore them.
        saveScroll();
        paused = false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accent) {
        // -1 means no toolbar color. The accent is still applied, and -1 there makes
        // applyToolbarColors use the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Audio622037_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The view references are dropped, so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideMenuProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled, so its listener no longer posts to this activity
        // after it is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The group ids set here pick the action in onContextItemSelected, and the item id is the row
     * position. The info item appears only for a non-null item, and the ringtone item only on
     * devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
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
        // The refresh item is kept only when a refresh is possible, and a progress request made
        // earlier is shown now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showMenuProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stopped = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                stopped = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    stopped = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    stopped = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    stopped = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                stopped = true;
                break;
            case R.id.refresh:
                // The scroll is saved first, so refreshList can return to it after the expanded
                // list arrives.
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                stopped = true;
                break;
            case R.id.share:
                String nowPlayingText = "";

                // From a prepared service, the share text is its now-playing text plus the uri of
                // a remote item. Otherwise it is built from this list's current item, and if both
                // give nothing, a station name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, nowPlayingIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                stopped = true;
                break;
        }
        if (stopped) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
//endregion

//region Async Tasks

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the playlist file if it is younger than maxAgeMillis; the
        // answer arrives through PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.action.LOAD", null, this,
                Audio622037_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                "Audio622037_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.action.SAVE", null, this,
                Audio622037_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                "Audio622037_playlist.json");
        // The list reaches the manager through its static current playlist rather than the intent,
        // so it is set before the service starts.
        Audio622037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622037.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio622037_PlaylistManager.class);
        // A template list built from the expander's settings becomes the manager's current
        // playlist, and the manager expands the resource arrays named in the extras, then saves
        // the result.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622037/playlist_69";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio622037_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622037_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622037_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622037_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622037_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622037_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showMenuProgress();
    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because the background loop reaches the cache service
         * through it.
         */
        Audio622037 activity;
        private Playlist syncPlaylist;
        private AudioService syncService;

        @Override
        protected void onPreExecute() {
            // The playlist and service are captured on the main thread, so the loop works on the
            // references as they were when it started.
            syncPlaylist = activity.playlist;
            syncService = activity.audioService;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = syncPlaylist;
            boolean dataChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheingAllowed = CacheSettings.isCacheEnabled();
                boolean queuingAllowed = CacheSettings.isDownloaderEnabled();
                if (syncService != null) {
                    boolean servicePlaylist = currentPlaylist.hasSameId(syncService.getPlaylist());
                    // When another list plays, serviceItem is an empty item, so no row matches it.
                    AudioItem serviceItem = servicePlaylist ? syncService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesItem = item.isSameTrack(serviceItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is missing, or with
                                // caching disabled, is set back to not completed.
                                if (cacheItem.downloaded) {
                                    boolean filesExist = cacheingAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (!filesExist) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED record that is not marked completed is
                                    // completed when its file exists, and reset to NONE when it
                                    // does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean filesExist = cacheingAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                        if (!filesExist) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setCompleted(uri, true);
                                        }
                                        dataChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are queued again while the downloader is enabled.
                                if (queuingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING record for a track the service is not
                                    // playing becomes STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!servicePlaylist || !matchesItem) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            dataChanged = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // from the live service state.
                            if (servicePlaylist && matchesItem) {
                                if (syncService.isPlaying()) {
                                    if (syncService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (syncService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean filesExist = cacheingAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (!filesExist) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        dataChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean filesExist = cacheingAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                        if (!filesExist) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.audioCacheService.setCompleted(uri, true);
                                        }
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dataChanged = (Boolean) result;
            if (!isCancelled()) {
                // The rows are redrawn only when some record changed during the loop.
                if (dataChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
//endregion

//region Dialogs

    // True unless the url is the one whose status page was last found unusable.
    private boolean hasChangedHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Example: item title "Radio" and song title "Live set" give "Radio", two line separators,
     * then "Live set". Without info only the item title is set, and the stream section stays
     * empty. A file's info gives its artist, album and year instead.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata info) {
        String shoutcastText;
        // The shared empty metadata instance counts as no info, and it is compared by identity.
        boolean hasInfo = info != null && info != StreamMetadata.empty();
        if (hasInfo && item.trackType.isLiveStream()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Live stream info adds a status block with online or offline, current and unique
            // listeners, peak listeners, max listeners and bitrate, each on its own line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Without info, artist, album and year are emptied, so onPrepareDialog hides those sections.
        trackInfoArtist = hasInfo ? info.artist : "";
        trackInfoAlbum = hasInfo ? info.album : "";
        trackInfoYear = hasInfo ? info.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the info tasks' listeners. The dialog work is posted to the handler created with
     * the activity, so it runs on the main looper.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result for a live stream stores its uri in lastBadHtml, so the next
                    // request for it shows empty info without a fetch.
                    if (hasChangedHtml(item.uri) && item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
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
            case DIALOG_WAITING_FOR_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling the wait cancels the running fetch and removes the dialog, so the
                // next request builds a new one.
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }

                });
                dialog = prog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section, artist, album, year, stream status and description, shows its
                // heading, line and text only when its string is non-empty, and is hidden
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title
                                .setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // trackInfoScrollY is the saved offset, or 0 for fresh info.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAITING_FOR_TRACK_INFO:
                // Picks the fetch: ShoutcastInfoTask for live streams not marked bad,
                // AssetInfoTask for bundled assets, and StreamInfoTask for other uris. A live
                // stream marked bad skips the fetch and shows empty info.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves the uri as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, as after recreation without a fetch, the wait dialog
                    // is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }
//endregion

//region Utility functions

    private void applyToolbarColors(int accent) {
        // -1 derives the accent from the toolbar theme's control color, and without that theme the
        // old accent stays. The tint is the theme's inactive color for the accent, or the accent
        // itself without a theme.
        if (accent == -1) {
            int themeRes = ColorInfo.getAttrResourceId(Audio622037.this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accent = ColorInfo.getControlColor(ColorInfo.getThemedContext(Audio622037.this, themeRes));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }
        tintColor = accentColor;
        int themeRes = ColorInfo.getAttrResourceId(Audio622037.this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(Audio622037.this, themeRes), accentColor);
        }
        // Play, pause, previous, next, the title and both time texts take the accent, while the
        // shuffle and repeat indicators take the tint.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }
//endregion
}
