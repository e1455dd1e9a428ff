/*
 * Shows an audio playlist screen that lets the user play tracks, cache them for offline use, set
 * them as ringtone, notification or alarm sounds, share them, and view track details. The playlist
 * is built straight from resource arrays, or, when it is expandable, built and saved by
 * Audio622032_PlaylistManager, which reports back through local broadcasts. onStart binds
 * AudioService for playback and AudioCacheService for downloads and registers four broadcast
 * receivers; onStop undoes all of this. Playback state flows in through AudioServiceReceiver and
 * the progressUpdater poll, and user commands go out as service intents. The fields playlist,
 * audioService and audioCacheService are shared by the UI callbacks and by CacheSyncTask, which
 * reconciles cache records on a background thread.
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

import com.mivorio.dev731714.app796868.Playlist.RepeatMode;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus, so every user action arrives through onClick, onItemClick or onCreateContextMenu and
 * onContextItemSelected.
 */
public class Audio622032 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sInitialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    /**
     * Passed to StationNames.getName to build the fallback share text when no track text is
     * available.
     */
    int appIconRes = -1;
    private int toolbarColor;
    /**
     * Holds the sound kind (1 ringtone, 2 notification, 3 alarm) while a storage-permission or
     * write-settings request is pending; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index of the track to use as a sound while a
     * permission request is pending, paired with pendingRequestCode; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the one on screen instead of
     * stacking another toast.
     */
    private Toast toast = null;
    /**
     * Defaults are 0xDF-alpha white until applyThemeColors replaces them; normalIconColor tints
     * the transport controls and text, and activeIconColor tints the shuffle and repeat indicators
     * in their off state.
     */
    private int normalIconColor = 0xDFFFFFFF, activeIconColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * bindingInProgress is set as soon as bindService is called, so onStart does not bind twice
     * before the connection arrives; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false, cacheBound = false, bindingInProgress = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistLoadTask cacheClient;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true;
    private boolean alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
    /**
     * Toggled on each blinker tick; the value read before the flip picks the visibility, so the
     * time view alternates hidden and shown.
     */
    private boolean blinkVisible = false;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested through the AutoPlayTrack intent extra, or -1; it is read only on a
     * fresh start and cleared once it has been acted on, whether or not the track actually played.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick flips the current-time view between visible and invisible, making the time blink
     * while playback of this playlist is paused; stopBlinking and onStop end it and leave the view
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * At most one cache reconciliation runs at a time; startCacheSync cancels the old task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays and moves the seek bar and the time label; it
     * reschedules itself only while isPlaying is true, so pausing or stopping ends the loop until
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar gets -1, which ProgressBar clamps
                // to its minimum, and the label shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * True on a fresh launch that did not come from the notification; it asks for track 0 to be
     * played once, when both the playlist and the service are ready.
     */
    private boolean autoPlayPending;
    /**
     * Connection to AudioService; on connect it reconciles the activity's playlist with whatever
     * the service already holds, then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's reference, so later code still checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Update just the playback-related items
            updatePlaybackUi();
            // Restarts the blinking time display when the service is paused on this playlist, for
            // example after the activity comes back from the background.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            // Nothing is reconciled or auto-played until the playlist exists; refreshPlaylistView
            // runs the same auto-play check when the playlist arrives after the service.
            if (null != playlist && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // The service might have a saved playlist
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // With matching ids the activity and adapter adopt the service's instance, so
                    // index and mode changes made by either side are seen by both.
                    if (playlist.hasSameId(svcPlaylist)) {
                        // The service's playlist is the same as ours; keep the service's instance.
                        playlist = svcPlaylist;
                        // Every path that hands a playlist to the service or sends it a command
                        // sets playerType to 0 and turns auto-resume off first.
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    // No saved playlist, use ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Do we need to auto-play a new track?
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // An explicit track from the intent takes precedence over the default track 0, and
                // both requests are cleared even when canAutoPlay is false, so a later reconnect
                // cannot replay them.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are updated after the playlist merge, because getShuffleMode and
            // getRepeatMode can fall back to the playlist's or the service's mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, whose records say which tracks are downloaded, queued or
     * playing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache registry file is selected first and the activity's own saved cache file is
            // then merged in, before any rows query the cache.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622032_cache.dat");

            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // Runs a reconciliation now that cache records are available, since rows drawn before
            // the bind showed no cache state.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so callers fall back to the intent-based cache commands in
            // onContextItemSelected while the service is gone.
            audioCacheService = null;
            cacheClient = null;
        }
    };
    /**
     * Last text put in the title view; it is kept even when the view is missing so
     * onSaveInstanceState can store it and onCreate can restore it.
     */
    private String statusText;

    /**
     * Example: title "Song", album "A", no artist, year "1999", local item gives "Song (A, 1999)";
     * if remote with uri "u", it gives "Song (A, 1999) u". A title-less item with uri "u" gives
     * just "u". The text is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Build a string saying what is playing: the title, any of album, artist
        // and year in parentheses, and the URI for remote items.
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                // Use the URL as the name
                title = item.uri;
                if (title != null && title.length() > 0) {
                    itemText = item.uri;
                }
            }
            else {
                String album = item.album, artist = item.artist, year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null &&  year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String itemTitle = title;
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", ";
                            itemTitle += artist;
                        }
                        if (hasYear) {
                            itemTitle += ", ";
                            itemTitle += year;
                        }
                    }
                    else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", ";
                            itemTitle += year;
                        }
                    }
                    else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                    title = itemTitle;
                }
                // A single space separates the title from the URI that is appended for remote
                // items.
                if (item.isRemote() && title.length() > 0) {
                    title += " ";
                }
                itemText = item.isRemote() ? (title + item.uri) : title;
            }
        }
        // A null item, or one with neither title nor URI, returns "".
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
    }

    /**
     * An absent key yields SEQUENTIAL, so whenever preferences are available the result is
     * non-null; a stored string that is not a ShuffleMode constant name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * The playlist, then the service, then SEQUENTIAL are consulted only when getSavedShuffleMode
     * returns null, that is, when no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * An absent key yields OFF; a stored string that is not a RepeatMode constant name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same fallback order as getShuffleMode: preferences, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets up views, restores saved dialog and refresh state, reads auto-play requests, and either
     * builds the playlist directly or asks the playlist manager service for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622032_activity_title);
        // The music controls come from a ViewStub; with NO_ID as the inflated id, the inflated
        // root keeps the id given in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View mc = stub.inflate();
            if (mc == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup playback buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, since later code calls getAdapter on it
        // without checking.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when rows change, which suits the
        // frequent notifyDataSetChanged calls below.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when track info was showing or being fetched before the restart
        boolean trackInfoRequested = false;
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track-info fetch was in progress; onPrepareDialog starts it
            // again when the restored progress dialog is prepared.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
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
            // Restores a refresh-progress request made before the options menu existed;
            // onCreateOptionsMenu replays it.
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh start, so a configuration change does not auto-play the same
            // track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Launches from the notification skip the default auto-play of track 0.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // isLoading is false both when loading was never started and when it finished while the
        // activity was away.
        if (!Audio622032_PlaylistManager.isLoading(this)) {
            // Playlist isn't loading -- either it wasn't started, or it was started
            // and completed while the activity wasn't running.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622032_track_types, R.array.Audio622032_track_files);
            if (!playlistExpandable) {
                // Not expandable, so build the playlist directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622032/playlist_66";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio622032_track_files,
                        R.array.Audio622032_track_titles,
                        R.array.Audio622032_track_descriptions,
                        R.array.Audio622032_track_types);
                loaded.source = Playlist.Source.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
            else {
                // Expandable playlist, show an "in-progress" indicator
                needRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms; when track info was showing or being
                // fetched, a max age of 0 is passed instead.
                final long oneDay = 24L * 60L * 60L * 1000L; // 24 hours
                long ttl = (!showingTrackInfo && !trackInfoRequested) ? oneDay : 0;
                loadPlaylistIfStale(ttl);
            }
        }
        else {
            // Playlist is currently loading
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622032_track_types, R.array.Audio622032_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the refresh progress so the user sees the work in
            // progress.
            if (Audio622032_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The window manager service is assumed present; only its display is null-checked.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than
     * maxAgeMillis; the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * playlistReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadPlaylistIntent =
                new Intent("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.action.LOAD", null, this, Audio622032_PlaylistManager.class);
        // Tell the service what to load
        loadPlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622032_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the four receivers; each step checks its flag or field
     * first, so a second onStart without an onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            // The PLAYER_TYPE extra is 0, matching the playerType value written to the service
            // everywhere else.
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == audioServiceReceiver) {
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
        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // bind to the cache service
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == cacheReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Until the player service connects, this shows the idle state: no track, disabled seek
        // bar, 0:00.
        updatePlaybackUi();
    }

    /**
     * Saves the list position and current track on every pause, and clears the flag set by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        configChanging = false;
    }

    /**
     * Runs only for expandable playlists: an expanded but unsaved list is expanded again, and a
     * saved one is reloaded if older than one day (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622032_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long oneDay = 24L * 60L * 60L * 1000L; // 24 hours
                loadPlaylistIfStale(oneDay);
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, stops the cache sync, unbinds
     * both services and unregisters every receiver so no callbacks reach a stopped activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                ! Audio622032_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (null != cacheReceiver) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The blinker is stopped and the time forced visible so it is not left hidden when the
        // activity returns.
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        // Dropping the cached title and seek bar views makes the next use look them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels an in-flight track-info fetch so its listener does not run after destruction.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    // Inflate the Audio options menu when it is first called
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Candidate parent activities come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return parentReachability.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A bg of -1 leaves the toolbar and controls background alone; fg goes to applyThemeColors,
     * where -1 means the theme's default color.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fg);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets up ads again in the same container when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Items that leave handled false fall through to super.onOptionsItemSelected, including the
     * shuffle items after their mode is set and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Stop goes through startService with the service's own stop action rather than a
            // direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The list position is saved before expansion so refreshPlaylistView can restore it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                {
                    String evt = getAnalyticsEvent();
                    String page = getActivityTitleForAnalytics();
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text when it is prepared, adding the
            // stream URI for remote items; otherwise it uses the playlist's current item, and as a
            // last resort the station name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // A missing title or the no_track placeholder leaves the text empty, and the
                    // station-name fallback below fills it.
                    if (title == null || title.length() == 0 ||
                            title.equals(getString(R.string.no_track))) {
                        // There's a playing song, but we don't have the title. Just leave
                        // it blank.
                    }
                    else {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += streamItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, appIconRes));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
                }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the repeat state
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
                switch (mode) {
                    case OFF:
                    default:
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
     * Each entry's group id selects the action and its item id carries the track index, which
     * onContextItemSelected decodes; groups 1 to 4 and 6 are added here, and entries appear only
     * for a valid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int idx) {
        if (playlist != null && playlist.isValidIndex(idx)) {
            AudioItem item = playlist.getItem(idx);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, idx, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the feature flag and a device with phone capability.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, idx, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateContextMenu; -1 goes to super.
        int idx = item.getItemId();
        AudioItem audioItem;
        if (idx != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need permission to write system settings (always granted
                // below API 23); otherwise requestWriteSettings asks for it and remembers the
                // request.
                case 1:
                    if (ringtoneEnabled)  {
                        if (canWriteSettings()) {
                            startSetSound(1, idx);
                        }
                        else {
                            requestWriteSettings(1, idx);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startSetSound(2, idx);
                        }
                        else {
                            requestWriteSettings(2, idx);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startSetSound(3, idx);
                        }
                        else {
                            requestWriteSettings(3, idx);
                        }
                    }
                    break;

                // Shares the chosen row's text, falling back to the station name when the item has
                // neither title nor URI.
                case 4:
                    if (shareEnabled) {
                        String nowPlaying = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(idx);
                            if (sharedItem != null) {
                                nowPlaying = buildNowPlayingText(sharedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            StationNames.getName(this, appIconRes));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Download-and-play: a PLAY PendingIntent carrying the index, playlist id, manager
                // prefix, title and a nested load PendingIntent is handed to the cache service, so
                // playback can start when the download ends.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(idx);
                        // Only cacheable items that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Create the play intent
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", idx);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622032_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio622032_PlaylistManager.createLoadIntent(this, "Audio622032_playlist.json");
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    // Just use the intent version, which will start a cache service
                                    Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(idx);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else {
                                Intent playIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                startService(playIntent);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(idx);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only when this row is the current track of the playlist the
                // service holds.
                case 16:
                    if (audioService != null && playlist != null && ((playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(idx)))) {
                        // Is playing -- pause now
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Stop follows the same rule as pause: only for the current track of the service's
                // playlist.
                case 17:
                    if (audioService != null && playlist != null && ((playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(idx)))) {
                        // Is playing -- stop now
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewinds to the start: the playing track is sought to 0 and its saved cache
                // position reset, while any other track only has its saved position reset; rows
                // are redrawn if anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean stopped = false;
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(idx)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(idx), 0);
                            }
                            stopped = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(idx), 0);
                            stopped = true;
                        }
                        if (stopped) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent playIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                startService(playIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // True is returned for every listed group even when its conditions left nothing to do,
            // so super is not consulted.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request, then either acts at once when WRITE_EXTERNAL_STORAGE is granted or asks
     * for it; the permission request code is the sound kind (1 to 3), which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void startSetSound(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // BUTTON1 and BUTTON2 are the older names for the positive and
                                    // negative buttons; showPermissionDialog sends both to this
                                    // one listener.
                                    case DialogInterface.BUTTON1:
                                        ActivityCompat.requestPermissions(Audio622032.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining or cancelling forgets the pending request so a
                                    // later result cannot act on it.
                                    case DialogInterface.BUTTON2:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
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
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Kinds 1, 2 and 3 map to ringtone, notification and alarm; any other value does
            // nothing but still clears the pending state.
            switch(type) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Runs each time a managed dialog is shown, including when it is restored after a restart, so
     * it fills the track-info view and starts fetches from the saved fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position after the text has been set
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the metadata fetch for pendingItem; listeners route every result, including
            // failure, through showTrackInfo, which closes this dialog and opens the info dialog.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    String infoLink;
                    AudioItem audioItem = pendingItem;
                    if (audioItem.trackType.isLiveStream()) {
                        pendingItem = audioItem;
                        // Live streams whose status page failed last time (uri equal to
                        // lastBadHtml) skip the network and show the item's own info with empty
                        // metadata.
                        if (isNewHtml(audioItem.uri)){
                            final AudioItem theItem = audioItem;
                            TrackInfoListener listener =
                                    new TrackInfoListener() {
                                        @Override
                                        public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                            showTrackInfo(theItem, trackInfo);
                                        }
                                    };
                            currentTask = new ShoutcastInfoTask(listener);
                            ((ShoutcastInfoTask)currentTask).execute(audioItem.uri);
                        }
                        else {
                            // Same status page as the last bad one; show the item's own info
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;
                        final AudioItem theItem = audioItem;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                        showTrackInfo(theItem, trackInfo);
                                    }
                                };
                        if (audioItem.isAsset()) {
                            // Local asset. Read the metadata if possible
                            currentTask = new AssetInfoTask(listener);
                            try {
                                infoLink = audioItem.uri;
                                // Assets in a playlist folder are opened as folder + "/" + uri,
                                // for example "music" and "a.mp3" become "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    infoLink =  folder + "/" + infoLink;
                                }
                                // Get the asset descriptor; this fails if the asset is compressed.
                                AssetFileDescriptor afd = this.getAssets().openFd(infoLink);
                                ((AssetInfoTask)currentTask).execute(afd);
                            } catch (IOException e) {
                                // Won't work, the asset can't be read directly
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // Can't decode the file, so just show generic
                                            // info instead.
                                            showTrackInfo(theItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            currentTask = new StreamInfoTask(listener);
                            ((StreamInfoTask)currentTask).execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, the dialog removal is posted so it runs after this
                    // prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                // No item, so just close the progress dialog.
                                Audio622032.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The track-info layout is inflated here once and kept in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads the scroll position from.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both OK and cancel clear showingTrackInfo, so the dialog
                                        // is not treated as open at the next save.
                                        showingTrackInfo = false;
                                    }
                                }
                        ).
                        setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds a
                // fresh progress dialog; if no task is running, the dialog is left in place.
                progDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The title view lookup is cached; playTrack and onStop clear the cache so the view is looked
     * up again.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True whenever the service holds a playlist with the same id as this one, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Blinking stops only once the time view has been found, and the view is then left visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the current index, then reads the item from the adapter, so the adapter must hold the
     * same playlist; it does nothing unless both the item and the service exist.
     */
    private void playTrack(int trackIndex) {
        PlaylistAdapter playlistAdapter;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
        AudioItem item = (playlistAdapter != null) ?
                (AudioItem) playlistAdapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Drop the cached title view
            titleView = null;
            // If the service is not bound yet, the PLAY intent is also used to bind, and
            // onServiceConnected refreshes the UI when it arrives.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    // Called when the item in the list of songs is selected
    @Override
    public void onItemClick(int idx) {
        if (idx < 0) {
            return;
        }
        playTrack(idx);
        String evt = getAnalyticsEvent();
        String page = getActivityTitleForAnalytics();
    }

    /**
     * A missing TelephonyManager counts as having phone service; the result is false only when the
     * phone type is NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Brings the cache registry states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once, so a playlist or service swap during the run does not
            // switch lists halfway through the loop.
            final Playlist playlist = Audio622032.this.playlist;
            final AudioService audioService = Audio622032.this.audioService;
            boolean changes = false;
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isDownloaderEnabled();
                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.hasSameId(audioService.getPlaylist());
                    // When the service plays another playlist, every track is compared with an
                    // empty item instead of the service's current item.
                    AudioItem audioServiceItem =
                            playlistIsPlaying ? audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int trackIndex = 0, trackCount = playlist.size();
                    // isCancelled is checked before each track, so cancel(true) from
                    // startCacheSync or onStop stops the loop between tracks.
                    while (trackIndex < trackCount && ! isCancelled()) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceTrack = item.isSameTrack(audioServiceItem);
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A record marked downloaded keeps that mark only if caching is
                                // enabled and its file exists in the cache directory; with caching
                                // disabled, every downloaded record is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    // The registry thinks this is downloaded -- make sure
                                    // it is. If it isn't, then mark it as not downloaded.
                                    boolean validFile = (cacheEnabled &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());
                                    if (!validFile) {
                                        audioCacheService.setCompleted(uri, false);
                                        changes = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = (cacheEnabled &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());
                                    if (validFile) {
                                        audioCacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        // The file is gone, so reset the entry.
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are queued again when the downloader is enabled;
                                // this does not count as a change for the redraw.
                                if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        // Queue it again
                                        if (! item.trackType.isLiveStream()) {
                                            audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)) {
                                    // Marked as playing or streaming but it isn't, so set it back to STOPPED.
                                    if (! playlistIsPlaying || ! isServiceTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // If the track is the one the service has, mirror the service's state.
                            if (playlistIsPlaying && isServiceTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changes = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                        trackIndex += 1;
                    }
                }
                else {
                    // The service isn't running; only check the downloaded states.
                    int trackIndex = 0, trackCount = playlist.size();
                    while (trackIndex < trackCount && ! isCancelled()) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // Is it downloaded? If not, then mark it as not downloaded
                                    boolean validFile = (cacheEnabled &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());
                                    if (!validFile) {
                                        audioCacheService.setCompleted(uri, false);
                                        changes = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = (cacheEnabled &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());
                                    if (validFile) {
                                        audioCacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        // The file is gone, so reset the entry.
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                        trackIndex += 1;
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return changes;
        }

        /**
         * Nothing runs on cancellation; onPostExecute is not called for a cancelled task, so
         * cancelled runs never redraw.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changes = ((Boolean)result).booleanValue();
            if (! isCancelled() && changes && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the player service's broadcasts into seek bar, time, title and button updates, but
     * only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // The playlist isn't playing, so just ignore this broadcast
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the once-a-second progress poll that
                        // stopped when playback paused.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared when playback stops, unless it already shows the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the pause button shows and the position resets to 0:00
                    // before the first position arrives.
                    case Preparing:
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
                    default:
                        break;
                }

                // Rows are redrawn after any state change so their play and pause states match the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Need to update any enabled/disabled status
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are ignored until the seek bar has been found.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, real text is replaced by an empty
                // title unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals( getString(R.string.no_track))) {
                    // Stopped, so clear the text instead of showing the service's title.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // Show the error message in the player display
                String errorText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * A LOADED broadcast starts a full reconciliation; any other cache change (status, downloaded,
     * deleted) only redraws the rows, which read their state from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            }
            else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // Cancelling the previous task before starting a new one means only the newest task can
        // redraw the rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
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
     * Handles load, expand and error results from the playlist manager service and puts the new
     * playlist in the adapter and the player service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;
                // Computed before the playlist is replaced: true when the service exists and has
                // no playlist or one with the old playlist's id. Example: service on playlist id 7
                // and old playlist id 7 gives true; service on id 9 gives false.
                boolean isPlaylistPlaying =
                        !((audioService == null) ||
                                (audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().hasSameId(playlist)));
                // The user's saved modes are applied to the loaded playlist, so loading never
                // resets shuffle or repeat.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio622032_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back through the manager service, which records
                    // it as the current saved copy.
                    savePlaylist();
                    // Switch the service over to the new playlist
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not loaded, not loading, it either failed or was never started
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that no save is requested here, because
                // expandPlaylist asked the manager to save after expanding; the refresh progress
                // is hidden at the end.
                boolean isPlaylistPlaying =
                        !((audioService == null) ||
                                (audioService.getPlaylist() != null &&
                                        !audioService.getPlaylist().hasSameId(playlist)));
                // Playlist is expanded, now load it
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622032_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Switch the service over to the new playlist
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // Callers have already assigned the loaded playlist to the field, so this skips
                // the index search when the service holds that very instance.
                if (! servicePlaylist.isSameInstance(playlist)) {
                    if (! servicePlaylist.hasSameId(loadedPlaylist)) {
                        return;
                    }
                    // Find which loaded track is now playing and make it the current track.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the current item is searched for in the loaded list, first
                    // as an item and then by URI. Example: service index 3 with a matching item
                    // makes loaded index 3 current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem cue = audioService.getCurrentItem();
                        if (cue != null) {
                            index = loadedPlaylist.indexOf(cue);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(cue.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the loaded playlist's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // With no service playlist, the loaded list is handed over without copying state.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Keys mirror the ones read in onCreate; the scroll offset is read from the live dialog view
     * only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View descriptionView = trackInfoView.findViewById(R.id.scrollview);
            if (descriptionView != null) {
                trackInfoScrollY = descriptionView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks a configuration change, which is reported before the activity is destroyed; onPause
     * clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True when the track resource arrays describe a playlist that must be expanded by the manager
     * service; it chooses between building in onCreate and loading or saving through the service.
     */
    private boolean playlistExpandable;
    private boolean configChanging;
    /**
     * The refresh menu item, kept only while needRefresh is true; it is null before the menu is
     * created.
     */
    private MenuItem refreshMenuItem;

    /**
     * Supplies this screen's layout to the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed-dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null while the progress dialog is up, and
     * saved across restarts.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose status fetch returned nothing; isNewHtml uses it to skip
     * repeated fetches, and it is saved across restarts.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * True when a refresh-progress request came in before the menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressVisible;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * A null URI counts as not new, so such items go straight to the empty-metadata path.
     */
    private boolean isNewHtml(String title) {
        return (title != null && ! title.equals(lastBadHtml));
    }

    /**
     * Clears the task and pending item at once, then on the UI thread replaces the progress dialog
     * with the info dialog. Example for a live stream: title "Radio" and song "X" give "Radio", a
     * blank line, then "X".
     */
    void showTrackInfo(AudioItem audioItem, StreamMetadata trackInfo) {
        final AudioItem item = audioItem;
        final StreamMetadata streamInfo = trackInfo;
        currentTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            public void run() {
                // Remove the progress dialog, including the cached copy.
                Audio622032.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                // Null metadata and the shared empty metadata object, compared by reference, both
                // count as no information.
                boolean hasInfo = streamInfo != null && streamInfo != StreamMetadata.empty();
                // A live stream's info is the server's status; a file's info is its tags.
                if (hasInfo && item.trackType.isLiveStream()) {
                    // Show the additional fields
                    String separator = System.getProperty("line.separator");
                    trackInfoTitle = streamInfo.getSongTitle();
                    if (trackInfoTitle.length() > 0) {
                        trackInfoTitle = item.title + separator + separator + trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // A non-zero status reads as online; listener counts, peak, maximum and
                    // bitrate follow on separate lines.
                    trackInfoShoutcast = getString((streamInfo.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                    trackInfoShoutcast += separator;
                    trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners);
                    trackInfoShoutcast += separator;
                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                    trackInfoShoutcast += separator;
                    trackInfoShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                    trackInfoShoutcast += separator;
                    trackInfoShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = hasInfo ? streamInfo.artist : "";
                trackInfoAlbum = hasInfo ? streamInfo.album : "";
                trackInfoYear = hasInfo ? streamInfo.year : "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                Audio622032.this.showDialog(DIALOG_TRACK_INFO);
                // A live stream that returned nothing is remembered so the next request for it
                // skips the fetch.
                if (!hasInfo && item.trackType.isLiveStream()) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    /**
     * The activity's playlist is shuffled, and the service's playlist is shuffled too only when it
     * is a different instance, so a shared list is not shuffled twice; the mode is saved with
     * commit, which writes at once.
     */
    private void setShuffleMode(ShuffleMode mode, String statusText/* = null */) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist transportPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (transportPlaylist != null) {
            // Always set the service playlist's shuffle mode, in case it diverges
            transportPlaylist.shuffleMode = mode;
            // Only shuffle the service's list if it wasn't shuffled above already.
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || ! transportPlaylist.isSameInstance(playlist)) {
                    transportPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the playlist field, then to
     * preferences; the toast appears only when text is passed.
     */
    private void setRepeatMode(RepeatMode mode, String statusText/*  = null */) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Off (SEQUENTIAL) resets the plain shuffle drawable with activeIconColor; SHUFFLE keeps the
     * drawable and switches to normalIconColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // Shuffle is off
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat drawable in activeIconColor; ONE_TRACK shows the repeat-one drawable
     * and ALL_TRACKS the repeat drawable, both in normalIconColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    // Repeat is off
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The playlist is handed to the manager's static holder before the SAVE intent starts, so the
     * service finds the list to write under the fixed JSON file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent =
                new Intent("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.action.SAVE", null, this, Audio622032_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622032_playlist.json");
        Audio622032_PlaylistManager.setLoadedPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stores the first fully visible row (INVALID_POSITION, which is -1, becomes 0), plus the
     * player state and current index, in this activity's private preferences.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int listTop = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listTop == android.widget.ListView.INVALID_POSITION) {
                listTop = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listTop);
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
     * Scrolls to the row saved by saveListScroll, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            int listTop = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listTop);
            }
        }
    }

    /**
     * Puts the current playlist in the adapter, creating the adapter the first time, then starts a
     * cache sync, restores the scroll position and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio622032));
        }
        else {
            PlaylistAdapter playlistAdapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();
        restoreListScroll();
        // Matches the auto-play logic in onServiceConnected, so whichever of playlist-ready and
        // service-connected happens last plays the requested track; with no service yet, the flags
        // wait for the connection.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingPlaylist = playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! playingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean playingPlaylist = playlist.hasSameId(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! playingPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    // Expands the playlist in a background service
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.mivorio.dev731714.app796868.Audio622032.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio622032_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622032/playlist_66";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio622032_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622032_track_files);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622032_track_titles);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622032_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622032_track_types);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622032_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Expands the refresh item's action view as progress; before the menu exists, the request is
     * remembered in progressVisible instead.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        }
        else {
            progressVisible = true;
        }
    }

    /**
     * progressVisible is cleared in both cases, so a hidden progress is not replayed by
     * onCreateOptionsMenu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a playlist;
     * previous and next go to the service only while it holds this playlist, otherwise they move
     * the local index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String evt = getAnalyticsEvent();
                    String page = getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Each click toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    // Toggle between shuffled and sequential every time it's clicked
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat: {
                RepeatMode mode = getRepeatMode();
                // Each click cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
                }
        }
    }

    /**
     * A color of -1 takes the control color from the toolbar theme, when one is set, or keeps the
     * current color; activeIconColor is then derived from it with getInactiveColor and used for
     * the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ColorInfo.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalIconColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            normalIconColor = color;
        }
        activeIconColor = normalIconColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), normalIconColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalIconColor);
        }
        title = (TextView)findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(normalIconColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        title = (TextView)findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(normalIconColor);
        }
    }

    /**
     * Looks up the seek bar again each call; when the service holds this playlist and is prepared
     * it sets the range, title, position and total time, and starts the progress poll if playing;
     * otherwise it resets everything to the idle state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service has got its elements set up, so use them
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String progressText;
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        progressText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTime(progressText);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Start from the current point
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(p);
                            }
                            setCurrentTime(TimeFormatter.format(p));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Need to update any enabled/disabled status
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = (isPlaying && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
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
     * External storage must be mounted before a track can become a ringtone or sound.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Below API 23 no special permission is needed to write system settings.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Checks storage, playlist, index and track kind before starting SetRingtoneService with the
     * item, its playlist folder and the RingtoneManager type; live streams, and ringtones on
     * devices without phone service, are refused with a toast.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            Playlist audioPlaylist = playlist;
            if (audioPlaylist != null) {
                AudioItem item = audioPlaylist.isValidIndex(trackIndex) ? audioPlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Can't set live streams as ringtones
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (! hasPhoneService() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent =
                                new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
                        serviceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The request code is the sound kind set in startSetSound, and the track index comes from
     * pendingRingtoneType; the pending pair is cleared after any result, including codes passed to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(
                                pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(
                                pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneOrSound(
                                pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Stores the pending request, and on OK opens the system screen for granting this package
     * permission to write settings with request code 50; onActivityResult resumes from there.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON1:
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON2:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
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
     * On return from the settings screen, a granted permission resumes the stored request through
     * startSetSound, which may still ask for storage permission; a refusal forgets the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    startSetSound(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
