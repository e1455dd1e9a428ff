/*
 * Plays a list of audio tracks and shows its state in a screen with a track list, play, pause,
 * previous and next buttons, a seek bar and shuffle and repeat toggles. The playlist is either
 * built at once from resource arrays or asked for from a playlist manager service, which answers
 * with LOADED, NOT_LOADED or EXPANDED broadcasts. The list is then handed to a bound playback
 * service, which is driven by start-service intents and reports back through local broadcasts that
 * update the views. A bound cache service and a background sync task keep each row's download and
 * playback state matched to the files on disk. Shuffle and repeat modes are stored in shared
 * preferences, and the context menu's ringtone actions pass through a settings-write and storage
 * permission flow before a ringtone service is started. onStart binds both services and registers
 * four receivers, and onStop undoes each of these.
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
import android.text.TextUtils;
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
 * Screen for one playlist. It is its own click listener for the control buttons, and the
 * PlaylistAdapter gets it as both the row click listener and the context menu listener, so row
 * taps reach onItemClick and long presses reach onCreateContextMenu.
 */
public class Audio621935 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The list of tracks; its adapter is created once in refreshListAdapter and afterwards only
     * gets new playlists.
     */
    protected RecyclerView recyclerView;

    /**
     * saveListPosition and restoreListPosition use it to keep the first fully visible row across
     * visits.
     */
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    /**
     * Copy of the text last given to setTrackTitleText, kept even when the title view is missing;
     * it is saved in instance state and compared with the no_track string to decide whether a
     * title may be replaced.
     */
    private String statusText;
    /**
     * Set from Playlist.isExpandable; when true the list comes from the playlist manager, is saved
     * in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and refreshListAdapter first has both a playlist and the service uses it
     * once to start track 0, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Remembers that refresh progress was asked for while the refresh menu item did not exist yet,
     * so onCreateOptionsMenu can show it later; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; when false the item is removed and
     * refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu; null while no menu exists, in which case
     * showRefreshAction defers its progress.
     */
    private MenuItem refreshMenuItem;
    private int toolbarColor;

    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask cacheLoader;

    /**
     * The running cache sync, if any; startCacheSync cancels it before starting a new one and
     * onStop cancels it, so one sync at a time writes to the cache records.
     */
    private CacheSyncTask syncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags decide which context menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Taken from the binder in onServiceConnected; most code checks it for null because the
     * binder's reference can yield nothing and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true only when the connection arrives, while bindRequested turns true as
     * soon as bindService is called; onStart checks both so it does not bind twice, and onStop
     * unbinds when either is set, which covers a bind whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the return value of bindService, so onStop only unbinds the cache service when the
     * bind was accepted.
     */
    private boolean cacheBound;

    /**
     * Defaults until applyToolbarColors sets them; primary tints the main controls and texts,
     * secondary tints the shuffle and repeat icons while they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Track whose info is being fetched; it is saved as a parcelable so the progress dialog can
     * start the fetch again after the activity is recreated.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch task; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch gave nothing; isNewHtml compares against it
     * so the same stream opens the dialog without fetching again. Volatile because fetch results
     * may arrive off the main thread.
     */
    volatile String lastHtml;

    /**
     * Passed to StationNames.getName to build the share text when no track text can be made.
     */
    int fallbackTitleId = -1;

    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the activity and the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The list this screen shows. When the playback service already holds a list with the same id,
     * this field is made to point at the service's instance so both share one current index.
     */
    private Playlist playlist;

    /**
     * Content of the track info dialog. It is filled by showTrackInfoDialog or by the metadata
     * listener in onPrepareDialog, read when the dialog is prepared, and saved and restored so the
     * dialog survives recreation.
     */
    int                     trackInfoScrollY;
    String                  trackInfoTitle;
    String                  trackInfoAlbum;
    String                  trackInfoArtist;
    String                  trackInfoYear;
    String                  trackInfoShoutcast;
    String                  trackInfoDescription;

    /**
     * True while the track info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean wasRetained;

    /**
     * Both are -1 when no sound request is waiting. pendingPermissionRequest holds the context
     * menu group (1 ringtone, 2 notification, 3 alarm), which is also the permission request code,
     * and pendingSoundType holds the playlist row the sound is taken from.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundType = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * A single Toast is reused so a new shuffle or repeat message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Visibility the blink runnable gives the current time view on its next run; it flips each
     * run.
     */
    private boolean blinkVisible = false;

    /**
     * Made on the thread that builds the activity, the main thread, so results from fetch tasks
     * are posted through it to touch views and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotationValue = -1;

    /**
     * Row to play on start, read from the launching intent's "AutoPlayTrack" extra only on a fresh
     * create; -1 means none, and it wins over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Ids for the activity's managed dialogs, built in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Connection to the playback service. On connect it reconciles the service's playlist with
     * this screen's and runs any pending auto play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, so the service is used
            // directly in this process instead of through messages.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Draws the controls from the service's state before the playlists are matched, so a
            // screen reopened on a playing list shows its position at once.
            updatePlaybackViews();

            // A service paused on this screen's list makes the current time blink, as the Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (null != blinker) {
                        blinker.start();
                    }
                }
            }

            // Three cases: the service has an empty list or none, and gets this one; or the
            // service already holds a list with the same id, and this screen adopts the service's
            // instance so both share the current index and the adapter shows it. A non-empty
            // service list with another id is left alone so other playback is not disturbed.
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist) {
                    int count = servicePlaylist.size();
                    if (count == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // Auto play may start only when the service is stopped, or is paused on another
                // list; for example, a service paused on this same list keeps its paused track
                // instead of jumping to the requested row.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // A track from the launching intent wins over the plain pending auto play; both
                // are cleared whether or not playback started, so each launch gets one attempt.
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

            // Icons are redrawn because the current modes can now fall back to the service's
            // modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the service reference is kept until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Connection to the cache service. On connect it chooses the cache file, merges this screen's
     * own cache file into it, gives the service to the adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName aName, IBinder aBinder) {
            ServiceBinder binder = (ServiceBinder) aBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // selectFile is called before loadAndMerge so the records read from the activity's
            // file are merged into the chosen file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621935_cache.dat");

            // the rows show the tracks' cache state
            if ((null != recyclerView) && (null != recyclerView.getAdapter())) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            // Checks the merged records against the files on disk and the playback state.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName aName) {
            // Dropping the reference makes the sync task and the context menu actions take their
            // paths for a missing cache service.
            cacheService = null;
            cacheLoader = null;
        }
    };

    /**
     * Runnable run by the blink timer while playback is paused; each run shows or hides the
     * current time. startBlinking stops the timer and leaves the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (null != currentTimeView) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped only when the view exists, so the first run after the view appears hides
                // it.
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Moves the seek bar and current time once a second: it re-posts itself on the seek bar after
     * 1000 ms only while the service is playing, so a pause or stop ends the loop by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service shows as "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the control buttons by view id; every service command is sent as a start-service
     * intent built from the service's own action strings and class.
     */
    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    // The service gets this screen's list before PLAY, so pressing play on this
                    // screen takes over a service that was playing another list; the intent
                    // carries the list's current row, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, Audio621935.this, audioService.getClass());
                    i.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                            null == playlist ? 0 : playlist.getCurrentIndex());
                    i.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent i = new Intent(audioService.getPauseAction(), null, Audio621935.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio621935.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list the service moves to the previous track;
                // otherwise only the list's current row moves back and the rows are redrawn, with
                // no playback started.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, Audio621935.this,
                            audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio621935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service skips while it plays this list, otherwise
                // the local current row advances with a MANUAL trigger.
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, Audio621935.this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio621935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                Playlist.ShuffleMode currentMode = currentShuffleMode();

                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = currentRepeatMode();

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rows report a negative position when no row applies; those taps are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Track info is only offered when the row has an item, and the ringtone entry needs phone
     * hardware.
     */
    @Override
    public void onCreateContextMenu(ContextMenu ctxMenu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                ctxMenu.setHeaderTitle(item.title);
                ctxMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                ctxMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                ctxMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                ctxMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                ctxMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                ctxMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
     * milliseconds; the answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes this screen expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent iExpand = new Intent("com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.action.LOAD", null,
                Audio621935.this, Audio621935_PlaylistManager.class);
        iExpand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621935_playlist.json");
        iExpand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(iExpand);
    }

    /**
     * Reachability of the parent screen is decided by the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * Used on API 23 and later when the app may not change system settings. It records the
     * request, asks the user, and on OK opens the system's write-settings screen for this package
     * with request code 50; onActivityResult then resumes the request. Negative, other buttons and
     * cancel clear the pending values.
     */
    private void requestWriteSettingsThenSetAs(int requestCode, int which) {
        pendingPermissionRequest = requestCode;
        pendingSoundType = which;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 (M) writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Needs storage permission before setting a sound. Without it, a rationale dialog is shown
     * first when the system asks for one, else the permission is requested at once with the group
     * as request code, and onRequestPermissionsResult finishes the job. With it, group 1, 2 or 3
     * picks the ringtone, notification or alarm type and the pending values are cleared.
     */
    private void setAsWithPermission(int requestCode, int which) {
        pendingPermissionRequest = requestCode;
        pendingSoundType = which;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingSoundType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds the group set
                                        // above, so the permission result arrives with codes 1 to
                                        // 3.
                                        ActivityCompat.requestPermissions(Audio621935.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(which, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(which, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; cancel by
     * back or outside tap goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio621935.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Receives the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED broadcasts,
     * registered in onStart.
     */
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

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // Cancelling the old task makes its loop stop early and its result get dropped, so only
        // the newest sync redraws the list.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        // The task reads this screen's playlist and services through this field, so it is set
        // before execute.
        syncTask.audio = this;
        syncTask.execute();
    }

    /**
     * Receives the playback service's broadcasts. Each one is ignored unless the service plays a
     * list with this screen's id, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the state extra is missing or not one of the enum's
                    // names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        case Stopped:
                            // onStop drops the seek bar reference, so it is looked up again here.
                            if (null == seekBar) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }

                            // On stop the time resets, play shows and the time stops blinking; the
                            // title is blanked unless it already shows the no_track text.
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            startBlinking();

                            if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        // Preparing shows the service's now playing text and the pause button at
                        // once, with the position at zero.
                        case Preparing:
                            if (null != audioService) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            startBlinking();

                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // updatePlaybackViews sets the duration and position and restarts the
                            // once-a-second updater.
                            updatePlaybackViews();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;

                        case Paused:
                            // Paused shows play and starts the blinking time.
                            updatePlayPauseButtons(false);

                            if (null != blinker) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so each row's playing mark follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != seekBar) {
                        int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);

                        // The seek bar and time text follow the position the service reports.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string. A non-empty text while the
                    // service is stopped and the title shows something other than no_track becomes
                    // "", which clears the title.
                    String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                    if (TextUtils.isEmpty(text)) {
                        text = getString(R.string.no_track);
                    } else if (null != audioService &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            null != statusText && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitleText(text);
                } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title with the error message.
                    String msg = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");

                    if (null != msg) {
                        setTrackTitleText(msg);
                    }
                }
            }
        }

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
     * Receives the playlist manager's broadcasts, registered in onStart. A loaded or expanded list
     * replaces this screen's list and is passed to the service; a failed load starts an expansion
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // wasPlaying turns false when there is no service or the service holds a list with
            // another id; && binds tighter than ||, so a service holding no list leaves it true.
            // In the true case the service is known to be non-null below.
            boolean wasPlaying = true;
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (null == audioService || null != audioService.getPlaylist()
                        && !audioService.getPlaylist().hasSameId(playlist)) {
                    wasPlaying = false;
                }
                // The modes are read before the list is replaced, then copied onto the new list so
                // the stored shuffle and repeat choices survive the reload.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager leaves the finished list in a static slot and the broadcast only
                // signals that it is ready.
                Playlist newList = Audio621935_PlaylistManager.getLoadedPlaylist();

                if (null != newList) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state over to the new list when both
                    // lists share an id.
                    syncWithServicePlaylist(playlist);

                    refreshListAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    // The loaded list is saved again right away, now with the current modes.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackViews();

                    // As on connect, a service paused on this list makes the time blink.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (null != blinker) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was saved, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as for a loaded list, except no save here: the expand request asked
                // the manager to save after expanding.
                if (null == audioService || null != audioService.getPlaylist()
                        && !audioService.getPlaylist().hasSameId(playlist)) {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newList = Audio621935_PlaylistManager.getLoadedPlaylist();

                if (null != newList) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshListAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Refresh progress ends whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, ending refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    // Hands the new list to the service, carrying over the current track when both lists match.
    private void syncWithServicePlaylist(Playlist newList) {
        // Nothing happens without a service or a list. A service that holds no list gets the new
        // one directly, without any index carry-over.
        if (null != audioService && null != newList) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (null != oldPlaylist) {
                // Comparison results may be cached; clearing first makes the isSameInstance and
                // hasSameId checks below see the lists as they are now.
                Playlist.verify();

                // isEqualTo compares with the field, which the callers have just set to newList.
                // Equal lists keep their index. Unequal lists with other ids make the method
                // return, leaving the service on its own list.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.hasSameId(newList)) {
                        return;
                    }

                    // The old list's index is kept when its item there is the one the service
                    // plays. Otherwise the service's current item is looked up in the new list,
                    // first as an item and then by uri. Example: the service plays uri X, the old
                    // index is -1, X is row 5 of the new list, so the new list's current row
                    // becomes 5; if X is in neither lookup the position is -1 and the index is
                    // left as is.
                    int position = oldPlaylist.getCurrentIndex();

                    if (position == -1 || !AudioItem.areSame(oldPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (null != item) {
                            position = newList.indexOf(item);

                            if (position == -1) {
                                position = newList.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (newList.isValidIndex(position)) {
                        newList.setCurrentIndex(position);
                    }
                }

                // The new list takes the service's playback state so rows can show it.
                newList.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    /**
     * Asks the playlist manager to build the list from the file, title, description and type
     * resource arrays and to save it afterwards; the result comes as PLAYLIST_EXPANDED and refresh
     * progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent iExpand = new Intent("com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621935_PlaylistManager.class);

        // The list built from the template name, source, current modes and this activity's class
        // name is published in the manager's static slot before the request starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio621935.this);

        expander.templateName = "Audio621935/playlist_6";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();

        expander.activityClassName = Audio621935.this.getClass().getName();

        Audio621935_PlaylistManager.setLoadedPlaylist(expander.build());

        iExpand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621935_track_files);

        iExpand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621935_track_titles);

        iExpand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621935_track_descriptions);

        iExpand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621935_track_types);

        iExpand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621935_playlist.json");

        iExpand.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(iExpand);

        showRefreshAction();
    }

    /**
     * Puts the current list into the list view: the adapter is created once and later only gets
     * the new list. The adapter then gets the cache service, a sync starts, the saved scroll
     * position is restored, and finally the one-shot auto play runs as in onServiceConnected.
     */
    private void refreshListAdapter() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            // The activity is passed three times: as context, as row click listener and as context
            // menu listener.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio621935);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();

        restoreListPosition();

        if (null != playlist && null != audioService) {
            // The auto play runs only once both the list and the service exist; with either
            // missing it waits for the other path to try.
            if (autoPlayTrack >= 0) {
                // wasPlaying here means the service holds a list with this screen's id; auto play
                // is allowed when the service is stopped, or is paused on another list.
                boolean wasPlaying = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !wasPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean wasPlaying = playlist.hasSameId(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !wasPlaying)) {
                    playTrack(0);
                }
            }

            // Reached after either auto play attempt, so the pending flag is used once.
            autoPlayPending = false;
        }
    }

    /**
     * Without a TelephonyManager the device is assumed to have a phone; PHONE_TYPE_NONE means no
     * phone radio, which blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (null != telephonyManager) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * which is a playlist row. Checks run in order: external storage mounted, a playlist exists,
     * the row holds an item, the item is not a live stream, and a ringtone also needs phone
     * hardware. Each failure shows a toast; otherwise the ringtone service gets the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int which, int type) {
        Intent intent;

        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;

                if (playlist.isValidIndex(which)) {
                    item = playlist.getItem(which);
                }

                if (null != item) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio621935.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio621935.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(Audio621935.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio621935.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio621935.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio621935.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to names for messages; any other type throws. Callers
     * here pass only those three types.
     */
    private String getSoundTypeName(int type) {
        String result = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return result;
    }

    /**
     * Makes the row current, then plays it only when the adapter has an item there and the service
     * exists. The service gets this list, auto resume is turned off, and a PLAY intent with the
     * row is started.
     */
    private void playTrack(int trackIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent i = new Intent(audioService.getPlayAction(), null, Audio621935.this, audioService.getClass());
            i.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
            startService(i);

            // Dropping the title view makes updatePlaybackViews take the service's now playing
            // text instead of keeping the old title.
            trackTitleView = null;

            // Not yet bound: the same PLAY intent is used to bind, and the views refresh when the
            // connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackViews();
            }
        }
    }

    /**
     * Called with the result of a metadata fetch, possibly off the main thread, so all view and
     * dialog work is posted to the handler. It removes the progress dialog, fills the dialog
     * fields and opens the track info dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

                    // A result counts as data only when it is not null and not identical to
                    // StreamMetadata.empty(); the comparison is by reference.
                    if (null != result && result != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title the dialog title is the track title, a blank line and
                        // the song title, for example "Radio", "", "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder info = new StringBuilder();
                        // The server block has five lines: online or offline status (status 0
                        // means offline), current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        info.append(getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        info.append(lineSeparator);

                        info.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        info.append(lineSeparator);

                        info.append(getString(R.string.metadata_peak_listeners,
                                result.peakListeners));
                        info.append(lineSeparator);

                        info.append(getString(R.string.metadata_max_listeners,
                                result.maxListeners));
                        info.append(lineSeparator);

                        info.append(getString(R.string.metadata_bitrate,
                                result.bitrate));

                        trackInfoShoutcast = info.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These fields are reset so a previous track's artist, album and year do not
                    // show for this one.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that gave no data has its uri remembered, so the next request
                    // for it skips the fetch and opens the dialog directly.
                    if (item.trackType.isLiveStream() && (result == null || result == StreamMetadata.empty())) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Builds share text. For example title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". A shareable uri is appended after a space. With no title the uri alone is used. A
     * non-empty result is wrapped in the listening_to string, and an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String itemTitle = item.title;

            if (null != itemTitle && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String itemString = itemTitle;
                String itemInfo = "";

                // The parenthesis lists the present parts in the order artist, album, year, joined
                // by ", ": artist and album only gives "A, Al", year only gives "1999". Without
                // any part no parenthesis is added.
                if (hasArtist || hasAlbum || hasYear) {
                    if (hasArtist) {
                        itemInfo += artist;

                        if (hasAlbum) {
                            itemInfo += ", " + album;
                        }

                        if (hasYear) {
                            itemInfo += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            itemInfo += album;

                            if (hasYear) {
                                itemInfo += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                itemInfo += year;
                            }
                        }
                    }

                    itemString += " (" + itemInfo + ")";
                }

                // Only remote items add their uri, since a local path is not useful to share.
                if (item.isRemote()) {
                    String url = item.uri;

                    if (itemString.length() > 0) {
                        itemString += " ";
                    }

                    itemString += url;
                }

                result = itemString;
            } else if (null != item.uri && item.uri.length() > 0) {
                result = item.uri;
            }
        }

        // For example "Song (A)" becomes the listening_to string formatted with that text.
        result = result.length() > 0 ? getString(R.string.listening_to, result) : "";

        return result;
    }

    /**
     * True for a non-null uri that differs from the last stream remembered without data; null
     * gives false.
     */
    private boolean isNewHtml(String html) {
        return (null != html && !(html.equals(lastHtml)));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The screen title string is used as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621935_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The layout supplies the list, the music controls stub and the ad container used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ads are set up again in the content ad layout after the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.setupAds(Audio621935.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Whether the named cache file exists on disk.
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Background check of the cache records for every row of the list. doInBackground runs off the
     * main thread, writes corrections through the cache service and returns whether anything
     * changed; onPostExecute then redraws the rows. The audio field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio621935 audio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object aResult) {
            Boolean result = (Boolean) aResult;

            // A cancelled task never redraws, even if it changed records before it stopped.
            if (!isCancelled() && result) {
                if (audio.recyclerView != null) {
                    final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object[] aParams) {
            boolean result = false;

            // The list reference is read once so a list replaced during the loop does not mix two
            // lists.
            Playlist currentPlaylist = audio.playlist;
            // Without a list or a bound cache service nothing is checked and false is returned.
            if (currentPlaylist != null && audio.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isDownloaderEnabled();
                boolean invalidate = false;

                // With the playback service the loop also re-queues waiting downloads, resets
                // stale playing states and writes the now playing state; without it only the
                // download flags are checked.
                AudioService playerService = audio.audioService;
                if (playerService != null) {
                    boolean wasPlaying = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // When the service plays another list, the placeholder from AudioItem.empty()
                    // is compared with each row instead of the service's item.
                    AudioItem currentItem = wasPlaying ?
                            playerService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count; i++) {
                        // Checked before each row, so cancelling from startCacheSync or onStop
                        // ends the loop at the next row.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);

                        if (null != item) {
                            String sourceUri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (audio.cacheService.containsItem(sourceUri)) {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(sourceUri);

                                // The two checks correct records in both directions: a record
                                // marked downloaded whose file is gone or whose cache is off loses
                                // the mark, and a DOWNLOADED state with its file present gains the
                                // completed mark, or drops to NONE without the file.
                                if (cacheItem.downloaded) {
                                    // Marked as downloaded, but the cache is off or the file is gone.
                                    if (!(cacheEnabled && audio.hasCachedFile(cacheItem.fileName))) {
                                        audio.cacheService.setCompleted(sourceUri, false);
                                        invalidate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && audio.hasCachedFile(cacheItem.fileName)) {
                                        // The file is there, so mark the download as completed.
                                        audio.cacheService.setCompleted(sourceUri, true);
                                    } else {
                                        // The cache file really isn't there.
                                        audio.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }

                                    invalidate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Waiting downloads are queued again only when the downloader is
                                // enabled and the item is cacheable and not a live stream.
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !(item.trackType.isLiveStream())) {
                                        audio.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!(wasPlaying && isCurrent)) {
                                        // Only the current track can be playing or streaming.
                                        audio.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                        invalidate = true;
                                    }
                                }
                            }

                            // The now playing row's state follows the service: playing a stream
                            // gives STREAMING, playing otherwise PLAYING, paused PAUSED; any other
                            // service state writes nothing.
                            if (wasPlaying && isCurrent) {
                                // This is the Now Playing item.
                                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (playerService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                if (cacheState != CacheItem.CacheState.NONE) {
                                    audio.cacheService.setStatus(sourceUri, cacheState);
                                    invalidate = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);

                        if (null != item) {
                            String sourceUri = item.uri;

                            if (audio.cacheService.containsItem(sourceUri)) {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(sourceUri);

                                if (cacheItem.downloaded) {
                                    // Marked as downloaded, but the cache is off or the file is gone.
                                    if (!(cacheEnabled && audio.hasCachedFile(cacheItem.fileName))) {
                                        audio.cacheService.setCompleted(sourceUri, false);
                                        invalidate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && audio.hasCachedFile(cacheItem.fileName)) {
                                        // The file is there, so mark the download as completed.
                                        audio.cacheService.setCompleted(sourceUri, true);
                                    } else {
                                        // The cache file really isn't there.
                                        audio.cacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }

                                    invalidate = true;
                                }
                            }
                        }
                    }
                }

                // True when any record was changed, which makes onPostExecute redraw the list.
                result = invalidate;
            } else {
                if (null != audio.playlist) {
                    AudioCacheService cacheService = audio.cacheService;
                }
            }

            return result;
        }
    }

    /**
     * The window color is not handled by this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no text color was given: the toolbar theme's control color is used. Secondary is the
     * toolbar theme's inactive variant of primary, or equal to primary without a toolbar theme.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context toolbarContext = ColorInfo.getThemedContext(this, theme);
                int logoonBackground = ColorInfo.getControlColor(toolbarContext);

                textColor = logoonBackground;
                primaryColor = logoonBackground;
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;

        // The theme is looked up again because secondary is derived from the final primary,
        // including a primary given by the caller.
        int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context toolbarContext = ColorInfo.getThemedContext(this, theme);
            int logo = ColorInfo.getInactiveColor(toolbarContext, primaryColor);

            secondaryColor = logo;
        }

        // Primary colors the play, pause, previous and next buttons and the title and time texts;
        // the shuffle and repeat icons take secondary until updateShuffleIcon or updateRepeatIcon
        // recolors them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playTitle = (TextView) findViewById(R.id.track_title);
        if (playTitle != null) {
            playTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (null != currentTime) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView backward = (ImageView) findViewById(R.id.prev);
        if (null != backward) {
            backward.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView forward = (ImageView) findViewById(R.id.next);
        if (null != forward) {
            forward.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (null != totalTime) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * The parent screens' class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls, restores saved state, decides how the playlist is obtained, and sets
     * the music volume stream, ads and toolbar colors. Binding the services and registering
     * receivers happen later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621935_activity_title);

        // The controls layout is inflated into the stub; with NO_ID as inflated id, the inflated
        // view keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button reports to onClick.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (null != buttonPrev) {
            buttonPrev.setOnClickListener(this);
        }

        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (null != buttonNext) {
            buttonNext.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != indicatorShuffle) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != indicatorRepeat) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row content changes do not change the list's size, so the list skips a layout pass for
        // them.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needLoad = false;

        if (null != savedInstanceState) {
            // needLoad marks saved dialog work, either an open info dialog or a fetch in progress;
            // it turns off the playlist age limit below.
            needLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needLoad;

            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                needLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                // The saved title is shown at once, before the service connects.
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (null != intent) {
            // The auto play row is read only on a fresh create, so a rotation does not play it
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification returns to running playback, so it never starts track 0.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayPending = true;
        } else {
            autoPlayPending = false;
        }

        // When the manager is not already loading: an expandable list is loaded through the
        // manager, otherwise the list is built at once from the resource arrays and shown.
        if (!Audio621935_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621935_track_types,
                    R.array.Audio621935_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxTimeMillis = 0;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms, a saved list up to one day old; with dialog
                // state to restore the age passed is 0.
                if (!showingTrackInfo && !needLoad) {
                    // 24 hours
                    maxTimeMillis = 1000 * 60 * 60 * 24;
                }

                loadPlaylist(maxTimeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio621935/playlist_6";

                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio621935_track_files,
                        R.array.Audio621935_track_titles,
                        R.array.Audio621935_track_descriptions,
                        R.array.Audio621935_track_types);
                loaded.source = Playlist.Source.AUTOMATIC;
                loaded.shuffleMode = currentShuffleMode();
                loaded.repeatMode = currentRepeatMode();
                loaded.activityClassName = this.getClass().getName();

                playlist = loaded.build();

                refreshListAdapter();
            }
        } else {
            // A load is already running and its broadcast will arrive; a fresh create only works
            // out whether the refresh item is needed, and a running expansion shows progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621935_track_types,
                        R.array.Audio621935_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio621935_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display rotation monitoring
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 asks for the toolbar theme's colors.
        applyToolbarColors(-1);
    }

    /**
     * Builds the activity's managed dialogs. The progress dialog cancels the running fetch when
     * the user cancels it; the track info dialog keeps its inflated view in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // A cancel with no fetch running leaves the dialog to close by itself.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (null != infoTask) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel mark the dialog closed so it is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. The info dialog is filled from the trackInfo
     * fields; the progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section, artist, album, year, server data and description, shows
                // its heading, line and text only when its value is non-empty; otherwise all three
                // are hidden.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != titleText) {
                        if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (null != artistText) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (null != artistText) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (null != albumText) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (null != albumText) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (null != yearText) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (null != yearText) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcastText) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (null != shoutcastText) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != descHeading) {
                            descHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != descLine) {
                            descLine.setVisibility(View.VISIBLE);
                        }

                        if (null != descText) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog is laid out;
                                // scrolling before layout would have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                            // Returning here skips only the break, with the same result.
                            return;
                        }
                    } else {
                        if (null != descHeading) {
                            descHeading.setVisibility(View.GONE);
                        }

                        if (null != descLine) {
                            descLine.setVisibility(View.GONE);
                        }

                        if (null != descText) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS_GETTING_TRACK_INFO:
            {
                // The fetch chosen depends on the item: a live stream uses ShoutcastInfoTask, an
                // asset uses AssetInfoTask, and anything else uses StreamInfoTask. Without an item
                // the progress dialog is just removed.
                final AudioItem item = pendingItem;

                if (null != item) {
                    if (item.trackType.isLiveStream()) {
                        // A stream already remembered as giving no data opens the dialog with the
                        // empty result at once, without a fetch.
                        if (isNewHtml(item.uri)) {
                            // Fetch the stream's server metadata.
                            pendingItem = item;

                            ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata info) {
                                    showTrackInfoDialog(item, info);
                                }
                            });

                            infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfoDialog(item, StreamMetadata.empty());
                        return;
                    }

                    pendingItem = item;
                    // Shared by the asset and stream fetches: it clears the task, then on the main
                    // thread removes the progress dialog, fills the fields from the tags and opens
                    // the info dialog.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoUpdated(final StreamMetadata info) {
                            infoTask = null;
                            pendingItem = null;

                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

                                        // A file without a title tag keeps the playlist's title.
                                        trackInfoTitle = (null != info.title && info.title.length() > 0)
                                                ? info.title : item.title;
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        // Fetch metadata for this local asset file.

                        final AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String fileName = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder, for example folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or missing
                            // folder leaves the uri as is.
                            if (null != playlistFolder && !"".equals(playlistFolder)) {
                                fileName = playlistFolder + "/" + fileName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{fd});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    StreamInfoTask loader = new StreamInfoTask(listener);

                    infoTask = loader;

                    loader.execute(new String[]{item.uri});
                } else {
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * The share item is shown in the toolbar when there is room, or removed when share is off. The
     * refresh item is kept only when needed, and progress asked for before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, aMenu);

        MenuItem shareItem;

        if (shareMenuEnabled) {
            shareItem = aMenu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            aMenu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = aMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            aMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, aMenu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu) {
        // Checks the submenu item that matches the current shuffle mode, and below the one that
        // matches the repeat mode; repeat defaults to the off item.
        MenuItem shuffle = aMenu.findItem(R.id.shuffle_mode);
        if (null != shuffle) {
            SubMenu subMenu = shuffle.getSubMenu();

            if (null != subMenu) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                MenuItem item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = aMenu.findItem(R.id.repeat_mode);
        if (null != repeat) {
            SubMenu subMenu = repeat.getSubMenu();

            if (null != subMenu) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = subMenu.findItem(resId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(aMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means handled here; false passes the item to the superclass, which happens for the
        // shuffle items after the mode has been set and for repeat items without a playlist.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (null != audioService) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio621935.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                String text = "";

                // A prepared service gives the share text: its now playing text unless that is
                // no_track, followed by the uri when the item is remote. Without it the list's
                // current item is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += nowPlaying.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With no text from the service or the list, the share names the fallback station.
                if (text.length() == 0) {
                    String title = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));

                    text = title;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                break;

            case R.id.refresh: {
                // The scroll position is saved before the rebuild so refreshListAdapter can
                // restore it when the new list arrives.
                saveListPosition();

                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(Audio621935.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            break;

            default:
                result = false;
        }

        return result ? result : super.onOptionsItemSelected(item);
    }

    /**
     * The list to save goes into the manager's static slot before the SAVE request starts, since
     * the intent only names the file.
     */
    private void savePlaylist() {
        Intent iSave = new Intent("com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.action.SAVE", null,
                Audio621935.this, Audio621935_PlaylistManager.class);
        iSave.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621935_playlist.json");

        Audio621935_PlaylistManager.setLoadedPlaylist(playlist);

        startService(iSave);
    }

    /**
     * Ringtone files are written to external storage, so sounds can only be set while it is
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row and the group id the action; onCreateContextMenu
        // adds groups 1 to 4 and 6 with the row as id.
        int position = item.getItemId();

        if (position != -1) {
            AudioItem audioItem;

            switch (item.getGroupId()) {
                // Each sound action first checks the settings-write permission, then storage
                // permission; group numbers double as the permission request codes.
                case 1:
                    // Set as Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(1, position);
                        } else {
                            requestWriteSettingsThenSetAs(1, position);
                        }
                    }
                    break;

                case 2:
                    // Notification Ringtone
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, position);
                        } else {
                            requestWriteSettingsThenSetAs(2, position);
                        }
                    }
                    break;

                case 3:
                    // Alarm Ringtone
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, position);
                        } else {
                            requestWriteSettingsThenSetAs(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        // Share text is built for the chosen row, with the station name as
                        // fallback when the row gives no text.
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                String text = buildNowPlayingText(selected);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.getName(this, fallbackTitleId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio621935.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio621935.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    // Show track info
                    if (null != playlist) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // The item is stored first, since preparing the progress dialog starts
                            // the fetch for it.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Download and play

                    if (null != playlist) {
                        audioItem = playlist.getItem(position);

                        if (null != audioItem) {
                            // Download and play: the PLAY intent for the service carries the row,
                            // player type, playlist id, manager prefix and title, plus a pending
                            // LOAD intent for this screen's playlist file, and it runs when the
                            // download finishes.
                            if (audioItem.isCacheable() && !(audioItem.trackType.isLiveStream())) {
                                int requestCode = RequestCodes.next();
                                Playlist pl = playlist;
                                String title = audioItem.title;

                                Intent iPlayAfterDownload = new Intent(
                                        "com.mivorio.dev731714.app796868.audio.action.PLAY", null,
                                        Audio621935.this, AudioService.class);
                                iPlayAfterDownload.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                                        position);
                                iPlayAfterDownload.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                                if (null != pl) {
                                    iPlayAfterDownload.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
                                            pl.id);
                                }

                                iPlayAfterDownload.putExtra(
                                        "com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio621935_PlaylistManager.getPrefix());

                                if (null != title && !(title.isEmpty())) {
                                    iPlayAfterDownload.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio621935_PlaylistManager.createLoadIntent(
                                        Audio621935.this, "Audio621935_playlist.json");
                                PendingIntent pendingLoad = PendingIntent.getService(Audio621935.this, RequestCodes.next(),
                                        loadIntent, 0);

                                iPlayAfterDownload.putExtra(
                                        "com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                                PendingIntent pending = PendingIntent.getService(
                                        Audio621935.this, requestCode, iPlayAfterDownload, 0);

                                if (null != pending) {
                                    // A bound cache service starts the download itself; otherwise
                                    // the cache service is started with a DOWNLOAD intent carrying
                                    // the uri and the autoplay intent.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pending);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
                                                pending);
                                        startService(intent);
                                    }

                                    getAudioEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    // Unable to create the PendingIntent
                                    Toast.makeText(Audio621935.this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    // Download

                    if (null != playlist) {
                        audioItem = playlist.getItem(position);

                        if (null != audioItem) {
                            // Download only, for cacheable items that are not live streams: queued
                            // in the bound service, or requested with autoplay off when the
                            // service is not bound.
                            if (audioItem.isCacheable() && !(audioItem.trackType.isLiveStream())) {
                                if (cacheService == null) {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel Download

                    if (null != playlist && null != cacheService) {
                        audioItem = playlist.getItem(position);

                        if (null != audioItem) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play
                    playTrack(position);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause

                    if (null != audioService &&
                            null != playlist &&
                            playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio621935.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop

                    if (null != audioService &&
                            null != playlist &&
                            playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio621935.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Clear progress

                    boolean update = false;

                    // Clearing progress on the playing row also seeks to 0. Other rows only reset
                    // their stored position, which needs the bound cache service. Rows are redrawn
                    // when anything changed.
                    if (null != audioService && null != playlist) {
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (null != cacheService) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }

                            update = true;
                        } else if (null != cacheService) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete Download

                    if (null != playlist) {
                        audioItem = playlist.getItem(position);

                        if (null != audioItem) {
                            if (cacheService == null) {
                                // The service is not running; start it just to delete the file.

                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Any handled group returns true; a position of -1 or an unknown group goes to the
            // superclass.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * True when the service holds a list with this screen's id, whatever instance it is.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If writing is now allowed the
        // stored request is resumed through the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingSoundType != -1) {
                    setAsWithPermission(pendingPermissionRequest, pendingSoundType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group and pendingSoundType the row; a grant sets the
        // matching sound. The pending values are cleared in every case, denied or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, a status of EXPANDED builds it again and a status of SAVED
        // reloads it with a one day (86,400,000 ms) age limit.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio621935_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Saved so the live stream without data stays remembered after recreation.
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the open dialog; when the dialog is closed no offset is
        // saved and restore uses 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (null != scrollView) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is stored while the list is still laid out.
        saveListPosition();

        wasRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Binds both services, registers the four receivers, and draws the controls. Each step
        // checks for an existing binding or receiver, so a second onStart without onStop adds
        // nothing.
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);

        // The bind intent uses the START action with player type 0; the connection answers in
        // onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the cache service
        if (!cacheBound) {
            // The returned value is kept, so a refused bind is not unbound in onStop.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, text, position, track and error broadcasts all go to one receiver.
        if (null == audioServiceReceiver) {
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            statusFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            statusFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            statusFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev731714.app796868.Audio621935.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        if (null == audioCacheServiceReceiver) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Draws from the known state at once; the connection and broadcasts update it later.
        updatePlaybackViews();
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves the expandable list unless a save is running, stops the sync,
        // unbinds both services and unregisters every receiver.
        super.onStop();

        if (playlistExpandable && !(Audio621935_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // bindRequested also covers a bind whose connection has not arrived, so that bind is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (null != audioCacheServiceReceiver) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The views are looked up again when next needed; clearing trackTitleView also lets
        // updatePlaybackViews replace the title on return.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A fetch still running when the activity is destroyed is cancelled so its result does not
        // open a dialog.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        // Stops the blink runnable from running after the activity is gone.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch; the controls keep their background then, but their colors are still
        // applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own private file, separate from the modes file used by
        // getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (null != prefs) {
            int position = prefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                // Defaults to row 0 when nothing is stored.
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (null != layoutManager) {
            // NO_POSITION, for example an empty list, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);

                    // The list's player state and current row are stored with the scroll position.
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the value is on disk before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The named file holds REPEAT_MODE and PLAYLIST_MODE for this screen.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            // OFF when nothing is stored; valueOf throws for a stored name that is not a
            // RepeatMode constant.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        return result;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            // SEQUENTIAL when nothing is stored; valueOf throws for a stored name that is not a
            // ShuffleMode constant.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        return result;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Order of sources: the stored value, then the playlist's mode, then the service's mode,
        // then SEQUENTIAL.
        Playlist.ShuffleMode mode = savedShuffleMode();

        if (mode == null) {
            if (null != playlist) {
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
     * Sets the mode on this screen's list and the service's list, shuffles each when turning
     * shuffle on, redraws the icon, stores the mode and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds this same list instance, it was already shuffled above;
                // shuffling twice is skipped.
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imageButton) {
            int color = 0;

            // Off shows the shuffle icon in the secondary color and on shows it in the primary
            // color.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // Same order of sources as the shuffle mode, ending with OFF.
        Playlist.RepeatMode mode = savedRepeatMode();

        if (mode == null) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != imageView) {
            int color = 0;

            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
            // told apart by secondary and primary color.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the list, redraws the icon, stores the mode and shows the
     * message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Shows progress on the refresh item, or defers it until the menu exists.
    private void showRefreshAction() {
        boolean pending;

        // Expanding the refresh item's action view shows its progress; without the item,
        // startProgressWhenReady keeps the request for onCreateOptionsMenu.
        if (null != refreshMenuItem) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Collapses the progress view if the item exists and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Stops the blink and leaves the current time visible; with no time view nothing changes.
     */
    private void startBlinking() {
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the seek bar, times, title and buttons from the service. Without a service on this
     * list everything resets to zero and no_track; with one, a prepared track sets the duration,
     * position and title and restarts the progress updater while playing.
     */
    private void updatePlaybackViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (null != seekBar) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was dropped, no title is known, or
                    // it shows no_track, so an error or status text stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows zero; a duration of -1 shows "0:00" as total.
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int totalPosition = audioService.getDuration();
                    String totalTime;
                    if (totalPosition != -1) {
                        totalTime = TimeFormatter.format(totalPosition);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek only while the service plays this list; the time text follows
                // the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button is shown only when asked for and the service plays this list; otherwise the
     * play button is shown.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean reallyShowPause = showPause && isPlayingCurrentPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (null != playButton) {
            if (reallyShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            if (reallyShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is stored even when the view cannot be found, so later checks and the saved state
     * see it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up on first use and kept until the activity is rebuilt.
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
     * Looked up on first use like the current time view.
     */
    private void setTotalTimeText(String text) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }
}
