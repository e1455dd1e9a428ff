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
 * Acts as the adapter's click and context-menu listener, so a tapped row goes to playTrack and a
 * long-pressed row gets its menu from onCreateContextMenu; the control buttons found in onCreate
 * also route their clicks to onClick here.
 */
public class Audio622072 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsAndSet;
     * onActivityResult matches it to resume the pending set-as action once the user comes back.
     */
    private static final int SET_RINGTONE_RESULT_CODE = 50;
    /**
     * Codes 1 to 3 serve three roles at once: they are the values stored in pendingSetType, the
     * request codes passed to requestPermissions, and the keys that setAsWithPermission and
     * onRequestPermissionsResult map to RingtoneManager ringtone, notification and alarm types.
     * Changing one value means changing all of those places together.
     */
    private static final int SET_AS_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_AS_NOTIFICATION_REQUEST_CODE = 2;
    private static final int SET_AS_ALARM_REQUEST_CODE = 3;

    /**
     * The same file name goes into the load, expand and save requests and into createLoadIntent,
     * so every playlist manager action here works on one file.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio622072_playlist.json";
    /**
     * Template name given to every PlaylistExpander built in this class, both in onCreate and in
     * expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio622072/playlist_85";

    /**
     * Passed to StationNames.getName to produce the fallback "listening to" text when a share
     * request finds no track text to use.
     */
    int appNameRes = -1;

    /**
     * Together with pendingSetIndex this keeps a set-as request alive across the asynchronous
     * permission dialog, the runtime permission prompt and the write-settings screen; -1 in either
     * field means nothing is pending, and onActivityResult only resumes when both are set.
     */
    private int pendingSetType = -1;
    private int pendingSetIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Set only when onToolbarSwatchReady receives a bar color other than -1; it is then used as
     * the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * Tint for the active controls and, in inactiveTintColor, for shuffle and repeat when they are
     * off; applyToolbarTheme replaces both from the toolbar theme or the swatch tint.
     */
    private int tintColor = -536870913;
    private int inactiveTintColor = -536870913;
    /**
     * Holds the boolean returned by bindService for the cache service, so onStop unbinds only when
     * that bind call was accepted.
     */
    private boolean cacheServiceBound;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindPending is set as soon
     * as bindService is called; onStart checks both so it never issues a second bind while one is
     * in flight, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags decide which context-menu entries are added and whether a selected entry acts;
     * shareMenuVisible decides whether the options menu keeps its share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    private TextView titleView;
    /**
     * Mirrors the last text passed to setTrackTitle even when the title view is not found;
     * updateProgressUi and the receivers compare it with the no_track string to decide whether to
     * overwrite the title, and it is saved across recreation.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A one-shot autoplay request: startPlaybackOnLaunch plays track 0 and autoPlayTrack, taken
     * from the launch intent, plays that index instead. Whichever of onServiceConnected and
     * refreshList first sees both a playlist and a service consumes the request and clears both
     * fields.
     */
    private boolean startPlaybackOnLaunch;
    private int autoPlayTrack = -1;
    /**
     * Each tick of the blinker shows or hides the current-time label and flips this flag, so the
     * label flashes; it is started when playback is paused and resetTitleBlink stops it and leaves
     * the label visible.
     */
    private boolean titleBlinkOn = false;
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it from background task callbacks can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and current time once, then reposts itself after 1000 ms only while the
     * service reports it is playing, so the ticker ends by itself on pause or stop. A position of
     * -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null == audioService) return;
            if (null == seekBar) return;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Posting through the seek bar runs the next tick on the UI thread.
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Both service references come from the binders in the connection callbacks and stay null
     * until those callbacks run.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained in onCreate before onStart registers the receivers, which all use this local
     * broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;
    /**
     * refreshMenuItem is the options-menu refresh item whose action view is expanded as a busy
     * indicator; startProgressWhenReady remembers a start request made before the menu existed,
     * and needRefresh decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager;
     * it controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean configChanging;

    /**
     * State of the track-info feature: showingTrackInfo is true while the info dialog is open,
     * pendingTrackInfoItem is the item whose info is being fetched, and loadTask is the running
     * fetch so it can be cancelled. These, with the track text fields below, are saved in
     * onSaveInstanceState so the dialogs survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream that returned no metadata; isNewUrl compares against it so a
     * repeated request for that stream skips the network query. It is volatile because it is
     * written from a posted runnable and read when dialogs are prepared.
     */
    volatile String lastBadUrl;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask loadTask;
    /**
     * The displayed playlist; it can be replaced by the service's own instance in
     * onServiceConnected or by the manager's instance when a load or expansion finishes.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheBinding;
    /**
     * Texts shown in the track-info dialog, filled by showTrackInfo and read by onPrepareDialog;
     * an empty or null value hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * View inflated for the track-info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * setTrackAs refuses to start SetRingtoneService unless external storage reports
     * MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the event name at run time: "Audio".toLowerCase() gives "audio", so the result is
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the method
     * returns true; from M on it asks Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having service; only a phone type of
     * PHONE_TYPE_NONE, a device with no phone radio, returns false, which hides the ringtone entry
     * and blocks setting a ringtone.
     */
    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First step after write-settings access: the type and index are stored before anything else
     * because the permission answer arrives later in onRequestPermissionsResult, which reads
     * pendingSetIndex. Without the storage permission it asks for it, with an explanation dialog
     * first when Android suggests one; with it granted it sets the track at once.
     */
    private void setAsWithPermission(int type, int index) {
        pendingSetType = type;
        pendingSetIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog only asks the user; the permission request itself happens
                // when the positive button is pressed.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSetType is used as the request code, so the code
                                        // that comes back in onRequestPermissionsResult is the
                                        // same 1, 2 or 3 that selects the sound type.
                                        ActivityCompat.requestPermissions(Audio622072.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSetType);
                                        break;
                                    // The negative button shares this listener, so any answer but
                                    // OK drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSetType = -1;
                                        pendingSetIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingSetType = -1;
                                pendingSetIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, so the permission is requested directly with the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // onRequestPermissionsResult maps the same codes back to RingtoneManager types.
            switch (type) {
                // Case 1 sets a ringtone, case 2 a notification sound and case 3 an alarm sound;
                // any other type does nothing but still clears the pending pair below.
                case SET_AS_RINGTONE_REQUEST_CODE:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_REQUEST_CODE:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_REQUEST_CODE:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing the pair after handling keeps a later onActivityResult from replaying the
            // same request.
            pendingSetType = -1;
            pendingSetIndex = -1;
        }
    }

    /**
     * Connection to AudioService: on connect it stores the service, refreshes the controls,
     * reconciles the displayed playlist with the service's playlist and runs any pending one-shot
     * autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands the service out through its serviceReference, which can yield null;
            // the null checks below cover that case while serviceBound is still set.
            AudioService tempService = (AudioService) binder.serviceReference.get();

            audioService = tempService;
            serviceBound = true;

            // The controls are refreshed before the playlist reconciliation, so they reflect the
            // service's state as it was at connection time.
            updateProgressUi();
            if (audioService != null) {
                // A service already paused on this playlist restarts the blinking time label, as
                // the Paused broadcast would have done had the activity been listening.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                        // When the service already holds a non-empty playlist with the same id,
                        // its instance replaces the displayed one, so the list shows the service's
                        // current index and state instead of a separate copy.
                        if (playlist.hasSameId(currentPlaylist)) {
                            playlist = currentPlaylist; // Use the current playlist

                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(currentPlaylist);
                            }
                        }
                    } else {
                        // Current playlist is empty
                        // Set the service playlist to the expanded playlist and don't start playback
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    }
                    // Autoplay is allowed when the service is stopped, or paused on a different
                    // playlist. For example, reopening the screen while the service is paused on
                    // this same playlist leaves that paused track alone.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                    // An explicit track from the launch intent wins over the default of track 0;
                    // both fields are cleared even when autoplay was not allowed, so the request
                    // is made at most once.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlaybackOnLaunch = false;
                    } else if (startPlaybackOnLaunch) {
                        if (canAutoPlay)
                            playTrack(0);
                        startPlaybackOnLaunch = false;
                    }
                }
            }
            // The indicators are refreshed here because their fallback modes can come from the
            // service, which only now is available.
            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it loads the cache records, gives the service to
     * the list adapter so rows can show cache state, and starts a sync against the displayed
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService tempService = (AudioCacheService) binder.serviceReference.get();

            audioCacheService = tempService;
            cacheServiceBound = true;

            // Initialize and load cache
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622072_cache.dat");

            // the rows show the tracks' cache state
            if ((null != recyclerView) && (null != recyclerView.getAdapter())) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // A sync after connecting reconciles cache records with the current playlist, since
            // CacheSyncTask does nothing while the cache service is null.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With the reference cleared, the cache context-menu actions fall back to sending
            // intents to the service instead of calling it.
            audioCacheService = null;
            cacheBinding = null;
        }
    };

    /**
     * The pause button is shown only when the service is playing and holds this activity's
     * playlist (compared by id); in every other case the play button is shown. Both buttons are
     * looked up lazily because the views may not have been found yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Turn play or pause on, depending on playback state.
        boolean playingInListView = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playingInListView = true;
        }
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(playingInListView ? View.GONE : View.VISIBLE);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(playingInListView ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates the list adapter on the first call and afterwards swaps the playlist into the
     * existing one; it then attaches the cache service, starts a cache sync, restores the saved
     * scroll position and runs any pending autoplay.
     */
    private void refreshList() {
        if (null == recyclerView) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622072);

            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();
        // Restores the first visible row that saveListPosition stored in onPause.
        restoreListPosition();

        // Check for auto-play
        if ((null != playlist) && (null != audioService)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.hasSameId(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSame))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

                startPlaybackOnLaunch = false;
            } else if (startPlaybackOnLaunch) {
                boolean isSame = playlist.hasSameId(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSame))) {
                    playTrack(0);
                }
                startPlaybackOnLaunch = false;
            }
        }
    }

    /**
     * Plays a row: sets the playlist's current index, takes the item from the adapter, gives the
     * playlist to the service and sends the play action with the index. Nothing is sent when the
     * adapter has no item at that index or the service is not connected, though the current index
     * has already been moved.
     */
    private void playTrack(int index) {
        // Check for a valid playlist
        if (null != playlist) {
            // The index is stored even without a service, so a later press of the play button
            // starts from this row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Update the playlist in preparation for the service start.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);

                // The play request goes through startService rather than a direct call, so the
                // service is started and keeps running after the activity unbinds in onStop.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                // If no connection exists yet, the same intent binds the service and
                // onServiceConnected will refresh the controls; otherwise they are refreshed right
                // away.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position plays that track.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context-menu group ids: the group selects the action in onContextItemSelected, while the
     * item id carries the row position.
     */
    private static final int CM_RINGTONE_ID = 1;
    private static final int CM_NOTIFICATION_ID = 2;
    private static final int CM_ALARM_ID = 3;
    private static final int CM_SHARE_ID = 4;
    private static final int CM_TRACK_INFO_ID = 6;

    /**
     * Builds the row's menu only for a valid index: the item title becomes the header and a
     * track-info entry is added, or a generic header is used when the item is null. Ringtone
     * additionally needs a phone radio, and each set-as and share entry needs its enabled flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The row position is passed as the item id, which onContextItemSelected reads
                // back with getItemId.
                menu.add(CM_TRACK_INFO_ID,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (hasCellularService())) {
                menu.add(CM_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CM_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CM_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CM_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Label for a RingtoneManager type, used in the toast text; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, and the callers here only pass those
     * three.
     */
    private String getSetAsLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Final step of set-as: checks in order for mounted storage, a playlist, a valid item, a
     * non-live track and, for ringtones, a phone radio, showing a toast and stopping at the first
     * failure. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * type; its answer arrives as a local broadcast.
     */
    private void setTrackAs(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams can't be set as a sound
                    if (item.trackType.isLiveStream()) {
                        String targetType = getSetAsLabel(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        targetType),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Check for ringtone support
                    if ((!hasCellularService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String targetType = getSetAsLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            targetType),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * instance state still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up the total-time view lazily and sets it when found.
     */
    private void setTotalTimeText(String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Called from the track-info tasks' callbacks; it clears the task and pending item at once,
     * then posts the UI work to the main-thread handler, which removes the progress dialog, fills
     * the info texts and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        loadTask = null;
        pendingTrackInfoItem = null;

        Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Null or empty info leaves only the item title. The empty shoutcast text then
                    // hides that section in onPrepareDialog; a file's info gives its tags.
                    boolean hasInfo = (info != null) && (info != StreamMetadata.empty());
                    // Non-live tracks keep just the item title even with info; their tags go into
                    // artist, album and year below.
                    if (!hasInfo || !item.trackType.isLiveStream()) {
                        trackTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, two line
                        // separators and the song title, for example a stream titled "Radio"
                        // playing "Song" shows "Radio", a blank line, then "Song".
                        trackTitle = (info.getSongTitle().length() > 0) ?
                                item.title + nl + nl + info.getSongTitle() :
                                item.title;
                        // Five lines joined by the system line separator: online or offline from a
                        // non-zero status, current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year come from a file's tags, or are cleared so
                    // onPrepareDialog hides those rows.
                    trackArtist = hasInfo ? info.artist : "";
                    trackAlbum = hasInfo ? info.album : "";
                    trackYear = hasInfo ? info.year : "";
                    // The description always comes from the playlist item, not from the fetched
                    // info.
                    trackDescription = item.description;
                    // A new dialog starts scrolled to the top; onPrepareDialog scrolls to this
                    // value after layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that gave no info is remembered, so the next info request for
                    // it shows the empty dialog at once instead of querying the stream again.
                    if (!hasInfo && item.trackType.isLiveStream() && isNewUrl(item.uri)) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }


    /**
     * Read the playlist from file.
     *
     * @param maxAgeMillis The maximum age in milliseconds of the file before reloading.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to read the playlist file; it answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, the latter triggering expandPlaylist. onCreate passes 0 when track
        // info is showing or being fetched and 86,400,000 ms (24 * 60 * 60 * 1000, one day)
        // otherwise.
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.action.LOAD",
                null, this, Audio622072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Ask the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // Builds a template playlist with the current shuffle and repeat modes and puts it in the
        // manager's static slot before the request is sent, then passes the four resource arrays
        // and asks for a save after expansion. The manager answers with PLAYLIST_EXPANDED or
        // ERROR, and both paths stop the refresh indicator started here.
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio622072_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = PLAYLIST_KEY;
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.activityClassName = getClass().getName();
        Audio622072_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622072_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622072_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622072_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622072_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    /**
     * Save the playlist to file.
     */
    private void savePlaylist() {
        // The displayed playlist is placed in the manager's static slot before the save request is
        // sent.
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.action.SAVE",
                null, this, Audio622072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio622072_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The blink stops and leaves the time visible.
     */
    private void resetTitleBlink() {
        // Only acts once the time label has been looked up; the blinker is stopped first so no
        // later tick hides the label again.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the busy indicator on the refresh item; if the options menu has not been created yet,
     * the request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu created later does not start the indicator
     * after the work has ended.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Synchronises the controls with the service. The seek bar is looked up on every call because
     * onStop clears it. With the service holding this playlist, the bar's max is the track
     * duration, progress and both time labels use the same unit as getCurrentPosition, and the
     * ticker starts while playing; otherwise everything is reset to zero and the no-track title.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update track title if none
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means none is known; the bar and label then show 0 and
                    // 0:00.
                    int position = audioService.getCurrentPosition();
                    String positionString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTimeText(positionString);

                    int duration = audioService.getDuration();
                    String durationString = duration != -1 ?
                            TimeFormatter.format(duration) :
                            "0:00";
                    setTotalTimeText(durationString);

                    // The ticker is started only while playing; it stops itself once isPlaying
                    // turns false.
                    if (audioService.isPlaying()) {
                        // Post a delay after which to increment the seek time.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No current track. Set seek bar position to 0.
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each call. A drag seeks the service only if it
                // still holds this playlist at that moment, but the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // After the seek bar work the buttons are set from the service's playing state.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                // Reset seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE uses the active tint and keeps the current image,
     * SEQUENTIAL resets the image and uses the inactive tint, and any other mode does the same as
     * SEQUENTIAL and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null == indicator) return;

        int resId = R.drawable.ic_shuffle_black_24dp;
        int color = inactiveTintColor;

        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(resId));
                color = inactiveTintColor;
                break;

            case SHUFFLE:
                color = tintColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(resId));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the displayed playlist and to the service's playlist, updates the
     * indicator, persists the mode under PLAYLIST_MODE and shows the message if one is given; the
     * options menu passes null, so it shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the shuffle mode for this playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set the shuffle mode in the service
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (null != svcPlaylist) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // Only reshuffle if it's a different list
                    if (!svcPlaylist.isSameInstance(playlist)) {
                        svcPlaylist.shuffle();
                    }
                } else {
                    svcPlaylist.shuffle();
                }
            }
        }
        // Update the indicator
        updateShuffleIndicator(shuffleMode);
        // Save the selection in shared preferences
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor spe = prefs.edit();
            if (null != spe) {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before
                // getShuffleModeOrDefault next reads it.
                spe.commit();
            }
        }
        // Display the message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode: OFF uses the repeat icon with the inactive tint, ONE_TRACK the
     * repeat-one icon with the active tint, ALL_TRACKS the repeat icon with the active tint
     * applied by the final line, and any other mode the repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null == indicator) return;

        int resId = R.drawable.ic_repeat_black_24dp;
        int color = inactiveTintColor;

        switch (repeatMode) {
            case OFF:
                resId = R.drawable.ic_repeat_black_24dp;
                indicator.setImageDrawable(getResources().getDrawable(resId));
                color = inactiveTintColor;
                break;

            case ONE_TRACK:
                resId = R.drawable.ic_repeat_one_black_24dp;
                indicator.setImageDrawable(getResources().getDrawable(resId));
                color = tintColor;
                break;
            case ALL_TRACKS:
                resId = R.drawable.ic_repeat_black_24dp;
                indicator.setImageDrawable(getResources().getDrawable(resId));
                int colorPrimary = ColorInfo.getAttrColor(this, R.attr.colorPrimary);
                indicator.setColorFilter(colorPrimary);
                color = tintColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(resId));
                indicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat mode on the service first, then on the displayed playlist, updates the
     * indicator, persists it under REPEAT_MODE and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set the repeat mode in the service
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        // Update the indicator
        updateRepeatIndicator(repeatMode);
        // Save the selection in shared preferences
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor spe = prefs.edit();
            if (null != spe) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }
        // Display the message
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Null is never new; otherwise a url is new unless it equals the last live stream that
     * returned no metadata.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Both buttons share okListener and tell themselves apart by the which argument; dismissing
     * with back or outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
        confirmDialog
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Handles the answer to the storage request made in setAsWithPermission. Only the first result
     * is checked because one permission was requested; a grant sets the pending index as the
     * matching sound type, a denial does nothing. The pending pair is cleared on every path,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_AS_RINGTONE_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingSetIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingSetIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingSetIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingSetType = -1;
        pendingSetIndex = -1;
    }

    /**
     * First step when system settings cannot be written: it stores the request and asks whether to
     * open the system write-settings screen, whose return comes back in onActivityResult under
     * SET_RINGTONE_RESULT_CODE.
     */
    private void requestWriteSettingsAndSet(int type, int index) {
        pendingSetType = type;
        pendingSetIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this application's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, SET_RINGTONE_RESULT_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSetType = -1;
                                pendingSetIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSetType = -1;
                        pendingSetIndex = -1;
                    }
                }
        );
    }

    /**
     * The result code is not consulted; the current canWriteSettings answer decides. With access
     * granted and a complete pending request, the flow continues to the storage permission step;
     * without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_RINGTONE_RESULT_CODE) {
            if (canWriteSettings()) {
                if ((pendingSetType != -1) && (pendingSetIndex != -1)) {
                    setAsWithPermission(pendingSetType, pendingSetIndex);
                }
            } else {
                pendingSetType = -1;
                pendingSetIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the row position set in onCreateContextMenu and the group id selects the
     * action; an item id of -1 and unknown groups go to super. The three set-as entries run two
     * permission steps in order, write settings first and then storage.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CM_RINGTONE_ID:
                    if (ringtoneMenuEnabled)
                        if (canWriteSettings()) {
                            setAsWithPermission(SET_AS_RINGTONE_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsAndSet(SET_AS_RINGTONE_REQUEST_CODE, index);
                        }
                    break;
                case CM_NOTIFICATION_ID:
                    if (notificationMenuEnabled)
                        if (canWriteSettings()) {
                            setAsWithPermission(SET_AS_NOTIFICATION_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsAndSet(SET_AS_NOTIFICATION_REQUEST_CODE, index);
                        }
                    break;
                case CM_ALARM_ID:
                    if (alarmMenuEnabled)
                        if (canWriteSettings()) {
                            setAsWithPermission(SET_AS_ALARM_REQUEST_CODE, index);
                        } else {
                            requestWriteSettingsAndSet(SET_AS_ALARM_REQUEST_CODE, index);
                        }
                    break;
                // Only the item is recorded before the progress dialog is shown; the actual fetch
                // starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                case CM_TRACK_INFO_ID:
                    if (playlist != null) {
                        AudioItem trackToShow = playlist.getItem(index);
                        if (trackToShow != null) {
                            pendingTrackInfoItem = trackToShow;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CM_SHARE_ID:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selection = playlist.getItem(index);
                            if (selection != null) {
                                String listeningTo = buildListeningText(selection);
                                // buildListeningText returns an empty string when the item has
                                // neither title nor uri; the station name then fills the share
                                // text.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, StationNames.getName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row's track, exactly like a row tap.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Group 19 deletes the row's cached file, through a DELETE intent to the cache
                // service when it is not bound, or by a direct call otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem cacheTrack = playlist.getItem(index);
                        if (cacheTrack != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", cacheTrack.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(cacheTrack.uri);
                            }
                        }
                    }
                    break;
                // Group 11 downloads a cacheable, non-live track and then plays it. The play
                // request for AudioService, with the index, player type, playlist id, manager
                // prefix, title and a PendingIntent that reloads the playlist file, is wrapped in
                // a PendingIntent and given to the cache service with the download.
                case 11: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if ((selected != null) && (selected.isCacheable())) {
                            // Do not attempt to cache live streams
                            if (!selected.trackType.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(); with flags 0, getService returns any
                                // existing PendingIntent that matches the same code and intent,
                                // keeping its old extras, so a repeated code could reuse an
                                // earlier track's play request.
                                int requestCode = RequestCodes.next();
                                String playlistId = playlist.id;
                                String title = selected.title;
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlistId);
                                }
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio622072_PlaylistManager.getActionPrefix());
                                // The title extra is added only when the title is non-empty.
                                if ((title != null) && (!title.isEmpty())) {
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                                }
                                Intent playlistIntent = Audio622072_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILE_NAME);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(), playlistIntent, 0));
                                PendingIntent pi = PendingIntent.getService(this, requestCode,
                                        intent, 0);
                                if (pi != null) {
                                    // When the cache service is bound the download starts by a
                                    // direct call; otherwise a DOWNLOAD intent carries the uri,
                                    // AUTOPLAY true and the play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selected.uri, false, true, pi);
                                    } else {
                                        intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selected.uri);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pi);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
                // Group 12 queues a download of a cacheable, non-live track without autoplay, by
                // direct call when bound or by a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if ((selected != null) && (selected.isCacheable())) {
                            // Do not attempt to cache live streams
                            if (!selected.trackType.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.queueDownload(selected.uri);
                                }
                            }
                        }
                    }

                    break;
                }
                // Group 13 cancels the row's download and only acts while the cache service is
                // bound.
                case 13: {
                    if ((null != playlist) && (null != audioCacheService)) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                }
                // Group 16 pauses and group 17 stops, each only when the service holds this
                // playlist and the row is its current track; both go through startService intents.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
                        if ((isCurrent) && (playlist.isCurrent(index))) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
                        if ((isCurrent) && (playlist.isCurrent(index))) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Group 18 rewinds a track: the current track of the service's playlist is sought
                // to 0 and its stored cache position reset, while any other track only has its
                // stored position reset, which needs the cache service. The list is redrawn when
                // anything changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean shouldRefresh = false;
                        boolean isCurrent = playlist.hasSameId(audioService.getPlaylist());
                        if ((isCurrent) && (playlist.isCurrent(index))) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            }
                            shouldRefresh = true;
                        } else if (audioCacheService != null) {
                            // Just update the item
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            shouldRefresh = true;
                        }
                        // Refresh the displayed list
                        if (shouldRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if ((null != message) && (message.length() > 0)) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks up the current-time view lazily and sets it when found.
     */
    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * This named file holds the shuffle and repeat modes; the list position uses getPreferences, a
     * separate file per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF. The result is null only when getPrefs returns null, and an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String repeatName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL; null comes back only when getPrefs returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String shuffleName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffleMode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;

            }
        }
        return repeatMode;
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * Builds share text for a track. A title gets its non-empty artist, album and year in
     * parentheses, and a remote item then gets a space and its uri; without a title the uri alone
     * is used. For example title "Song", artist "A", no album and year "1999" gives "Song (A,
     * 1999)", which is then wrapped in the listening_to string; an empty result returns "".
     */
    private String buildListeningText(AudioItem selection) {
        String listeningText = "";
        if (selection != null) {
            if ((selection.title != null) && (selection.title.length() > 0)) {
                listeningText = selection.title;

                String artistString = selection.artist;
                String albumString = selection.album;
                String yearString = selection.year;
                boolean hasArtist = (artistString != null) && (artistString.length() > 0);
                boolean hasAlbum = (albumString != null) && (albumString.length() > 0);
                boolean hasYear = (yearString != null) && (yearString.length() > 0);

                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    listeningText += " (";
                    if (hasArtist) {
                        String temp = (hasAlbum) ?
                                listeningText + artistString + ", " + albumString :
                                listeningText + artistString;
                        listeningText = (hasYear) ?
                                temp + ", " + yearString :
                                temp;
                    } else if (hasAlbum) {
                        String temp = listeningText + albumString;
                        listeningText = (hasYear) ?
                                temp + ", " + yearString :
                                temp;
                    } else if (hasYear) {
                        listeningText += yearString;
                    }
                    listeningText += ")";
                }

                listeningText = (selection.isRemote()) ?
                        ((listeningText.length() > 0) ?
                                listeningText + " " + selection.uri :
                                listeningText + selection.uri) :
                        listeningText;
            } else if ((selection.uri != null) && (selection.uri.length() > 0)) {
                listeningText = selection.uri;
            }
        }
        return (listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "");
    }

    /**
     * True when the service's playlist has the same id as the displayed one; it says nothing about
     * whether audio is actually playing, and it is false while either reference is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.hasSameId(currentPlaylist)) {
                //noinspection RedundantIfStatement
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Scrolls to the row saved under listIndex, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int position = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first completely visible row, using 0 when no row is fully visible, together with
     * the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (null != layoutManager) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", position);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores the track-info and menu state from a saved bundle,
     * reads the autoplay request from the intent, and starts the playlist either through the
     * manager or directly from resources. Services are not touched here; onStart binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622072_activity_title);

        // Inflate the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // replacing it.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The control buttons exist only after the stub is inflated, so they are looked up after
        // it.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not change the RecyclerView's own size, so it can skip a full
        // relayout on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track-info fetch was running when the state was saved; onCreate then loads
        // the playlist file without a one-day allowance.
        boolean hasExtractedMetadata = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasExtractedMetadata = pendingTrackInfoItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for initialization from an intent
        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's track is read only on a fresh launch, so a rotation does not start
            // playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay unless restored from a saved state or launched from a notification
        startPlaybackOnLaunch = (savedInstanceState == null) && (!launchedFromNotification);

        // When the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio622072_PlaylistManager.isLoadingOrExpanding(this)) {
            // Initialize the playlist
            // Check to see if this is an expandable playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622072_track_types, R.array.Audio622072_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Load the playlist. Allow a one day old file unless track info is being shown or fetched.
                long interval = 0;
                if ((showingTrackInfo) || (hasExtractedMetadata)) {
                    interval = 0;
                } else {
                    interval = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(interval);
            } else {
                // Load directly from the application resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = PLAYLIST_KEY;
                expander = expander.fromResources(this,
                        R.array.Audio622072_track_files,
                        R.array.Audio622072_track_titles,
                        R.array.Audio622072_track_descriptions,
                        R.array.Audio622072_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A restored bundle already carries these flags; a fresh start recomputes them while
            // the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622072_track_types, R.array.Audio622072_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the busy indicator for an expansion still in progress.
            if (Audio622072_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Set volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }
        // -1 makes applyToolbarTheme take the tint from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int tint) {
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(tint);
    }

    /**
     * The argument is a tint: -1 means look it up from the toolbar theme, which keeps the previous
     * tint if no theme attribute is set. The inactive tint is derived from the theme, or equals
     * the active tint without one; play, pause, prev, next and the texts get the active tint,
     * while shuffle and repeat start with the inactive one until their indicators are updated.
     */
    private void applyToolbarTheme(int barColor) {
        if (barColor == -1) {
            // Try to find a custom ToolBar theme for text and controls
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = barColor;
        }
        inactiveTintColor = tintColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), tintColor);
        }
        final ImageView vPlay = (ImageView) findViewById(R.id.play);
        if (vPlay != null) {
            vPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView vPause = (ImageView) findViewById(R.id.pause);
        if (vPause != null) {
            vPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView vTitle = (TextView) findViewById(R.id.track_title);
        if (vTitle != null) {
            vTitle.setTextColor(tintColor);
        }
        final TextView vCurrentTime = (TextView) findViewById(R.id.time_current);
        if (vCurrentTime != null) {
            vCurrentTime.setTextColor(tintColor);
        }
        final ImageView vPrev = (ImageView) findViewById(R.id.prev);
        if (vPrev != null) {
            vPrev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView vNext = (ImageView) findViewById(R.id.next);
        if (vNext != null) {
            vNext.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView vShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (vShuffle != null) {
            vShuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView vRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (vRepeat != null) {
            vRepeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView vDuration = (TextView) findViewById(R.id.time_total);
        if (vDuration != null) {
            vDuration.setTextColor(tintColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track-info fetch, drops the service reference and stops the blinker before
     * the views go away.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622072_activity_title);
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play sends the play action with the playlist's current index, or 0 without a playlist; pause
     * and stop send their actions. Prev and next move the service when it holds this playlist, and
     * otherwise only move the displayed playlist's index and redraw the list. Shuffle toggles
     * between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play needs a connected service; the displayed playlist is handed over first
                    // so the index in the intent refers to it.
                    if (audioService != null) {
                        // Update the playlist in preparation for the service start.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (null != playlist) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (null != playlist) {
                            playlist.next(Playlist.AdvanceTrigger.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode currentMode = getShuffleModeOrDefault();
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Shuffle the playlist
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        // Return to sequential order
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentRepeatMode = getRepeatModeOrDefault();
                    switch (currentRepeatMode) {
                        case OFF:
                            // Repeat the current song
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            // Repeat the playlist
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            // No repeat
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Binds the playback service unless a bind is already made or pending, registers each receiver
     * only if it is not registered yet, binds the cache service, and refreshes the controls with
     * the service reference held at this moment; onServiceConnected refreshes them again once the
     * bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Bind to the playback service
        if ((!serviceBound) && (!serviceBindPending)) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive AudioService progress updates
        if (audioServiceReceiver == null) {
            // The audio service receiver listens for state, now-playing text, position, track
            // changes and errors, all on the local broadcast manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receive notification of playlist loaded/not found
        if (playlistManagerReceiver == null) {
            // The playlist manager receiver listens for loaded, not loaded, saved, expanded and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Bind to the cache service
        if (!cacheServiceBound) {
            // The returned boolean is kept, so onStop unbinds only a bind that bindService
            // accepted.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive cache changes
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Update the UI
        updateProgressUi();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is refreshed: the ad state is
     * reset, an EXPANDED status expands again, a SAVED status reloads the file if it is older than
     * one day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622072_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // If the status is expanded, reexpand here
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Otherwise reload the playlist if the saved file is older than a day
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * The share item is kept with its icon or removed; the refresh item is kept only when
     * needRefresh is set, and a busy indicator requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * goto_current_track only shows the no-current-track toast. The repeat items count as handled
     * only with a playlist, and the shuffle items are not marked handled, so super also sees them.
     * Refresh saves the list position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // No current track
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text plus the uri of a remote
                // current item, then from the displayed playlist's current item, and finally from
                // the station name.
                String nowPlaying = "";
                // Get the current track
                if ((audioService != null) && (audioService.isPrepared())) {
                    // Get the current stream URL and title
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Get the selected station if no current service station
                    AudioItem selectedItem = playlist.getCurrentItem();
                    nowPlaying = buildListeningText(selectedItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the radio items matching the current shuffle and repeat modes each time the menu is
     * prepared; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the submenu items
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (null != menuItem) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (null != shuffleMenu) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem m = shuffleMenu.findItem(itemId);
                if (null != m) {
                    m.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (null != menuItem) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if (null != repeatMenu) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem m = repeatMenu.findItem(itemId);
                if (null != m) {
                    m.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks that a configuration change is in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here match those read in onCreate; the dialog's scroll position is taken from its
     * ScrollView only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (null != pendingTrackInfoItem) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so refreshList can restore it after a reload or
     * recreation.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Managed dialogs call this on every showDialog and again when they are restored after
     * recreation, so it both fills the info dialog and starts the info fetch; this is why the
     * pending item and track texts are saved across recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists; each of the five sections below is shown with its heading and line when
                // its text is non-empty and hidden otherwise.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    break;
                }
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text instead of leaving the
                    // field blank.
                    titleTextView.setText((trackTitle != null) && (trackTitle.length() > 0) ?
                            trackTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, restoring the position
                        // saved in onSaveInstanceState; it is only scheduled when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the info fetch for the pending item: a live stream with a new url is queried
            // by ShoutcastInfoTask, a stream that already failed shows empty info at once, an
            // asset is read by AssetInfoTask from its file descriptor, and any other track goes to
            // StreamInfoTask. Every task reports through showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    final AudioItem galTrackItem = pendingTrackInfoItem;

                    // Live streams are queried for stream metadata
                    if (galTrackItem.trackType.isLiveStream()) {
                        if (isNewUrl(galTrackItem.uri)) {
                            pendingTrackInfoItem = galTrackItem;
                            TrackInfoListener galCompleteHandler = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata metadata) {
                                    showTrackInfo(galTrackItem, metadata);
                                }
                            };
                            ShoutcastInfoTask galTask = new ShoutcastInfoTask(galCompleteHandler);
                            loadTask = galTask;
                            galTask.execute(galTrackItem.uri);
                        } else {
                            showTrackInfo(galTrackItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = galTrackItem;
                        TrackInfoListener galCompleteHandler = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata metadata) {
                                showTrackInfo(galTrackItem, metadata);
                            }
                        };
                        if (galTrackItem.isAsset()) {
                            AssetInfoTask galTask = new AssetInfoTask(galCompleteHandler);
                            loadTask = galTask;

                            try {
                                String assetFile = galTrackItem.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                    // The playlist folder prefixes the asset path, so folder
                                    // "music" and uri "a.mp3" open "music/a.mp3".
                                    assetFile = assetFolder + "/" + assetFile;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFile);
                                galTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(galTrackItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask galTask = new StreamInfoTask(galCompleteHandler);
                            loadTask = galTask;
                            galTask.execute(galTrackItem.uri);
                        }
                    }
                } else {
                    // With no pending item, for example a progress dialog restored without one,
                    // the progress dialog is removed on the next main-loop turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the playback service even if its connection is still pending,
     * unregisters the four receivers and unbinds the cache service. The cached title and seek bar
     * views are dropped so the next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            if (!Audio622072_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the playback service
        if (serviceBound || serviceBindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Unsubscribe from the audio service broadcast receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unsubscribe from the ringtone broadcast receiver
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unsubscribe from playlist loaded notification
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Unbind from the cache service
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unsubscribe from cache changes
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    /**
     * Ids for the two managed dialogs, checked in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it; OK or cancel
     * clears showingTrackInfo. Cancelling the progress dialog cancels the running fetch and
     * removes the dialog, so it is created anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * position when the service already plays a matching playlist.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // Try to get the previous index
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()))) {
                        // Try to get the current item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            // Try for an exact match first
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Use the URL in the absence of an exact match
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Update the playlist to reflect the service state
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Handles the playlist manager's answers; only PLAYLIST_LOADED and PLAYLIST_EXPANDED replace
     * the displayed playlist, and only the loaded path saves it and refreshes the playback
     * controls.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one with the same id as the old displayed list.
                boolean shouldReattach = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));

                // The stored modes are read before the manager's playlist is adopted and applied
                // to it.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist currentPlaylist = Audio622072_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    // Saving right after a load writes the playlist back to its file.
                    savePlaylist();

                    // Reattach the service to this playlist
                    if (shouldReattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateProgressUi();
                    // Mirrors onServiceConnected: a service paused on this playlist starts the
                    // blinking time label.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Load the new playlist
                boolean shouldReattach = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist currentPlaylist = Audio622072_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // Reattach the service to this playlist
                    if (shouldReattach) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Whether or not a playlist arrived, the busy indicator started by expandPlaylist
                // is stopped.
                stopRefreshIndicator();
            } else if ("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622072.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is converted with valueOf, so an unknown name throws; only
                // ERROR_EXPANDING stops the busy indicator.
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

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
     * This receives notifications from the audio service instance as it changes state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Check to see if the active playlist is the current audio service playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState desiredState = AudioService.PlaybackState.valueOf(state);
                switch (desiredState) {
                    // Playing refreshes the controls, which also restarts the progress ticker, and
                    // stops the blink.
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        titleBlinker.start();
                        break;
                    // Stopped zeroes the bar and label and blanks the title, unless the title is
                    // already the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button and the now-playing text and zeroes the
                    // position while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Update any adapter view with notification of state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only when the seek bar has been looked up; a missing
                // extra gives 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while the service is stopped, other text
                // is blanked unless the title is already the no-track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Hide the text while playback is stopped
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if ((null != recyclerView) && (null != recyclerView.getAdapter())) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * At most one sync runs at a time; startCacheSync cancels the previous one before replacing
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reads the activity's playlist and services from a background thread, through the activity
     * field set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622072 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Reconciles each playlist item's cache record with disk and, when the player service is
         * connected, with the playback state; it returns true when any record changed so
         * onPostExecute redraws the list.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean needRefresh = false;
            // Synchronize the cache to the playlist
            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheIsOn = CacheSettings.isCacheEnabled();
                boolean autoDownloadOn = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                // Without a player service only the file checks run; playback states are left
                // alone.
                boolean isStartingUp = playerService == null;
                if (isStartingUp == false) {
                    // Check to see if the playlist being displayed is the current app playlist
                    boolean samePlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // Tracks from another playlist are compared with an empty item, so none of
                    // them counts as the current track.
                    AudioItem currentItem = (samePlaylist) ?
                            playerService.getCurrentItem() :
                            AudioItem.empty();

                    int iterations = currentPlaylist.size();
                    for (int i = 0; i < iterations; i++) {
                        if (isCancelled()) {
                            return needRefresh;
                        }
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            // Ensures that the cache file has not been released
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A record marked downloaded whose file is gone, or any downloaded
                            // record while caching is off, is marked not completed.
                            if (cacheItem.downloaded) {
                                // If the cache item can't be found release the cache file
                                if (!(cacheIsOn &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists()))) {
                                    activity.audioCacheService.setCompleted(uri, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheIsOn &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists())) {
                                    activity.audioCacheService.setCompleted(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needRefresh = true;
                            }
                            // With auto-download on, queued records of cacheable, non-live tracks
                            // are queued again; otherwise a PLAYING or STREAMING record that is
                            // not the current track is reset to STOPPED.
                            if ((autoDownloadOn) && (cacheItem.state == CacheItem.CacheState.QUEUED)) {
                                if ((audioItem.isCacheable()) && (!audioItem.trackType.isLiveStream())) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((cacheItem.state == CacheItem.CacheState.PLAYING) ||
                                    (cacheItem.state == CacheItem.CacheState.STREAMING)) {
                                // Reset the cache state if not the current track
                                if ((!samePlaylist) || (!isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }
                        // Check for current track
                        if ((samePlaylist) && (isCurrentTrack)) {
                            // Set the current track cache state
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (playerService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            needRefresh = true;
                        }
                    }
                } else {
                    int iterations = currentPlaylist.size();
                    for (int i = 0; i < iterations; i++) {
                        if (isCancelled()) {
                            return needRefresh;
                        }
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            // Ensures that the cache file has not been released
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Same file checks as above, but a record in any state other than
                            // DOWNLOADED is skipped.
                            if (cacheItem.downloaded) {
                                // Nothing to do while the cache file still exists
                                if (cacheIsOn &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists())) {
                                    continue;
                                }
                                // If the cache item can't be found release the cache file
                                activity.audioCacheService.setCompleted(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheIsOn &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists())) {
                                    activity.audioCacheService.setCompleted(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needRefresh = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return needRefresh;
        }

        /**
         * Redraws the list only when the task was not cancelled, the recycler exists and at least
         * one record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            if (!isCancelled() && needRefresh && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
