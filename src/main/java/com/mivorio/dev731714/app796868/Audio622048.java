/*
 * Shows a playlist of audio tracks with transport controls, playing them through a bound
 * AudioService and showing each track's download state from a bound AudioCacheService. onCreate
 * either builds the playlist straight from string-array resources or asks
 * Audio622048_PlaylistManager to load or expand it. The manager's answer arrives as a local
 * broadcast that replaces `playlist`, hands it to the player service and calls refreshList.
 * onStart binds both services and registers four receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them. Shuffle and repeat modes are kept in a private
 * preferences file and pushed to both the activity's and the service's playlist. Ringtone actions
 * from a row's context menu pass through write-settings and storage-permission steps, carried
 * between callbacks by pendingRequestCode and pendingTrackOption.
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
import android.text.format.DateUtils;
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

import com.mivorio.dev731714.app796868.CacheItem.CacheState;
import com.mivorio.dev731714.app796868.Playlist.AdvanceTrigger;
import com.mivorio.dev731714.app796868.Playlist.Source;
import com.mivorio.dev731714.app796868.Playlist.RepeatMode;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own transport buttons in onClick, and row taps and row context menus through the two
 * PlaylistAdapter callbacks. Each row menu item's id holds the track position and its group id
 * picks the action.
 */
@SuppressWarnings("deprecation")
public class Audio622048 
        extends MivorioActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the private preferences file holding the shuffle and repeat modes. List position and
     * player state go instead to the activity's default preferences through getPreferences.
     */
    private static final String PREFS_FILE = "com.mivorio.dev731714.app796868.AudioActivity";
    /**
     * Key for the shuffle mode, stored as ShuffleMode.name() and read back with
     * ShuffleMode.valueOf, so a stored value that is not a constant name makes loadShufflePref
     * throw IllegalArgumentException.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the repeat mode, stored and read back the same way as PLAYLIST_MODE, through
     * RepeatMode.name() and RepeatMode.valueOf.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * fixed argument "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabledByDefault = true;

    /**
     * Passed to StationNames.getName to build the fallback share text when neither the service nor
     * the playlist yields any track text.
     */
    int listIconId = -1;

    /**
     * Request code of the ringtone action in progress (1 ringtone, 2 notification sound, 3 alarm
     * sound), or -1 when none is pending. It is kept across the trip to the system settings screen
     * so onActivityResult can resume the same action.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track the pending ringtone action applies to, or -1. The permission
     * callbacks receive only a request code, so the track is looked up here.
     */
    private int pendingTrackOption = -1;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the toast on screen
	 * instead of queueing another one.
	 */
	private Toast toast = null;
    /**
     * Status colour from the toolbar swatch, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause, prev and next buttons and for the title and time texts.
     * applyToolbarTheme replaces this starting value from the theme or the swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state, derived from accentColor
     * in applyToolbarTheme.
     */
    private int iconColor = 0xDFFFFFFF;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. onStop unbinds when
	 * either this or bindRequested is set.
	 */
	private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop. A bind whose connection has not
     * arrived yet is therefore neither repeated in onStart nor left bound after onStop.
     */
    private boolean bindRequested = false;

    /**
     * Flags deciding which entries onCreateContextMenu adds and which actions
     * onContextItemSelected carries out. The ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * shareEnabled governs the row menu's share entry, while shareVisible governs the share item
     * in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Visibility the blinker gives the current time on its next tick; flipped after every tick.
     */
    private boolean blinkVisible = false;

	/**
	 * Player service taken from the binder in onServiceConnected. It stays set after
	 * onServiceDisconnected and onStop and is cleared only in onDestroy, so its uses check it for
	 * null.
	 */
	private AudioService audioService;

    private PlaylistLoadTask pendingTask;

    /**
     * Local broadcast receivers created and registered in onStart, then unregistered and set to
     * null in onStop. The null checks in onStart keep each from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Cache service from cacheConnection. It is null until connected and again after
	 * onServiceDisconnected; the download, queue and delete row actions then send intents to
	 * AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Holds the result of bindService, so a bind the system refused is tried again on the next
	 * onStart.
	 */
	private boolean cacheBound;

    /**
     * Delivers broadcasts only inside this app's process; all four receivers are registered
     * through it.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Views looked up lazily by findViewById and cached. onStop sets seekBar and titleView back to
	 * null so they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * Created with the looper of the thread that constructs the activity, so runnables posted from
     * track-info callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time between visible and invisible. blinkVisible starts
        // false, so the first tick hides the text and the second shows it again.
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Task used to update cache status of the playlist items from cache service
    private PlaylistCacheSyncTask playlistCacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, whose action view shows progress. It is null before
     * onCreateOptionsMenu and when needRefresh is false, because the item is then removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu starts
     * the animation later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * The playlist shown in the list. It is null until built in onCreate or delivered by the
     * playlist manager, and after onServiceConnected it may be the very instance the player
     * service holds.
     */
    private Playlist playlist;

    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create
     * so a recreated activity does not play it again; -1 means no track was asked for.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh create that did not come from the notification. It asks for track 0 to start
     * once both the playlist and the service are ready.
     */
    private boolean autoPlayOnStart;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether Playlist.isExpandable reports that the track resources must go through the playlist
     * manager. Such playlists are loaded, expanded and saved by it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;

    // Track info vars
    boolean showingTrackInfo;
    /**
     * Texts of the track info dialog, filled by showTrackInfo and written to the bundle in
     * onSaveInstanceState, so onPrepareDialog can fill dialog 2 again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Dialog 2's inflated layout, kept so onPrepareDialog and onSaveInstanceState can reach its
     * views.
     */
    View trackInfoView;

    /**
     * Track whose info is being fetched while progress dialog 3 is shown. It is saved as
     * "GettingTrackInfo" and restored in onCreate.
     */
    AudioItem pendingItem;

    // Task used to get audio track info
    TrackInfoTask currentTask;

    /**
     * Uri of the last live stream whose info query came back empty. isNewHtml checks it, so dialog
     * 3 skips querying that stream again and shows empty info instead.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle, saved as "StatusText". updateControls and the service
     * receiver compare it with the no_track string to decide whether to replace or clear the
     * title.
     */
    private String statusText;

    /**
     * Updates the seek bar and current time once, then posts itself again after 1000 ms while the
     * service is playing. The chain ends by itself once playback stops.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // -1 means the service has no position to report; the time then reads "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622048_activity_title);

        // The music controls are inflated from a stub. With View.NO_ID the inflated root keeps the
        // id set in its own layout, which onToolbarSwatchReady later looks up as
        // R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached yet, and this activity receives their
        // clicks in onClick.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;

        // Restoring after recreation: the dialog texts, the status text and the menu flags come
        // back from the bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was under way. showTrackInfo is set so
            // the playlist load below uses a max age of 0.
            if (item != null) {
                showTrackInfo = true;
                pendingItem = item;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Extras are read only on a fresh create; after recreation autoPlayTrack stays -1 so
            // the track is not started again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: launched normally, savedInstanceState is null and fromNotification false, so
        // autoPlayOnStart is true. Reopened from the notification, or recreated, it is false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Three paths: expandable resources are loaded through the manager, plain resources are
        // built into a playlist here at once, and if the manager is already loading, its broadcast
        // delivers the playlist later.
        if (!Audio622048_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622048_track_types,
                    R.array.Audio622048_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A day of max age normally, 0 when the track info dialog was showing or being
                // fetched. Example: recreated with dialog 2 open, this calls loadPlaylist(0).
                long maxAge = (!showingTrackInfo && !showTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four string arrays
                // with the stored shuffle and repeat modes, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622048/playlist_74";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio622048_track_files,
                        R.array.Audio622048_track_titles,
                        R.array.Audio622048_track_descriptions,
                        R.array.Audio622048_track_types);
                trackExpander.source = Source.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // The activity class name is stored in the playlist; expandPlaylist sets the same
                // value on its template.
                trackExpander.activityClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // On a fresh create the expandable flag is computed here; after recreation it was
            // already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622048_track_types,
                        R.array.Audio622048_track_files);
                needRefresh = playlistExpandable;
            }
            // If the manager is expanding, the refresh animation starts now, or is deferred until
            // the options menu exists.
            if (Audio622048_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same ad setup runs again in onDelayedAdLoad.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, contentLayout);

        // The default display may be null, leaving displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the accent from the toolbar theme; onToolbarSwatchReady
        // calls it again with the swatch's title colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int statusColor, int titleColor) {
        // A statusColor of -1 means no swatch colour, so the controls keep their background.
        // titleColor is passed on either way, where -1 again means theme colours.
        if (statusColor != -1) {
            toolbarColor = statusColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout  != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    /**
     * Returns the localized label for one of the three RingtoneManager types this activity uses.
     * Any other type throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(nameId);
    }

    /**
     * Records the pending action and asks the user to allow writing system settings. OK opens the
     * system page with request code 50, which onActivityResult checks; Cancel, any other button or
     * a dismissal drop the pending action.
     */
    private void requestWriteSettingsPermission(final int codeProp, final int trackOption) {
        pendingRequestCode = codeProp;
        pendingTrackOption = trackOption;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialogInterface, int whichButton) {
                    // showConfirmDialog gives this listener to both buttons, so the switch tells
                    // them apart.
                    switch (whichButton) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackOption = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Go open the system settings page for this app
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A package: uri opens the write-settings page for this app rather
                            // than the general list.
                            intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackOption = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackOption = -1;
                }
            });
    }

    /**
     * Second step of a ringtone action, once writing settings is allowed. Without storage
     * permission it shows a rationale dialog or asks directly, using codeProp as the request code;
     * with permission it sets the sound at once and clears the pending action.
     */
    private void requestRingtonePermission(final int codeProp, final int trackOption) {
        pendingRequestCode = codeProp;
        pendingTrackOption = trackOption;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the request is made only after OK, with the stored
            // pendingRequestCode. Otherwise the system dialog opens directly, and
            // onRequestPermissionsResult finishes the job.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialogInterface, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackOption = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio622048.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackOption = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackOption = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        codeProp);
            }
        } else {
            // The code is the row menu's group id. Example: codeProp 2 sets the track as the
            // notification sound.
            switch (codeProp) {
                case 1:
                    setAsSound(trackOption, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackOption, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackOption, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackOption = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCodeProp,
            String[] permissions,
            int[] grantResults)
    {
        // The request code is the group id of the row menu action, and the track comes from
        // pendingTrackOption because this callback carries no track. A denial or an empty result
        // only clears the pending action.
        switch (requestCodeProp) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackOption, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackOption, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackOption, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCodeProp, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackOption = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings page. If writing is now allowed, the
        // pending action moves on to the storage-permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackOption != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackOption);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackOption = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M writing settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE has no telephony; a null TelephonyManager
     * counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and telephony exists for the ringtone type. The first failing
     * check shows a toast; otherwise SetRingtoneService starts with the item, the playlist folder
     * and the type.
     */
    private void setAsSound(int trackOption, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackOption)) {
                    item = playlist.getItem(trackOption);
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        // Notification and alarm sounds need no telephony; only TYPE_RINGTONE
                        // does.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            // The service reports back through the RINGTONE_SET or ERROR broadcast
                            // that SetRingtoneReceiver listens for.
                            startService(msgIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor to trackIndex, then asks the service to play that track. The item
     * is taken from the adapter, so nothing plays before refreshList has set an adapter or while
     * audioService is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem chosenItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            chosenItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (chosenItem == null || audioService == null) {
            return;
        }

        // The service gets this playlist before the play intent, so the index refers to the same
        // list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;

        audioService.setAutoResume(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);

        // Clearing titleView lets updateControls replace the title with the service's now-playing
        // text; setTrackTitle finds the view again.
        titleView = null;

        // If the connection was lost after audioService was set, the service is bound again, and
        // onServiceConnected then calls updateControls.
        if (serviceBound) {
            updateControls();
        } else {
            bindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the controls, resumes the paused-time
        // blinking, reconciles the two playlists and finally runs any pending auto-play.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            // A service paused on this playlist makes the current time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // The playlists are reconciled before auto-play. An empty service gets ours; one with
            // the same id lends its instance to the activity, so index and state changes made by
            // the service show in the list.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Initialize service with current persisted playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.hasSameId(svcPlaylist)) {
                        // Same playlist, so use the service's instance from now on
                        playlist = svcPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // An explicit track from the launching intent wins over `autoPlayOnStart`. Both
                // flags are cleared, so auto-play happens at most once. If `playlist` is still
                // null here, `refreshList` uses the flags later.
                // As in `refreshList`, auto-play starts only when the service is stopped, or
                // paused on a different playlist.
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once connected, the cache service selects its file and merges this activity's file into
        // it. The adapter and a fresh cache sync then use it.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622048_cache.dat");

            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        // With audioCacheService null, the download, queue and delete row actions send intents to
        // AudioCacheService instead.
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            pendingTask = null;
        }
    };

    /**
     * "Audio".toLowerCase() gives "audio", so this returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622048_activity_title);
    }

    /**
     * Ads are set up again in the same layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, contentLayout);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Transport buttons act through the service once it is connected. Prev and next go through the
     * service only when it holds this playlist; otherwise they just move the playlist cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 without a playlist. Nothing happens before the service connects.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                // Pause and stop are sent as intents to the service class.
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return;
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return;
                    }
                    break;
                // Example: with the service on another playlist, prev only moves this playlist's
                // cursor back and redraws the rows; nothing plays.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                        return;
                    } else if (playlist != null) {
                        playlist.next(AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now
                // on.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    return;
			}
		}
	}
	
	/**
	 * Expanding the refresh item's action view starts its progress display. Without the item the
	 * request is remembered in startProgressWhenReady, and onCreateOptionsMenu carries it out.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			// Start animation
            MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// Pending re-creation of options menu, use flag to start animation
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared even without a menu item, so a later onCreateOptionsMenu does
	 * not start an animation that was already stopped.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			// Stop animation
            MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. They are live only
	 * while the service holds this playlist; otherwise everything is reset to the no-track state
	 * and the rows are redrawn.
	 */
	private void updateControls() {
        // The seek bar is looked up each time, since onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Until the service is prepared, duration and position are not read and the bar
                // stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the view was dropped by playTrack or
                    // onStop, when no text is held, or when the no-track text is showing, so an
                    // error message set by the receiver stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress chain is started here only while playing; progressUpdater then
                    // keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks the service only while it still holds this playlist,
                // but the time label follows the thumb either way; changes made in code are
                // skipped by the fromUser check.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                if (audioService.isPlaying()) {
                    updatePlayPauseButtons(true);
                } else {
                    updatePlayPauseButtons(false);
                }
            } else {
                // Disabled state: times read 0:00, the title is no_track, and blinking stops with
                // the time left visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeIndicator();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
	}

    /**
     * True for a non-null uri other than the last failed stream. Example: with lastBadHtml equal
     * to uri U, isNewHtml(U) is false and dialog 3 shows empty info for U without querying.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows. Example: playing true but the service on another
     * playlist shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentPlaylist = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking and forces the time visible, since the blinker may have stopped on an
     * invisible tick.
     */
    private void hideTimeIndicator() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service's playlist has this playlist's id, whatever the playback state, so a
     * paused or stopped service on this playlist also counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String seekTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(seekTime);
        }
    }

    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, then updates the
     * indicator, stores the mode and shows the toast text if there is any.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // When both references are the same instance, it was already shuffled above, and
                // shuffling again would reorder it a second time.
                if (playlist == null || !svcPlaylist.isSameInstance(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the stored mode is in place the next time
                // getShuffleMode reads it.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service takes the mode through its own setter, while the activity's playlist field is
     * set directly; the stored value wins in getRepeatMode afterwards.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. loadShufflePref defaults to SEQUENTIAL inside getString,
     * so the playlist and service branches run only when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the stored value, which defaults to OFF, then the playlist,
     * then the service.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode loadShufflePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private RepeatMode loadRepeatPref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * One listener serves both buttons, which it tells apart by the button constant; back or a tap
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(String szMessage,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
		    .setMessage(szMessage)
		    .setPositiveButton(android.R.string.ok, listener)
		    .setNegativeButton(android.R.string.cancel, listener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();
    }

    /**
     * Empty or null messages are ignored; the toast is created once with empty text and then
     * reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL puts back the
     * shuffle icon in iconColor. Any other constant gets the default icon and tint and returns
     * early.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                	break;
                case SHUFFLE:
                    color = accentColor;
                	break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
     * and differ by tint: iconColor for OFF, accentColor for the two repeat modes.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
            		break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
            		break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With titleColor -1 the accent is the toolbar theme's control colour when the theme attribute
     * resolves; otherwise titleColor itself is the accent. The inactive icon colour is derived
     * from that accent, or equals it when no toolbar theme is set.
     */
    private void applyToolbarTheme(int titleColor) {
        if (titleColor == -1) {
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = titleColor;
        }
        iconColor = accentColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Transport buttons and texts get the accent and the shuffle and repeat indicators the
        // inactive colour; updateShuffleIndicator and updateRepeatIndicator recolour those two for
        // their mode.
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Scrolls to the position saved by saveListPosition in the activity's default preferences, or
     * to 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, or 0 when none is
     * (findFirstCompletelyVisibleItemPosition returns -1), plus the playlist's player state name
     * and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Teardown mirrors onStart: save an expandable playlist, cancel the cache sync, unbind the
	 * player if bound or still binding, unregister the receivers, unbind the cache and drop the
	 * cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
        // The save is skipped while Audio622048_PlaylistManager.isBusy reports work in progress.
        if (playlistExpandable && !Audio622048_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
            playlistCacheTask = null;
		}
		// bindRequested covers a bind whose connection has not arrived yet; checking serviceBound
		// alone would leave that one bound.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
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
        // The cached views are dropped so updateControls and setTrackTitle look them up again
        // after a restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground; refreshList
        // restores it through restoreListPosition.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return with an expandable playlist, an EXPANDED status expands again and SAVED
        // reloads with a day's max age; other statuses change nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622048_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll position is captured only while dialog 2 is showing; otherwise none is
        // written and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the references dropped before super.onDestroy, and the
        // blinker is stopped so its ticks end.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

	@Override
	public void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binds with the START action and player type 0, unless a previous bind is connected or
        // still pending; audioConnection does the rest.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts from the
        // player service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // bind to the cache service
        if (!cacheBound) {
            // cacheBound comes straight from bindService, so a refused bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Status, download, delete and load broadcasts from the cache service redraw the rows or
        // start a sync.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheServiceReceiver.ACTION_STATUS_CHANGE);
            filter.addAction(AudioCacheServiceReceiver.ACTION_DOWNLOADED);
            filter.addAction(AudioCacheServiceReceiver.ACTION_DELETED);
            filter.addAction(AudioCacheServiceReceiver.ACTION_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Controls are refreshed at once. Before the connection arrives this uses the audioService
        // kept from an earlier binding, or shows the no-track state.
        updateControls();
	}

    @Override
    protected void setContentView() {
        // The base class's setContentView hook inflates this layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with the playlist and the files on disk on a background thread.
     * activity must be set before execute, as startCacheSync does, and the result tells
     * onPostExecute whether the rows need redrawing.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        Audio622048 activity;

        @Override
        protected final Object doInBackground(Object[] arrayOfParams) {
            boolean listUpdated = false;
            
            Playlist currentPlaylist = activity.playlist;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoSave = CacheSettings.isDownloaderEnabled();
                Playlist servicePlaylist;
                // Stays AudioItem.empty() unless the service holds this playlist, in which case it
                // becomes the service's current item.
                AudioItem playingItem = AudioItem.empty();

                // With a player service, stale playing states are also fixed and the current row
                // gets the live state; the other branch does only the file checks.
                AudioService playerService = activity.audioService;
                if (playerService != null)
                {
                    servicePlaylist = playerService.getPlaylist();
                    boolean isCurrentPlaylist = currentPlaylist.hasSameId(servicePlaylist); 
                    if (isCurrentPlaylist) {
                        playingItem = playerService.getCurrentItem();
                    }
                    
                    int trackCount = currentPlaylist.size();
                    for (int index = 0; index < trackCount; index++) {
                        // cancel(true) from startCacheSync or onStop ends the loop at the next
                        // track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean isPlaying = item.isSameTrack(playingItem);

                            if (activity.audioCacheService.containsItem(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
                                // A record marked downloaded whose file is gone is marked not
                                // completed. With caching disabled no file is built at all.
                                // Example: keepCache false makes file null, so
                                // setCompleted(itemId, false) runs for every downloaded record.
                                if (cacheItem.downloaded) {
                                    File file = (keepCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                                new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName) :
                                                null;
                                    if (file == null || !file.exists()) {
                                        activity.audioCacheService.setCompleted(itemId, false);
                                        listUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    File file = (keepCache && activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                                    new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName) :
                                                    null;

                                    if (file != null && file.exists()) {
                                        activity.audioCacheService.setCompleted(itemId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemId, CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // With the downloader enabled, QUEUED records of cacheable tracks
                                // that are not live streams are queued again.
                                if (autoSave && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING ||
                                            cacheState == CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING state on a row that is not the
                                    // service's current track of this playlist becomes STOPPED.
                                    if (!(isCurrentPlaylist && isPlaying)) {
                                        activity.audioCacheService.setStatus(itemId, CacheState.STOPPED);
                                        listUpdated = true;
                                    }
                                }
                            }
                            // The current row of this playlist gets STREAMING, PLAYING or PAUSED
                            // from the service, even without a cache record; a stopped service
                            // leaves it unchanged.
                            if (isCurrentPlaylist && isPlaying) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemId, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemId, CacheState.PLAYING);
                                    }
                                    listUpdated = true;
                                } else if (playerService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemId, CacheState.PAUSED);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run, under the same rules as
                    // the branch above.
                    int trackCount = currentPlaylist.size();
                    for (int index = 0; index < trackCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String itemId = item.uri;

                            if (activity.audioCacheService.containsItem(itemId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);
                                if (cacheItem.downloaded) {
                                    File file = (keepCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                                new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName) :
                                                null;
                                    if (file == null || !file.exists()) {
                                        activity.audioCacheService.setCompleted(itemId, false);
                                        listUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    File file = (keepCache && activity.audioCacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                                                    new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName) :
                                                    null;
                                    if (file != null && file.exists()) {
                                        activity.audioCacheService.setCompleted(itemId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemId, CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return listUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object listUpdated) {
            // Nothing is redrawn after cancellation; the cast relies on doInBackground returning a
            // Boolean.
            if (!this.isCancelled() && (Boolean)listUpdated) {
                RecyclerView view = activity.recyclerView;
                if (view != null) {
                    RecyclerView.Adapter adapter = view.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Click Listener for list items
    @Override
    public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	    getAnalyticsEvent();
	    getActivityTitleForAnalytics();
	}

    // Context menu items
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
		// Each menu item's id is the row position and its group id names the action
		// onContextItemSelected runs: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
		// track info. Nothing is added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			} else {
				String heading = 
					this.getResources().getString(R.string.audio_context_menu_title);
				menu.setHeaderTitle(heading);
			}
            // The ringtone entry needs telephony as well as the flag; setAsSound checks telephony
            // again.
            if (ringtoneEnabled && hasTelephony()) {
                String rt = this.getResources().getString(R.string.audio_context_menu_ringtone);
                menu.add(1, position, 0, rt);
            }
            if (notificationEnabled) {
                String rt = this.getResources().getString(R.string.audio_context_menu_notification_sound);
                menu.add(2, position, 0, rt);
            }
            if (alarmEnabled) {
                String rt = this.getResources().getString(R.string.audio_context_menu_alarm_sound);
                menu.add(3, position, 0, rt);
            }
            if (shareEnabled) {
                String rt = this.getResources().getString(R.string.audio_context_menu_share);
                menu.add(4, position, 0, rt);
            }
        }
	}

    /**
     * Builds the share text for one track. Example: title "Song", artist "A" and album "B" give
     * "Song (A, B)", and a remote item then appends a space and its uri. Without a title the uri
     * alone is used.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + item.artist;
                        if (hasAlbum) {
                            details = details + ", " + item.album;
                        }
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        details = details + item.album;
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    } else if (hasYear) {
                        details = details + item.year;
                    }
                    title = details + ")";
                }
                // title is non-empty at this point, so a remote item always gets the space before
                // its uri.
                text = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // A non-empty `text` is wrapped in `listening_to`, and an empty one is returned as "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
		int itemId = menuItem.getItemId();
		// An id of -1 belongs to the header or a group, not to a track. Every other item id is the
		// track position that `onCreateContextMenu` stored as the item id.
		if (itemId == -1) {
			// Context menu header or group, not a real item
			return super.onContextItemSelected(menuItem);
		}
		int trackIndex = itemId;
		// handled stays true for every known group even when the action did nothing, so those
		// items do not reach the superclass.
		boolean handled = true;
		switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm first need permission to write system settings;
            // when it is already granted they go straight to the storage-permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Share builds the text with buildTrackText and falls back to the station name when
            // the track gives no text.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = buildTrackText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, listIconId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: a PendingIntent that plays this track in AudioService goes to the
            // cache service as the autoplay intent of the download. The play intent carries the
            // playlist id, the manager's action prefix, the title and a PendingIntent that loads
            // "Audio622048_playlist.json".
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(). Two
                        // PendingIntents for the same service and action with equal codes would
                        // match and share one record.
                        int startDownloadId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent service = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        service.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                        service.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            service.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
                        }
                        service.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio622048_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            service.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio622048_PlaylistManager.createLoadIntent(this, "Audio622048_playlist.json");
                        int loadRequestId = RequestCodes.next();
                        service.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, loadRequestId, loadIntent, 0));
                        PendingIntent pendingCall = PendingIntent.getService(this, startDownloadId, service, 0);
                        // A null PendingIntent shows an error toast instead of downloading.
                        if (pendingCall != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, pendingCall);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingCall);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queue download: directly on the cache service when connected, otherwise as a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                        Intent msgIntent;
                        if (audioCacheService == null) {
                            msgIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                            msgIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(msgIntent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the connected cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both groups play the track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track.
            case 16: {
                boolean isOnplaylist = (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
                if (isOnplaylist) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                boolean isOnplaylist = (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
                if (isOnplaylist) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Restart from the beginning: the current track is sought to 0 and its stored position
            // reset, while any other track only has its stored position reset, which needs the
            // cache service. The rows are redrawn if either happened.
            case 18: {
                boolean handledIt = false;
                if (audioService != null && playlist != null) {
                    boolean isOnPlaylist = (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
                    if (isOnPlaylist) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        handledIt = true;
                        if (audioCacheService != null) {
                            String itemUri = playlist.getUri(trackIndex);
                            audioCacheService.setPlaybackPosition(itemUri, 0);
                        }
                    } else if (audioCacheService != null) {
                        String itemUri = playlist.getUri(trackIndex);
                        audioCacheService.setPlaybackPosition(itemUri, 0);
                        handledIt = true;
                    }
                    if (handledIt) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly, or through a DELETE intent when the cache service
            // is not connected.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent msgIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            msgIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                            startService(msgIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            }
            default:
                handled = false;
                break;
		}
		// Unknown groups go to the superclass.
		return handled || super.onContextItemSelected(menuItem);
	}

    /**
     * The playlist is handed over through a static setter before the SAVE intent starts the
     * manager, with the file name as an extra.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio622048.PlaylistManager.action.SAVE",
                null, this, Audio622048_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622048_playlist.json");
        Audio622048_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Puts playlist into the list: the first call creates the adapter and later ones swap its
     * playlist. It then attaches the cache service, starts a cache sync, restores the scroll
     * position and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622048));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        // The cache service may still be null here; cacheConnection sets it on the adapter once it
        // connects.
        startCacheSync();

        restoreListPosition();

        // Without the service the auto-play flags are left for onServiceConnected.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) { // Track specified, ignore other flag
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Only automatically play if service is stopped, or
                    // if service is paused on a different playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isSamePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
			} else {
				// No auto-play was asked for, so there is nothing to clear.
				return;
			}
            // autoPlayOnStart is cleared after either case, so a later refreshList from a manager
            // broadcast does not start playback again.
            autoPlayOnStart = false;
        }
	}

    /**
     * Expands the playlist asynchronously
     */
    private void expandPlaylist() {
        Intent createIntent = new Intent("com.mivorio.dev731714.app796868.Audio622048.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio622048_PlaylistManager.class);

        // A template playlist with the current modes is set on the manager before startService, so
        // it is in place when the EXPAND intent is handled; the result comes back as
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622048/playlist_74";
        expander.source = Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio622048_PlaylistManager.setCurrentPlaylist(expander.build());

        createIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio622048_track_files);
        createIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio622048_track_titles);
        createIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio622048_track_descriptions);
        createIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio622048_track_types);

        createIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
            "Audio622048_playlist.json");

        // Save playlist after it is expanded
        createIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(createIntent);
        startRefreshAnimation();
    }

    /**
     * Load playlist asynchronously; the playlist is expanded if it could not be loaded
     */
    private void loadPlaylist(long maxAge) {
        // The answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev731714.app796868.Audio622048.PlaylistManager.action.LOAD", null,
                this, Audio622048_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
            "Audio622048_playlist.json");
        loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Brings the service playlist in line with a newly loaded or expanded playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist first, so playlist and newPlaylist are the
        // same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service holds a different playlist, the new one is accepted only if it
                // has the same id; otherwise the method returns and the service keeps its own.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the item is searched in the new playlist, first as an item,
                    // then by uri. Example: index 4 is stale and the item sits at 2 in the new
                    // list, so indexOf returns 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new playlist leaves its cursor unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // Change current track, but don't change player state
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // A service with no playlist gets the new one without any of the checks above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

	/**
	 * Called by the info task listeners. It drops the task and the pending item, then posts the
	 * dialog work to handler: remove progress dialog 3, fill the fields and show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
		currentTask = null;
		pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                                        
                public final void run() {
                    removeDialog(3);
					
                    String info;
                    // An empty result is recognised by identity with `StreamMetadata.empty()`. A live
                    // stream's result gives the statistics branch, a file's gives its tags below.
                    boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
                    if (hasInfo && item.trackType.isLiveStream()) {
                        String sep = System.getProperty("line.separator");
                        String stats = trackInfo.getSongTitle();
                        // Example: title T and song title S give T, two line separators, then S;
                        // an empty song title leaves just T.
                        trackInfoTitle = (stats.length() > 0) ?
                                item.title + sep + sep + stats : item.title;

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online; the remaining lines come from the
                        // listener counts and the bitrate of the metadata.
                        sb.append(getString((trackInfo.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline))
                            .append(sep)
                            .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                            .append(sep)
                            .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                            .append(sep)
                            .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                            .append(sep)
                            .append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
                        info = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year come from a file's tags, or are cleared, so sections
                    // left over from an earlier track are hidden in the dialog. Scroll is reset so
                    // the new info opens at the top.
                    trackInfoArtist = hasInfo ? trackInfo.artist : "";
                    trackInfoAlbum = hasInfo ? trackInfo.album : "";
                    trackInfoYear = hasInfo ? trackInfo.year : "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

	@Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown while info is fetched; dialog 2 shows the
        // info in the inflated audio_track_info layout.
        Dialog dialog = null;
        switch (id) {
            case 3: // progress indicator
            {
                ProgressDialog progress;
                dialog = progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    
                    // Cancelling the progress dialog cancels the fetch and removes the dialog so
                    // it is built afresh next time; with no task running nothing more happens.
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: // track info
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView = (View)factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        
                        // OK or cancel clears showingTrackInfo, so onPrepareDialog and
                        // onSaveInstanceState treat the dialog as closed.
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onPrepareDialog runs each time a managed dialog is shown, so dialog 2 is refilled from
		// the fields and dialog 3 starts a new fetch.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
                // Each section's heading, divider line and text show only when its text is
                // non-empty, so sections left from an earlier track disappear.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String text = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                                ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                        title.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after layout has given the
                            // text its height; it happens only when there is a description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
				break;
			case 3:
                // Dialog 3 starts the fetch for pendingItem: live streams use ShoutcastInfoTask,
                // assets use AssetInfoTask with a file descriptor, and other items use
                // StreamInfoTask. Each listener ends in showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Live stream: only query again if the last query for it did not fail
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoListener listener =
                                new TrackInfoListener() {
                                public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                    // An empty result records the stream as failed, so the next
                                    // request for it shows empty info without querying.
                                    if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoListener listener = new TrackInfoListener() {
                            public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
						
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
							try {
                                // Example: playlist folder "music" and uri "a.mp3" open
                                // "music/a.mp3"; a null or empty folder uses the uri alone.
                                String assetFile = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFolder = assetFolder + "/";
                                    assetFile = assetFolder + assetFile;
                                }
                                AssetFileDescriptor assetFd =
                                    getAssets().openFd(assetFile);
								assetTask.execute(new AssetFileDescriptor[]{assetFd});
							} catch (IOException e) {
								// If the asset cannot be opened, the fetch is dropped and the
								// progress dialog is removed by a posted runnable, after this
								// onPrepareDialog call returns.
								e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else // stream
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            currentTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
                } else {
                    // Without a pending item there is nothing to fetch, and the dialog is removed
                    // the same way.
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action when shareVisible is set, and refresh is kept only
        // when needRefresh is; refreshItem is captured for the animation and a deferred start is
        // carried out.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else { // Remove item, so it doesn't display
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else { // Remove item, so it doesn't display
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument onCreateOptionsMenu finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checkbox states to reflect actual settings
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu items that match the stored shuffle and repeat modes each time the
        // menu is shown.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // OFF, and any constant not listed, leaves the off item checked.
                int checkId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: checkId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: checkId = R.id.repeat_mode_all; break;
                }
                menuItem = subMenu.findItem(checkId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                {
                    // Share text order: the service's now-playing text unless it is the no-track
                    // text, plus the uri of a remote current item; else this playlist's current
                    // track through buildTrackText; else the station name.
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        text = buildTrackText(playlistItem);
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, StationNames.getName(this, listIconId));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sendIntent);
                }
                break;
            // Refresh saves the list position, then expands the playlist again; the result returns
            // as PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The shuffle entries apply the mode but report unhandled, so the superclass also gets
            // them; no toast is shown from the menu.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Repeat entries need a playlist; without one they are left to the superclass.
            case R.id.repeat_mode_off:
			    if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
		}
        handled = handled || super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Turns player broadcasts into control updates, but only while the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
        private static final String ACTION_STATE_CHANGED = "com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED";
        private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED";
        private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED";
        private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED";
        private static final String ACTION_ERROR = "com.mivorio.dev731714.app796868.broadcast.ERROR";

        private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE";
        private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT";
        private static final String EXTRA_STATE = "com.mivorio.dev731714.app796868.extra.STATE";
        private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev731714.app796868.extra.SEEK_POSITION";
        private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE";

		@Override
		public final void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return; // we don't care about changes unrelated to this playlist
            }

            if (AudioServiceReceiver.ACTION_STATE_CHANGED.equals(action))
            {
                String szState = intent.getStringExtra(AudioServiceReceiver.EXTRA_STATE);
                intent.getIntExtra(AudioServiceReceiver.EXTRA_PLAYER_TYPE, 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(szState);
                switch (state) {
                    // Playing refreshes all controls, which also starts the progress chain, and
                    // stops blinking.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        hideTimeIndicator();
                        break;
                    // Paused switches to the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                                blinker.start();
                        }
                        break;
                    // Stopped resets the bar and time; a real title is cleared to empty, while the
                    // no-track text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideTimeIndicator();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, with
                    // the position at 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Rows are redrawn after every state change so each row shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (AudioServiceReceiver.ACTION_POSITION_CHANGED.equals(action))
            {
                // Position updates apply only once updateControls or the Stopped case has set
                // seekBar.
                if (seekBar != null) {
                    int info = intent.getIntExtra(AudioServiceReceiver.EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(info);
                    setCurrentTime(TimeFormatter.format(info));
                }
            }
            else if (AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                // Empty text becomes no_track. While stopped, a real title is cleared to empty
                // rather than replaced; when no_track or nothing is showing, the new text is
                // shown.
                String text = intent.getStringExtra(AudioServiceReceiver.EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (AudioServiceReceiver.ACTION_TRACK_CHANGED.equals(action))
            {
            }
            else if (AudioServiceReceiver.ACTION_ERROR.equals(action))
            {
                // Error text replaces the title, and updateControls leaves it in place until the
                // view is dropped.
                String text = intent.getStringExtra(AudioServiceReceiver.EXTRA_ERROR_MESSAGE);
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts from AudioCacheService; registered in onStart and unregistered in
     * onStop.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        private static final String ACTION_STATUS_CHANGE = "com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE";
        private static final String ACTION_DOWNLOADED = "com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED";
        private static final String ACTION_DELETED = "com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED";
        private static final String ACTION_LOADED = "com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED";

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if (ACTION_LOADED.equals(intent.getAction())) {
                startCacheSync();
            }
            else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a new PlaylistCacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
        }
        // activity is set before execute because doInBackground reads the playlist and both
        // services from it.
        playlistCacheTask = new PlaylistCacheSyncTask();
        playlistCacheTask.activity = this;
        playlistCacheTask.execute();
    }

    /**
     * Receives the playlist manager's answers and swaps the new playlist in.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622048.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622048.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String ACTION_ERROR = "com.mivorio.dev731714.app796868.Audio622048.PlaylistManager.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Whether the service holds this playlist, or none, is worked out before playlist
                // is replaced, and the modes are read before too. Example: a service playlist of
                // null gives true, while a null audioService gives false.
                boolean samePlaylist = (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().hasSameId(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through a static getter; a null result changes
                // nothing.
                Playlist newPlaylist = Audio622048_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The adopted playlist gets the current modes; then the service, the list and
                    // the indicators follow, and the playlist is saved.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When samePlaylist was true, the service is given the new playlist directly
                    // as well.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Controls are refreshed and blinking resumes if the service is paused on this
                    // playlist.
                    updateControls();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to expansion.
                expandPlaylist(); 
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Expansion follows the same steps as a load, without savePlaylist, since the
                // expand intent already asked for saving after expanding. The refresh animation
                // stops even when no playlist came back.
                boolean samePlaylist = (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().hasSameId(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio622048_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            }
            else if (ACTION_ERROR.equals(action)) {
                // Only ERROR_EXPANDING is handled, by stopping the refresh animation; valueOf
                // throws for a status name it does not know.
                String errorType = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorType);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the two broadcasts SetRingtoneService
     * sends.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        private static final String ACTION_RINGTONE_SET = "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET";
        private static final String ACTION_ERROR = "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            }
            else if (ACTION_ERROR.equals(action)) {
            }
        }
    }

}
