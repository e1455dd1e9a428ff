/*
 * Drives a screen that lists a playlist's tracks and controls their playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download records. onCreate builds
 * the controls and the list, then either asks Audio621985_PlaylistManager to load a saved playlist
 * or builds one directly from resource arrays. onStart binds both services and registers four
 * local broadcast receivers; onStop unbinds and unregisters them. The playlist field is shared
 * with the service: when the service's playlist has the same id the activity adopts that instance,
 * and shuffle and repeat changes go to both sides. Long-pressing a track can set it as a sound,
 * share it, fetch its info, or manage its cached copy.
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

/**
 * Acts as the click listener for every control button and as the adapter's item-click and
 * context-menu listener. Taps on rows arrive in onItemClick, and long presses build menus in
 * onCreateContextMenu whose item id is the track index.
 */
public class Audio621985 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; only isParentReachable uses it, with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. In
     * that case the playlist is loaded or expanded asynchronously, saved on stop and reloaded on
     * restart. The value survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * The list the adapter shows. It is null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast delivers it. It can be replaced by the service's own instance
     * when the two ids match.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is set just before bindService and cleared only in onStop. This stops onStart
     * from binding a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
	/**
	 * Holds bindService's return value, not a connected flag. onStop therefore unbinds whenever
	 * the bind was accepted, even if the connection never arrived.
	 */
	private boolean cacheBound;
    /**
     * These flags gate the entries that onCreateContextMenu adds and the actions that
     * onContextItemSelected performs. Nothing in this class assigns them, so they all keep their
     * initial value.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private CacheSyncTask cacheSyncTask;

    /**
     * Decides whether the options menu keeps its refresh item. It is set when the playlist is
     * expandable and restored from the saved state.
     */
    private boolean refreshNeeded;
    private boolean retainingInstance;

    /**
     * autoPlayTrack comes from the starting intent's AutoPlayTrack extra, with -1 meaning none.
     * autoPlayPending asks for track 0 on a fresh launch. Whichever is set is used once, either in
     * onServiceConnected or in refreshList with a service present, and then cleared.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean startProgressWhenReady;

    /**
     * Passed to StationNames.getName when share text falls back to the station name.
     */
    int fallbackIconRes = -1;

    private PlaylistLoadTask pendingTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private BlinkTimer blinker;
    private boolean blinkOn = false;

    private Toast toast = null;

    /**
     * These starting tints remain when the theme has no toolbar_theme attribute and no swatch
     * colour arrives. Otherwise applyToolbarColor replaces both.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and compared with
     * the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Holds a ringtone request that is waiting on a permission: the request code (1 ringtone, 2
     * notification, 3 alarm) and the track index. Both go back to -1 when the request finishes, is
     * cancelled or is refused.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Used for loading, saving and expanding the playlist, and for the reload intent attached to
     * auto-play downloads.
     */
    private static final String CURRENT_PLAYLIST_FILENAME = "Audio621985_playlist.json";
    private int lastRotation = -1;

    private static boolean enabled = true;


    /**
     * Runs once the AudioService binding completes. It stores the service, refreshes the controls,
     * reconciles the two playlists and then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            // If the service is already paused on this playlist, the time label starts blinking so
            // the paused state shows right after reconnecting.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reuse the service's playlist when it matches ours, otherwise hand ours to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply takes this playlist. Here playerType 0 and
                // autoResume false are set, as they are at the other hand-over points in this
                // class.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.hasSameId(servicePlaylist)) {
					// Adopting the service's instance means current index, shuffle and state
					// changes made by either side are seen by both. The adapter is pointed at the
					// same object.
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

				// Auto-play never interrupts the service. It is allowed only when the service is
				// stopped, or when it is paused on a different playlist. For example, a service
				// paused on this same playlist gives false, so the pending request is dropped
				// without playing.
				boolean mayAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.hasSameId(servicePlaylist));
				// A track named by the intent takes priority over the default track 0. Either
				// request is cleared even when nothing plays, so it runs at most once.
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
            }
            // The icons follow the saved modes, which currentShuffleMode and currentRepeatMode
            // prefer over the playlist's or the service's modes.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// These two calls run right after binding and before the adapter is given the service
			// and the sync starts. The sync therefore works on the records after loadAndMerge.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio621985_cache.dat");

			// the rows show the tracks' cache state
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
			}
			// A sync now checks each playlist item's cache record against the files on disk and
			// against the player's state.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// cacheBound stays as it is, so onStop still unbinds.
			cacheService = null;
			pendingTask = null;
		}
	};


    /**
     * Created while the activity is constructed, so posted runnables run on the main thread. The
     * info dialogs rely on it to show and remove dialogs from callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The content of the track info dialog (id 2). onTrackInfo or showTrackInfo fills these
     * fields, and they are saved across recreation. An empty or null string hides the matching
     * section.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while dialog 3 is showing. Callbacks compare their item
     * with this field and ignore a mismatch. It is set to null when the fetch ends or is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;
    private View trackInfoView;
    /**
     * The uri of the last live stream whose info fetch returned nothing. hasNewHtml uses it to
     * skip fetching that stream again. It is saved under the LastBad7Html key.
     */
    volatile String lastHtmlSnapshot;


    {

        // Blinks the current time while playback is paused
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // Each tick flips the current-time label, so two ticks make one full blink.
                    // Nothing happens until setCurrentTimeText has looked up the view.
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });
    }


    /**
     * Sets the two tint colours and paints the control bar with them. An argument of -1 means "use
     * the toolbar theme's control colour"; any other value is used as given. Play, pause, prev,
     * next, the title and both times take the primary colour. The shuffle and repeat indicators
     * take the secondary, inactive colour until updateShuffleIcon or updateRepeatIcon changes
     * them.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarResourceId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarResourceId != 0) {
                primaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarResourceId));
            }
        } else {
            primaryColor = toolbarColor;
        }

        // The secondary colour falls back to the primary when the theme has no toolbar_theme
        // attribute.
        secondaryColor = primaryColor;
        int toolbarResourceId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarResourceId != 0) {
            secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarResourceId),
                    primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }


    /**
     * Builds the control bar and the list, restores dialog and refresh state, and decides on
     * auto-play. It then gets a playlist, either asynchronously from the playlist manager or
     * synchronously from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity's title which shows as the toolbar title
        setToolbarTitle(R.string.Audio621985_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View companion = musicControls.inflate();
            if (companion == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility. The other buttons only need their click listener.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local flag is kept separate from the field. It is also true when a fetch was in
        // progress (GettingTrackInfo was saved). Either flag makes the load below use a maximum
        // age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; the keys must match the names used there.
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtmlSnapshot = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, so the bar is not blank before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        long time;
        boolean fromNotification = false;
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a fresh launch that does not come from the notification.
        // Recreation and notification taps clear both requests, including a track named in the
        // intent. For example, a first launch with AutoPlayTrack 3 keeps 3, but a rotation
        // restores with autoPlayTrack -1.
        if (savedInstanceState == null && !fromNotification) {
            autoPlayPending = true;
        } else {
            autoPlayPending = false;
            autoPlayTrack = -1;
        }

        // When the manager is idle, the playlist is either loaded from the saved file (expandable
        // case) or built here from resources. When the manager is busy, its result will arrive by
        // broadcast, so only the flags and the animation are restored.
        if (!Audio621985_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621985_track_types,
                    R.array.Audio621985_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Sent as the saved file's maximum age: 86400000 ms, one day. It is 0 when the
                // info dialog was open or being fetched.
                time = 86400000L;
                if (this.showingTrackInfo || showingTrackInfo) {
                    time = 0L;
                }

                startPlaylistLoad(time);
            } else {
                // On the synchronous path the playlist comes straight from the four resource
                // arrays with the saved modes. refreshList then shows it and may auto-play.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio621985/playlist_25";
                builder = builder.fromResources(this,
                        R.array.Audio621985_track_files,
                        R.array.Audio621985_track_titles,
                        R.array.Audio621985_track_descriptions,
                        R.array.Audio621985_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.activityClassName = this.getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // Only a first creation recomputes expandability; on recreation the restored value
            // stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621985_track_types,
                        R.array.Audio621985_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio621985_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume to control is music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the theme colour; onToolbarSwatchReady may replace it later.
        applyToolbarColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch colour, so the control bar background is left alone.
        // The foreground goes through applyToolbarColor, where -1 also means the theme default.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(foregroundColor);
    }


    /**
     * True only when the bound service's playlist has the same id as this playlist. The receivers,
     * buttons and play/pause display use it to ignore playback of other playlists.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // The intent carries the start action and player type 0, matching the playerType the
        // activity writes into the service elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when absent, and onStop unregisters it and clears the
        // field. Each start therefore registers one of each.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // bind to the cache service
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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

        // Brings the controls in line with whatever service reference is held now.
        // onServiceConnected does this again once binding completes.
        refreshPlaybackUi();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so restoreScrollPosition can return to it
        // after the playlist is shown again.
        saveScrollPosition();
        retainingInstance = false;
    }


    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current index, in this activity's private preferences. commit writes them
     * synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * The share action is either pinned to the bar with its icon or removed. The refresh item is
     * kept only when refreshNeeded, and its reference is stored so animations can expand or
     * collapse its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that was requested before the menu existed starts now.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    private boolean canWriteSettings() {
        boolean writeEnabled = true;
        // Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeEnabled = Settings.System.canWrite(this);
        }
        return writeEnabled;
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it records
     * the request in startProgressWhenReady. For example, a call from onCreate before the menu is
     * built finds refreshMenuItem null, so the flag becomes true and onCreateOptionsMenu starts
     * the animation.
     */
    private void startRefreshAnimation() {
        boolean postpone = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            postpone = false;
        }
        startProgressWhenReady = postpone;
    }


    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package. The result returns to onActivityResult with request code 50. Any answer other than
     * OK, and dismissing the dialog, clear the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                // OK
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI picks which app the settings screen shows; the
                                // package name is written out literally.
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // Cancel
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * The storage-permission step continues only if the grant was given and both pending values
     * are still set. The ringtone request code (1 to 3) is passed through unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                {
                    if (canWriteSettings()) {
                        if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                            setAsSoundWithPermission(
                                    pendingPermissionRequest,
                                    pendingTrackIndex);
                        }
                    } else {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The ringtone request codes 1, 2 and 3 double as permission request codes here, mapping to
     * sound types 1, 2 and 4. An empty result array counts as refusal. The pending values are
     * cleared afterwards in every case, including unrelated codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                {
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, 1);
                    }
                }
                break;
            case 2:
                {
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, 2);
                    }
                }
                break;
            case 3:
                {
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingTrackIndex, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    // Request codes 1, 2 and 3 set the ringtone, notification sound and alarm sound.
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {

        // Stored first because both permission paths below finish asynchronously and read these
        // values back.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, a dialog explains first and OK sends
            // the permission request with the pending code. Otherwise the request goes straight
            // out.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio621985.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        // Cancel
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

            // Nothing more happens here; onRequestPermissionsResult continues once the user
            // answers.
            return;
        }

        // The permission is already granted, so the request code maps straight to a sound type. An
        // unknown code does nothing.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    // Ringtone types: 1 ringtone, 2 notification sound, 4 alarm sound.
    private void setAsSound(int from, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String unableToSet = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist != null) {
            item = null;
            // An out-of-range index leaves item null, which shows the could-not-get toast instead
            // of throwing.
            if (playlist.isValidIndex(from)) {
                item = playlist.getItem(from);
            }

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone needs a phone radio; notification and alarm sounds are allowed
                // without one.
                if (!hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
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
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Accepts only the sound types 1, 2 and 4; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case 1:
                typeNameId = R.string.ringtone;
                break;
            case 2:
                typeNameId = R.string.notification_sound;
                break;
            case 4:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }


    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony as well as when disabled.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, trackIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index is 0 when there is no playlist. Otherwise getCurrentIndex is passed on
                // as is, including -1.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL.
            Playlist.ShuffleMode current = currentShuffleMode();
            switch (current) {
                case SEQUENTIAL:
                    String shuffleStatus = getString(R.string.audio_shuffle_is_on);
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleStatus);
                    break;
                default:
                    String notShuffledStatus = getString(R.string.audio_shuffle_is_off);
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, notShuffledStatus);
                    break;
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            Playlist.RepeatMode mode = currentRepeatMode();
            switch (mode) {
                case OFF:
                    String repeatCurrent = getString(R.string.repeating_current_song);
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatCurrent);
                    break;
                case ONE_TRACK:
                    String repeatAll = getString(R.string.repeating_all_songs);
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAll);
                    break;
                case ALL_TRACKS:
                    String notRepeating = getString(R.string.repeat_is_off);
                    applyRepeatMode(Playlist.RepeatMode.OFF, notRepeating);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * The item id carries the track index and the group id carries the action. Groups 11 to 19
     * cover download-and-play, queue, cancel, play, pause, stop, rewind and delete of the cached
     * copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int trackIndex = menuItem.getItemId();
        // An item id of -1 means the item carries no track index, so it goes to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();
        Intent intent = null;
        AudioItem audioItem;

        switch (group) {
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
                        // trackInfoItem.
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound needs the write-settings grant first. Without it, the
                    // request is parked and resumed from onActivityResult.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // Request code 3 is passed here; the permission path later maps it to
                        // alarm type 4.
                        setAsSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (!shareEnabled) {
                    break;
                }

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        // An empty share text falls back to listening_to with the station name.
                        if (text.length() == 0) {
                            // Use the app name
                            String appName = StationNames.getName(this, fallbackIconRes);
                            text = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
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
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case 11:
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) {
                    break;
                }

                // Group 11 downloads the track and plays it when done. A PendingIntent to
                // AudioService's play action carries the track index, playlist id, manager prefix
                // and title, plus a nested PendingIntent that reloads the saved playlist file.
                // Each PendingIntent gets its own request code from RequestCodes.next(), so one
                // does not replace the other.
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String trackTitle = audioItem.title;

                Intent playIntent =
                        new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                if (currentPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }

                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio621985_PlaylistManager.getPackagePrefix());

                if (trackTitle != null && !trackTitle.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", trackTitle);
                }
                Intent loadIntent = Audio621985_PlaylistManager.createLoadIntent(this,
                        CURRENT_PLAYLIST_FILENAME);
                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent ppt = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (ppt == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }

                // With the cache service bound, the download is requested directly. Otherwise the
                // same request goes out as a DOWNLOAD intent with AUTOPLAY true, which also starts
                // the service.
                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, ppt);
                } else {
                    Intent autoplayIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    autoplayIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                    autoplayIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                    autoplayIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", ppt);
                    startService(autoplayIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 12:
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) {
                    break;
                }

                // Group 12 only queues the download, with AUTOPLAY false and no play intent.
                if (cacheService != null) {
                    cacheService.queueDownload(audioItem.uri);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;

            case 13:
                // Cancelling needs the bound service; there is no intent path for it.
                if (playlist == null || cacheService == null) {
                    break;
                }

                audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }

                cacheService.cancelDownload(audioItem.uri);
                break;

            case 14:
            // Groups 14 and 15 both simply play the row through playTrack.
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Rewind works in two ways. For the current track, the service seeks to 0 and the
                // cached position is reset. For any other row, only the cached position is reset.
                // The rows redraw only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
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

            case 19:
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    break;
                }

                // Deletion goes through the bound service when available, and otherwise through a
                // DELETE intent that starts it.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(audioItem.uri);
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }


    /**
     * OK and Cancel share one listener, which tells them apart by the button constant. Back or an
     * outside tap go to cancelListener instead.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * SHUFFLE tints the current drawable with the primary colour. Any other mode resets the
     * shuffle drawable and tints it with the secondary, inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling each when the mode
     * is SHUFFLE. The mode is saved under PLAYLIST_MODE, which currentShuffleMode reads first, so
     * the choice outlives both playlists.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String statusText) {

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
                // When both fields hold one object, it was already shuffled above, so it is not
                // shuffled a second time.
                if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; button taps pass a message.
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }


    /**
     * ONE_TRACK uses the repeat-one drawable; the other modes use the plain one. ONE_TRACK and
     * ALL_TRACKS take the primary colour and OFF takes the secondary. In ALL_TRACKS, the theme
     * colour filter is replaced right away by the SRC_IN one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ColorInfo.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Unlike shuffle, the service is told through setRepeatMode, while the local playlist's field
     * is set directly. The mode is saved under REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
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
     * These preferences use a fixed file name, unlike getPreferences for the scroll position,
     * whose file is tied to this activity.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev731714.app796868.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }


    /**
     * Returns SEQUENTIAL when nothing is stored. valueOf throws if the stored name is not a
     * ShuffleMode constant. The result is null only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String name;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }


    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        String name;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }


    /**
     * The stored preference, whose default is SEQUENTIAL, wins. The playlist, service and
     * SEQUENTIAL fallbacks apply only when savedShuffleMode returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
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
     * Follows the same order as currentShuffleMode, using REPEAT_MODE and a default of OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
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
     * Checks the submenu items that match the current modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);
        if (itemShuffle != null) {
            SubMenu submenuShuffle = itemShuffle.getSubMenu();
            if (submenuShuffle != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int modeItem = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenuShuffle.findItem(modeItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);
        if (itemRepeat != null) {
            SubMenu submenuRepeat = itemRepeat.getSubMenu();
            if (submenuRepeat != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int modeItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = submenuRepeat.findItem(modeItem);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handled items set answer to true. The shuffle items leave it false, so after applying
        // the mode they are also passed to the superclass.
        boolean answer = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The position is saved before expanding because refreshList restores it once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                answer = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                answer = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                answer = true;
                break;
            // Prefers the service's now-playing text plus a remote uri. It falls back to this
            // playlist's current item, then to the station name.
            case R.id.share:
                // Send the currently-playing link.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    // Use the app name
                    String appName = StationNames.getName(this, fallbackIconRes);
                    text = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                answer = true;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    answer = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    answer = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    answer = true;
                }
                break;
            default:
                break;
        }

        if (!answer) {
            answer = super.onOptionsItemSelected(menuItem);
        }

        return answer;
    }


    /**
     * True for a non-null uri that differs from the last stream that returned no info. While
     * lastHtmlSnapshot is null, any non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtmlSnapshot);
    }


    // Dialog 2 shows the track info, dialog 3 is the progress while it is being fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                // An indeterminate progress dialog. Cancelling it stops the fetch and clears
                // trackInfoItem, so a late result is dropped by the item check.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
			case 2:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it on
				// each show and onSaveInstanceState reads its scroll offset. OK and Cancel both
				// mark the dialog as closed.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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

			default:
				// We didn't create this so pass it onto the parent
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}


	/**
	 * For dialog 2, copies the trackInfo fields into the view. The title falls back to
	 * track_has_no_title, and each other section (heading, divider, text) shows only when its text
	 * is non-empty. For dialog 3, starts the fetch that will later close it and open dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// A false showingTrackInfo means the dialog was dismissed, so the view is left as it
			// is.
			if (showingTrackInfo && trackInfoView != null) {

				// Title
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				// Year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				// Description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout. trackInfoScrollY comes
						// from the saved state, or is 0 for freshly fetched info.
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The item is captured so each callback can compare it with the current trackInfoItem
			// and drop stale results.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams use ShoutcastInfoTask, unless the same uri already returned
				// nothing. For example, asking again about a stream whose first fetch gave no data
				// goes straight to showTrackInfo with empty info.
				if (item.trackType.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoListener() {
							@Override
							public void onTrackInfoUpdated(StreamMetadata info) {
								if (item != trackInfoItem) {
									return;
								}
								// An empty or missing result records the uri, so the next request
								// for it skips the fetch.
								if (info == null || info == StreamMetadata.empty()) {
									lastHtmlSnapshot = item.uri;
								}
								showTrackInfo(item, info);
							}
						});
						metadataTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					// Files and assets use tag metadata. The listener below reports success when
					// tags come back, and otherwise falls back to the plain item info.
					trackInfoItem = item;
					TrackInfoListener infoListener = new TrackInfoListener() {
						// A file's tags give its title (as the song title), album, artist and
						// year; no tags at all count as a failure.
						@Override
						public void onTrackInfoUpdated(StreamMetadata info) {
							if (info == null || info == StreamMetadata.empty()) {
								onTrackInfoFailed();
							} else {
								onTrackInfo(info.getSongTitle(), info.album, info.artist, info.year);
							}
						}

						public void onTrackInfo(String title, String album, String artist, String year) {
							// Dropped unless this is still the item being fetched, so a cancelled
							// or superseded fetch never opens a dialog.
							if (item != trackInfoItem) {
								return;
							}
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(3);
							// An empty tag title keeps the playlist title, and the empty shoutcast
							// string hides that section.
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}

						public void onTrackInfoFailed() {
							if (item == trackInfoItem) {
								showTrackInfo(item, StreamMetadata.empty());
							}
						}
					};
					// Assets are opened by path inside the playlist folder. For example, folder
					// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the
					// uri alone.
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						metadataTask = assetInfoTask;
						try {
							String itemFile = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								itemFile = folder + "/" + itemFile;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(itemFile);
							assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException exc) {
							// The fetch state is cleared first, and showTrackInfo runs on a later
							// turn of the UI loop with empty info.
							exc.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(infoListener);
						metadataTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else if (uiHandler != null) {
				// With no item to fetch, the progress dialog is removed on a later turn of the UI
				// loop rather than during its own preparation.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}


	/**
	 * Ends the fetch state at once, then on the UI thread closes dialog 3 and fills the info
	 * fields. With info, the title gains the stream's song title after a blank line, and the
	 * shoutcast section lists status, listeners and bitrate. Without info, only the title and
	 * description remain. Artist, album and year are always cleared.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		metadataTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (info == null || info == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String NEWLINE = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + NEWLINE + NEWLINE + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								getString(info.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + NEWLINE +
										getString(R.string.metadata_current_listeners,
												info.currentListeners, info.uniqueListeners) + NEWLINE +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + NEWLINE +
										getString(R.string.metadata_max_listeners, info.maxListeners) + NEWLINE +
										getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}


    /**
     * Asks the playlist manager to expand a template playlist built here, passing the resource ids
     * of the four arrays, the filename and save-after-expanding. The template itself goes through
     * the manager's static setCurrentPlaylist, not the intent. The answer arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621985_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.templateName = "Audio621985/playlist_25";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Playlist fullPlaylist = builder.build();
        Audio621985_PlaylistManager.setCurrentPlaylist(fullPlaylist);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621985_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621985_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621985_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621985_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                CURRENT_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Requests the saved playlist file with the given maximum age. The answer is PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void startPlaylistLoad(long time) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.action.LOAD", null,
                this, Audio621985_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                CURRENT_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", time);
        startService(intent);
    }


    /**
     * Puts the current playlist into the adapter, creating the adapter on first use. It then
     * attaches the cache service, starts a cache sync and restores the saved scroll position.
     * Last, it runs any pending auto-play under the same rule as onServiceConnected. Without a
     * service, the request stays pending for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio621985));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean servicePlaylistIsCurrentPlaylist;
            if (autoPlayTrack >= 0) {
                servicePlaylistIsCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !servicePlaylistIsCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                servicePlaylistIsCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !servicePlaylistIsCurrentPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onDestroy() {
        // Cancels any metadata fetch and stops the blinker so no callback touches this activity
        // after it is gone. The service reference is dropped here, not in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }


    /**
     * Undoes onStart: unbinds the services and unregisters the four receivers, so onStart can
     * register them again without duplicates.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written back unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio621985_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running sync is cancelled because it reads the services and playlist of an activity
        // that is going to the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is checked too, so a bind that has not yet connected is also undone.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // The cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    /**
     * The playlist goes through the manager's static setCurrentPlaylist; only the filename travels
     * in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.action.SAVE", null,
                this, Audio621985_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", CURRENT_PLAYLIST_FILENAME);
        Audio621985_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, continues from the manager's last status. EXPANDED runs
        // expansion again, and SAVED reloads the file with a one-day maximum age. Any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio621985_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                startPlaylistLoad(86400000L);
            }
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621985_activity_title);
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    private static String getAnalyticsEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /**
     * Writes every key that onCreate reads back. The dialog's scroll offset is read from the live
     * view only while the dialog is showing. Otherwise the key is not written, and it restores as
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtmlSnapshot);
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause sets this back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Moves the playlist's current index and looks the item up through the adapter. When both the
     * item and the service exist, it hands this playlist to the service and starts its play action
     * at that index. If the service is not bound, the same intent is used to bind, and
     * onServiceConnected refreshes the UI; otherwise the UI refreshes now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        Playlist playlistToPlay = playlist;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlistToPlay);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }


    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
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
     * Reacts to the playlist manager's results. A load or an expansion replaces this playlist with
     * the manager's, reapplies the saved modes, lines it up with the service and redraws. A failed
     * load falls back to expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            if ("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist is replaced. The service follows the new
                // playlist only if it had none, or had one with the old playlist's id.
                boolean servicePlaylistIsCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.hasSameId(playlist)) {
                        servicePlaylistIsCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist pl = Audio621985_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Lines the new playlist's current index and playback state up with what the
                    // service is playing.
                    expandPlaylistIntoSelection(playlist);

                    Audio621985.this.refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // A loaded playlist is saved back at once. The expanded case does not save
                    // here, since its request already asked the manager to save after expanding.
                    savePlaylist();
                    if (servicePlaylistIsCurrentPlaylist) {
                        // audioService is non-null here, because the flag can only be true when it
                        // was.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio621985.this.expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean servicePlaylistIsCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.hasSameId(playlist)) {
                        servicePlaylistIsCurrentPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist pl = Audio621985_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    expandPlaylistIntoSelection(playlist);

                    Audio621985.this.refreshList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (servicePlaylistIsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio621985.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusName);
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


    /**
     * Updates the controls from the audio service's broadcasts, but only while the service plays
     * this playlist. Broadcasts about other playlists are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the next track with pause visible and the time reset. Paused
                    // starts the blink, and Playing or Stopped end it.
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
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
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
                        // Stopped blanks the title unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until refreshPlaybackUi has found the seek bar.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a real title is
                // blanked unless the bar already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Registered in onStart for the cache service's status, download, delete and load broadcasts.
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
     * Registered and cleared together with the other three receivers.
     */
    private AudioCacheServiceReceiver cacheReceiver;


    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads this activity's playlist and services from its background thread through
        // this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }


    /**
     * Also records the text in statusText, which is saved and used to tell the no_track
     * placeholder apart. The view is looked up lazily.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * One Toast is reused and its text replaced, so repeated taps update a single toast.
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


    /**
     * Walks the playlist on a background thread and reconciles each item's cache record with the
     * files on disk and with what the service plays. It returns whether anything changed, and
     * onPostExecute redraws the rows if it did and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        Audio621985 activity;

        @Override
        protected Object doInBackground(Object[] args) {

            Playlist currentApp = activity.playlist;
            boolean save = false;
            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            if (currentApp != null && activity.cacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean downloadCache = CacheSettings.isDownloaderEnabled();

                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean servicePlaysCurrentApp = currentApp.hasSameId(
                            playerService.getPlaylist());
                    // With the service on another playlist, currentItem stays the empty item.
                    // Every use of itemIsCurrentItem is paired with servicePlaysCurrentApp.
                    AudioItem currentItem = AudioItem.empty();
                    if (servicePlaysCurrentApp) {
                        currentItem = playerService.getCurrentItem();
                    }

                    for (int i = 0, count = currentApp.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentApp.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;
                        boolean itemIsCurrentItem = item.isSameTrack(currentItem);

                        if (activity.cacheService.containsItem(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

                            // A downloaded record whose file is gone, or whose caching is
                            // disabled, is marked incomplete. For example, a file deleted from the
                            // cache directory gives shouldCache false and then setCompleted(url,
                            // false).
                            if (cacheItem.downloaded) {
                                boolean shouldCache = enableCache &&
                                        Audio621985.isCachedFileAvailable(activity, cacheItem.fileName);
                                if (!shouldCache) {
                                    activity.cacheService.setCompleted(itemUrl, false);
                                    save = true;
                                }
                            } else {
                                // A record in state DOWNLOADED that is not flagged as downloaded
                                // becomes complete when its file exists. Otherwise it is reset to
                                // NONE.
                                if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldCache = enableCache &&
                                            Audio621985.isCachedFileAvailable(activity, cacheItem.fileName);
                                    if (shouldCache) {
                                        activity.cacheService.setCompleted(itemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    save = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are queued again when the downloader is enabled. A
                            // PLAYING or STREAMING mark on anything other than the track the
                            // service is playing for this playlist becomes STOPPED.
                            if (downloadCache &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((state
                                            == CacheItem.CacheState.PLAYING
                                            || state
                                            == CacheItem.CacheState.STREAMING)
                                    && (!servicePlaysCurrentApp || !itemIsCurrentItem)) {
                                activity.cacheService.setStatus(itemUrl,
                                        CacheItem.CacheState.STOPPED);
                                save = true;
                            }
                        }

                        // The current track's state is then written from the live player:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // player leaves it unchanged.
                        if (servicePlaysCurrentApp && itemIsCurrentItem) {
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    activity.cacheService.setStatus(itemUrl,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(itemUrl,
                                            CacheItem.CacheState.PLAYING);
                                }
                                save = true;
                            }
                            else if (playerService.isPaused()) {
                                activity.cacheService.setStatus(itemUrl,
                                        CacheItem.CacheState.PAUSED);
                                save = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are reconciled and play states
                    // are left alone.
                    for (int i = 0, count = currentApp.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentApp.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;
                        if (activity.cacheService.containsItem(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);

                            if (cacheItem.downloaded) {
                                boolean shouldCache = enableCache &&
                                        Audio621985.isCachedFileAvailable(activity, cacheItem.fileName);
                                if (!shouldCache) {
                                    activity.cacheService.setCompleted(itemUrl, false);
                                    save = true;
                                }
                            } else {
                                if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldCache = enableCache &&
                                            Audio621985.isCachedFileAvailable(activity, cacheItem.fileName);
                                    if (shouldCache) {
                                        activity.cacheService.setCompleted(itemUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    save = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return save;
        }


        @Override
        protected void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground. The redraw is skipped after
            // cancellation, for example when startCacheSync has started a newer sync.
            boolean save = (Boolean) result;
            if (!isCancelled()) {
                if (save) {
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
        protected void onCancelled() {
        }
    }


    /**
     * A cached file counts only with a bound service, a non-empty name and an existing file in the
     * service's cache directory.
     */
    private static boolean isCachedFileAvailable(Audio621985 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getCacheDirectory(), fileName).exists();
    }


    /**
     * Example: title "Song", author "A", no producer, performer "P" gives "Song (A, P)". A
     * shareable link appends " " plus the uri. With no title the uri alone is used. A non-empty
     * result is wrapped in the listening_to string, and an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String itemTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // The artist, album and year fields supply the parenthesised parts, in that order.
                String author = audioItem.artist;
                String producer = audioItem.album;
                String performer = audioItem.year;

                boolean hasAuthor = (author != null && author.length() > 0);
                boolean hasProducer = (producer != null && producer.length() > 0);
                boolean hasPerformer = (performer != null && performer.length() > 0);

                if (hasAuthor || hasProducer || hasPerformer) {
                    title += " (";
                    if (hasAuthor) {
                        title += author;
                        if (hasProducer) {
                            title += ", " + producer;
                        }
                        if (hasPerformer) {
                            title += ", " + performer;
                        }
                    } else if (hasProducer) {
                        title += producer;
                        if (hasPerformer) {
                            title += ", " + performer;
                        }
                    } else if (hasPerformer) {
                        title += performer;
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                itemTitle = title;
            } else {
                String mediaLink = audioItem.uri;
                if (mediaLink != null && mediaLink.length() > 0) {
                    itemTitle = audioItem.uri;
                }
            }
        }
        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
    }


    /**
     * Hands a newly loaded or expanded playlist to the service. When the service's playlist has
     * the same id but differs in content, the current index first moves to the track the service
     * is playing. The service's playback state is copied onto the playlist whenever the service
     * has one. If the ids differ, the method returns without handing anything over.
     */
    private void expandPlaylistIntoSelection(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // playlist and pl are the same object at both call sites, since the receiver
                // assigns the field just before calling.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(pl)) {
                        return;
                    }

                    int currentServicePlaylistItemIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is playing. Otherwise the playing item is searched for in pl by item, then
                    // by uri. For example, index 4 while the playing item sits at 2 in pl gives 2;
                    // an item that is not found gives -1, and the index stays unchanged.
                    if (currentServicePlaylistItemIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentServicePlaylistItemIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem == null) {
                            currentServicePlaylistItemIndex = -1;
                        } else {
                            currentServicePlaylistItemIndex = pl.indexOf(currentServiceItem);
                            if (currentServicePlaylistItemIndex == -1) {
                                currentServicePlaylistItemIndex =
                                        pl.indexOfUri(currentServiceItem.uri);
                            }
                        }
                    }
                    if (pl.isValidIndex(currentServicePlaylistItemIndex)) {
                        pl.setCurrentIndex(currentServicePlaylistItemIndex);
                    }
                }

                pl.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(pl);
            audioService.playerType = 0;
        }
    }


    /**
     * Redraws the whole control bar from the service. Without a service, or when it plays another
     * playlist, everything resets to no_track and 0:00. Otherwise it sets the max, position,
     * duration and title, and schedules progressUpdater one second later while playing. Returns
     * early when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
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
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when nothing meaningful is shown, so a
            // status or error text set by a broadcast is kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A user drag seeks the service only when it plays this playlist; the time label follows
        // the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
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

        updatePlayPauseButtons(audioService.isPlaying());
    }


    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service is on this playlist; play shows in every
        // other case.
        isPlaying = isPlaying && isPlayingPlaylist() ? true : false;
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
     * Stops the blinking and leaves the time visible, since stopping while the label is hidden
     * would otherwise leave it hidden.
     */
    private void resetTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Copies the service position into the seek bar every second and reposts itself only while
     * playing, so the loop ends when playback pauses or stops. A position of -1 goes to the seek
     * bar unchanged and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


	/**
	 * Looks the view up once and caches it; the blinker toggles the same field's visibility.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
    }


    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }
}
