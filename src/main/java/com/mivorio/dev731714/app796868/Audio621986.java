/*
 * Runs the audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * drives playback by binding to AudioService and starting it with intents whose actions the
 * service supplies. Playback state comes back as local broadcasts, which the inner receivers turn
 * into seek bar, title, play/pause button and row updates. A CacheSyncTask checks each row's cache
 * record against the files on disk through the bound AudioCacheService. Expandable playlists are
 * loaded, expanded and saved by starting Audio621986_PlaylistManager, whose result arrives as a
 * broadcast and is handed to the service through syncServicePlaylist. Bindings and receivers are
 * made in onStart and undone in onStop, which is why the service fields are tested for null before
 * use.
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

public class Audio621986 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog. DIALOG_PROGRESS does its real work in onPrepareDialog, where the
     * metadata fetch starts; DIALOG_METADATA then shows whatever that fetch put into the trackInfo
     * fields.
     */
    private static final int DIALOG_METADATA = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * These codes also name the kind of sound. Both setSoundWithPermission and
     * onRequestPermissionsResult switch on them to choose RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, so each value must stay distinct from the others.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen. onActivityResult
     * matches this code to resume the sound request saved in pendingRequestCode and
     * pendingItemIndex.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Stays -1 in the code shown. It is only passed to StationNames.getName to build the fallback
     * share text when nothing better is known.
     */
    int currentStationId = -1;

    /**
     * The sound request and row that are waiting on a permission dialog, the settings screen or a
     * permission result. -1 in either field means nothing is pending, and every outcome path
     * resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * A single Toast reused by showToast. Quick shuffle or repeat toggles replace its text instead
     * of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Starting tints for the player controls. applyThemeColors overwrites both from the theme or
     * from the toolbar font color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Gate both the context menu entries added in onCreateContextMenu and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each blink tick so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private static boolean enabled = true;

    /**
     * Created with the thread that builds the activity. showTrackInfo and the fetch failure paths
     * post their dialog changes through it, so those changes run there after the current callback
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation read in onCreate, so a later rotation can be compared against it.
     */
    private int lastRotationValue = -1;

    /** Track requested by the launching intent, or -1. */
    private int autoPlayTrack = -1;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Null until onCreateOptionsMenu runs, and also null when the refresh item is removed.
     * startRefreshSpinner falls back to startProgressWhenReady in that case.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before the menu existed. onCreateOptionsMenu starts the
     * spinner once the menu exists, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;

    /** Reference to AudioService */
    private AudioService audioService;

    /** Receiver for broadcast messages sent by the AudioService class. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Reference to AudioCacheService */
    private AudioCacheService cacheService;

    /** Receiver for broadcast messages sent by the SetRingtoneService class. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receiver for broadcast messages sent by the PlaylistManager class. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Whether or not the cache service is bound */
    private boolean cacheBound;

    /** Manager for sending broadcast messages. */
    private LocalBroadcastManager broadcastManager;

    /** Task for synching the cache state with what's actually in the cache. */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for DIALOG_METADATA. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold what the track info dialog shows. They are saved in onSaveInstanceState
     * and restored in onCreate, so an open dialog comes back with the same text and scroll offset
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. Non-null means a fetch is in flight: onCreate
     * treats that like an open dialog, and it is saved under "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose fetch returned no metadata. differsFromLastHtml uses it to
     * skip fetching the same stream again. It is volatile because it is read and written from
     * callbacks.
     */
    volatile String lastBadHtml;
    /**
     * True while the metadata dialog is open. It is set in showTrackInfo and cleared by the
     * dialog's OK button and by cancel.
     */
    boolean showingTrackInfo;

    /**
     * playlistExpandable picks the load/expand/save path through the manager. autoPlayPending asks
     * for the first track to start once both the playlist and the service are ready.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again by the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It may be replaced by the service's playlist when the ids match,
     * or by a playlist the manager loaded or expanded.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheHelper;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists yet, so it
     * can be saved and used to decide whether a new title should overwrite the current one.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    /** Whether or not the audio service is bound. */
    private boolean serviceBound;
    /** Whether or not bindService has been called for the audio service. */
    private boolean serviceBinding;

    /** Connection for getting a reference to the player service */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind completes. It refreshes the controls, reconciles the local and
        // service playlists, then performs any pending autoplay.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service. If get() returns null here, the null
            // checks that follow skip the playlist and autoplay work.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so it reflects whichever playlist the
            // activity held when the bind finished.
            updatePlayerUi();

            // Propagate the player state so the UI gets updated correctly.
            if(audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused track of ours makes the elapsed time blink, the same as when the Paused
                // broadcast arrives.
                startBlinking();
            }

            // Copy the playlist from our local playlist to the service if the service has none,
            // otherwise take over the service playlist if it matches ours.
            if(playlist != null && audioService != null) {
                // Both values are computed before any swap, so they describe the service as it was
                // at connect time.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.hasSameId(servicePlaylist);
                // Autoplay may take over when the service is stopped, or when it is paused on some
                // other playlist. Example: paused on our own playlist gives false, so the user's
                // paused track is not replaced.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // The service has nothing queued, so it takes our playlist with player type 0 and
                // auto-resume off.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else {
                    // With matching ids the service's instance is adopted, so its current index
                    // and state are shared. The adapter is rebound to that same instance.
                    if(playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested by the intent takes priority over the generic first-track
                // autoplay. Both requests are cleared whether or not playback started, so a later
                // reconnect never replays them.
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs last so the shuffle and repeat buttons match the modes in effect after the
            // swap.
            updateIndicators();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its last reference and
            // serviceBinding is left as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Order matters: the cache service gets its data file and merged records first, then the
        // adapter is given the service, and only then does the sync start.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Points the service at its data file, then loads and merges this activity's own cache
            // file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio621986_cache.dat");

            // the rows show the tracks' cache state
            if(recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            // Started after the merge so the sync checks the merged records.
            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            // With cacheService null, the context menu download, delete and cancel actions fall
            // back to starting AudioCacheService with intents, or do nothing.
            cacheService = null;

            cacheHelper = null;
        }
    };

    /** Toggles the current time display on and off. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                // currentTimeView is looked up lazily by setCurrentTimeText, so an early tick can
                // see null and is then skipped. Ticks start from startBlinking and stop in
                // resetBlinkTimer and onDestroy.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    public Audio621986() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621986_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onToolbarSwatchReady(int toolbarBarColor, int fontColor) {
        // -1 means no bar color was supplied, so the controls keep their current background. The
        // font color is still passed on, and -1 there makes applyThemeColors use the theme color.
        if(toolbarBarColor != -1) {
            toolbarColor = toolbarBarColor;
            // Set the player controls background color (if given).
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fontColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621986_activity_title);

        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hides the stub if inflation produced nothing, so no empty slot takes up space.
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often. The
        // other buttons only need their click listener.
        if(playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Each item is a fixed height.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the metadata dialog was open or a fetch was in flight. It forces the playlist
        // load below to use a max age of 0.
        boolean trackInfoShown = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShown = showingTrackInfo;
            // The key "LastBad7Html" must match the one used in onSaveInstanceState; a mismatch
            // would silently restore null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) trackInfoShown = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Applied at once so the title view shows the saved text before the service
            // reconnects.
            if(statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // Read only on a fresh launch. After recreation it is -1, so a rotation does not
            // restart the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from the notification plays the first track once the
        // playlist and the service are both ready. Example: opening from the launcher sets it
        // true; reopening from the notification leaves it false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Skips starting a second load while the manager is still loading or expanding.
        if(!Audio621986_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621986_track_types, R.array.Audio621986_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist if we don't already have one or if it has gone stale.
                long maxAge = showingTrackInfo || trackInfoShown ? 0 : 86400000L;
                loadPlaylistIfStale(maxAge);
            }
            // If it isn't expandable, just load it and be done with it!
            else {
                // A list that cannot be expanded is built right away from the resource arrays. Its
                // shuffle and repeat modes come from the saved preferences, through the
                // getEffective methods.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio621986/playlist_26";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio621986_track_files,
                                R.array.Audio621986_track_titles, R.array.Audio621986_track_descriptions,
                                R.array.Audio621986_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                // Attaches the adapter, starts the cache sync, restores the scroll position and
                // performs any pending autoplay.
                refreshPlaylistView();
            }
        }
        // If it's already loading or expanding for some reason then try to make the
        // UI state match it.
        else {
            // If saved instance state then the expandable variables will have been read from it.
            if(savedInstanceState == null) {
                // With saved state these flags were restored from the bundle; without it they are
                // recomputed here.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621986_track_types, R.array.Audio621986_track_files);
            }
            // The spinner is shown only while expanding, not during a plain load.
            if(Audio621986_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys now change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        // Initialize the rotation value to detect changes if recreating.
        WindowManager win = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = win.getDefaultDisplay();
        if(display != null) lastRotationValue = display.getRotation();

        // -1 uses the theme's color until onToolbarSwatchReady supplies the toolbar font color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when non-null. On restore, getParcelable then returns null,
        // which is the "no fetch" case.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog so the restored dialog returns to
        // the same place. When the dialog is closed, no offset is written and restore falls back
        // to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the top row, player state and current track on every pause, not only when the
        // activity is finishing.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the framework is keeping an instance across a configuration change; the
        // next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state, an expandable list is brought up to date again: EXPANDED
     * starts a fresh expansion, and SAVED reloads with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio621986_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playback mode preference is re-read on each start, since it may have changed while
        // the screen was hidden.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Bind to the player service, creating it if needed.
        if(!serviceBound && !serviceBinding) {
            // serviceBinding is set before the bind call, so a second onStart or playTrack does
            // not bind again while the first bind is pending.
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            // Player type 0 matches the value this screen writes to audioService.playerType
            // everywhere else.
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register a receiver for track changes and such.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
            // process reach this receiver.
            if(audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Register a receiver for ringtone set outcome messages.
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        // Register a receiver for playlist changes and such.
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Bind to the cache service.
        if(!cacheBound) {
            // bindService's return value becomes the flag. A failed bind leaves it false, so the
            // next onStart tries again and onStop does not unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register a receiver for cache changes.
        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // cacheReceiver is declared next to its class, further down.
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Runs before the bind completes, so it usually shows the idle state; onServiceConnected
        // refreshes the controls again.
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is neither saving nor
        // expanding it.
        if(playlistExpandable) {
            // Don't save the playlist if we are expanding. Who knows what state it might be in?
            if(!Audio621986_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the cache sync task, if it is still running.
        if(cacheSyncTask != null) {
            // Cancelling stops the item loop at the next isCancelled check and keeps onPostExecute
            // from redrawing rows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service if bound.
        if(serviceBound || serviceBinding) {
            // A completed or pending bind is undone here. Both flags are cleared so that onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Deactivate the broadcast receiver.
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Deactivate the set ringtone receiver.
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Deactivate the playlist receiver.
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Unbind from the cache service.
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Deactivate the cache receiver.
        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing these forces fresh lookups on the next updatePlayerUi. progressUpdater also
        // stops rescheduling itself once seekBar is null.
        titleView = null;
        seekBar = null;

        // Also collapses a spinner left running by a load or expand that is still in progress.
        stopRefreshSpinner();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the effective mode. Any shuffle mode other than
        // SEQUENTIAL marks the "on" entry.
        MenuItem shuffleMenu = null;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();
                int id = R.id.shuffle_mode_on;
                if(shuffle == Playlist.ShuffleMode.SEQUENTIAL) id = R.id.shuffle_mode_off;
                shuffleMenu = submenu.findItem(id);
                if(shuffleMenu != null) shuffleMenu.setChecked(true);
            }
        }

        MenuItem repeatMenu = null;
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Defaults to the "off" entry; the switch replaces it for each known repeat mode.
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF: id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK: id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all;
                        break;
                }
                repeatMenu = submenu.findItem(id);
                if(repeatMenu != null) repeatMenu.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon when enabled, and removed from the
        // menu otherwise.
        if(shareMenuEnabled) {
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

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now that refreshItem is set.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        switch(id) {
            // Sends the stop action the service reports, as a started-service intent, so no extra
            // binding is needed.
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // This entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // handled stays false here, so after the mode changes the item is also passed to
                // the superclass.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise the item goes to
                // the superclass.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String message = "";

                // The share text is chosen in order. First, when the service is prepared, its
                // now-playing text is used unless it equals no_track, followed by the stream URI
                // for a remote current item. Next comes the local current item. Last comes the
                // station-name fallback.
                if(audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if(message.length() == 0) message = getString(R.string.listening_to, StationNames.getName(this, currentStationId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first so restoreListPosition returns to it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventKey(); // Trigger analytics
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if(handled) return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the item is left to the superclass.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        boolean triggerAnalytics = false;

        // The group id selects the action and the item id is the row position, mirroring
        // menu.add(group, position, ...) in onCreateContextMenu.
        int type = item.getGroupId();

        // Handle the various context menu requests.
        switch (type) {
            // The user clicked on the 'Play' menu item.
            case 14:
            case 15: {
                playTrack(itemId);
                triggerAnalytics = true;
                break;
            }

            case 16: { // Pause
                // Pause is sent only when the service is playing our playlist and this row is its
                // current track; otherwise nothing happens.
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: { // Stop
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: { // Reset
                // Reset always clears the stored playback position for the row. If the row is the
                // track now playing, the player also seeks to 0. Either way the rows are redrawn
                // to show it.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playlistActive = playlist.hasSameId(audioService.getPlaylist());
                    if(playlistActive && playlist.isCurrent(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        // Auto-resume is turned off first so the seek simply moves to the start.
                        audioService.seekTo(0);
                        if(cacheService != null) cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    } else {
                        if(cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 11: {
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Download-and-play applies only to remote, non-live items; live streams have
                    // no file to fetch.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
                        // Two separate request codes are used because PendingIntent equality
                        // ignores extras. Sharing one code could make the play intent and the load
                        // intent collide.
                        int requestCode = RequestCodes.next();

                        Playlist playlist2 = playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if(playlist2 != null) {
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist2.id);
                        }
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio621986_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }
                        // Gives the service a way to reload this playlist from its saved file, for
                        // the case where it receives the play intent after this screen is gone.
                        Intent loadIntent = Audio621986_PlaylistManager.createLoadIntent(this,
                                "Audio621986_playlist.json");
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingPlayIntent != null) {
                            // When bound, the download goes through the service with autoplay;
                            // otherwise the service is started with an intent that carries the
                            // same pending play intent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
                            }
                            // Just launch the service so we don't need to bind to it.
                            else {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(intent);
                            }
                            triggerAnalytics = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Queueing follows the same remote, non-live rule. The unbound path starts the
                    // service with AUTOPLAY false.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            // Just launch the service so we don't need to bind even if we
                            // receive the intent after we are stopped.
                            Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling a download needs the bound service; without it the request is
                // dropped.
                if(playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            case 19: {
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Deletion works bound or unbound; the unbound path starts the service
                        // with a DELETE intent.
                        if (cacheService == null) {
                            // Just launch the service so we don't need to bind once the
                            // cached file is deleted.
                            Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }

            case 1: {
                if(ringtoneEnabled) {
                    // Without write-settings access the request and row are parked and the user is
                    // asked first. Otherwise the storage permission step runs directly.
                    if(canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, itemId);
                    }
                }
                break;
            }

            case 2: {
                if(notificationSoundEnabled) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            }

            case 3: {
                if(alarmSoundEnabled) {
                    if(canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            }

            case 6: {
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null) {
                        // Only the item is recorded here. onPrepareDialog for DIALOG_PROGRESS
                        // starts the fetch from pendingItem.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            case 4: {
                if(shareEnabled) {
                    Intent intent = null;
                    // err holds a string id; 0 means no error, so exactly one of the toast or the
                    // share sheet appears.
                    int err = 0;
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String message = buildNowPlayingText(selectedItem);
                            if (message.length() == 0) message = getString(R.string.listening_to, StationNames.getName(this, currentStationId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            err = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        err = R.string.error_no_playlist;
                    }
                    if(err != 0) Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    if(intent != null) startActivity(intent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Analytics fire only for play and download-and-play.
        if(triggerAnalytics) {
            getEventKey();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if(view == null) return;

        int resId = view.getId();
        if (resId == R.id.play) {
            if(audioService != null) {
                // Play hands our playlist to the service and plays its current index, or index 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey(); // Trigger analytics
                getActivityTitleForAnalytics();
            }
        } else if (resId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (resId == R.id.next) {
            // When the service owns our playlist, next and previous go to it. Otherwise only the
            // local current index moves and the rows are redrawn, with no playback.
            if(isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (resId == R.id.prev) {
            if(isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(resId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getEffectiveShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
            if(shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(resId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a toast names the
            // new mode.
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // No menu is built for a missing playlist or an out-of-range row.
        if(playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            // The group ids used here (6, 1, 2, 3, 4) are the ones onContextItemSelected switches
            // on, and the position becomes the item id.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs phone hardware; the notification and alarm entries do not.
        if(ringtoneEnabled && hasPhoneHardware()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if(position < 0) return;

        playTrack(position);

        getEventKey(); // Trigger analytics
        getActivityTitleForAnalytics();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id) {
            case DIALOG_METADATA:
                // Created once and reused by later showDialog calls. onPrepareDialog refills it
                // each time.
                trackInfoView =  LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag so a later recreation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch. removeDialog makes the
                        // next request build a fresh dialog, and with it a fresh onPrepareDialog
                        // pass.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section hides its heading, rule and text when its value is empty, so only fields
        // with data show.
        if(id == DIALOG_METADATA && showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if(title != null) {
                // An empty title falls back to the track_has_no_title string.
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            // Set or clear the artist text as needed.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                if(artistLine != null) artistLine.setVisibility(View.GONE);
                if(artistText != null) artistText.setVisibility(View.GONE);
            } else {
                if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if(artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            // Set or clear the album text as needed.
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                if(albumLine != null) albumLine.setVisibility(View.GONE);
                if(albumText != null) albumText.setVisibility(View.GONE);
            } else {
                if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if(albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            // Set or clear the year text as needed.
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear == null || trackInfoYear.length() <= 0) {
                if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                if(yearLine != null) yearLine.setVisibility(View.GONE);
                if(yearText != null) yearText.setVisibility(View.GONE);
            } else {
                if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if(yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            // Set or clear the shoutcast text as needed.
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            } else {
                if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if(shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            // Set or clear the description text as needed.
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if(descriptionText != null) descriptionText.setVisibility(View.GONE);
            } else {
                if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if(descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scroll != null) {
                        // Restore the scroll position once the layout is done.
                        scroll.post(new Runnable() {
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if(id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            if(item != null) {
                if(item.trackType.isLiveStream()) {
                    // A live stream is fetched only when its URI differs from the last one that
                    // gave no metadata. Example: a stream that returned nothing once gets the
                    // dialog at once on the next request, with only title and description.
                    if(differsFromLastHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            public void onNoMetadataAvailable() {
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };

                        ShoutcastInfoTask loader = new ShoutcastInfoTask(listener);
                        infoTask = loader;
                        loader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                // Go get the metadata information.
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                        showTrackInfo(item, trackInfo);
                    }

                    public void onNoMetadataAvailable() {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder. Example: folder
                        // "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses
                        // "a.mp3" alone.
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException e) {
                        // On a failed open the fetch state is cleared and the dialog removal and
                        // error toast are posted to the handler, not run inside dialog
                        // preparation.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    Toast.makeText(getApplication(), R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by StreamInfoTask from
                // their URI.
                StreamInfoTask cacheTask = new StreamInfoTask(listener);
                infoTask = cacheTask;
                cacheTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a restore without "GettingTrackInfo", the
            // progress dialog is removed and an error toast shown.
            if(handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                        Toast.makeText(getApplication(), R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished fetch and drops the pending item so no dialog opens after
        // destruction.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /** Name of the analytics event for this activity type. */
    private static String getEventKey() {
        // Lowercasing "Audio" gives the key "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void requestWriteSettings(int requestCode, int itemIndex) {
        // The request is parked before the dialog opens so onActivityResult can resume it after
        // the settings screen.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system write-settings page for this package; cancel, the
                        // negative button and back all clear the parked request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // The request is parked first because the rationale dialog's OK reuses pendingRequestCode
        // as the permission request code.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system asks for a rationale, the explanation dialog shows first and the
                // permission request goes out only after OK.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch(i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio621986.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
                // NOTE - onRequestPermissionsResult will be called with the result.
            }
        }
        // We have permission!
        else {
            // With storage permission granted the sound is set at once and the parked request
            // cleared.
            switch(requestCode) {
                case REQUEST_CODE_SET_RINGTONE: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_CODE_SET_ALARM_SOUND: {
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void setRingtoneFromItem(int itemIndex, int type) {
        // Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and
        // phone hardware for ringtones. Each failure shows its own toast.
        if(!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null) {
            AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (selectedItem != null) {
                if (selectedItem.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // A ringtone needs phone hardware; notification and alarm sounds are allowed
                    // without it.
                    if(!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, which reports back through SetRingtoneReceiver's
                        // actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int resId = -1;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private void applyThemeColors(int toolbarTextColor) {
        // -1 means no toolbar font color. The theme's control color is used when a toolbar_theme
        // attribute exists; otherwise activeColor keeps its value.
        if(toolbarTextColor == -1) {
            // In this case, the Toolbar is not themed so use the colorPrimary color.
            int theme = ColorInfo.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if(theme != 0) {
                int primaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, theme));
                activeColor = primaryColor;
            }
        } else {
            activeColor = toolbarTextColor;
        }
        inactiveColor = activeColor;

        // If there is a toolbar theme attribute then use the contrast color instead.
        int theme = ColorInfo.getAttrResourceId(this,
                R.attr.toolbar_theme);
        // With a toolbar theme, inactiveColor becomes a contrast of activeColor; without one it
        // equals activeColor.
        if(theme != 0) {
            int contrastColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, theme),
                    activeColor);
            inactiveColor = contrastColor;
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if(iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if(iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null) tv.setTextColor(activeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null) tv.setTextColor(activeColor);
        iv = (ImageView) findViewById(R.id.prev);
        if(iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if(iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the inactive tint; updateIndicators recolors them by mode.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if(iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if(iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null) tv.setTextColor(activeColor);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored so no blank toast appears.
        if(message == null || message.length() <= 0) return;

        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private boolean hasPhoneHardware() {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means no telephony. If no TelephonyManager is returned, the method
        // assumes phone hardware.
        if(phoneMgr != null) {
            return phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // resultCode is not used. Write access is checked again, and the parked request
            // resumes through setSoundWithPermission, which may still ask for storage permission.
            if(canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The parked request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void updatePlayerUi() {
        // Looked up on each call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            // The bar is live only while the service plays our playlist; otherwise the controls
            // show the idle state.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service when the view was cleared, no text
                    // was set, or the text is still no_track. Other text is left alone.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means none is known, so the bar and time show 0 and "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    pos = audioService.getDuration();
                    time = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only when our playlist is active. The time
                        // label still follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(formatTime(position));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            // The player state currently does not apply to us.
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stops a paused-state blink and makes the time visible again.
                resetBlinkTimer();

                // Since we aren't playing we need to make sure that all of the indicators
                // that depend on current state are up-to-date.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing our playlist; in every other case play
        // shows. Exactly one of the two buttons is visible.
        boolean playing = (isPlaying && isPlaylistActive());
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so saved state and later checks see
        // it.
        statusText = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /** Handles updates to the progress slider. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops quietly once the service reference is gone.
            if(audioService == null) { return; }

            if(seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // A progress update will be posted as long as the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void setCurrentTimeText(String text) {
        // Looked up lazily so a call before inflation, or after the view is gone, does nothing.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) totalTimeView.setText(text);
    }

    private void resetBlinkTimer() {
        // Visibility is forced on after stopping so the time is never left hidden mid-blink.
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if(blinkTimer != null) blinkTimer.start();
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void playTrack(int itemIndex) {
        // The local current index moves first, even if the service is unavailable and nothing
        // plays.
        if(playlist != null) playlist.setCurrentIndex(itemIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a missing adapter or row skips playback.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemIndex);

            startService(intent);

            // Force UI to update.
            titleView = null;

            // If not bound then the onServiceConnected() callback will
            // handle the initial state.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Refresh controls.
            updatePlayerUi();
        }
    }

    /**
     * Example: title "Song", album "LP" and year "1999" give "Song (LP, 1999)", and a stream adds "
     * " and its URI. Without a title, the URI is used with no details and no stream suffix. A
     * non-empty result is wrapped in listening_to, and an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        // A null item yields "", which callers replace with the station-name fallback.
        if(item != null) {
            title = item.title;

            if(title == null || title.length() <= 0) {
                title = item.uri;
                if(title != null && title.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present details follow the title in the order album, artist, year,
                // comma-separated. Example: title "Song" with only artist "Band" gives "Song
                // (Band)".
                if(hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if(hasAlbum) {
                        title += album;
                        if(hasArtist) {
                            title += ", " + artist;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasArtist) {
                        title += artist;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if(item.isRemote()) {
                    if(title.length() > 0) title += " ";
                    title += item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // A saved preference wins. Because the read falls back to SEQUENTIAL, the playlist and
        // service fallbacks apply only when no preferences object is returned.
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws on a stored name that no enum constant matches.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }


    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // Same order as shuffle: the saved preference first, then the playlist, then the service,
        // then OFF.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /** Receiver for messages broadcast by the Audio Service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds our playlist, so another screen's
            // playback never changes these controls.
            if(!isPlaylistActive()) return;

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // Each playback state sets the buttons, blinking, title and seek bar, and the rows
                // are redrawn afterwards.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // Preparing shows the pause button and a zeroed bar before playback
                        // starts.
                        if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinkTimer();
                        // Stopped blanks the title unless it already shows no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar.
                if (seekBar == null) {
                    return;
                }
                // A missing position extra counts as 0.
                int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            }
            else if("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                boolean hasTitle = text != null && text.length() != 0;
                // Empty text becomes no_track. While stopped, a real title is blanked unless the
                // display still shows no_track. Example: stopped with "Old" showing and new text
                // "Song" gives ""; with no_track showing it gives "Song".
                if(!hasTitle) text = getString(R.string.no_track);
                if(hasTitle && audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if(recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** Receiver for broadcast messages sent by the AudioCacheService class. */
    private AudioCacheServiceReceiver cacheReceiver;

    /** Starts a new CacheSyncTask; one still running is cancelled first. */
    private void startCacheSync() {
        // AsyncTask instances can execute only once, so each sync uses a new task after cancelling
        // the previous one.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Set before execute because doInBackground reads the playlist and services through this
        // field.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Receiver for messages broadcast by the PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps its playlist when it is missing or holds a playlist with
                // another id. A null service playlist still counts as one to update.
                if(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)) {
                    updateService = false;
                }

                // Modes are read before the playlist is replaced, so the current settings override
                // whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loaded = Audio621986_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    playlist = loaded;

                    // Make sure the current config wins when it comes to repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    // Saved right away so the stored copy carries the modes just applied.
                    savePlaylist();

                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();
                    // A paused track of ours starts the blink, as onServiceConnected does.
                    if(audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is built again through expansion.
                expandPlaylist();
                return;
            }

            // Handled like a load, but not saved here, because the expand intent asked the manager
            // to save afterwards. The spinner stops even when no playlist came back.
            if ("com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().hasSameId(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist loaded = Audio621986_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();

                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshSpinner();
                return;
            }

            // The condition reduces to the ERROR action. Only ERROR_EXPANDING has an effect,
            // stopping the spinner.
            if (!"com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // valueOf throws if the status extra names no PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Hands a newly loaded playlist to the service, keeping the current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service without a playlist simply takes the new one. Otherwise the current track is
        // carried over when the ids match.
        if(audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.verify();
                // The service playlist is compared against the activity's playlist field; when
                // equal, the index search is skipped.
                if(!current.isEqualTo(playlist)) {
                    // A different id means the service is on another list, so it is left alone and
                    // not handed this one.
                    if(!current.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the one playing. Otherwise the
                    // playing item is located in the new list, first by item and then by URI.
                    // Example: the playing uri at row 7 of the new list sets row 7.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new list's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player state so its rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /** Loads a playlist if necessary. */
    private void loadPlaylistIfStale(long maxAge) {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.action.LOAD", null,
                this, Audio621986_PlaylistManager.class);

        // Pass the filename for the playlist.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621986_playlist.json");
        // Pass a max age to allow loading and refreshing as well.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Launch the task.
        startService(intent);
    }

    /** Expand the playlist. */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621986_PlaylistManager.class);

        // The local playlist shadows the field, so the displayed list stays until
        // PLAYLIST_EXPANDED arrives. The template is handed to the manager through
        // setLoadedPlaylist before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio621986/playlist_26";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Playlist playlist = expander.build();

        Audio621986_PlaylistManager.setLoadedPlaylist(playlist);

        // Pass resource IDs.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621986_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621986_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621986_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621986_track_types);

        // Pass the filename for the playlist.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621986_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Launch the task.
        startService(intent);
        // Show the user something is happening.
        startRefreshSpinner();
    }

    /** Saves the playlist. */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621986.PlaylistManager.action.SAVE", null,
                this, Audio621986_PlaylistManager.class);

        // Pass the filename for the playlist.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621986_playlist.json");
        // The current playlist is handed to the manager before the SAVE action starts.
        Audio621986_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void startRefreshSpinner() {
        // Show the user something is happening; defer if the menu item isn't ready yet.
        boolean deferred = false;
        // startProgressWhenReady ends up true only when the item was missing, so
        // onCreateOptionsMenu can start the spinner later.
        if(refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
        else deferred = true;
        startProgressWhenReady = deferred;
    }

    private void stopRefreshSpinner() {
        if(refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        // Also drops a deferred request so a later menu creation does not start a spinner.
        startProgressWhenReady = false;
    }

    /** Refreshes the playlist view. */
    private void refreshPlaylistView() {
        if(recyclerView == null) return;

        // The adapter is created once; later calls swap in the new playlist, which keeps the same
        // adapter and its state.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621986));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();

        restoreListPosition();

        if(playlist != null && audioService != null) {
            // If we were requested to switch to a particular track then do it now.
            if(autoPlayTrack >= 0) {
                // Same rule as onServiceConnected: a stopped service, or one paused on another
                // list, may be taken over. The request is cleared either way.
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // If called for autoplay then cue up the first track.
            else {
                // Without a pending autoplay the method returns here, leaving autoPlayPending
                // unchanged.
                if(!autoPlayPending) return;

                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences file, separate from getPrefs; it defaults to the top
        // row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition() {
        if(layoutManager == null) return;

        // Find the top visible item (if none then default to 0) and
        // save it to the prefs.
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, for example an empty or unmeasured list, is stored as row 0.
        if(firstVisibleIndex == RecyclerView.NO_POSITION) firstVisibleIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", firstVisibleIndex);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values exist before the activity may be
                // stopped.
                editor.commit();
            }
        }
    }

    private boolean isPlaylistActive() {
        // Ids are compared, not instances, so a reloaded copy of the same list still counts as
        // active.
        boolean active = (audioService != null && playlist != null
                && playlist.hasSameId(audioService.getPlaylist()));

        return active;
    }

    private boolean cachedFileExists(String filename) {
        // True only when the bound cache service has a file of that name in its cache directory.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCacheDirectory(), filename).exists();
    }

    /** Fills in the track info fields from an item and its metadata. */
    private void setTrackInfo(AudioItem item, StreamMetadata trackInfo) {
        // A file's artist, album and year come from its tags; left empty, those sections stay
        // hidden. With a live stream's metadata, the title gets the song after a blank line, and
        // the shoutcast text lists status, listeners, peak, max and bitrate, one per line.
        String shoutcastStr;
        // Identity is compared against StreamMetadata.empty(), so only that exact object counts as
        // no data.
        boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
        if(hasInfo && item.trackType.isLiveStream()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: stream title "Radio" and song "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song leaves just "Radio".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            shoutcastStr = getString(trackInfo.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator;
            shoutcastStr += getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
            shoutcastStr += getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners) + lineSeparator;
            shoutcastStr += getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners) + lineSeparator;
            shoutcastStr += getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastStr = "";
        }

        trackInfoShoutcast = shoutcastStr;
        trackInfoArtist = hasInfo ? trackInfo.artist : "";
        trackInfoAlbum = hasInfo ? trackInfo.album : "";
        trackInfoYear = hasInfo ? trackInfo.year : "";
        // The description always comes from the playlist item, whatever the metadata holds.
        trackInfoDescription = item.description;
    }

    /** Shows track metadata. */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        // Cleared at once so a late cancel or onDestroy finds no task to stop.
        infoTask = null;
        pendingItem = null;

        if(handler != null) handler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                setTrackInfo(item, trackInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_METADATA);
                // A live stream that returned nothing is recorded so the next request skips the
                // network.
                if (item.trackType.isLiveStream() && (trackInfo == null || trackInfo == StreamMetadata.empty())) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    private boolean differsFromLastHtml(String html) {
        // A null URI returns false and is treated as the last failed stream, so no fetch starts.
        return html != null && !(html.equals(lastBadHtml));
    }

    private void updateIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            int color;
            // SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE keeps the icon and
            // uses the active tint.
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // this indicator will be inactive so use the inactive color.
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            // Our list is reshuffled each time SHUFFLE is chosen, even if it was already shuffled.
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist localPlaylist = null;
        if(audioService != null) localPlaylist = audioService.getPlaylist();
        if(localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            // The service's list always takes the new mode. It is reshuffled only when its id
            // differs from ours, or when we have no playlist.
            boolean differentPlaylist = playlist != null ? !localPlaylist.hasSameId(playlist) : true;
            if(mode == Playlist.ShuffleMode.SHUFFLE && differentPlaylist) localPlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored under PLAYLIST_MODE, which readSavedShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if(iv != null) {
            int color;
            // ONE_TRACK gets the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
            // tinted inactive and active respectively.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // this indicator will be inactive so use the inactive color.
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local list and the stored preference all receive the new mode, so every
        // reader agrees.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs() {
        // A named file shared by the shuffle and repeat settings.
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
    }

    private boolean canWriteSettings() {
        boolean allowed = true;

        // Before Android M, writing system settings needs no runtime grant, so the check passes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /** Brings the cache state of the playlist items in line with what is actually cached. */
    final class CacheSyncTask extends AsyncTask {

        Audio621986 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            // Runs on a background thread and reads the activity's playlist and services through
            // the field.
            Playlist currentPlaylist = activity.playlist;
            if(currentPlaylist != null && activity.cacheService != null) {
                boolean canWrite = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isDownloaderEnabled();

                AudioService playerService = activity.audioService;
                if(playerService != null) {
                    boolean playing = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // When our list is not the service's, AudioItem.empty() is used, and the
                    // playing && playingItem checks fail for every row.
                    AudioItem currentItem = playing ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean playingItem = audioItem.isSameTrack(currentItem);

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    // Update the status if downloaded but file went away.
                                    if(!(canWrite && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(canWrite && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items are re-queued when downloading is enabled, but only
                                // remote, non-live ones.
                                if(canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playing || !playingItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If we are playing this item, make sure the status reflects that.
                            if(playing && playingItem) {
                                if (playerService.isPlaying()) {
                                    if(playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status and skips the change flag.
                                    if (!playerService.isPaused()) continue;
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the downloaded flag is reconciled; unchanged
                    // rows continue to the next item.
                    int count = currentPlaylist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if(cacheItem.downloaded) {
                                    if(canWrite && activity.cachedFileExists(cacheItem.fileName)) continue;
                                    activity.cacheService.setCompleted(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                    if(canWrite && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object objChanged) {
            Boolean changed = (Boolean) objChanged;
            // Rows are redrawn only after a real change, and never after cancellation.
            if(isCancelled() || !changed || activity.recyclerView == null) return;

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
        }
    }
}
