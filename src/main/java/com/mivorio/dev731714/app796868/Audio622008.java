/*
 * Shows a playlist of audio tracks under a transport bar (play, pause, previous, next, shuffle,
 * repeat and a seek bar). Playback runs through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is built at once from resource arrays or, when expandable,
 * loaded and expanded by Audio622008_PlaylistManager, whose results come back as local broadcasts.
 * The local playlist is matched with the service's playlist by id, and isPlayingCurrent gates most
 * control updates. Bindings and receivers made in onStart are released in onStop, while shuffle
 * and repeat modes persist in shared preferences.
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

public class Audio622008 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Read only when share text comes out empty: it is passed to StationNames.getName to name the
     * station in the fallback "listening to" text.
     */
    int sourceId = -1;  // if >=0, index in sources array

    /**
     * Last toolbar swatch other than -1 from onToolbarSwatchReady, painted as the background of
     * the music controls bar.
     */
    private int swatchColor;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The toolbar refresh item whose action view is expanded as the refresh animation; null before
     * onCreateOptionsMenu runs and whenever needRefresh was false and the item was removed from
     * the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-animation request made while refreshItem was still null;
     * onCreateOptionsMenu starts the animation once the item exists. It is saved in the instance
     * state so the request survives recreation.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists, since
     * only those are expanded again from the menu.
     */
    private boolean needRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Ringtone request waiting on a permission step: the context-menu kind 1 to 3, also used as
     * the permission request code. -1 means none pending; each outcome of the dialogs, permission
     * results and settings screen resets it.
     */
    private int permissionType = -1;
    /**
     * Playlist index of the track for the pending ringtone request, paired with permissionType and
     * reset to -1 together with it.
     */
    private int permissionTrack = -1;

    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each.
     */
    private final static int INFO_DIALOG_ID = 2;
    private final static int LOADING_INFO_DIALOG_ID = 3;
    /**
     * True from the moment the info dialog is shown until its OK button or cancel clears it. It is
     * saved so a recreated activity knows the restored dialog needs its fields, and in onCreate it
     * also selects a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The six trackInfo strings hold the info dialog's text; showTrackInfoAsync writes them,
     * onPrepareDialog reads them, and the saved state bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; showTrackInfoAsync sets it to zero for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose lookup produced no metadata. isNewBadHtml compares against
     * it, so a repeat request for the same stream skips the network task and shows the dialog at
     * once without station details.
     */
    volatile String lastBadHtml;
    /**
     * The running info task, cancelled when the loading dialog is cancelled and in onDestroy, and
     * cleared as soon as a result arrives.
     */
    TrackInfoTask loadTask;
    /**
     * Track whose info is being loaded. onPrepareDialog for the loading dialog starts a task for
     * it. It is saved as a parcelable so recreation reopens the loading path, and
     * showTrackInfoAsync clears it once a result comes in.
     */
    AudioItem pendingItem;
    /**
     * Layout inflated for the info dialog in onCreateDialog; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Current cache reconciliation task; startCacheSync cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * The playlist shown in the list. It may be replaced by the service's instance with the same
     * id on connection, or by the manager's playlist after a load or expansion.
     */
    private Playlist playlist;
    private PlaylistLoadTask pendingCache;
    /**
     * Whether the track resources describe a playlist that the manager loads and expands. It
     * decides between the asynchronous load path and direct building, and whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not opened from a notification. Whichever of onServiceConnected or
     * refreshList first finds both a playlist and a service plays track 0 if allowed, then clears
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Playback mode read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Single toast reused by showToast, so repeated messages replace the text shown.
     */
    private Toast toast = null;
    /**
     * Color for active controls (play, pause, previous, next, title and both times);
     * applyThemeColors replaces it from the toolbar theme or swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Color for the inactive shuffle and repeat indicators, derived from accentColor in
     * applyThemeColors; it equals accentColor when the toolbar theme attribute does not resolve.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Set only once the connection callback runs, while bindRequested marks a bind already issued.
     * Together they keep onStart and playTrack from binding twice and tell onStop that
     * unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Service instance taken from the binder on connection; null before that and after onDestroy,
     * so every use checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value, so it is true from the accepted bind request onward, not
     * only after connection, and onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags decide which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; shareMenuEnabled governs the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Next visibility for the current time view; each blinker tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread; it posts dialog work from the info task
     * callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Text last given to setTrackTitle. Callers compare it with the no_track string to decide
     * whether to overwrite the title, and it is saved and restored with the instance state.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh start; -1 means none. It is tried
     * once, ahead of autoPlayPending, and cleared afterwards.
     */
    private int autoPlayTrack = -1;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Local broadcast manager on which all four receivers are registered in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Connection to AudioService. On connect it reconciles the local playlist with the service's
     * playlist and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName,
                                             final IBinder iBinder) {
            // The binder carries a reference to the service instance; the result is still tested
            // for null below before it is used.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it reflects whether the service already
            // held the local playlist.
            updateControls();

            if (audioService != null && isPlayingCurrent() && 
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) 
            {
                // A service already paused on this playlist resumes the blinking time display that
                // a live pause broadcast would have started.
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: a service with no tracks receives the local playlist; a service
                // holding a playlist with the same id is adopted, so activity and service share
                // one instance with its current index and order; a service holding a different
                // playlist is left untouched here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay may start only when the service is stopped or paused on a different
                // playlist. Example: paused on this playlist gives false, so a paused track is not
                // restarted; stopped gives true whatever playlist the service holds.
                final boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // The explicit track from the intent wins over autoPlayPending, and both flags are
                // cleared whether or not playback started, so autoplay is tried once per launch.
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

            // Icons are refreshed after connection because getShuffleMode and getRepeatMode can
            // fall back on the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Connection to AudioCacheService. On connect the cache data is loaded, the adapter receives
     * the service so rows can show cache state, and a reconciliation pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName,
                                             final IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The cache service first selects one data file and then merges in this activity's
            // file, in that order.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622008_cache.dat");

            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            // PlaylistCacheTask does nothing without cacheService, so a pass started before the
            // connection is repeated here.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // The cached service reference is dropped; cacheBound keeps its value until onStop.
            cacheService = null;
            pendingCache = null;
        }
    };

    // Toggles the current time view to blink while paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view stays null until setCurrentTime looks it up, so early ticks do nothing.
            // resetProgressBlink stops the timer and makes the view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none to report, and the label then
                    // shows 0:00.
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The loop reposts itself only while the service is playing; once paused or
                    // stopped it ends, and updateControls restarts it with a fresh post.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio622008.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Builds the screen in a fixed order: inflate the controls stub, wire the buttons, set up the
     * list, restore saved state, read the launch intent, choose how to obtain the playlist, then
     * set up ads and colors. Restoring must come before the playlist step because it fills
     * showingTrackInfo and playlistExpandable.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622008_activity_title);

        // With an inflated id of NO_ID, the inflated view keeps the id set in its own layout; if
        // inflation yields nothing, the stub is hidden.
        final ViewStub stub =
                (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up lazily here and again in updatePlayPauseButtons, so a null
        // field is filled on first use.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain the recycler; it is used without a null check here and in later
        // methods such as playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the saved state shows the info dialog open or its loading in progress; it
        // chooses a zero max age for the playlist load below.
        boolean trackInfoRestored = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRestored = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before any service connection is made.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is read only on a fresh start, so recreation after rotation does not
            // restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the app list sets it to true; a launch from the
        // notification or any recreation leaves it false, so current playback is not interrupted.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable playlist is requested
        // asynchronously and arrives through PlaylistManagerReceiver; otherwise the playlist is
        // built here at once from the resource arrays and shown.
        if (!Audio622008_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622008_track_types, R.array.Audio622008_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Example: with no info dialog shown or restored the max age is 86400000 ms, one
                // day; while an info dialog is being restored it stays 0.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoRestored)
                    maxAge = 86400000L;
                requestPlaylistLoad(maxAge);
            } else {
                final Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                // This template name must stay equal to the one in expandPlaylist so both paths
                // build the same playlist.
                pl.templateName = "Audio622008/playlist_47";
                final Playlist.PlaylistExpander expander = pl.fromResources(this,
                        R.array.Audio622008_track_files,
                        R.array.Audio622008_track_titles,
                        R.array.Audio622008_track_descriptions,
                        R.array.Audio622008_track_types);
                // The built playlist takes the user's stored shuffle and repeat modes and records
                // this activity's class name.
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                // With the playlist built synchronously, the list can be filled now; the
                // expandable path fills it when the broadcast arrives.
                refreshList();
            }
        } else {
            // The manager is already working, so no new request is sent; playlistExpandable comes
            // from the bundle on recreation and is recomputed only on a fresh start. The playlist
            // stays null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622008_track_types, R.array.Audio622008_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio622008_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        final Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme, as no swatch is
        // known yet.
        applyThemeColors(-1);
    }

    /**
     * Sets accentColor and tintColor and applies them with SRC_IN filters. A value of -1 means no
     * swatch text color, so the accent comes from the toolbar theme's control color; if that theme
     * attribute is missing, accentColor keeps its previous value. Active controls get the accent
     * and the shuffle and repeat indicators get the tint, which updateShuffleIcon and
     * updateRepeatIcon later adjust per mode.
     */
    private void applyThemeColors(final int swatchTextColor) {
        int color = swatchTextColor;
        if (color == -1) {
            final int themeId =
                    ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // The tint defaults to the accent and is replaced by the theme's inactive variant only
        // when the toolbar theme attribute resolves.
        tintColor = accentColor;

        final int tintId =
                ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tintId != 0) {
            tintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, tintId), accentColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }
    /**
     * Preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys written by setRepeatMode and
     * setShuffleMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode first. Because loadRepeatMode falls back to OFF for a missing key,
     * the playlist, service and OFF fallbacks are reached only when loadRepeatMode returns null,
     * that is when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences sp = getAudioPreferences();
        // The stored text is turned back into the enum by name; a string that names no constant
        // makes valueOf throw IllegalArgumentException.
        return sp != null ?
                Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences sp = getAudioPreferences();
        return sp != null ?
                Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it with a
     * synchronous commit, and shows the message only when it is non-empty; menu callers pass null
     * for no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            final SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable in the accent color, ALL_TRACKS the plain repeat
     * drawable in the accent color, and OFF or any other value the plain drawable in the inactive
     * tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * SHUFFLE is chosen; choosing SEQUENTIAL only sets the mode field here. The icon is updated
     * and the mode stored before the optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // After onServiceConnected adopts the service's playlist, both references are the
                // same object; this check keeps that one playlist from being shuffled twice.
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            final SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only recolors the button in the accent color and keeps its drawable; SEQUENTIAL and
     * any other mode reset the shuffle drawable and the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible where both exist. Pause shows only when the
     * argument is true and the service holds the local playlist; example: a service playing
     * another playlist leaves play visible even when called with true.
     */
    private void updatePlayPauseButtons(final boolean isActivePlayer) {
        final boolean isPlaying = isActivePlayer && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tests playlist identity only, not the playback state: a paused or stopped service whose
     * playlist has the same id as the local one also yields true, and a true result implies
     * audioService is non-null.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null &&
                playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up again on each call because onStop clears the field. When the service
     * holds the local playlist it enables seeking, shows times and duration once prepared,
     * restarts the progress loop and sets the play/pause buttons; otherwise it resets the bar,
     * times and title and redraws the rows.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // status text exists, or the text is still no_track, so an error or broadcast
                    // title is kept.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getCurrentPosition();
                    String timeStr;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressRunnable keeps reposting
                        // itself while playback continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only moves made by the user seek, and
                // only while the service still holds the local playlist, though the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {

                    }
                });
                // Passes the service's playing flag, so a prepared but paused track shows the play
                // button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or a service holding another playlist, the controls return to
                // their idle state and the title shows no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetProgressBlink();

                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The text view is looked up on first use and cached; a missing view makes the call do
     * nothing. setTotalTime below follows the same rule.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Called by the info tasks' listeners with the track and its metadata. loadTask and
     * pendingItem are cleared at once so saved state does not restart the lookup. The dialog work
     * is posted to the main-thread handler, where the loading dialog is removed, the text fields
     * are built and the info dialog is shown.
     */
    void showTrackInfoAsync(final AudioItem item, final StreamMetadata trackInfo) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LOADING_INFO_DIALOG_ID);
                    final String newLine =
                            System.getProperty("line.separator");
                    String stationInfo = "";

                    // StreamMetadata.empty() is compared by identity and means no metadata. In
                    // that case, and for a file's tags, only the item title is used.
                    boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
                    // For a live stream with metadata the song goes in its own paragraph; example:
                    // title "Station" and song "Song" give "Station", a blank line, then "Song".
                    // The station block lists status, current and unique listeners, peak, maximum
                    // and bitrate, one per line.
                    if (hasInfo && item.trackType.isLiveStream()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title +
                                    newLine + newLine +
                                    trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final StringBuilder stationInfoBuilder = new StringBuilder();
                        // Any non-zero status is reported as online, zero as offline.
                        stationInfoBuilder.append(getString(trackInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)).
                                append(newLine);
                        stationInfoBuilder.append(getString(
                                R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)).
                                append(newLine);
                        stationInfoBuilder.append(getString(
                                R.string.metadata_peak_listeners, trackInfo.peakListeners)).
                                append(newLine);
                        stationInfoBuilder.append(getString(
                                R.string.metadata_max_listeners, trackInfo.maxListeners)).
                                append(newLine);
                        stationInfoBuilder.append(getString(
                                R.string.metadata_bitrate, trackInfo.bitrate));
                        stationInfo = stationInfoBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Stays empty unless the station block was built, which makes onPrepareDialog
                    // hide the station section.
                    trackInfoShoutcast = stationInfo;

                    // Artist, album and year come from a file's tags; left blank, onPrepareDialog
                    // hides those sections. The scroll offset is reset so a new dialog opens at
                    // the top.
                    trackInfoArtist = hasInfo ? trackInfo.artist : "";
                    trackInfoAlbum = hasInfo ? trackInfo.album : "";
                    trackInfoYear = hasInfo ? trackInfo.year : "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);

                    // Remembering the uri lets the next request for the same stream skip the
                    // network lookup in onPrepareDialog.
                    if (!hasInfo && item.trackType.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Stores the request, then checks the storage write permission. Without it, the user either
     * sees a rationale first or the permission is requested directly, with ringtoneType 1 to 3 as
     * the request code, and the method returns; onRequestPermissionsResult finishes the work. With
     * the permission, the kind is mapped at once and the pending state cleared.
     */
    private void setItemAsRingtone(final int ringtoneType, final int trackIndex) {
        permissionType = ringtoneType;
        permissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                // The same listener serves both buttons; positive requests the
                                // permission with the stored kind as request code, while negative
                                // or any other button drops the pending request.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio622008.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;

                                    default:
                                        permissionType = -1;
                                        permissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionType = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                permissionType = -1;
                                permissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return;
        }

        // Request codes 1-3 map to ringtone types 1, 2 and 4
        switch (ringtoneType) {
            case 1:
                setItemAsRingtoneType(trackIndex, 1);
                break;

            case 2:
                setItemAsRingtoneType(trackIndex, 2);
                break;

            case 3:
                setItemAsRingtoneType(trackIndex, 4);
                break;
        }

        // Clearing here keeps a later onActivityResult from replaying a request that has already
        // run.
        permissionType = -1;
        permissionTrack = -1;
    }

    // Ringtone, notification, or alarm
    private void setItemAsRingtoneType(final int trackIndex, final int ringtoneType) {
        // Each guard ends with its own toast: no mounted external storage, no playlist, an invalid
        // index (which leaves item null), a live stream, or a ringtone on a device without a phone
        // radio. Only a track that passes all of them is handed to SetRingtoneService with its
        // playlist folder and the ringtone type 1, 2 or 4.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only type 1, the phone ringtone, needs a phone radio; notification and alarm
                // sounds are allowed on any device.
                if (!hasPhoneService() &&
                        ringtoneType == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent intent =
                        new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * statusText is updated even when no title view is found, so saved state and the no_track
     * comparisons still see the new text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the local current index, then takes the item from the adapter, so an adapter must
     * exist. With a connected service it hands over the playlist and starts the play action with
     * the index through startService, so playback keeps going after unbinding. It then binds if no
     * binding exists, or refreshes the controls at once.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        // Without an adapter, an item at that position or a connected service nothing is played,
        // though the local current index has already moved.
        final AudioItem item =
                adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached view makes the next setTrackTitle look the title view up again.
            titleView = null;

            // Binding with the same intent lets serviceConnection run updateControls once the
            // connection is made.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Takes the ringtone type (1, 2 or 4), not the menu kind 1 to 3; example: 4 gives the alarm
     * sound label. Any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(final int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case 4:
                labelId = R.string.alarm_sound;
                break;

            case 1:
                labelId = R.string.ringtone;
                break;

            case 2:
                labelId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Starts an asynchronous expansion: a template playlist built like the one in onCreate is
     * placed in the manager, then an EXPAND request names the resource arrays and the JSON file
     * and asks for a save afterwards. The refresh animation is stopped when PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives, or in onStop.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio622008_PlaylistManager.class);
        final Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
        p.templateName = "Audio622008/playlist_47";
        p.source = Playlist.Source.AUTOMATIC;
        p.shuffleMode = getShuffleMode();
        p.repeatMode = getRepeatMode();
        p.activityClassName = getClass().getName();
        // The template is set before the intent is sent, so the manager already holds it when
        // handling EXPAND.
        Audio622008_PlaylistManager.setCurrentPlaylist(p.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622008_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622008_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622008_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622008_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                "Audio622008_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age. The answer
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist instead.
     */
    private void requestPlaylistLoad(final long maxAgeMilliseconds) {
        final Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.action.LOAD",
                null, this, Audio622008_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                "Audio622008_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The local playlist is placed in the manager before the SAVE request for the JSON file is
     * sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.action.SAVE",
                null, this, Audio622008_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                "Audio622008_playlist.json");
        Audio622008_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives the playlist to the list, creating the adapter on first use with this activity as
     * click and context-menu listener. It then passes the cache service (null until connected),
     * restarts cache reconciliation, restores the scroll position and runs any pending autoplay.
     * The adapter is cast to PlaylistAdapter.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio622008));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();

        restoreListPosition();

        // This autoplay block mirrors the one in onServiceConnected: whichever of the two first
        // runs with both a playlist and a service performs it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                // Autoplay starts a track only when the service is stopped or paused on a different
                // playlist. The flags are cleared either way, so autoplay is tried once.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    final boolean isSame = playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Scrolls to the index stored by saveListPosition in the activity's own preferences, or to the
     * top when none is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            final int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current track, in one synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPos == RecyclerView.NO_POSITION) {
                currentPos = 0;
            }

            final SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putInt("listIndex", currentPos);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 come from the ringtone flow and equal permissionType; example: code 3
     * granted sets the stored track as alarm sound, type 4. A denial does nothing further, other
     * codes go to the superclass, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // An empty result array counts as not granted.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtoneType(permissionTrack, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtoneType(permissionTrack, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsRingtoneType(permissionTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionType = -1;
        permissionTrack = -1;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu creation does not
     * start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * True when the device reports a phone type; a missing TelephonyManager also counts as having
     * phone service.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Before API level 23 no extra grant is needed; from then on the system's write-settings
     * permission is checked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * External storage counts as available only in the MEDIA_MOUNTED state; a read-only mount does
     * not qualify.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cancels a running info lookup and drops the service reference and pending item before the
     * superclass is destroyed; the blinker is stopped so it no longer ticks against this activity.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;

        progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground, so
     * restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Binds both services and registers the receivers, each only when not already done, then shows
     * the controls at once; they reflect the idle state until onServiceConnected calls
     * updateControls again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);

        // bindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // bind to the cache service
        if (!cacheBound) {
            // The cache binding is attempted only when not already bound, and its result is kept
            // for onStop.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updateControls();
    }

    /**
     * Dispatches the transport buttons. Play starts the service's play action at the current
     * index; pause and stop send their actions; previous and next go through the service when it
     * holds the local playlist, and otherwise move the local index and redraw. Shuffle toggles and
     * repeat cycles through its three modes.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            // Play needs a connected service; without one the tap does nothing, as this branch
            // does not bind.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Index 0 is used when there is no local playlist.
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // A true isPlayingCurrent implies audioService is non-null, so the action lookup below
            // needs no further check.
            if (isPlayingCurrent()) {
                final Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                final Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);

                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Example: SEQUENTIAL becomes SHUFFLE with the "shuffle is on" toast; SHUFFLE becomes
            // SEQUENTIAL with the "shuffle is off" toast.
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, each
            // with its own toast.
            final Playlist.RepeatMode mode = getRepeatMode();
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

                default:
                    break;
            }
        }
    }

    /**
     * A tapped row plays its track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * cache reconciliation, unbinds both services and unregisters every receiver. The cached title
     * and seek bar views are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio622008_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending counts as well, since bindService was already called for it.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Empty or null text shows nothing; otherwise the single toast is created on first use and its
     * text replaced.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The share item is shown as an action with its icon, or removed. The refresh item is kept
     * only when needRefresh is set, and a refresh animation requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Repeat items need a playlist; without one they fall through to the superclass. Shuffle items
     * are applied but leave handled false, so the superclass also sees them. Share builds a text
     * and starts a plain-text send intent, refresh stores the scroll position and expands the
     * playlist, and stop sends the stop action.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();

        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.share) {
            String share = "";

            // With a prepared service the share text comes from its now-playing text, followed by
            // the uri for a remote track; otherwise it comes from the local current item. If both
            // give nothing, the station name is used.
            if (audioService != null && audioService.isPrepared()) {
                final String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                {
                    share = getString(R.string.listening_to, nowPlaying);
                }

                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (share.length() > 0) {
                        share += " ";
                    }
                    share += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = getListeningText(playlist.getCurrentItem());
                }
            }

            if (share.length() == 0) {
                final String stationName =
                        StationNames.getName(this, sourceId);
                share = getString(R.string.listening_to, stationName);
            }

            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, share);
            startActivity(sharingIntent);
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the "listening to" text for an item. Example: title "Song", album "Album", no artist
     * and year "2001" give "Song (Album, 2001)", followed by the uri when the item is remote. With
     * no title the uri alone is used, and an empty result yields an empty string, not the wrapped
     * text.
     */
    private String getListeningText(final AudioItem item) {
        String description = "";

        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {
                description = title;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            description += artist;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                description = item.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;

                final Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * The menu item id is the track's playlist index and the group id the action. Groups 1 to 3
     * set the track as ringtone, notification or alarm sound, 4 shares it, 6 opens its info, 11 to
     * 13 download with autoplay, queue or cancel a download, 14 and 15 play, 16 to 18 pause, stop
     * or reset, and 19 deletes the cached file. An id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = true;

        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Without the write-settings grant, requestWriteSettings opens the system
                    // screen, and onActivityResult replays the request when the grant was given.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setItemAsRingtone(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setItemAsRingtone(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setItemAsRingtone(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        Intent sharingIntent = null;

                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String share = getListeningText(item);
                                if (share.length() == 0) {
                                    final String stationName =
                                            StationNames.getName(this, sourceId);
                                    share = getString(R.string.listening_to, stationName);
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;

                // Storing pendingItem before showDialog lets onPrepareDialog of the loading dialog
                // start the matching info task.
                case 6:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(LOADING_INFO_DIALOG_ID);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            // Each PendingIntent takes a fresh request code from RequestCodes, so
                            // the play intent and the load intent don't match each other or
                            // earlier ones.
                            final int nextId = RequestCodes.next();

                            final Playlist pl = playlist;
                            final String title = item.title;

                            // The play request sent once the download completes carries the track
                            // index, the playlist id, the manager's action prefix, the title when
                            // present and a pending load of the playlist file.
                            final Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                            if (pl != null) {
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622008_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                            }
                            final Intent loadIntent =
                                    Audio622008_PlaylistManager.createLoadIntent(this,
                                            "Audio622008_playlist.json");
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            final PendingIntent pendingIntent =
                                    PendingIntent.getService(this, nextId, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the autoplay flag and the pending play intent starts
                                // the service.
                                if (cacheService != null) {
                                    cacheService.download(
                                            item.uri, false, true, pendingIntent);
                                } else {
                                    final Intent cacheIntent = new Intent(
                                            "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay, through the bound service or a DOWNLOAD
                // intent with autoplay set to false.
                case 12:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; with none this does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the chosen row is the current track of the local
                // playlist that the service holds.
                case 16:    // Pause
                    if (audioService != null && playlist != null && isPlayingCurrent()) {
                        if (playlist.isCurrent(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:    // Stop
                    if (audioService != null && playlist != null && isPlayingCurrent()) {
                        if (playlist.isCurrent(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // With a service and playlist present, the current track of the local playlist
                // held by the service is rewound and its stored position zeroed; any other track
                // only has its stored position zeroed, which needs a bound cache service. The list
                // redraws only when one of these happened.
                case 18:    // Reset
                    boolean reset = false;
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrent() && playlist.isCurrent(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            reset = true;
                        }

                        if (reset) {
                            final RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }

        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the long-press menu for a row with a valid index; each entry takes the row position
     * as its item id and its action as group id, which onContextItemSelected reads back. The info
     * entry is added only when the item exists, and the ringtone entry only on devices with phone
     * service.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Returns "audio_event", the lower-cased type name followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622008_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this,
                "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * Ads are set up again in the same layout once the superclass's delayed ad load has run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);
    }

    /**
     * For expandable playlists it resets ads and acts on the manager's stored status: EXPANDED
     * expands again, SAVED reloads the file with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio622008_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                requestPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Request code 50 comes from requestWriteSettings. If the grant is now present and a request
     * is pending, setItemAsRingtone replays it, which next checks the storage permission;
     * otherwise the request is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent intent)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionTrack != -1) {
                    setItemAsRingtone(permissionType, permissionTrack);
                }
            } else {
                permissionType = -1;
                permissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll position is read from the live dialog
     * view only while the info dialog is showing; otherwise no TrackInfoScrollY is written and
     * onCreate gets 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * A swatch of -1 leaves the controls background alone; the text color goes to applyThemeColors
     * even when it is -1, which then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * The info dialog keeps its inflated layout in trackInfoView, and OK or cancel clear
     * showingTrackInfo. The loading dialog is an indeterminate progress dialog; cancelling it
     * cancels a running task and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case LOADING_INFO_DIALOG_ID:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling while no task is set leaves the dialog and pendingItem as they are.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(LOADING_INFO_DIALOG_ID);
                       }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button argument; the
     * cancel listener handles back presses and taps outside.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Stores the pending request and asks the user before opening the system write-settings screen
     * for this package. The positive button starts it with request code 50 for onActivityResult,
     * and any other answer clears the request.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackIndex) {
        permissionType = ringtoneType;
        permissionTrack = trackIndex;

        final String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                rationale,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * For the info dialog it fills the title and shows the artist, album, year, station and
     * description sections, each with its heading and line, only when that text is non-empty. For
     * the loading dialog it starts the lookup for pendingItem, or removes the dialog when there is
     * none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case INFO_DIALOG_ID:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        final String text =
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        trackInfoText.setText(text);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View scHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    final TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scHeadingLine != null) {
                            scHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (scHeading != null) {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scHeadingLine != null) {
                            scHeadingLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descHeadingLine != null) {
                            descHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The saved offset is reapplied only when a description is shown, and
                            // through post so it runs after the view has been laid out.
                            final ScrollView sv = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descHeadingLine != null) {
                            descHeadingLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Live streams use ShoutcastInfoTask unless the uri was the last one without metadata,
            // which goes straight to showTrackInfoAsync; assets use AssetInfoTask on an opened
            // descriptor; other tracks use StreamInfoTask. Each started task is stored in loadTask
            // so cancel and onDestroy can stop it, and each result arrives at showTrackInfoAsync.
            case LOADING_INFO_DIALOG_ID: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            final ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(final StreamMetadata info) {
                                    showTrackInfoAsync(item, info);
                                }
                            });
                            loadTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // For a repeated live uri the dialog is filled from
                            // StreamMetadata.empty(), which showTrackInfoAsync treats as "no station
                            // info" by identity.
                            showTrackInfoAsync(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfoUpdated(final StreamMetadata info) {
                                        showTrackInfoAsync(item, info);
                                    }
                                };
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            loadTask = task;
                            try {
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder keeps the uri as the path.
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(LOADING_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            loadTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the loading dialog is removed through a posted
                    // runnable, which runs after this preparation has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(LOADING_INFO_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Example: with lastBadHtml "x", uri "y" gives true and "x" gives false; a null uri gives
     * false.
     */
    private boolean isNewBadHtml(final String uri) {
        boolean isNew = false;

        if (uri != null && !uri.equals(lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * All broadcasts are ignored while the service does not hold the local playlist. STATE_CHANGED
     * maps each playback state onto the controls and redraws the rows, POSITION_CHANGED moves the
     * seek bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                        intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum constant name; a missing or unknown name makes
                // valueOf throw.
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Stopped resets position, time, buttons and blinking; the title is blanked
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updateControls reads the duration, restarts the progress loop and sets the
                    // buttons, and the blink is cleared so the time stays visible.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        break;

                    // Paused only swaps the buttons and starts blinking; the seek bar keeps its
                    // position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }

                final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Uses the cached seek bar only, which is null after onStop until updateControls
                // or the Stopped branch looks it up again.
                if (seekBar != null) {
                    final int seekTo =
                            intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.format(seekTo));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and the title isn't
                // already no_track, incoming text is blanked, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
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
     * Receiver for cache service broadcasts, registered in onStart and unregistered in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a new PlaylistCacheTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        // The activity is attached before execute because doInBackground reads its playlist,
        // cacheService and audioService fields.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles the cache records of the playlist's tracks with the files on disk and the
     * player's state in the background, returning whether any record changed; onPostExecute then
     * redraws the rows. Downloaded records whose file is missing are marked incomplete, and
     * records in DOWNLOADED state are restored or reset to NONE by the file check. With a player
     * service, queued tracks are queued again, stale playing states become STOPPED and the current
     * track takes the player's state.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio622008 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // The playlist is read once into a local, so the loop works on that instance even if
            // the field is replaced meanwhile.
            final Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With cache access off, every file check fails, so every downloaded record is
                // marked incomplete.
                final boolean hasCacheAccess = CacheSettings.isCacheEnabled();
                final boolean isCachingPlaylist = CacheSettings.isDownloaderEnabled();

                final AudioService playerService = activity.audioService;
                if (playerService != null) {
                    final boolean isPlayingCurrent =
                            currentPlaylist.hasSameId(playerService.getPlaylist());
                    // When the service plays another playlist, isPlayingCurrent is false, so every
                    // PLAYING or STREAMING record below is set to STOPPED and no row takes the
                    // player's state.
                    AudioItem currentItem = null;
                    if (isPlayingCurrent) {
                        currentItem = playerService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        final boolean isCurrentItem = item.isSameTrack(currentItem);

                        if (activity.cacheService.containsItem(uri)) {
                            final CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(uri);
                            // Two fields are reconciled. Example: downloaded true but file gone
                            // gives setCompleted false; downloaded false with state DOWNLOADED and
                            // the file present gives setCompleted true, and with the file absent
                            // the state becomes NONE.
                            if (cacheItem.downloaded) {
                                final boolean found = hasCacheAccess &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(
                                                cacheItem.fileName)).exists();

                                if (!found) {
                                    activity.cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    final boolean found = hasCacheAccess &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (found) {
                                        // Restore cache state
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            final CacheItem.CacheState state = cacheItem.state;
                            // With the downloader enabled, a QUEUED record of a cacheable,
                            // non-live track is queued again. Otherwise a PLAYING or STREAMING
                            // record that isn't the current track of the local playlist is set to
                            // STOPPED.
                            if (isCachingPlaylist &&
                                    state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else {
                                if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingCurrent || !isCurrentItem))
                                {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // This runs after the checks above, so the current track's state comes
                        // from the player: STREAMING or PLAYING while playing, PAUSED while
                        // paused; a stopped player leaves it unchanged.
                        if (isPlayingCurrent && isCurrentItem) {
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (playerService.isPaused()) {
                                activity.cacheService.setStatus(uri,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run.
                    changed = false;
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;

                        if (activity.cacheService.containsItem(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                final boolean found = hasCacheAccess &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                if (!found) {
                                    activity.cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    final boolean found = hasCacheAccess &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(
                                                    cacheItem.fileName)).exists();
                                    if (found) {
                                        // Restore cache state
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        /**
         * Redraws only when the task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Stops the blinker and makes the time visible, but only once the time view has been found.
     */
    private void resetProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // If the service holds a playlist equal to the local one, only the player state is copied
        // before handing over. A service playlist with another id leaves the service untouched and
        // returns. Otherwise the service's current track is located in the new playlist first.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when its item matches the service's current
                    // item; otherwise that item is searched in the new playlist, first by item and
                    // then by uri. Example: service index 3 pointing at another track, current
                    // item found at 5 by uri, gives index 5.
                    int trackPlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (trackPlaylistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(trackPlaylistIndex),
                            audioService.getCurrentItem()))
                    {
                        final AudioItem servicePlaylistCurrent =
                                audioService.getCurrentItem();
                        if (servicePlaylistCurrent != null) {
                            trackPlaylistIndex = newPlaylist.indexOf(servicePlaylistCurrent);
                            if (trackPlaylistIndex == -1) {
                                trackPlaylistIndex = newPlaylist.indexOfUri(servicePlaylistCurrent.uri);
                            }
                        } else {
                            trackPlaylistIndex = -1;
                        }
                    }
                    // An index of -1 or outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackPlaylistIndex)) {
                        newPlaylist.setCurrentIndex(trackPlaylistIndex);
                    }
                }

                // The new playlist takes the service's playback state so the rows can show it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with the user's
     * modes, sync the service, rebuild the list and icons, and hand the playlist to the service if
     * it held none or the old one; the loaded branch also saves, refreshes the controls and
     * resumes blinking. PLAYLIST_NOT_LOADED triggers an expansion, and an ERROR with
     * ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context localContext, final Intent intent) {
            final String action = intent.getAction();

            // Both the loaded and the expanded branches read updateService before playlist is
            // replaced. The hasSameId test must compare the service's playlist with the old local
            // playlist. Moving it after the assignment would compare against the new one.
            if ("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                // The modes are read before the playlist is replaced, so any fallback uses the old
                // playlist's modes rather than the new one's.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio622008_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted playlist, with the user's modes applied, is written back through
                    // the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio622008_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622008.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName =
                        intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status arrives as an enum constant name; an unknown name makes valueOf
                    // throw.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
}
