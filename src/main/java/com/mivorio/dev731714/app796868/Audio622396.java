/*
 * Shows a list of audio tracks, plays them through a bound AudioService and reflects each track's
 * download state from a bound AudioCacheService. onCreate either builds the playlist from bundled
 * resource arrays or asks Audio622396_PlaylistManager to load it, and the manager answers through
 * local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers four
 * local receivers, and onStop saves an expandable playlist, unbinds and unregisters them in turn.
 * When the playback service connects, the activity either takes over the service's playlist
 * instance or hands its own playlist over, then may start playback once. Shuffle and repeat
 * settings are kept in shared preferences and pushed to both playlists. Context-menu groups drive
 * the ringtone permission chain, track-info dialogs, sharing and cache downloads.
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
 * Implements the adapter's item-click and context-menu callbacks, so taps and long presses on
 * playlist rows come back to onItemClick, onCreateContextMenu and onContextItemSelected. The
 * transport buttons are routed through onClick.
 */
public class Audio622396 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Activity type passed to analytics, and the base string for analyticsEventName.
     */
    private final static String AUDIO_TYPE = "Audio";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable passes it
     * this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Builds the analytics event name from AUDIO_TYPE: ("Audio" + "_event").toLowerCase() gives
     * "audio_event". Callers in this class evaluate it and discard the result.
     */
    private static String analyticsEventName() {
        return (AUDIO_TYPE + "_event").toLowerCase();
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private String statusText;

    /**
     * Index handed to StationNames.getName for the fallback share text, used when neither the
     * service nor the playlist gives a title to share. It starts at -1.
     */
    int shareSourceIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The trackInfo* fields hold what dialog 2 displays. showTrackInfo fills them, onPrepareDialog
     * copies them into the views, and they go through the instance-state bundle so the dialog can
     * be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. It is non-null from the context-menu
     * request until showTrackInfo or a cancel clears it, and it is saved as a Parcelable so a
     * fetch can restart after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task. The progress dialog's cancel listener cancels it, and so does
     * onDestroy; showTrackInfo nulls it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the user presses OK on dialog 2 or cancels it. onCreate also
     * uses it to ask the playlist manager for fresh data, with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream for which no metadata was available. hasNewHtml compares against
     * it, so a later request for the same stream skips the network fetch. It is volatile because
     * it is written inside a posted runnable and read in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * Together with pendingRingtoneType, holds a ringtone request across permission dialogs and
     * the system settings screen. This field holds the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and the next one holds the list position; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * True when the track resources describe a playlist that the manager must load or expand. Only
     * then does onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true
     * whenever the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Records that showRefreshAction ran before the options menu existed, so onCreateOptionsMenu
     * can expand the refresh action later. It is saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Refresh menu item, kept only while needRefresh is true, so that showRefreshAction and
     * hideRefreshAction can expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    private boolean configChanging;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState to reach its fields and scroll position.
     */
    private View trackInfoView;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheServiceConnection;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistLoadTask cacheMonitor;
    private Toast toast = null;
    /**
     * Holds the return value of bindService. A failed bind leaves it false, so onStop does not try
     * to unbind the cache connection.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * True between calling bindService and onStop, so onStart does not bind a second time while
     * the connection is still pending. onStop unbinds when either this flag or serviceBound is
     * set.
     */
    private boolean bindRequested = false;
    /**
     * These four flags start true and gate the ringtone, notification, alarm and share
     * context-menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private int toolbarColor;
    /**
     * Toggles the current-time label on and off while playback is paused. stopBlinking halts it
     * and leaves the label visible.
     */
    private BlinkTimer blinkTimer;
    private boolean blinkVisible = false;
    /**
     * Created during construction, so runnables posted to it run on the thread that built the
     * activity. showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed time once a second. It reschedules itself only while the
     * service reports playing, and updateServiceState starts the loop again.
     */
    private Runnable progressRunnable;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Set on a fresh launch that did not come from the notification. Track 0 is then played once
     * the playlist and the service are both available, unless autoPlayTrack names a specific
     * track.
     */
    private boolean autoPlayPending;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra. When it is 0 or more it
     * takes precedence over autoPlayPending, and it is reset to -1 after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Both service connections, the blink runnable and the progress runnable are built here
     * because each captures this instance's fields.
     */
    public Audio622396() {
        super();

        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is expected to be a ServiceBinder that holds a reference to the
                // service. get() may yield null, which the check below allows for.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Runs before the playlist is adopted, so the controls first reflect whatever the
                // service is already doing.
                updateServiceState();

                if (audioService != null) {
                    // If the service is paused on this activity's list, the elapsed time starts
                    // blinking at once.
                    if (isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    // Adopt the service's playlist if it is the same playlist.
                    if (playlist != null) {
                        // When the service already holds a non-empty list with the same id, the
                        // activity takes that instance, so both share one current index and player
                        // state. When the service holds nothing, it receives this activity's
                        // playlist. A non-empty list with a different id is left in place.
                        Playlist servicePlaylist = audioService.getPlaylist();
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

                        // Autoplay may start only if the service is stopped, or is paused on a
                        // different list. For example, paused on this same list gives false, so
                        // the listener's paused track is not replaced.
                        boolean canAutoPlay = audioService.isStopped()
                                || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                        // A requested track wins over plain autoplay. Both requests are cleared
                        // even when canAutoPlay is false, so a busy service is not interrupted
                        // later by a stale request.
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
                }

                // Refreshes the indicators now that getShuffleMode and getRepeatMode could fall
                // back to the service's values.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };

        audioCacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // selectFile runs before loadAndMerge, with two different file names, before any
                // row reads the cache.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio622396_cache.dat");

                // The rows show the tracks' cache state.
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
                }
                // The sync runs here because CacheSyncTask does nothing until audioCacheService is
                // set.
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With the cache service gone, the context-menu cache actions fall back to sending
                // intents to AudioCacheService, and CacheSyncTask skips its work.
                audioCacheService = null;
                cacheMonitor = null;
            }
        };

        // Each tick flips the label: the first tick hides it, because blinkVisible starts false,
        // and the next tick shows it.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // currentTimeView is looked up lazily by setCurrentTime, so ticks before that
                // lookup do nothing.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int pos = audioService.getCurrentPosition();

                        // A position of -1 is passed straight to the seek bar, while the label
                        // shows "0:00" instead of a formatted time.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTime("0:00");
                        }

                        // Scheduling through the seek bar ties the loop to that view. Once the
                        // service stops playing, no further tick is posted.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }
        };
    }

    /**
     * Delegates to the static helper shared by all instances, with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622396_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_TYPE;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Does not call super, so any leave-hint handling in MivorioActivity is skipped.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here: the broadcast manager and the list views are set up first, then saved
     * state is restored, then the playlist is loaded or built, and finally the volume stream, ads
     * and colours are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers all four receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622396_activity_title);

        // Replaces the stub with the music controls layout. Setting the inflated id to View.NO_ID
        // keeps whatever id the inflated layout root already has.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up lazily, following the same pattern as updatePlayPauseButtons.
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

        // The RecyclerView is assumed to exist; many methods below dereference it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state, if any
        boolean needUpdate = false;
        // needUpdate becomes true when dialog 2 was open or a metadata fetch was pending. It later
        // forces a load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needUpdate = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                needUpdate = true;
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
                setTrackTitle(statusText);
            }

            // These three flags come back so that the refresh action and the expandable-playlist
            // handling continue after recreation.
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay on a fresh start that was not opened from the notification.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // autoPlayTrack is read on every create, including a recreation, because getIntent
            // returns the same launch intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start has no saved state and no notification flag, so the value is
        // true; a rotation restores state, so it is false; a notification tap sets
        // fromNotification, so it is false.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // While the manager is loading or expanding, no load is started here and playlist stays
        // null. It is only assigned when PlaylistManagerReceiver handles PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED, and until then the list shows nothing and autoplay waits.
        if (Audio622396_PlaylistManager.isLoading(this)) {
            // The manager is already at work on the playlist
            if (savedInstanceState == null) {
                // Computed only on a fresh start; after recreation the restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio622396_track_types,
                                R.array.Audio622396_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the progress action while the manager is expanding, so the user sees the
            // refresh running.
            if (Audio622396_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable when the bundled resource arrays describe tracks that must be expanded
            // into a stored playlist rather than used as is.
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio622396_track_types,
                            R.array.Audio622396_track_files);
            if (playlistExpandable) {
                // Load the playlist through the playlist manager
                needRefresh = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int. 0 is used
                // when track-info state was restored.
                long maxAge = (showingTrackInfo || needUpdate) ? 0 : 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAge);
            } else {
                // Use bundled-in playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622396/playlist_134";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                            R.array.Audio622396_track_files,
                            R.array.Audio622396_track_titles,
                            R.array.Audio622396_track_descriptions,
                            R.array.Audio622396_track_types
                        );
                // These fields are set on the expander before build() so the built playlist
                // carries the saved shuffle and repeat modes and this activity's class name.
                tracks.source = Playlist.Source.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the current display rotation into the rotation field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to use the toolbar theme's control colour.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A colour of -1 means no swatch colour, so the controls background is left unchanged.
     * textColor is passed on, where -1 again selects the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    // Does nothing if list view not initialized yet
    private void refreshAdapter() {
        // onCreate calls this before the view tree is fully set up only through the bundled path,
        // which runs after recyclerView is assigned, so this guard mainly covers receivers firing
        // at other times.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both click and context-menu
        // listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio622396));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        // A new playlist may contain different uris, so the cache records are reconciled again.
        startCacheSync();

        // Scrolls to the first fully visible row saved by saveScrollPosition.
        restoreScrollPosition();

        // Autoplay here covers playlists that arrive after the service connected. If the service
        // is not bound yet, onServiceConnected handles the request instead.
        if (playlist != null) {
            if (audioService != null) {
                // The same rule as onServiceConnected: play only if the service is stopped, or
                // paused on a different list.
                if (autoPlayTrack >= 0) {
                    boolean playListIsActive = playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playListIsActive)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean playListIsActive = playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playListIsActive)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so there is nothing to clear.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Example: with lastBadHtml "a", html "a" gives false and "b" gives true. A null html always
     * gives false.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * No playback state is checked. This is true whenever the bound service holds a playlist that
     * hasSameId matches, including while paused or stopped. The receivers and controls use it
     * to tell whether the service is working on this activity's list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * Checks the submenu item that matches the current mode, so the radio groups show the saved
     * shuffle and repeat settings each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem checkItem = shuffleMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                // Defaults to the off item if the switch matches none of the three cases.
                int checkItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem checkItem = repeatModeMenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 is the progress dialog shown while they are
     * fetched. Any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Inflated without a parent and stored in trackInfoView so that onPrepareDialog
                // and onSaveInstanceState can reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops the dialog from being
                                // treated as open in later saved state.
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
                break;
            }
            case 3: {
                // Indeterminate because the metadata tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the task and removes the dialog. The next showDialog(3) then
                // builds a fresh one, and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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

    /**
     * Managed dialogs are prepared on every showDialog, including when they are restored after
     * recreation. So case 2 refills the fields and case 3 starts the fetch each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The fields are filled only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream info and description share one pattern: heading,
                    // divider line and text are shown together when the value is non-empty, and
                    // otherwise all three are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out, restoring
                            // the offset saved in onSaveInstanceState; showTrackInfo resets it to
                            // 0.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // A final local copy is taken so the callbacks below report the item this fetch
                // started with.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // For a live stream the stream's metadata is fetched, unless the same uri
                    // already produced nothing; in that case details are shown with empty metadata
                    // and no request is made.
                    if (item.trackType.isLiveStream()) {
                        // Stream
                        if (hasNewHtml(item.uri)) {
                            // The item is kept in gettingTrackInfo while the task runs, so the
                            // request survives recreation.
                            gettingTrackInfo = item;
                            TrackInfoListener callback = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // The task reports through the callback, which goes to showTrackInfo.
                            trackInfoTask = new ShoutcastInfoTask(callback);
                            trackInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        // Asset or remote file
                        gettingTrackInfo = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        // A bundled asset is read through an AssetFileDescriptor; any other uri
                        // goes to StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A
                                // null or empty folder leaves "a.mp3".
                                String path = playlist != null ? playlist.folder : null;
                                String assetPath = item.uri;
                                if (path != null && !"".equals(path)) {
                                    assetPath = path + "/" + item.uri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which lands in the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and details are shown with
                                // empty metadata instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                // Posted, so the dialog switch happens after onPrepareDialog
                                // returns rather than inside it.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after recreation when nothing was being
                    // fetched, the progress dialog is removed on the next loop turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing maxAge in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.action.LOAD", null,
                Audio622396.this,
                Audio622396_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622396_playlist.json");
        loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Clears the fetch state immediately, then does all dialog work in a runnable posted to
     * handler, which runs on the thread that created the activity, whatever thread the callback
     * came from.
     */
    void showTrackInfo(AudioItem item, StreamMetadata trackInfo) {
        // Cleared first, so a cancel of the progress dialog arriving later finds no task to
        // cancel.
        trackInfoTask = null;
        gettingTrackInfo = null;

        // Every metadata task callback funnels through here.
        if (handler != null) {
            final AudioItem finalItem = item;
            final StreamMetadata finalInfo = trackInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackTitle;
                    // != compares references, so metadata equal to StreamMetadata.empty() but a
                    // different instance takes this branch. The title gets the song after a blank
                    // line, e.g. "Station" + nl + nl + "Song". A file's metadata gives its tags.
                    boolean hasInfo = finalInfo != null && finalInfo != StreamMetadata.empty();
                    if (hasInfo && finalItem.trackType.isLiveStream()) {
                        String nl = System.getProperty("line.separator");
                        if (finalInfo.getSongTitle().length() > 0) {
                            trackTitle = finalItem.title + nl + nl + finalInfo.getSongTitle();
                        } else {
                            trackTitle = finalItem.title;
                        }

                        // Any non-zero status reads as online.
                        String liveString = getString(finalInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                finalInfo.currentListeners, finalInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                finalInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                finalInfo.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate,
                                finalInfo.bitrate);
                        // Five lines joined with the platform line separator: status, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                liveString + nl +
                                        currentListeners + nl +
                                        peakListeners + nl +
                                        maxListeners + nl +
                                        bitRate;
                    } else {
                        trackTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoTitle = trackTitle;
                    // Artist, album and year come from a file's tags, or are blanked so values
                    // from an earlier track do not show.
                    trackInfoArtist = hasInfo ? finalInfo.artist : "";
                    trackInfoAlbum = hasInfo ? finalInfo.album : "";
                    trackInfoYear = hasInfo ? finalInfo.year : "";
                    // The description always comes from the playlist item, not from the fetched
                    // metadata.
                    trackInfoDescription = finalItem.description;

                    // Reset so that a newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog case 2, which copies the fields just set
                    // into the views.
                    Audio622396.this.showDialog(2);

                    // Remembers a stream that gave no metadata, so hasNewHtml makes later requests
                    // for it skip the fetch.
                    if (!hasInfo && finalItem.trackType.isLiveStream()) {
                        lastBadHtml = finalItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Stores the list scroll position, the player state and the current track in this activity's
     * preferences before the user leaves.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds and registers on every start; onStop undoes each step, and the null and flag guards
     * stop a second registration in between.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed from preferences on each start.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // bindRequested covers the gap between bindService and onServiceConnected, so a quick stop
        // and start does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null,
                    this, AudioService.class);
            // PLAYER_TYPE 0 matches the playerType = 0 this class sets on the service elsewhere.
            startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns false when the bind fails, and then onStop skips the unbind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
                    this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null; onStop nulls it after unregistering, so each
        // start registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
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

        // The service is usually not bound yet at this point, so the controls show the no-track
        // state until onServiceConnected runs this again.
        updateServiceState();
    }

    /**
     * Order: save the playlist, cancel the cache sync, unbind both services, unregister receivers,
     * drop cached views and collapse the refresh action.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written out on every stop unless the manager is saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio622396_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The sync task reads audioCacheService, which is about to be unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also needed when only a request was made, because bindService registered
        // the connection even before it connected.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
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

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropped so they are looked up again after the next start; updateServiceState reassigns
        // seekBar.
        titleView = null;
        seekBar = null;

        // Also resets progressStarted to false.
        hideRefreshAction();
    }

    /**
     * Asks the playlist manager to save the current playlist under the same file name that
     * startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.action.SAVE", null,
                Audio622396.this, Audio622396_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622396_playlist.json");
        // The playlist reaches the manager through setCurrentPlaylist, not as an intent extra;
        // only the file name travels in the intent.
        Audio622396_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager answers with PLAYLIST_SAVED, which PlaylistManagerReceiver accepts without
        // doing anything further.
        startService(saveIntent);
    }

    /**
     * Runs only when returning from stopped, so it refreshes an expandable playlist based on what
     * the manager last recorded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ads are reset before a possible reload of the playlist.
            AdManager.reset();
            PlaylistStatus status = Audio622396_PlaylistManager.readStatus(this);
            // EXPANDED re-expands the playlist from resources; SAVED reloads the stored file if it
            // is within one day old. Any other status leaves the current playlist.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Cancels any running metadata fetch and stops the blink timer before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        // blinkTimer is assigned in the constructor, so it is non-null here.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The intent carries the
     * array ids and the file name, and SAVE_AFTER_EXPANDING set to true. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR status.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.action.EXPAND", null,
                Audio622396.this.getApplicationContext(), Audio622396_PlaylistManager.class);

        // This expander has no tracks; it passes template name, source, modes and class name to
        // the manager through setCurrentPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622396/playlist_134";

        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio622396_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids travel as intent extras; the manager service resolves them itself.
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622396_track_files);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622396_track_titles);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622396_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622396_track_types);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622396_playlist.json");
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the progress action until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshAction();
    }

    /**
     * Keys mirror the reads in onCreate; a renamed key on one side would silently lose that state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when non-null; onCreate then reads null for a missing key.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog's live ScrollView only while it is showing;
        // otherwise the field's last value is used.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so that a refresh in progress keeps its progress action after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the menu from the options resource, keeping share and refresh only when their flags
     * allow, then defers to the three-argument variant in MivorioActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the toolbar with its own icon;
        // otherwise it is removed.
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

        // The refresh item is kept only while needRefresh is true. If showRefreshAction ran before
        // the menu existed, its action view is expanded now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater, the menu and true to the base class's own variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * handled = false lets a choice fall through to super; shuffle items always do, and repeat
     * items do when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            // Saves the scroll position first so the list returns to the same place after the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveScrollPosition();
                startPlaylistExpand();

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Only shows the no_current_track message.
            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);
                Toast.makeText(Audio622396.this, message, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                // Reported as unhandled, so the call also falls through to
                // super.onOptionsItemSelected.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            // Repeat changes need a playlist; without one nothing is changed and the item falls
            // through to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }
            // Share text, in order of preference: the service's now-playing text with a remote uri
            // appended after a space; otherwise the playlist's current item through
            // buildNowPlayingText; otherwise listening_to with the station name for
            // shareSourceIndex.
            case R.id.share: {
                String sharedTitle = "";
                // The service's text is used only once the service reports a prepared track.
                if (audioService != null && audioService.isPrepared()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0) {
                        // The no_track text itself is never shared as a title.
                        if (!songTitle.equals(getString(R.string.no_track))) {
                            sharedTitle = getString(R.string.listening_to, songTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sharedTitle.length() > 0) {
                            sharedTitle += " ";
                        }
                        sharedTitle += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means no current track, so nothing is taken from the
                    // playlist.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        sharedTitle = buildNowPlayingText(currentItem);
                    }
                }

                if (sharedTitle.length() == 0) {
                    sharedTitle = getString(R.string.listening_to, StationNames.getName(this, shareSourceIndex));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, sharedTitle);
                startActivity(share);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
            }
        }

        // Either an item handled here or whatever super reports.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play hands this playlist to the service and starts it; pause and stop send service actions.
     * Previous and next go through the service only when it is on this list, and otherwise just
     * move the local index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play is ignored until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Starts from the playlist's current index, or 0 when there is no playlist.
                    int startTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", startTrack);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moves only the local index and redraws the rows; nothing is played.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL marks the move as a user action when advancing.
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, and
                // the new state is shown in a toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                Playlist.ShuffleMode newMode;
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();

                Playlist.RepeatMode newMode = null;
                String message = null;
                switch (mode) {
                    case OFF: {
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS: {
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    }
                }

                // newMode stays null only if the switch matched nothing; in that case nothing
                // changes.
                if (newMode != null) {
                    setRepeatMode(newMode, message);
                }
            }
        }
    }

    /**
     * Returns true below Android M; from M onward it asks Settings.System.canWrite whether this
     * app may write system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns true when no TelephonyManager is available, or when its phone type is anything other
     * than PHONE_TYPE_NONE. The result gates the ringtone menu entry and the ringtone branch of
     * setAsRingtone.
     */
    private boolean isWifiOnly() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED, which setAsRingtone requires.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Called by the adapter when a row is tapped.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info flow for this row.
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1 needs both the ringtone flag and isWifiOnly to be true.
            if (ringtoneEnabled && isWifiOnly()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row position. Groups 11 to 19 are
     * handled here as well as those this class adds; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no position and goes straight to super.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first need the write-settings permission. If granted, the
                // storage-permission step follows; otherwise the user is sent to the system
                // settings screen, and onActivityResult resumes with request code 50.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String sharedTitle = buildNowPlayingText(audioItem);
                                // Falls back to the station name when the item yields no text.
                                if (sharedTitle.length() == 0) {
                                    int shareSource = shareSourceIndex;
                                    sharedTitle = getString(R.string.listening_to,
                                            StationNames.getName(this, shareSource));
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(android.content.Intent.EXTRA_TEXT, sharedTitle);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }

                // Sets the item first, because onPrepareDialog case 3 reads gettingTrackInfo to
                // start the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Both groups simply play the chosen row.
                case 14:
                case 15: {
                    playTrack(position);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pauses only when the service is on this list and the row is its current track;
                // any other row is ignored.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        if (isCurrentPlaylistPlaying() && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        if (isCurrentPlaylistPlaying() && playlist.isCurrent(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                // Resets a track's saved position to 0. The current track is also seeked to 0 in
                // the player. A non-current track is reset only in the cache service, which must
                // be bound for that.
                case 18: {
                    if (audioService != null) {
                        boolean refreshNeeded = false;
                        if (playlist != null) {
                            if (isCurrentPlaylistPlaying() && playlist.isCurrent(position)) {
                                audioService.playerType = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);

                                // Clears the stored position so the track starts from 0 next time.
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                                }

                                refreshNeeded = true;
                            } else {
                                // For a track that is not playing, only the stored position can be
                                // reset, and that needs the bound cache service.
                                if (audioCacheService != null) {
                                    String uri = playlist.getUri(position);
                                    audioCacheService.setPlaybackPosition(uri, 0);
                                    refreshNeeded = true;
                                }
                            }
                            if (refreshNeeded) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                // These groups act on a single item's cache entry; the inner switch chooses the
                // action.
                case 11:
                case 12:
                case 13:
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            Intent intent;
                            switch (groupId) {
                                // Download and then play: a PendingIntent for the PLAY action
                                // carries the track index, playlist id, manager prefix and title.
                                // It is handed to the downloader together with a PendingIntent
                                // that reloads this playlist. Live streams and non-cacheable items
                                // are skipped.
                                case 11: {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        // Each PendingIntent gets its own code from
                                        // RequestCodes.next, so the play and reload intents do not
                                        // collapse into one.
                                        final int requestId = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;

                                        final Intent playActionIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null,
                                                Audio622396.this, AudioService.class);
                                        playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                                        playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio622396_PlaylistManager.getPrefix());
                                        if ((title != null) && !title.isEmpty()) {
                                            playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                                        }

                                        String fileName = "Audio622396_playlist.json";
                                        // The reload intent targets the same file that
                                        // startPlaylistLoad uses.
                                        final Intent playlistIntent = Audio622396_PlaylistManager.createLoadIntent(Audio622396.this, fileName);

                                        playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(Audio622396.this, RequestCodes.next(),
                                                        playlistIntent, 0));

                                        String url = audioItem.uri;

                                        // Flags of 0 mean an existing PendingIntent with the same
                                        // code and an equal intent is reused.
                                        PendingIntent playIntent = PendingIntent.getService(Audio622396.this,
                                                requestId, playActionIntent, 0);

                                        if (playIntent != null) {
                                            // A bound cache service takes the request directly;
                                            // otherwise an intent starts AudioCacheService with
                                            // the same uri and autoplay data.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(url, false, true, playIntent);
                                            } else {
                                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", url);
                                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playIntent);
                                                startService(intent);
                                            }

                                            analyticsEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            String message = getString(R.string.error_unable_to_start_audio_service);
                                            Toast.makeText(Audio622396.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    break;
                                }

                                // Queues a download without playback. When the cache service is
                                // unbound an intent with AUTOPLAY false is sent, and the break
                                // leaves the inner switch before queueDownload.
                                case 12: {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        if (audioCacheService == null) {
                                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                            startService(intent);
                                            break;
                                        }
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                    break;
                                }

                                // Cancelling works only through a bound cache service.
                                case 13: {
                                    if ((audioCacheService != null)) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                    break;
                                }

                                // Deletes the cached file directly when bound, or through a DELETE
                                // intent otherwise.
                                case 19: {
                                    if (audioCacheService == null) {
                                        intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    } else {
                                        audioCacheService.deleteCachedFile(audioItem.uri);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Any group handled above reports the item as consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * which is 1, 2 or 3 and is also used as the permission request code. With storage permission
     * already granted, the matching ringtone type is set at once. Otherwise a rationale dialog or
     * a direct request follows, and onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(int which, int position) {
        pendingRequestCode = which;
        pendingRingtoneType = position;

        // Writing the ringtone copy needs WRITE_EXTERNAL_STORAGE in addition to write-settings
        // access.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown first when the system says the user should see why the
            // permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is
                                    // BUTTON_POSITIVE, so cancel clears the pending request and OK
                                    // asks for the permission.
                                    case -2: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                    case -1: {
                                        // The request code is the saved menu group, so the result
                                        // can be mapped back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio622396.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the permission is requested directly with which as
                // the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // Example: which = 2 maps to TYPE_NOTIFICATION.
            int ringtoneType;
            switch (which) {
                case 1: {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(position, ringtoneType);
                    break;
                }
                case 2: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(position, ringtoneType);
                    break;
                }
                case 3: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(position, ringtoneType);
                    break;
                }
            }

            // Cleared because the request has been completed here.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Request codes 1 to 3 mirror the menu groups. On a grant, the saved position in
     * pendingRingtoneType is set as that sound type; a denial does nothing. The pending pair is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Only the first result is checked because each request asks for a single
                // permission.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Runs after every code, including ones passed to super, so no stale request lingers.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted, the saved request resumes at the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        // Both values must still be set, because a dialog cancel may already have
                        // cleared them.
                        requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the request, then asks the user to grant write-settings access. OK opens the system
     * screen with request code 50; cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(int which, int position) {
        pendingRequestCode = which;
        pendingRingtoneType = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            case -1: {
                                // The data uri targets this app's own package, so the settings
                                // screen opens on its entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and
     * isWifiOnly or a non-ringtone type. Only then does it pass the item, its folder and the type
     * to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid position leaves item null and gives the could-not-get-item message.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // A live stream cannot be saved as a sound, so the toast names the requested
                    // type instead.
                    if (item.trackType.isLiveStream()) {
                        CharSequence typeLabel = getRingtoneTypeLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(Audio622396.this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds skip the isWifiOnly check; only
                        // TYPE_RINGTONE depends on it.
                        if (isWifiOnly() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Audio622396.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio622396.this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence typeLabel = getRingtoneTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            // The callers here pass only the three handled types.
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(resId);
    }

    /**
     * statusText outlives the view: it is saved in the bundle and compared with no_track by
     * updateServiceState and the playback receiver.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)"; only a
     * year gives "Song (1999)". A shareable item adds a space and its uri. With no title, the uri
     * alone is used. A non-empty result is wrapped in listening_to, and an empty one is returned as
     * "".
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text; its javadoc describes the output formats.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    String titleText = title + " (";
                    // Album first, then artist and year, each after a comma. For example album "A"
                    // and year "1999" with no artist give "Song (A, 1999)".
                    if (hasAlbum) {
                        titleText += album;
                        if (hasArtist) {
                            titleText += ", " + artist;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleText += artist;
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }
                    title = titleText + ")";
                }

                // For a remote item the uri follows the title after a space.
                if (item.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                // An item with no title but a uri shares the uri alone.
                nowPlayingText = item.uri;
            }
        }

        // An empty result stays "" so callers can supply their own fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * The lookup also makes currentTimeView available to the blink timer and stopBlinking.
     */
    private void setCurrentTime(String text) {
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
     * One Toast is reused, so a new message replaces the shown text rather than queueing another
     * toast. Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; setText fills it before each show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Marks the index as current in the local playlist, then starts it through the service with a
     * PLAY intent that carries the index. Without a bound service, or when the adapter has no item
     * at that index, only the local index changes.
     */
    private void playTrack(int item) {
        if (playlist != null) {
            // Set even when playback cannot start, so the row highlight and a later Play start
            // from this track.
            playlist.setCurrentIndex(item);
        }

        // The item is fetched through the adapter, which shows the same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(item);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        Audio622396.this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", item);
                startService(startIntent);
                // Forces setTrackTitle to look the view up again, and makes updateServiceState
                // take the service's title.
                titleView = null;
                // If the binding was lost, it is requested again with the same intent; otherwise
                // the controls are refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }
        }
    }

    /**
     * A colour of -1 selects the toolbar theme's control colour as primary; any other value is
     * used as is. Secondary is the theme's inactive variant of primary, or equal to primary when
     * the theme attribute is missing. If -1 is passed and the theme attribute is missing,
     * primaryColor keeps its previous value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                int defaultColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarId));
                color = defaultColor;
                primaryColor = defaultColor;
            }
        } else {
            primaryColor = color;
        }
        // Defaults to primary, then is replaced below when the toolbar theme is available.
        secondaryColor = primaryColor;
        int toolbarId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            int toolbarTextColor = ColorInfo.getInactiveColor(
                    ColorInfo.getThemedContext(this, toolbarId), primaryColor);
            secondaryColor = toolbarTextColor;
        }

        // Primary colours the transport buttons, title and times; secondary colours the shuffle
        // and repeat indicators, which updateShuffleIndicator and updateRepeatIndicator may
        // recolour later.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * Marks a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * With the menu item present, its action view is expanded at once and progressStarted is
     * false. Without it, progressStarted becomes true so that onCreateOptionsMenu expands it
     * later.
     */
    private void showRefreshAction() {
        boolean ready = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            ready = false;
        }
        progressStarted = ready;
    }

    /**
     * Collapses the refresh action view if the item exists, and clears any deferred request to
     * expand it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Syncs the seek bar, times, title, buttons and blinking with the service. It fully sets up
     * the controls when the service is on this list; otherwise it resets them to the no-track
     * state.
     */
    private void updateServiceState() {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when there is no view reference yet
                    // or the status is empty or no_track, so an error message set by the receiver
                    // stays visible.
                    if (titleView == null ||
                            (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the bar and label are reset to
                    // zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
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

                    // Starts the once-a-second progress loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces any earlier one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                // Dragging seeks the player only when the service is on this list;
                                // the time label follows the drag in any case.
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

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                // Resets every control and redraws the rows, so stale playing markers disappear.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service is on this activity's
     * list; in every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isCurrentPlaylistPlaying()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, since the timer only toggles that
     * view.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the first fully visible row together with the player state and current track into this
     * activity's preferences. restoreScrollPosition reads back only the row index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example on an empty list, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // getPreferences is private to this activity and separate from the file returned by
            // getPrefs.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Scrolls to the saved row, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int restorePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restorePosition);
            }
        }
    }

    // Matches the service's current track against a newly loaded playlist and hands it to the service.
    private void updateLoadedPlaylist(Playlist newPlaylist) {
        // The new playlist is handed to the service even when the service holds no list; the
        // checks below only align its index and state first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's list equals the activity's old playlist, the index recovery
                // is skipped and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with a list of another id is left untouched.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // Starts from the service list's index, and searches again only if that slot
                    // no longer holds the service's current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's index is 3 but its current item now sits at 5 in
                    // the new list. indexOf, or indexOfUri as a fallback, gives 5, which becomes
                    // the new list's current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the rows show the service's playing or paused state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // playerType 0 matches the value used everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. SHUFFLE reorders them,
     * skipping a second shuffle when both are the same instance. The mode name is stored under
     * "PLAYLIST_MODE" and any message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only a switch to SHUFFLE reorders; SEQUENTIAL changes only the mode field.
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
                boolean doShuffle = true;
                // After the service connected with a matching id both fields point at one object,
                // which has already been shuffled above.
                if (playlist != null && servicePlaylist.isSameInstance(playlist)) {
                    doShuffle = false;
                }
                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Persisted so that getShuffleMode, which prefers the saved value, returns it next time.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL gets the plain icon in the secondary colour; SHUFFLE keeps the current icon and
     * takes the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF gets the plain icon in the secondary colour. ONE_TRACK gets the single-repeat icon and
     * ALL_TRACKS the plain icon, both ending in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ColorInfo.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    color = primaryColor;
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, stores the
     * name under "REPEAT_MODE" and shows any message as a toast.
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
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat settings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's mode, then OFF are used
     * only when getSavedRepeatMode returns null.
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

    /**
     * Returns null only when getPrefs gives null; otherwise it returns the stored name, or OFF
     * when nothing was stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName;
            String defaultModeName = Playlist.RepeatMode.OFF.name();
            modeName = prefs.getString("REPEAT_MODE", defaultModeName);
            // Enum valueOf throws IllegalArgumentException for a stored name that is not a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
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
     * Returns the stored "PLAYLIST_MODE" value, or SEQUENTIAL when nothing was stored.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName;
            String defaultModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            modeName = prefs.getString("PLAYLIST_MODE", defaultModeName);
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Updates the controls from playback broadcasts. Every broadcast is ignored while the service
     * is not on this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check comes first, so another activity's playback never changes these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");

                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                // Each state sets the buttons, blink and time, and the rows are redrawn after the
                // switch.
                switch (state) {
                    // Preparing shows the new title and the pause button while resetting elapsed
                    // time.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Playing runs updateServiceState, which restarts the progress loop and sets
                    // the duration.
                    case Playing: {
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused starts blinking the elapsed time and shows the play button.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    // Stopped resets the bar and time and shows play.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Rows show per-track playing state, so they are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar to the service's reported position and formats it as the elapsed
                // time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped, a non-empty update blanks the title unless it already reads
                    // no_track.
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the title line.
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (message != null) {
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
        // Two syncs never run at once from here; the older one is cancelled first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads playlist and both services through this field from its background thread,
        // so it must be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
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
     * LOADED and EXPANDED adopt the manager's playlist with the current shuffle and repeat modes,
     * align it with the service and redraw the list. NOT_LOADED starts an expansion, SAVED needs
     * nothing, and ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // setPlaylist becomes true when the service holds no list, or holds one with the
                // same id as the old playlist.
                boolean setPlaylist = false;
                // Decided before playlist is replaced, so hasSameId compares the service's
                // list with the old playlist, not the loaded one.
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().hasSameId(playlist))) {
                    setPlaylist = true;
                }

                // Read before the playlist is replaced, so the loaded list inherits the current
                // settings rather than those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static setter and getter, not
                // through the broadcast.
                Playlist newPlaylist = Audio622396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the current index and player state with the service's playback before
                    // the rows are drawn.
                    updateLoadedPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back to the
                    // file.
                    savePlaylist();

                    // The service gets the new list only if it was on the old one, or had none.
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Refreshes the controls and restarts blinking if the service is paused on
                    // this list.
                    updateServiceState();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so one is built from resources.
                startPlaylistExpand();
            } else if ("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, without the save; SAVE_AFTER_EXPANDING
                // asked the manager to save.
                boolean setPlaylist = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().hasSameId(playlist))) {
                    setPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio622396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateLoadedPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Ends the refresh progress even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622396.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; enum valueOf throws for a status name it does
                // not know.
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs in the background to reconcile cache records for every playlist item with the files on
     * disk and the current playback. It returns true when any record changed, and onPostExecute
     * then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio622396 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist once and checks isCancelled before each item. The loop used depends
         * on whether the playback service is bound. With neither a playlist nor the cache service,
         * it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean processedAnyItems = false;
            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // With caching disabled, fileExists stays false, so every downloaded record is
                // marked incomplete.
                boolean keepValidCachedItems = CacheSettings.isCacheEnabled();
                boolean downloadAheadIfCacheQueued = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // The current item is compared only when the service is on this list;
                    // otherwise an empty item matches nothing.
                    boolean playlistIsPlaying =
                            currentPlaylist.hasSameId(playerService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsPlaying) {
                        currentItem = playerService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    for (int i = 0, j = currentPlaylist.size(); i < j; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // Decided once per item and used both to stop stale playing states and
                            // to set the current item's state.
                            boolean sameAsCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // Downloaded but the file is missing, or caching is disabled: the
                                // record is marked incomplete.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepValidCachedItems &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String cacheFilePath =
                                                new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                        File cacheFile = new File(cacheFilePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(key, false);
                                        processedAnyItems = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepValidCachedItems &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String cacheFilePath =
                                                new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                        File cacheFile = new File(cacheFilePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setCompleted(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    processedAnyItems = true;
                                }

                                // Read from the snapshot taken before the updates above.
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // A QUEUED record is queued again when download-ahead is enabled,
                                // but only for cacheable non-stream items.
                                if (downloadAheadIfCacheQueued &&
                                        (cacheItemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() &&
                                            !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING) ||
                                        (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not current is set to STOPPED.
                                    if (!playlistIsPlaying || !sameAsCurrentItem) {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        processedAnyItems = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused, even when it has no cache record yet.
                            if (playlistIsPlaying && sameAsCurrentItem) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    processedAnyItems = true;
                                } else if (playerService.isPaused()) {
                                    activity.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.PAUSED);
                                    processedAnyItems = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; play states are left
                    // untouched.
                    for (int i = 0, j = currentPlaylist.size(); i < j; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepValidCachedItems &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String cacheFilePath =
                                                new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                        File cacheFile = new File(cacheFilePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(key, false);
                                        processedAnyItems = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepValidCachedItems &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        String cacheFilePath =
                                                new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                        File cacheFile = new File(cacheFilePath);
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setCompleted(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    processedAnyItems = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return processedAnyItems;
        }

        /**
         * Redraws the rows only when the sync finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean, which is boxed into the Boolean cast here.
            Boolean processedAnyItems = (Boolean) result;
            // A cancelled task skips the redraw; the replacing task redraws when it finishes.
            if (!isCancelled() && (processedAnyItems == true)) {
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
