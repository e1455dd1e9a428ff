/*
 * Runs an audio playlist screen: it builds or requests a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService and download state through a bound
 * AudioCacheService. onCreate either builds the playlist from resource arrays or asks
 * Audio622402_PlaylistManager to load or expand it, and the result comes back as a local
 * broadcast. onStart binds both services and registers four local receivers, and onStop saves,
 * unbinds and unregisters them in turn. Service callbacks, receivers and a background
 * CacheSyncTask all read and write the shared playlist, audioService and cacheService fields. A
 * playlist hand-off or auto-play happens in whichever of service connection and playlist arrival
 * comes later.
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

public class Audio622402 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Passed to StationNames.getName to build the fallback share text when no track description
     * can be made.
     */
    int appTitleId = -1;
    private static boolean enabledByDefault = true;
    /**
     * Used by isParentReachable, which asks it to check this activity against "material".
     */
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * Pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm, -1 none. The same
     * number is used as the runtime permission request code, so onRequestPermissionsResult can map
     * the answer back to a sound type.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting for a permission answer before it can be set as a sound;
     * -1 when nothing is pending.
     */
    private int pendingItemId = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast is kept and reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Last toolbar color supplied by onToolbarSwatchReady, also used as the music controls
     * background.
     */
    private int toolbarColor;
    // 0xDFFFFFFF marks a color that has not been resolved from the theme yet
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
     * from activeColor and the toolbar theme.
     */
    private int inactiveColor = -536870913;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the track
     * context menu and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar with an icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInMenu = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
     * recreation. Several paths compare it with the no_track string to tell a placeholder from a
     * real title.
     */
    private String statusText;
    /**
     * Visibility the next blink tick applies to the current time text; flipped on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * serviceBound is set in onServiceConnected; serviceBinding marks a bindService call whose
     * connection has not arrived yet, so onStart does not bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Bound playback service; null until onServiceConnected and again after onDestroy. Most
     * methods check it before use.
     */
    private AudioService audioService;
    /**
     * Playlist shown in the list. It may be replaced by the service's own instance when both have
     * the same id, so changes made here can reach the service directly.
     */
    private Playlist playlist;

    /**
     * Bound cache service, read both by the UI and by CacheSyncTask on its background thread.
     */
    private AudioCacheService cacheService;
    /**
     * True from a successful bindService in onStart until onStop unbinds it.
     */
    private boolean cacheBound;

    /**
     * Main-thread handler used to run dialog changes after the current dialog callback returns.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Local broadcast manager from onCreate; every receiver below is registered on it, so onStart
     * depends on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Rotation of the default display at creation time.
     */
    private int displayRotation = -1;
    /**
     * Current cache reconciliation task; startCacheSync cancels it before replacing it and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch; -1 means none. It is consumed
     * once by onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Content view of the track info dialog (id 2), kept so onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, restored after recreation and reset to 0 for each
     * new result.
     */
    int trackInfoScrollY;
    /**
     * These six strings fill the track info dialog and are saved in the instance state so the
     * dialog can be refilled after rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched; non-null means the progress dialog (id 3) is pending.
     * Saved with the instance state, and its presence in onCreate marks a fetch to resume.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog should show; onPrepareDialog only fills the dialog when it
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose fetch returned no metadata; isNewHtml compares against it
     * so the same stream is not fetched again. It is volatile because it is read and written from
     * more than one thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio622402_PlaylistManager rather than straight from
     * resources; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch not started from a notification; starts track 0 once service
     * and playlist are both ready.
     */
    private boolean autoPlayOnStart;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu is not built yet or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Request to start the refresh animation once refreshMenuItem exists; set by
     * startRefreshAnimation when the item is missing and acted on in onCreateOptionsMenu.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; set for playlists that can be expanded.
     */
    private boolean needRefresh;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask cacheTask;

    /**
     * Control views found lazily by id; several are nulled in onStop so the next use looks them up
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // toggles the current time text while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is null until setCurrentTimeText first finds it, so ticks before that do
            // nothing. Each tick flips the visibility, so two ticks make one full blink.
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

    @Override
    protected void setContentView() {
        // Supplies the layout the base activity inflates.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text. It is the title, then the non-empty ones of artist, album and year in
     * parentheses, comma-separated, then the URI for streams. For example, title "Song" with artist
     * "Band" and album "Live" gives "Song (Band, Live)". With no title the URI is used alone and no
     * details are added. A null track, or one with neither title nor URI, yields "".
     */
    private String describeItem(AudioItem track) {
        // Worked case for a stream: title "Song", no artist, album or year, remote URI "u" gives
        // "Song u", then wrapped in listening_to.
        if (track != null) {
            String trackTitle = "";
            String trackUri = "";
            if (track != null) {
                trackTitle = track.title;
                // An empty title drops all details and falls back to the URI, so a track with only
                // a URI shares just that URI.
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                    trackUri = track.uri;
                    if (trackUri != null && trackUri.length() > 0) {
                        trackTitle = track.uri;
                    }
                } else {
                    String trackArtist = track.artist;
                    String trackAlbum = track.album;
                    String trackYear = track.year;
                    boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                    boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                    boolean hasYear = (trackYear != null && trackYear.length() > 0);
                    // Only the present parts are joined; no artist with album "Live" and year
                    // "1999" gives "Song (Live, 1999)", and year alone gives "Song (1999)".
                    if (hasArtist || hasAlbum || hasYear) {
                        trackTitle += " (";
                        if (hasArtist) {
                            trackTitle += trackArtist;
                            if (hasAlbum) {
                                trackTitle += ", " + trackAlbum;
                            }
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else if (hasAlbum) {
                            trackTitle += trackAlbum;
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackTitle += trackYear;
                        }
                        trackTitle += ")";
                    }
                    // A space separates the URI from the title text so the pieces stay readable.
                    if (track != null && track.isRemote()) {
                        trackUri = track.uri;
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += trackUri;
                    }
                }
            }
            // Wrapping with listening_to happens only for non-empty text; "" lets callers tell
            // that nothing could be described and use the app title instead.
            return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        }
        return "";
    }

    private static String getEventName() {
        // Lower-casing the fixed name gives "audio_event".
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers may pass an optional toast text straight
        // through.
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

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a changed setting is picked up after returning to the screen.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binding is skipped when already bound or when a bind is still pending, which stops a
        // second connection from being made.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent(
                        "com.mivorio.dev731714.app796868.audio.action.START", null, this,
                        AudioService.class);

                // Player type 0 is the value this activity uses on every intent and assignment it
                // makes to the service.
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            // cacheBound takes the bindService result, so a failed bind is not unbound later in
            // onStop.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field stays null while unregistered; onStop nulls it again, so this
        // registers at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Local broadcasts only reach receivers in this process, which is where the
                // services that send these actions run.
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // A LOADED broadcast from the cache service triggers a full CacheSyncTask pass; the
            // other actions just redraw rows.
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Before the service connects this puts the controls into their idle state;
        // onServiceConnected calls it again with real data.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped when a save is already running; non-expandable playlists are rebuilt
        // from resources each time and are not saved.
        if (playlistExpandable && !Audio622402_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The task reads cacheService, which is unbound below, so it is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind must also be undone, because bindService has already been called even
        // though onServiceConnected has not run.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering here pairs with the registration in onStart, so no receiver touches views
        // while the activity is stopped.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling these makes setTrackTitle and updateSeekBar look the views up again, and a null
        // trackTitleView also lets updateSeekBar refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses any running refresh spinner; an expansion still in progress is restarted from
        // onRestart or the broadcast that follows.
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics values are fixed: the activity title resource and the type "Audio".
        return getString(R.string.Audio622402_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return themeChecker.check(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers every receiver on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622402_activity_title);

        // The stub inflates the music controls layout in place.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            stub.setInflatedId(ViewStub.NO_ID);
            View child = stub.inflate();
            if (child == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found after inflation because they live in the music controls layout;
        // all clicks go to onClick.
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

        // The list uses a vertical LinearLayoutManager; the adapter is created later by
        // refreshList once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showDialog = false;
        // The keys read here are the same ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a track info fetch was under way, which makes the
            // playlist load below request a maximum age of 0.
            if (trackInfoItem != null) {
                showDialog = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title at once instead of waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        boolean startedFromNotification = false;
        if (startIntent != null) {
            // Only a fresh start reads AutoPlayTrack; after recreation it stays -1 so rotating the
            // screen does not start the track again.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: launched from a notification, autoPlayOnStart is false, so playback already
        // under way is not restarted at track 0.
        autoPlayOnStart = (savedInstanceState == null && !startedFromNotification);

        // When the manager is already loading, a second request is not started; its broadcast will
        // deliver the playlist.
        boolean playlistOnStack = Audio622402_PlaylistManager.isLoading(this);
        if (!playlistOnStack) {
            // The track type and file arrays decide whether the playlist goes through the manager
            // or is built here directly.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622402_track_types,
                    R.array.Audio622402_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms normally, and 0 when
                // track info state is being restored.
                final long maxAgeMillisecs =
                        (showingTrackInfo || showDialog) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylistIfStale(maxAgeMillisecs);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays with
                // the stored shuffle and repeat modes, and refreshList shows them at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622402/playlist_136";
                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(this,
                                R.array.Audio622402_track_files,
                                R.array.Audio622402_track_titles,
                                R.array.Audio622402_track_descriptions,
                                R.array.Audio622402_track_types);
                resourceExpander.source = Playlist.Source.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The activity's class name is recorded in the playlist, in both this path and
                // expandPlaylist.
                resourceExpander.activityClassName = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh create the flags are recomputed; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622402_track_types,
                        R.array.Audio622402_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner while an expansion from an earlier instance is still running.
            if (Audio622402_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, contentAdLayout);

        // The window service's default display gives the rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the tints come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder inService) {
            // The binder carries a reference to the service; it can yield null, and the code below
            // checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) inService).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist hand-off below, so it reflects whatever playlist the
            // service already holds.
            updateSeekBar();

            if (audioService != null) {
                // Starts the blink only when the service is paused on this same playlist.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            // The service's playlist is adopted when it has the same id, so both sides share one
            // instance with its current index and state. An empty service gets ours; a different
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    } //else different playlist
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play may start only when the service is stopped, or paused on another
                // playlist; paused on this playlist keeps the user's position.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // Both auto-play requests are cleared whether or not playback started, so a later
                // reconnect does not fire them again.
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
            // Indicators are redrawn now because getShuffleMode and getRepeatMode may fall back to
            // the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder inService) {
            // Same binder pattern as the audio connection; the cache methods below are called on
            // this reference without a null check.
            cacheService = (AudioCacheService) ((ServiceBinder) inService).serviceReference.get();
            cacheBound = true;
            // The two cache files are passed in this order, selecting one file before merging the
            // other into it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622402_cache.dat");

            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            // Reconciles the freshly loaded cache records with the files on disk and with the
            // current player state.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheService makes the UI paths fall back to starting the cache service
            // with intents.
            cacheService = null;
            cacheTask = null;
        }

    };

    /**
     * Runs off the main thread, reading the activity's playlist, services and settings through the
     * activity field set by startCacheSync. It fixes cache records whose files are missing or
     * present, then updates playing or paused states to match the player. It returns true when any
     * record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622402 activity;

        @Override
        protected Object doInBackground(final Object[] objects) {
            // Becomes true for any status or completion change, so the list is redrawn only when
            // needed.
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next one.
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean allowAutoDownload = CacheSettings.isDownloaderEnabled();
                int trackCount;
                AudioService playerService = activity.audioService;
                // With a bound player the pass also sets play states; without one only the file
                // checks run.
                if (playerService != null) {
                    //only those old items that match are eligible
                    boolean eligible = currentPlaylist.hasSameId(
                            playerService.getPlaylist());
                    // When not eligible the comparison target is AudioItem.empty() rather than the
                    // player's item.
                    AudioItem current = eligible ?
                            playerService.getCurrentItem() : AudioItem.empty();
                    trackCount = currentPlaylist.size();

                    // The cancelled check ends the loop early when startCacheSync or onStop
                    // replaces or stops this task.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(current);

                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(trackUri);
                                // A downloaded entry is marked incomplete when its file cannot be
                                // confirmed. That covers a file that is gone, caching that is not
                                // allowed, and an entry with no recorded filename.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (allowCaching && activity.cacheService != null &&
                                            (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.cacheService.
                                                getCacheDirectory(), cacheItem.fileName);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCompleted(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state without the downloaded flag
                                    // is settled by the file: present marks it completed, missing
                                    // resets it to NONE. Either way counts as a change.
                                    boolean fileExists = false;
                                    if (allowCaching && activity.cacheService != null &&
                                            (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.cacheService.
                                                getCacheDirectory(), cacheItem.fileName);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setCompleted(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are handed to the downloader only when
                                // auto-download is on and the track is cacheable and not a live
                                // stream.
                                if (allowAutoDownload &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record left over from an earlier
                                    // session is reset to STOPPED unless its track is the player's
                                    // current one.
                                    if (!eligible || !isCurrentTrack) {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged while stopped.
                            if (eligible) {
                                if (isCurrentTrack) {
                                    if (playerService.isPlaying()) {
                                        if (playerService.isStreaming()) {
                                            activity.cacheService.setStatus(trackUri,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(trackUri,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (playerService.isPaused()) {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; play states are left untouched.
                    trackCount = currentPlaylist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (allowCaching && activity.cacheService != null &&
                                            (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.cacheService.
                                                getCacheDirectory(), cacheItem.fileName);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCompleted(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Same settling rule as in the branch with a player, for
                                    // records in the DOWNLOADED state without the flag.
                                    boolean fileExists = false;
                                    if (allowCaching && activity.cacheService != null &&
                                            (cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.cacheService.
                                                getCacheDirectory(), cacheItem.fileName);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setCompleted(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean is boxed into the Object result and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Runs on the main thread. A cancelled task skips the redraw, because its replacement
            // will do its own.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base activity not to handle a custom window color for this screen.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The top row and play state are stored on every pause so refreshList can restore them
        // later.
        saveListScroll();
        configChanging = false;
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled first so its listener cannot post a dialog into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        // Stops the blink timer so it does not keep firing after the activity is gone.
        blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int musicControlsColor) {
        // -1 means no toolbar color was supplied; the controls then keep their background while
        // the tints are still refreshed.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(musicControlsColor);
    }

    private void applyThemeColors(int musicControlsColor) {
        // A supplied swatch color wins; otherwise the control color comes from a context themed
        // with the toolbar_theme attribute, and stays as it was when that attribute has no
        // resource.
        boolean isMusicControlsSet = (musicControlsColor != -1);
        if (isMusicControlsSet) {
            activeColor = musicControlsColor;
        } else {
            int resourceId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                activeColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, resourceId));
            }
        }

        // The inactive color starts equal to the active one and is replaced by the theme's
        // inactive variant when the theme resource exists.
        this.inactiveColor = activeColor;
        int resourceId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            int inactiveColor =
                    ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, resourceId), activeColor);
            this.inactiveColor = inactiveColor;
        }

        // Play, pause, previous, next and both time texts use the active color; the shuffle and
        // repeat indicators start inactive until their update methods run.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh entries are adjusted after inflation according to the flags.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The show-as-action setting and icon are applied so share stays visible in the action
        // bar.
        if (shareInMenu) {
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

        // The refresh entry exists only for expandable playlists; a spinner requested before the
        // menu existed is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base activity's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track info dialog and id 3 the progress dialog shown while the info is
        // fetched.
        switch (id) {
            case 2:
                // Inflated without a parent; the view is kept in trackInfoView so onPrepareDialog
                // can fill it each time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both closing paths clear the flag so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                // Indeterminate progress dialog; the fetch itself starts in onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and clears its item, and removeDialog makes
                        // the next showDialog(3) build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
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
        // Runs each time a managed dialog is about to be shown, including after recreation.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    String trackTitleText = (trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle : getString(R.string.track_has_no_title);
                    tv.setText(trackTitleText);
                }

                // Each optional section shows its heading, divider and text only when its value is
                // non-empty, so empty fields leave no gaps.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the
                        // description text.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no pending item, for example after a recreation without a fetch, the progress
            // dialog is removed at once.
            if (trackInfoItem != null) {
                // Live streams get Shoutcast info unless the same URI already returned nothing, in
                // which case the dialog opens with empty metadata.
                if (trackInfoItem.trackType.isLiveStream()) {
                    final AudioItem item = trackInfoItem;
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                        if (trackInfoItem != null) {
                                            showTrackInfo(item, trackInfo);
                                        }
                                    }
                                };
                        // The listener only shows the result while trackInfoItem is still set, so
                        // a fetch cancelled from the dialog is ignored.
                        ShoutcastInfoTask infoTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = infoTask;
                        String[] params = new String[1];
                        params[0] = item.uri;
                        infoTask.execute(params);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = trackInfoItem;
                    final AudioItem item = trackInfoItem;
                    final TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                    if (trackInfoItem != null) {
                                        showTrackInfo(item, trackInfo);
                                    }
                                }
                            };

                    // Assets are opened by path; example: folder "audio" and URI "a.mp3" give
                    // "audio/a.mp3", and an empty folder uses "a.mp3" alone.
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            String uri = trackInfoItem.uri;
                            String filePath = playlist != null ? playlist.folder : null;
                            if (filePath != null && !"".equals(filePath)) {
                                filePath += '/' + uri;
                            } else {
                                filePath = uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks have their info read from the URI by a StreamInfoTask.
                        final StreamInfoTask infoTask = new StreamInfoTask(listener);
                        trackInfoTask = infoTask;
                        String[] params = new String[1];
                        params[0] = trackInfoItem.uri;
                        infoTask.execute(params);
                    }
                }
            } else {
                // Removal is posted because the dialog is being prepared right now.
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
     * Called when a fetch ends or fails; it clears the fetch state at once, then posts the dialog
     * switch to the main thread. Dialog 3 is replaced by dialog 2 filled from the item and
     * metadata.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String trackTitleFromStreamName;
                    String trackShoutcastMetadata;
                    // Without metadata the title is used as is, and the Shoutcast section stays
                    // empty, which hides it. A file's metadata gives its tags instead.
                    boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
                    // Metadata counts only for live streams; for other tracks the title and
                    // Shoutcast section come from the item.
                    if (hasInfo && item.trackType.isLiveStream()) {
                        String propSep = System.getProperty("line.separator");

                        // A current song goes under the station title after a blank line; example:
                        // "Radio X" and song "Tune" give "Radio X", an empty line, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitleFromStreamName = item.title + propSep + propSep +
                                    trackInfo.getSongTitle();
                        } else {
                            trackTitleFromStreamName = item.title;
                        }

                        // A non-zero status shows the online string, zero the offline one.
                        String stationIsLiveStr = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currString = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        String peakString = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String maxString = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        // The five metadata lines are joined with the platform line separator.
                        trackShoutcastMetadata = stationIsLiveStr + propSep +
                                currString + propSep +
                                peakString + propSep +
                                maxString + propSep +
                                bitrateString;
                    } else {
                        trackTitleFromStreamName = item.title;
                        trackShoutcastMetadata = "";
                    }

                    Audio622402.this.trackTitle = trackTitleFromStreamName;
                    Audio622402.this.trackShoutcast = trackShoutcastMetadata;
                    // Stream info has no artist, album or year, and clearing them hides those rows
                    // in dialog 2; a file's tags fill them.
                    trackArtist = hasInfo ? trackInfo.artist : "";
                    trackAlbum = hasInfo ? trackInfo.album : "";
                    trackYear = hasInfo ? trackInfo.year : "";
                    // The description comes from the playlist item, not from the fetched metadata.
                    trackDescription = item.description;
                    // Each new result starts at the top of the dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned nothing is remembered so the next request for it
                    // skips the fetch.
                    if (!hasInfo && item.trackType.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // A null URI never counts as new, so it is never fetched.
        return (html != null && !html.equals(lastBadHtml));
    }

    private boolean hasPhone() {
        boolean hasPhone;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having a GSM phone, so the ringtone
        // entry stays available.
        int phoneType = (tm != null) ? tm.getPhoneType() : TelephonyManager.PHONE_TYPE_GSM;
        hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);

        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted; setAsRingtone checks it first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M this permission needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // A loaded cache file needs a full reconciliation pass, not just a redraw.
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
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity reference is set before execute because doInBackground reads every field
        // through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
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

    private String getRingtoneTypeLabel(int setType) {
        String typeStr;
        // Maps a RingtoneManager type to its label for messages; the three callers pass only these
        // types, and any other value throws.
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return typeStr;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing a playlist with this playlist's
            // id, so another screen's playback does not change these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, because valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused: {
                            // Paused shows the play button and blinks the elapsed time.
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                        break;
                        case Playing: {
                            // Playing refreshes the whole seek bar, which also starts the
                            // one-second position ticker.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        }
                        break;
                        case Preparing: {
                            if (audioService != null) {
                                // While a track prepares, its title is shown and the progress
                                // reset to 0:00.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                        case Stopped: {
                            // The seek bar may have been nulled in onStop, so it is found again
                            // before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared after a stop unless it already shows the
                            // no_track text.
                            if (statusText == null ||
                                    statusText.equals(
                                            getString(R.string.no_track))) {
                                //nothing to do
                            } else {
                                setTrackTitle("");
                            }
                        }
                        break;
                        default:
                            break;
                    }

                    // Rows are redrawn so each row's play state follows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is used both as seek bar progress and, formatted, as the
                        // elapsed time.
                        int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; text that arrives while the service is stopped
                    // and a real title is showing is blanked instead.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                    // The error message replaces the track title.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.action.SAVE", null, this, Audio622402_PlaylistManager.class);
        // The playlist is handed over through a static setter before the save service starts,
        // because the intent only carries the file name.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                "Audio622402_playlist.json");
        Audio622402_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Brings the freshly loaded playlist into the service when both describe the same
        // playlist, keeping the track the service is on.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // Equal playlists need no index transfer; a playlist with a different id leaves
                // the service unchanged.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    boolean playlistsMatched = servicePlaylist.hasSameId(loadedPlaylist);
                    if (!playlistsMatched) {
                        return;
                    }
                    // keep the track the service is on selected in the loaded playlist
                    int otherIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing; otherwise that item is searched in the loaded playlist, first as an
                    // item and then by URI.
                    if (otherIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(otherIndex), audioService.getCurrentItem())) {
                        AudioItem otherTrack = audioService.getCurrentItem();
                        if (otherTrack != null) {
                            otherIndex = loadedPlaylist.indexOf(otherTrack);
                            if (otherIndex == -1) {
                                otherIndex = loadedPlaylist.indexOfUri(otherTrack.uri);
                            }
                        } else {
                            otherIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the loaded
                    // playlist's own index.
                    if (loadedPlaylist.isValidIndex(otherIndex)) {
                        loadedPlaylist.setCurrentIndex(otherIndex);
                    }
                }
                // The loaded playlist takes the service's playback state before the service is
                // switched to it.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to update the service is decided against the old playlist, before it is
                // replaced below.
                boolean updateService = (audioService != null);
                if (updateService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = (servicePlaylist == null || servicePlaylist.hasSameId(playlist));
                }
                // The saved shuffle and repeat modes override whatever the loaded file holds.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio622402_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved straight back, carrying the synced index and
                    // modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Refreshes controls and restarts the blink if the service is paused on this
                    // playlist.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved file leads to a new expansion from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save, because the expansion was
                // requested with SAVE_AFTER_EXPANDING.
                boolean updateService = (audioService != null);
                if (updateService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = (servicePlaylist == null || servicePlaylist.hasSameId(playlist));
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio622402_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                        intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares playlist ids, not instances, so a separately loaded copy of the same playlist
        // counts.
        return (audioService != null && playlist != null
                &&  playlist.hasSameId(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button shows only while this playlist is playing; otherwise play is shown, so
        // exactly one of the two is visible.
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        // SEQUENTIAL draws the shuffle icon in the inactive color, SHUFFLE tints it with the
        // active color, and any other mode resets both.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int filterColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    filterColor = this.inactiveColor;
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    filterColor = this.activeColor;
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        // OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the repeat-one icon; on tint is
        // the active color, off is inactive.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int filterColor;
            switch (repeatMode) {
                case OFF: {
                    filterColor = this.inactiveColor;
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                }
                break;
                case ONE_TRACK: {
                    filterColor = this.activeColor;
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                }
                break;
                case ALL_TRACKS: {
                    filterColor = this.activeColor;
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                }
                break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preference file.
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // The stored name must match a RepeatMode constant, since valueOf throws otherwise; an
        // absent key gives OFF.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Order of sources: saved preference, then the playlist, then the service, then OFF.
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.ShuffleMode loadShuffleMode() {
        // The stored name must match a ShuffleMode constant; an absent key gives SEQUENTIAL.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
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

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The new mode goes to the service, the playlist, the indicator and the preferences;
        // commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The local playlist is reshuffled each time SHUFFLE is chosen.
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
            //don't repeat same shuffle if enabling on service and already did so locally
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds this same instance it was already shuffled above, so it
                // is not shuffled a second time.
                boolean sameOrder = (playlist != null && servicePlaylist.isSameInstance(playlist));
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under "PLAYLIST_MODE", the key loadShuffleMode reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            // Play hands this playlist to the service, then starts it at the playlist's current
            // index, or 0 without a playlist.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // Previous and next go to the service while it plays this playlist; otherwise they
                // only move the highlighted track in the list.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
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
            } else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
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
            } else if (itemId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (mode) {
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
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemId) {
        // The menu item id carries the track's playlist index, and the group id picks the action
        // in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // group 6: track info
                menu.add(6, itemId, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, itemId, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 falls through to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                }
                break;
                case 1: { // ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound needs the write-settings permission first and then
                        // storage permission; each path resumes the next step later.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemId);
                        } else {
                            requestWriteSettingsAndSet(1, itemId);
                        }
                    }
                }
                break;
                case 2: { // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, itemId);
                        } else {
                            requestWriteSettingsAndSet(2, itemId);
                        }
                    }
                }
                break;
                case 3: { // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, itemId);
                        } else {
                            requestWriteSettingsAndSet(3, itemId);
                        }
                    }
                }
                break;
                case 4: { // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String trackDescription = describeItem(track);

                                // When the track gives no text, the share falls back to
                                // listening_to with the app title.
                                if (trackDescription.length() == 0) {
                                    String appTitle =
                                            StationNames.getName(this, appTitleId);
                                    trackDescription =
                                            getString(R.string.listening_to, appTitle);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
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
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                            // One request code is taken here for the play PendingIntent and
                            // another below for the load PendingIntent, so the two do not replace
                            // each other.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String mediaTitle = track.title;

                            // This play request runs after the download finishes, naming the
                            // track, playlist id and manager prefix so the service can find the
                            // right playlist.
                            Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622402_PlaylistManager.getActionPrefix());
                            if (mediaTitle != null && !mediaTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", mediaTitle);
                            }

                            // The service gets a pending load request for the saved playlist file
                            // in case it has to reload it.
                            Intent loadIntent = Audio622402_PlaylistManager.createLoadIntent(this,
                                    "Audio622402_playlist.json");
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // With a bound cache service the download starts directly;
                                // otherwise a DOWNLOAD intent is built and started after the
                                // switch.
                                if (cacheService != null) {
                                    cacheService.download(track.uri, false, true,
                                            autoPlayIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoPlayIntent);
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
                case 12: { // download only
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                            // Download-only uses the bound service's queue, or a DOWNLOAD intent
                            // without auto-play.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            } else {
                                cacheService.queueDownload(track.uri);
                            }
                        }
                    }
                }
                break;
                case 13: { // cancel download
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;
                case 14:
                // Groups 14 and 15 both start the chosen track.
                case 15: { // play
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: { // pause
                    // Pause and stop apply only when the item is the current track of this
                    // playlist on the service; otherwise the choice is consumed without effect.
                    if (audioService == null || !isPlayingThisPlaylist() ||
                            playlist == null ||
                            !playlist.isCurrent(itemId)) {
                        return true;
                    }
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;
                case 17: { // stop
                    if (audioService == null || !isPlayingThisPlaylist() ||
                            playlist == null ||
                            !playlist.isCurrent(itemId)) {
                        return true;
                    }
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
                case 18: { // clear progress
                    // For the current track the service also seeks to 0; any other track only has
                    // its stored position reset.
                    if (audioService != null && playlist != null) {
                        boolean needInvalidate = false;
                        boolean reset =
                                (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId));
                        if (reset) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            }
                            needInvalidate = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            needInvalidate = true;
                        }
                        if (needInvalidate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: { // delete download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // Without a bound cache service the delete goes through a DELETE
                            // intent started after the switch.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                            } else {
                                cacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Intents built in the cases above are started here, in one place.
            if (intent != null) {
                startService(intent);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void requestWriteSettingsAndSet(int type, int itemId) {
        // The pending type and track are kept so onActivityResult can continue after the system
        // settings screen returns.
        permissionRequestCode = type;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this application's package,
                                // with request code 50 checked in onActivityResult.
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, 50);
                                break;

                            // Any answer other than OK forgets the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void requestStoragePermissionAndSet(int type, int itemId) {
        // The sound type doubles as the request code, so onRequestPermissionsResult can tell which
        // sound to set.
        permissionRequestCode = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is sent only after the user confirms the
            // explanation dialog.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio622402.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            ActivityCompat
                    .requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionRequestCode);
        } else {
            // With the permission already granted the sound is set at once and the pending state
            // is cleared.
            int setType = 0;
            switch (permissionRequestCode) {
                case 1: {
                    setType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(pendingItemId, setType);
                    break;
                }
                case 2: {
                    setType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(pendingItemId, setType);
                    break;
                }
                case 3: {
                    setType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(pendingItemId, setType);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void setAsRingtone(int itemId, int setType) {
        // Storage must be mounted, the index must be valid, live streams are refused, and a
        // ringtone needs a phone; each failure shows a toast naming the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        String ringtoneTypeStr = getRingtoneTypeLabel(setType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeStr);
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhone() && setType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio622402.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The track, its playlist folder and the sound type go to SetRingtoneService,
                    // which reports back through the receiver registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", setType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio622402.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio622402.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeStr = getRingtoneTypeLabel(setType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeStr);
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here; if the permission was granted,
        // the pending request moves on to the storage check.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, pendingItemId);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the superclass also sees the item.
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Repeat menu entries apply only when a playlist exists; otherwise the item goes to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            }
            break;
            case R.id.shuffle_mode_on: {
                // After changing shuffle, handled is left false, so the item is also passed to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved first so the list can return to it after the
                // expanded playlist arrives.
                saveListScroll();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.share: {
                String trackDescription = "";
                // With a prepared service the share text is its now-playing text plus the URI of a
                // remote item; otherwise the current playlist item is described.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {

                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String trackPath = currentItem.uri;
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += trackPath;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeItem(playlist.getCurrentItem());
                }

                // An empty description falls back to listening_to with the app title.
                if (trackDescription.length() == 0) {
                    String appTitle = StationNames.getName(this, this.appTitleId);
                    trackDescription = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
            }
            break;
            default: {
                handled = false;
                break;
            }
        }

        // The superclass is called only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622402_PlaylistManager.class);
        // A template playlist carrying the current modes is handed over statically before the
        // expand service starts; the resource array ids go in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622402/playlist_136";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio622402_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622402_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622402_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622402_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622402_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622402_playlist.json");
        // The manager saves after expanding, so the EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast arrives.
        startRefreshAnimation();
    }

    private void loadPlaylistIfStale(long  milliSecsTillExpire) {
        // The manager loads the saved file, passing the allowed maximum age; it answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        startService(
                new Intent("com.mivorio.dev731714.app796868.Audio622402.PlaylistManager.action.LOAD", null,
                        this, Audio622402_PlaylistManager.class)
                        .putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                                "Audio622402_playlist.json")
                        .putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                milliSecsTillExpire));
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int itemIndex) {
        if (playlist != null) {
            // The index is set on the playlist even when no service is bound, so the highlight
            // moves at once.
            playlist.setCurrentIndex(itemIndex);
        }

        //When user presses play directly from list, go to that item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The row's item is read from the adapter; no item or no service means nothing is played.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio622402.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Nulling the title view lets updateSeekBar replace the title with the new track's
            // text.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent and the method
            // returns; onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is only recorded; onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // The pending request is cleared even when no menu item exists.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            int topListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as the top row 0.
            if (topListIndex == -1) {
                topListIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", topListIndex);
                    // The play state and current index are saved next to the scroll position.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the saved top row, or 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use and reused afterwards, with this activity as click
        // and context menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio622402));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        // Each list refresh also reconciles cache states, then restores the scroll.
        startCacheSync();
        restoreListScroll();

        // Auto-play needs both playlist and service; whichever of playlist arrival and service
        // connection happens last performs it.
        if (playlist == null || audioService == null) {
            return;
        }
        boolean updateService = false;
        // Same rule as in onServiceConnected: start only when the service is stopped, or paused on
        // another playlist.
        if (autoPlayTrack >= 0) {
            updateService = playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !updateService)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayOnStart) {
            updateService = playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !updateService)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayOnStart = false;
    }

    private void setCurrentTimeText(String text) {
        // The view is found on first use.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updateSeekBar() {
        // The seek bar is found again each call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service holds this playlist; otherwise the idle
            // state is shown.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the view was reset or shows a
                    // placeholder.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String position_text = "0:00";
                    // -1 means the service has no position, which shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        position_text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(position_text);

                    int duration = audioService.getDuration();
                    String duration_text = "0:00";
                    if (duration != -1) {
                        duration_text = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(duration_text);

                    if (audioService.isPlaying()) {
                        // The ticker updates progress once a second while playing.
                        seekBar.postDelayed(progressTicker, 1 * 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only user drags seek, and only while this playlist is playing;
                                // the time text follows the drag anyway.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Player is not active.
                seekBar.setEnabled(false);
                // Idle state: disabled bar, play button, 0:00 times, no_track title and no
                // blinking.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlinking() {
        // Blinking stops only once the time view has been found, and the view is left visible.
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text survives recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service plays; the chain ends as soon as
            // it is not playing.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int setType = 0;
        // Request codes 1 to 3 are the sound types from requestStoragePermissionAndSet; other
        // codes go to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(pendingItemId, setType);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(pendingItemId, setType);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(pendingItemId, setType);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the answer was.
        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad layout is set up again once the delayed ad load is signalled.
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, contentAdLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are read back in onCreate.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
       super.onRestart();

        // Expandable playlists are checked again on restart: an EXPANDED status expands once more,
        // and SAVED reloads if older than 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622402_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // The shuffle submenu checks "off" for SEQUENTIAL and "on" for any other mode.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selectedId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                }

                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The repeat submenu checks off by default, all for ALL_TRACKS, and single for
                // ONE_TRACK.
                int selectedId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                }

                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
