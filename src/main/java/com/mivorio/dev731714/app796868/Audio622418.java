/*
 * Shows one playlist of audio tracks in a RecyclerView with a transport bar (play, pause,
 * previous, next, seek bar, shuffle and repeat indicators) and drives playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by the Audio622418_PlaylistManager service, whose results come back
 * as local broadcasts to PlaylistManagerReceiver. A second bound service, AudioCacheService, keeps
 * download records; PlaylistCacheTask checks them against files on disk and the player state, then
 * redraws the rows. Both bindings and the four local receivers are created in onStart and released
 * in onStop, while shuffle and repeat modes persist in shared preferences and are pushed to the
 * local and the service playlist. Context menu actions, picked by group id, set ringtones after
 * the write-settings and storage permissions, share text, show a track-info dialog filled by
 * background tasks, and manage cache downloads.
 */
package com.mivorio.dev731714.app796868;

import android.Manifest;
import android.app.Activity;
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

import java.io.File;
import java.io.IOException;

/**
 * Manages display of and playing audio playlists.
 */
public class Audio622418 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean logEnabled = true;
    // Manages activity parental relationships
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Sent as the FILENAME extra by loadPlaylist and expandPlaylist; savePlaylist uses
     * PLAYLIST_FILENAME, which holds the same text, so loading, expanding and saving all address
     * one playlist file.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio622418_playlist.json";

    /**
     * Each ringtone request code has two jobs: setRingtoneWithPermission records it as the pending
     * request type, and it is then passed as the permission request code, so
     * onRequestPermissionsResult maps the returned code straight to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen;
     * onActivityResult matches it to resume the pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed showDialog/onCreateDialog mechanism; DIALOG_GETTING_TRACK_INFO is a
     * spinner shown while an info task runs, and DIALOG_TRACK_INFO shows the gathered fields once
     * the task reports back.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Content type of every ACTION_SEND intent built by the share menu action and the share
     * context action.
     */
    private static final String MIME_TYPE = "text/plain";

    /**
     * Appended to the class name to form the per-activity cache file that the cache connection
     * merges on connect, giving Audio622418_cache.dat.
     */
    static final String CACHE_FILE_NAME_SUFFIX = "_cache.dat";

    /**
     * Last non-white swatch color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; it is saved
     * with the instance state and compared with the no_track string to decide whether the title
     * may be overwritten.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy; every use checks it for
     * null first because the binding completes asynchronously.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The one PlaylistCacheTask the activity keeps; startCacheSync cancels it before replacing it
     * and onStop cancels it, so at most one referenced task updates cache states at a time.
     */
    private PlaylistCacheTask cacheTask;

    // These vars control display of various menu and context menu options
    private boolean showRingtoneOption = true, showNotificationOption = true, showAlarmOption = true;
    /**
     * Nothing in this class reassigns these flags; they gate the ringtone, notification, alarm and
     * share context entries and whether share appears as a toolbar action.
     */
    private boolean showShareOption = true, showShareAction = true;

    /**
     * Remembers which ringtone action and which track index wait for a permission, across the
     * system settings screen or permission dialog; -1 in either means nothing is pending, and
     * every decline, cancel or completed path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Obtained in onCreate; all four receivers register and unregister on it, so they only hear
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null exactly while registered; onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * Only read here as the id given to StationNames.getName when building the fallback share
     * text.
     */
    int sourceId = -1;
    /**
     * True when the playlist must be produced by the playlist manager instead of directly from
     * resources; it decides whether onRestart reloads and onStop saves, and it is kept in the
     * instance state.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate for a fresh launch that did not come from the notification; whichever of
     * playerConnection and refreshPlaylistView first sees both a playlist and a service consumes
     * it and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the activity retains state for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; only an expandable playlist sets it, and
     * it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records that showRefreshAction ran before the menu existed, so onCreateOptionsMenu replays
     * it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Set from the bindService return value in onStart and again on connect; onStop unbinds only
     * while it is true, so a failed bind is never unbound.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the ServiceBinder's serviceReference, which gives
            // a direct object reference that works only because the service runs in the same
            // process.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first and this activity's own cache file is then
            // merged into it; the merge must come after the selection so the merged entries land
            // in the selected file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622418" + CACHE_FILE_NAME_SUFFIX);

            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // Before this point the cache task skips all work because audioCacheService is null,
            // so the sync is rerun now that cache states can be read.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The reference is dropped but cacheBound stays true, so onStop still calls
            // unbindService for this connection.
            audioCacheService = null;
            cacheSession = null;
        }
    };

    /**
     * bindRequested turns true when bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true,
     * which covers a bind that has not connected yet.
     */
    private boolean serviceBound = false, bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service; take its instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound before updateSeekBar so the seek bar, times, title and buttons at once
            // reflect whatever the service is already doing.
            serviceBound = true;
            updateSeekBar();
            // If the service is active with this activity's playlist, check if it is paused
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused session of this playlist makes the current time blink, the same cue the
                // Paused broadcast gives in AudioServiceReceiver.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            // Reconciles the two playlists: a service with no or an empty playlist receives ours,
            // while a service already holding a list with the same id keeps its own object, which
            // the activity and adapter then adopt so both share one current index and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto play may start only if the service is stopped, or paused on a different
                // playlist; for example a service paused on this same playlist gives false, so a
                // resumed session is never restarted from another track.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index wins over the generic start at track 0; both
                // requests are cleared whether or not playback began, so each is tried at most
                // once here.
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
            // Indicators are redrawn after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes when no stored mode is found.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Index from the AutoPlayTrack extra on a fresh launch, -1 otherwise; recreated activities
     * always get -1 so a rotation does not replay it.
     */
    private int autoPlayTrack = -1;
    /**
     * Starting value for the tint of active controls until applyToolbarTheme computes the theme's
     * color.
     */
    private int accentColor = -536870913;

    /**
     * Tint for inactive indicators (shuffle off, repeat off); applyToolbarTheme derives it from
     * accentColor.
     */
    private int secondaryColor = -536870913;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622418_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lowercases the fixed type text and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist; it may be swapped for the service's own object on connect, or for
     * the list published by the playlist manager after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Only cleared when the cache service disconnects.
     */
    private PlaylistLoadTask cacheSession;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * One reused Toast, so quick mode changes replace the text shown instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Builds the screen: inflates the music controls, wires the buttons, restores saved dialog and
     * status state, then either builds the playlist directly or asks the playlist manager for it,
     * and finally sets up ads and the toolbar theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622418_activity_title);

        // With the inflated id set to NO_ID, inflate keeps the root's own id from the
        // music_controls layout instead of overriding it; a null result hides the stub.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields so updatePlayPauseButtons can toggle them later without
        // repeated lookups; that method also looks them up lazily if they are still null.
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

        // Previous, next and both indicators all route to onClick(View), which tells them apart by
        // view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag also turns true when a track-info lookup was pending at save time, so for
        // example a rotation during a lookup makes the playlist load use a max age of 0 below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys match those written in onSaveInstanceState; a missing key yields null or false,
            // which leaves the defaults in place.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            // Kept so onPrepareDialog can restart the lookup for the same item when the progress
            // dialog is prepared again after recreation.
            pendingTrackItem = pendingItem;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status is shown right away, before the service is bound, so the title
            // does not flash the no_track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read only on a fresh launch; a recreated activity gets -1 so the chosen
            // track is not played again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a fresh launch that didn't come from the notification
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // Determine if we need to load and/or expand the playlist.

        if (!Audio622418_PlaylistManager.isBusy(this)) {
            // If playlist files are still in description format, then set playlistExpandable and load playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622418_track_types, R.array.Audio622418_track_files);

            // Expandable path: the playlist manager loads the stored file, and the refresh action
            // is kept. The max age is 0 when track info is shown or pending, otherwise one day
            // (86,400,000 ms), passed as the MAX_AGE_MILLISECS extra.
            if (playlistExpandable) {
                needRefreshAction = true;
                long staleTime = (this.showingTrackInfo || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(staleTime);
            } else {
                // Otherwise, create the playlist and show the UI
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays with the stored modes and shown at once, so no manager broadcast is
                // involved.
                expander.templateName = "Audio622418/playlist_141";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio622418_track_files, R.array.Audio622418_track_titles, R.array.Audio622418_track_descriptions, R.array.Audio622418_track_types);
                resourceExpander.source = Playlist.Source.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView(); // Calls restore list position
            }
        } else {
            // The manager is already busy, so no new request is sent; a fresh launch still
            // computes expandability, while a recreated activity keeps the restored value, and an
            // expansion in progress shows the refresh progress, deferred if the menu does not
            // exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622418_track_types, R.array.Audio622418_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio622418_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, linearLayout);

        // The display's rotation is recorded into lastRotation at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 equals Color.WHITE (0xFFFFFFFF), so this call takes the branch that reads the control
        // color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Asks the playlist manager to load the playlist file with the given max age; the outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver
     * answers NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long staleTime) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.action.LOAD", null, this, Audio622418_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTime);
        startService(intent);
    }

    /**
     * Publishes a template playlist carrying the current modes and this class name through
     * setCurrentPlaylist, then passes the resource ids of the four track arrays and asks the
     * manager to save after expanding; PLAYLIST_EXPANDED later reads the result back with
     * getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622418_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622418/playlist_141";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio622418_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622418_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622418_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622418_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622418_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it
        // again in PlaylistManagerReceiver.
        showRefreshAction();
    }

    @Override
    protected boolean isParentReachable() {
        // The check passes this activity and the fixed "material" text to the shared static
        // ParentChecker.
        return activityHelper.check(this, "material");
    }

    /**
     * On coming back from the stopped state an expandable playlist is refreshed from the manager's
     * stored status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622418_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A white swatch is not used as the controls' background, but the theme is applied in every
     * case; a white wantedColor makes applyToolbarTheme fall back to the theme's control color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int wantedColor) {
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(wantedColor);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ads are set up again in the same content container as onCreate once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, linearLayout);
    }

    /**
     * True whenever the service holds a playlist with the same id as ours, whether it is playing,
     * paused or stopped, so callers still check the playback state separately.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * The stored preference wins; loadShuffleMode returns null only without a preferences object,
     * and only then is the playlist, the service and finally SEQUENTIAL tried in that order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }


    /**
     * Same order as getShuffleMode: the stored mode, then the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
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
     * Named preference file shared by every instance of this activity, holding the shuffle and
     * repeat modes under the two keys below.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getModePreferences() {
        return getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    /**
     * A missing key yields SEQUENTIAL; the stored text is an enum name written by setShuffleMode,
     * and valueOf throws IllegalArgumentException for any text that is not a constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String modeText = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeText);
        }
        return shuffleMode;
    }

    /**
     * A missing key yields OFF; the stored text comes from setRepeatMode and is parsed with
     * valueOf, which throws on unknown names.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String modeText = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeText);
        }
        return repeatMode;
    }

    // Scrolls the list back to the position saved by saveListPosition
    private void restoreListPosition() {
        // Reads the activity-private preferences written by saveListPosition; a missing entry
        // scrolls to position 0.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists; NO_POSITION, as for an empty list or a row taller than the screen, is
     * stored as 0, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edits = prefs.edit();
                if (edits != null) {
                    edits.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        edits.putString("playerState", playlist.playerState.name());
                        edits.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edits.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then wires the
     * cache service, restarts the cache sync and restores the scroll position, before trying any
     * pending auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622418));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        // The new playlist's rows need fresh cache states, so the sync task is restarted for them.
        startCacheSync();
        // Runs after the adapter has its data so the saved row position exists to scroll to.
        restoreListPosition();

        // Uses the same stopped-or-paused-elsewhere rule as playerConnection; when neither auto
        // play request is pending the method returns, and otherwise both requests are cleared so
        // playback starts at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Picks the accent: for white the theme's control color if the toolbar theme attribute exists
     * (else the accent is unchanged), otherwise the given color; the secondary color is the
     * theme's inactive variant of the accent, or the accent itself without a theme. Transport
     * controls and times get the accent and the indicators the secondary color.
     */
    private void applyToolbarTheme(int themeToolbarColor) {
        if (themeToolbarColor == Color.WHITE) {
            int themeResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themedContext = ColorInfo.getThemedContext(this, themeResId);
                themeToolbarColor = ColorInfo.getControlColor(themedContext);
                accentColor = themeToolbarColor;
            }
        } else {
            accentColor = themeToolbarColor;
        }
        secondaryColor = accentColor;
        int themeResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themedContext = ColorInfo.getThemedContext(this, themeResId);
            secondaryColor = ColorInfo.getInactiveColor(themedContext, accentColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each
     * distinct object once, then redraws the indicator, persists the mode name, and shows a toast
     * only for non-empty text, which the menu path passes as null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist, when it is our own object, is not shuffled a second
                // time; only a different list gets its own shuffle.
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString(PLAYLIST_MODE, shuffleMode.name());
                edits.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sequential and any other mode show the plain shuffle icon in the secondary tint; SHUFFLE
     * keeps the current drawable and switches to the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the local playlist's field is set
     * directly; the name is then persisted for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString(REPEAT_MODE, repeatMode.name());
                edits.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the secondary tint, ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the
     * plain repeat icon, both in the accent; the later setColorFilter call with SRC_IN is the tint
     * that remains in effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            switch (repeatMode) {
                case OFF: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The Toast is created once with empty text and then only has its text replaced, so a new
     * message cuts the previous one short.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; without the view the text is dropped.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is absent, so the text survives into saved state;
     * onStop and playTrack null titleView, which forces a fresh lookup here.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Playing counts only when the service's list is ours; exactly one of the two buttons is
     * visible, pause while playing and play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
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

    /**
     * True while the track-info dialog should be visible; the OK button and cancel clear it,
     * onPrepareDialog fills fields only while it is set, and it is saved so a recreated activity
     * shows the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * DIALOG_TRACK_INFO inflates the info layout into trackInfoView, which onPrepareDialog fills
     * each time; DIALOG_GETTING_TRACK_INFO is a cancelable indeterminate spinner whose cancel
     * stops the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }
                )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is referenced; removeDialog drops the
                        // managed instance, so the next showDialog creates a new one and
                        // onPrepareDialog starts a new lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each optional section (artist, album, year, stream stats, description) shows its
                // heading, divider and text only when the text is non-empty, and hides all three
                // otherwise; the title always shows, falling back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String infoTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(infoTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's layout pass, when
                            // scrollTo has content to move; trackInfoScrollY is 0 for a new lookup
                            // or the value saved before recreation.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // A live stream is queried with ShoutcastInfoTask unless its uri equals lastBadHtml,
            // the stream whose last lookup failed; then the dialog opens at once with empty
            // metadata. Other items use AssetInfoTask for assets and StreamInfoTask for everything
            // else.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    if (pendingItem.trackType.isLiveStream()) {
                        if (hasNewHtml(pendingItem.uri)) {
                            pendingTrackItem = pendingItem;
                            StreamInfoCallback callback = new StreamInfoCallback(this, pendingItem);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = pendingItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this, pendingItem);
                        // The asset path gets the playlist folder as prefix when one is set, e.g.
                        // folder "music" and uri "a.mp3" give "music/a.mp3"; openFd throws
                        // IOException for a missing asset or one it cannot open as a file
                        // descriptor.
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            AssetFileDescriptor fd;
                            try {
                                String assetFile = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !("".equals(folder))) {
                                    assetFile = folder + "/" + assetFile;
                                }
                                fd = getAssets().openFd(assetFile);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // Unable to open asset
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // Posted to the handler so the failure dialog is shown after
                                    // onPrepareDialog returns instead of from inside it.
                                    handler.post(new AssetFailureRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            // Any non-asset, non-stream item is queried from its uri.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the spinner is removed and an error toast shown
                    // through a posted runnable.
                    if (handler != null) {
                        handler.post(new MissingItemRunnable(this));
                    }
                }
                break;
            }
        }
    }

    // Receives the info of a live stream
    private static class StreamInfoCallback implements TrackInfoListener {
        /**
         * Holds the activity and the item so the result can be routed back after the lookup
         * finishes.
         */
        private final Audio622418 activity;
        private final AudioItem item;

        StreamInfoCallback(Audio622418 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoUpdated(StreamMetadata trackInfo) {
            // A failed lookup gives StreamMetadata.empty().
            if (trackInfo == StreamMetadata.empty()) {
                // Failure is detected by identity with StreamMetadata.empty(), so only that exact
                // object counts as failed.
                onInfoFailed();
                return;
            }
            // showTrackInfo formats the stream statistics into the dialog's stream section.
            activity.showTrackInfo(item, trackInfo);
        }

        void onInfoFailed() {
            // Recording the uri makes the next request for the same stream skip the network lookup
            // through hasNewHtml.
            activity.lastBadHtml = item.uri;
            activity.showTrackInfo(item, StreamMetadata.empty());
        }
    }

    // Receives the metadata of an asset or a remote file
    private static class TrackInfoCallback implements TrackInfoListener {
        /**
         * Unlike the stream callback, success fills the fields itself and opens the dialog
         * directly, without posting to the handler.
         */
        private final Audio622418 activity;
        private final AudioItem item;

        TrackInfoCallback(Audio622418 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoUpdated(StreamMetadata tags) {
            // A failed lookup gives StreamMetadata.empty().
            if (tags == StreamMetadata.empty()) {
                onInfoFailed();
                return;
            }
            // An empty or missing title tag falls back to the item's own title; the stream section
            // is blanked and the description comes from the item, not from the tags.
            String title = tags.title;
            String album = tags.album;
            String artist = tags.artist;
            String year = tags.year;
            activity.infoTask = null;
            activity.pendingTrackItem = null;
            // The spinner is removed before DIALOG_TRACK_INFO is shown so the two dialogs do not
            // overlap.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            activity.trackInfoAlbum = album;
            activity.trackInfoArtist = artist;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }

        void onInfoFailed() {
            // Failure shows the dialog with only the item's title and description; unlike a stream
            // failure, lastBadHtml is left unchanged.
            activity.showTrackInfo(item, StreamMetadata.empty());
        }
    }

    /**
     * Runnable posted when an asset cannot be opened; it shows the dialog with empty metadata.
     */
    private static class AssetFailureRunnable implements Runnable {
        private final Audio622418 activity;
        private final AudioItem trackItem;

        AssetFailureRunnable(Audio622418 activity, AudioItem item) {
            this.activity = activity;
            this.trackItem = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(trackItem, StreamMetadata.empty());
        }
    }

    /**
     * Runnable posted when no pending item exists; it removes the spinner and reports the error in
     * a long toast.
     */
    private static class MissingItemRunnable implements Runnable {
        private final Audio622418 activity;

        MissingItemRunnable(Audio622418 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Root of the inflated info layout, filled by onPrepareDialog and read for the scroll position
     * in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Created with the activity, on the main thread, so runnables posted from the info callbacks
     * touch views on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Contents of the info dialog; package-visible so the static callbacks can set them, and all
     * are saved and restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; non-null means a lookup is pending, so it is saved in
     * onSaveInstanceState, and every completion, failure or cancel clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; dialog cancel and onDestroy cancel it, and showTrackInfo or a successful
     * TrackInfoCallback clears it.
     */
    TrackInfoTask infoTask;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode handled on prepare menu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Any mode other than SEQUENTIAL checks the "on" item, so the two radio items cover every
        // shuffle mode.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // ONE_TRACK and ALL_TRACKS map to their own items and every other mode checks "off".
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode shuffleMode = getRepeatMode();
                int id;
                switch (shuffleMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced into the toolbar with its icon when showShareAction holds; the refresh item
     * stays only while needRefreshAction holds, and a progress requested earlier by
     * showRefreshAction is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item yet, the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Collapses the progress view if present and always clears the deferred request, so a later
     * menu creation does not restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call. For this playlist it is enabled, and once
     * prepared its max is the duration, times and title are filled (-1 shows 0:00), and
     * progressRunnable is scheduled one second later while playing; otherwise every control is
     * reset to the idle state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when nothing meaningful is shown,
                    // so a title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only for this playlist; the time text follows the
                // thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The early return keeps the idle reset below from running for this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stopping the blink leaves the current time visible in the idle state.
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Same text as PLAYLIST_FILE_NAME; used by savePlaylist and by the load intent in the
     * download-then-play action.
     */
    private static final String PLAYLIST_FILENAME = "Audio622418_playlist.json";

    /**
     * The playlist goes to the manager through its static slot, not through the intent, so it must
     * be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.action.SAVE", null, this, Audio622418_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio622418_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the player (BIND_AUTO_CREATE creates the service if needed) and the cache service,
     * registers the four local receivers, then shows the current playback state through
     * updateSeekBar.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value is kept, so a failed bind leaves cacheBound false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while null, and onStop sets it back to
        // null, so every start registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers, drops cached views that updateSeekBar and
     * setTrackTitle will look up again, and collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio622418_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A completed or pending binding is unbound, and then both flags are reset for the next
        // onStart.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind still pending, since bindRequested alone is enough to
            // enter this block.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Nulling seekBar also ends the progressRunnable chain, which reschedules itself only
        // while seekBar is non-null.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any track-info task so its callbacks no longer reach this activity, and stops the
     * blinker before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * Keys mirror those read in onCreate; the dialog's scroll offset is captured here because the
     * view is gone once the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private int lastRotation = -1;

    /**
     * The scroll position is saved on each pause, so restoreListPosition has a recent value when
     * the list is shown again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The flag marks the gap between retaining state for a configuration change and the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Does not call super, so any leave-hint handling in MivorioActivity is skipped for this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The request code is the ringtone request type set earlier, so a granted result sets the
     * matching sound for pendingRequestTrack; both pending values are cleared afterwards whatever
     * the outcome, even for codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Stores the pending action, then asks for confirmation; OK opens the system write-settings
     * screen for this package, whose return is handled in onActivityResult, and Cancel or
     * dismissal clears the pending action.
     */
    private void requestWriteSettingsPermission(final int requestType, final int requestTrack) {
        pendingRequestType = requestType;
        pendingRequestTrack = requestTrack;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                }
        );

    }

    /**
     * Back from the settings screen the permission is checked again; granted continues to the
     * storage permission step in setRingtoneWithPermission, otherwise the pending action is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Refreshes the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        // Reschedules itself every 1000 ms while the service reports playing, so the chain stops
        // after a pause or stop, or once onStop nulls seekBar; a position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTime(positionText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current time and then flips blinkVisible; a paused state starts
     * it and resetBlink stops it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Acts only once the time view has been looked up; it stops the timer and leaves the time
     * visible whatever state the last tick left.
     */
    private void resetBlink() {
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Play hands our playlist to the service, replacing what it held, and starts the current index
     * (0 without a playlist); previous and next use the service only when it holds this playlist,
     * otherwise they move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast naming
            // the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }  else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatkMode = getRepeatMode();
            switch (repeatkMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id is the track position, which onContextItemSelected decodes; the
     * ringtone entry appears only on devices with a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption) {
            if (hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns true for the handled items; shuffle items still pass to super afterwards, and repeat
     * items reach super only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // The position is saved before expanding so the list can be restored after the new
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // With a prepared service the text is the now-playing title plus the uri of a remote
            // item, separated by a space; otherwise it describes the playlist's current item; an
            // empty result falls back to the station name from sourceId.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, titleText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType(MIME_TYPE);
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            // Shuffle handler
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(menuItem);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(menuItem);
                break;
            }
            // Repeat handler
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }
                break;
            }
            // Unhandled
            default: {
                result = super.onOptionsItemSelected(menuItem);
                break;
            }
        }

        return result;
    }

    /**
     * The item id carries the track index and the group id the action; -1 as item id goes straight
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        // The group ID identifies the chosen context menu action
        switch (groupId) {
            // Groups 1 to 3 first need the write-settings permission (API 23 and up), and
            // setRingtoneWithPermission then handles the storage permission.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                    }
                }
                break;
            // Shares the chosen track's description, falling back to the station name when the
            // description is empty; a missing item or playlist shows an error toast instead.
            case 4: {
                if (showShareOption) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildTrackDescription(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType(MIME_TYPE);
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
            }
            // Only records the item and opens the spinner; onPrepareDialog starts the actual
            // lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem itemToDownload = playlist.getItem(index);
                    if (itemToDownload != null && itemToDownload.isCacheable() && !itemToDownload.trackType.isLiveStream()) {
                        // As soon as download is complete, play item
                        int afterId = RequestCodes.next();

                        // Download then play: the PLAY intent carries the index, playlist id,
                        // manager prefix, title and a PendingIntent that reloads the playlist
                        // file, and it is wrapped in a PendingIntent for the cache service to fire
                        // when the download ends; each PendingIntent gets its own code from
                        // RequestCodes.next().
                        Playlist currentPlaylist = playlist;
                        String title = itemToDownload.title;

                        Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622418_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio622418_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent afterDownload = PendingIntent.getService(this, afterId, playIntent, 0);

                        if (afterDownload != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action is sent by startService with the same uri and the
                            // after-download intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(itemToDownload.uri, false, true, afterDownload);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", afterDownload);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:
                // Add to download queue
                if (playlist != null) {
                    // Queues a cacheable, non-live item without auto play, through the bound
                    // service or a DOWNLOAD intent with AUTOPLAY false.
                    AudioItem queuedItem = playlist.getItem(index);
                    if (queuedItem != null && queuedItem.isCacheable() && !queuedItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(queuedItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", queuedItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (groups 16 and 17) act only when the service holds this playlist and
            // the chosen index is its current track.
            case 16: {
                if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Rewind: the current track of this playlist is sought to 0 and its cached position
            // reset; any other track only has its cached position reset, which needs the cache
            // service. Rows are redrawn when either happened.
            case 18: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        // If it's the current track, set position to start
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Set position in cache
                        audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound service or a DELETE intent sent by
            // startService.
            case 19: {
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(index);
                    if (itemToDelete != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(itemToDelete.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", itemToDelete.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A titled item becomes the title plus any of album, artist and year in parentheses, e.g.
     * title Blue, album Sea, year 1999 gives "Blue (Sea, 1999)"; a remote item then gets a space
     * and its uri, and the result is wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        StringBuilder descBuilder = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album, artist, year;
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum, hasArtist, hasYear;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                descBuilder.append(title);
                if (item.isRemote()) {
                    if (descBuilder.length() > 0) {
                        descBuilder.append(" ");
                    }
                    descBuilder.append(item.uri);
                }
            } else {
                // Without a title only the uri is used. A null item, or one with neither title nor
                // uri, gives "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    descBuilder.append(item.uri);
                }
            }
        }
        return descBuilder.length() > 0 ? getString(R.string.listening_to, descBuilder.toString()) : "";
    }

    /**
     * Records the pending action, then asks for WRITE_EXTERNAL_STORAGE if missing (after a
     * rationale dialog when the system says to show one), using the request type as request code;
     * with the permission present it maps the type to a RingtoneManager type, calls setRingtone
     * and clears the pending state.
     */
    private void setRingtoneWithPermission(final int requestType, final int track) {
        pendingRequestType = requestType;
        pendingRequestTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio622418.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            int ringtoneType = 0;
            switch (requestType) {
                case REQUEST_RINGTONE: ringtoneType = RingtoneManager.TYPE_RINGTONE; setRingtone(track, ringtoneType); break;
                case REQUEST_NOTIFICATION_SOUND: ringtoneType = RingtoneManager.TYPE_NOTIFICATION; setRingtone(track, ringtoneType); break;
                case REQUEST_ALARM_SOUND: ringtoneType = RingtoneManager.TYPE_ALARM; setRingtone(track, ringtoneType); break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Both buttons get the same listener, so callers tell OK from Cancel by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED; read-only media does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type other than
     * NONE counts.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhone = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * a phone when a ringtone is requested; each failure shows a toast and stops.
     * SetRingtoneService then receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the local current index, then needs both the adapter's item and the service; the
     * service gets our playlist and a PLAY intent for the index. If not yet bound, the same intent
     * is used to bind and the method returns, leaving updateSeekBar to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // playlist is the field, which both callers set to newPlaylist before calling, so the
        // comparison is with the new list. A service list with another id returns early and keeps
        // its list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item still matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. E.g. index -1 with the current item at position
                    // 5 of the new list gives 5.
                    int oldIndex = servicePlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // Copying the service's playback state lets the rows show the playing track
                // correctly; a service without a playlist just receives the new one.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Handles the player's local broadcasts, ignoring them all unless the service holds this
     * playlist, and mirrors each state change into the title, times, buttons, blink and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the sender must put a
                // PlaybackState constant name in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    // Paused keeps the position shown and starts the blink; Playing stops it again
                    // through resetBlink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the playing row's display follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; while stopped with a real title shown, new text
                // blanks the title instead, matching the Stopped case above.
                String titleText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // A player error replaces the title text with the message, when one is given.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; it reads the action
     * but changes no state.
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
     * LOADED reruns the full cache sync; the other cache broadcasts (status change, downloaded,
     * deleted) only redraw the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file is checked against the files on disk; any other change redraws
            // the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a new PlaylistCacheTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // The new task gets the activity reference before execute, because doInBackground reads
        // the playlist and both services through it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Raw AsyncTask: doInBackground runs off the main thread and returns a Boolean telling whether
     * any cache state changed, and onPostExecute, on the main thread, redraws the rows only then.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio622418 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean reloadList = false;
            Playlist currentPlaylist = activity.playlist;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                AudioService playerService = activity.audioService;
                boolean usePlayer = playerService != null;
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();

                // With the player bound, the current track is the service's item only when both
                // lists share an id; otherwise a placeholder item is used so no row counts as
                // current.
                if (usePlayer) {
                    boolean samePlaylists = currentPlaylist.hasSameId(playerService.getPlaylist());
                    AudioItem currentTrack = samePlaylists ? playerService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int idx = 0; idx < size; ++idx) {
                        // Cancellation is checked before each item, so a replaced task stops
                        // between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentTrack);
                            // A record marked downloaded keeps that mark only while caching is
                            // enabled and its file exists in the cache directory; e.g. with
                            // caching disabled validFile stays false and the record is marked
                            // incomplete.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean validFile = keepCached;
                                    if (validFile) {
                                        validFile = false;
                                        if (activity.audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                validFile = new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
                                            }
                                        }
                                    }
                                    if (!validFile) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        reloadList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = keepCached;
                                    if (validFile) {
                                        validFile = false;
                                        if (activity.audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                validFile = new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
                                            }
                                        }
                                    }
                                    if (validFile) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    reloadList = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With the downloader enabled, queued cacheable non-live items are
                                // queued again in the cache service.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylists || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        reloadList = true;
                                    }
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; this applies even to tracks
                            // without a cache record.
                            if (samePlaylists && isCurrent) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    reloadList = true;
                                } else if (playerService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    reloadList = true;
                                }
                            }
                        }
                    }
                } else { // Don't use player
                    // Without the player only the downloaded-file checks run; playback states are
                    // left unchanged.
                    int size = currentPlaylist.size();
                    for (int idx = 0; idx < size; ++idx) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean validFile = keepCached;

                                    if (validFile) {
                                        validFile = false;
                                        if (activity.audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                validFile = new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
                                            }
                                        }
                                    }
                                    if (!validFile) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        reloadList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = keepCached;
                                    if (validFile) {
                                        validFile = false;
                                        if (activity.audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                validFile = new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
                                            }
                                        }
                                    }
                                    if (validFile) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    reloadList = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return reloadList;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never redraws, even if it changed states before stopping.
            Boolean reloadList = (Boolean) result;
            if (!isCancelled() && reloadList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Uri of the last stream whose stats lookup failed; hasNewHtml skips a new lookup for it, and
     * it is saved across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Clears the task state at once, then posts the dialog work to the main thread; stream stats
     * appear only for real metadata, and artist, album and year are always blanked because this
     * path carries only stream data.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String infoShoutcast = "";
                    // Stats are shown only for a non-null result that is not the same object as
                    // StreamMetadata.empty(). All failure paths pass StreamMetadata.empty().
                    if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
                        // Stats are lines joined by the platform line separator: online or offline
                        // from status != 0, current and unique listeners, peak, maximum and
                        // bitrate; a non-empty song title is appended to the item title after a
                        // blank line.
                        String lineEnding = System.getProperty("line.separator");
                        String audioSummary = trackInfo.getSongTitle();
                        trackInfoTitle = audioSummary.length() > 0 ? item.title + lineEnding + lineEnding + audioSummary : item.title;
                        StringBuilder builder = new StringBuilder();
                        String message = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        builder.append(message).append(lineEnding);
                        message = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        builder.append(message).append(lineEnding);
                        message = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        builder.append(message).append(lineEnding);
                        message = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        builder.append(message).append(lineEnding);
                        message = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        builder.append(message);
                        infoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = infoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the stream recorded in lastBadHtml, which sends that stream
     * straight to the empty-metadata dialog.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list becomes the activity's
     * playlist with the stored modes, is synced to the service and shown; a load miss starts an
     * expansion; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or one
                // with the old list's id, so the service keeps following this activity's list.
                boolean isSameprevious = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622418_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again right away; the expand path relies on the
                    // SAVE_AFTER_EXPANDING extra instead.
                    savePlaylist();
                    if (isSameprevious) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The seek bar and blink are refreshed so a paused session of the new list
                    // shows its position and blinks.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays, which also shows
                // the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameprevious = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio622418_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSameprevious) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The progress is hidden even when no expanded list was published.
                hideRefreshAction();
            } else if ("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622418.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatusText = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (errorStatusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusText);
                    switch (errorStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Non-null exactly while registered with broadcastManager, following the same onStart and
     * onStop pairing as the other receivers.
     */
    private AudioServiceReceiver audioReceiver;

}
