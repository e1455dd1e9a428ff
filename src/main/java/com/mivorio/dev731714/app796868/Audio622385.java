package com.mivorio.dev731714.app796868;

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

public class Audio622385 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean			logging					= true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent check
	 * passes for this activity.
	 */
	private static MivorioActivity.ParentChecker	themeChecker	= new MivorioActivity.ParentChecker();
	/**
	 * Name of the shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys; it is
	 * separate from getPreferences, which saveListPosition and restoreListPosition use for the
	 * list index.
	 */
	private static final String		PREFERENCES_PREFIX		= "com.mivorio.dev731714.app796868.AudioActivity";
	/** Activity request id for granting permission to write settings. */
	private static final int		WRITE_SETTINGS			= 50;
	/**
	 * Last toolbar color other than -1 given to onToolbarSwatchReady, used as the background of
	 * the music controls.
	 */
	private int						toolbarColor;
	/** Saved status text to show in title area */
	private String					statusText;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; it can be null at
	 * any point in the lifecycle, so each use in this class checks it first.
	 */
	private AudioService			audioService;
	/**
	 * Null means not registered; onStart creates and registers it only when null and onStop
	 * unregisters and clears it, which keeps the registration to at most one.
	 */
	private AudioServiceReceiver	audioServiceReceiver;
	/**
	 * Set from the bindService result in onStart and again when the connection arrives; onStop
	 * unbinds only while it is true and then clears it.
	 */
	private boolean					cacheBound;
	/**
	 * Null until the cache connection arrives and again after it drops; CacheSyncTask and the
	 * context-menu download actions fall back to plain intents or do nothing while it is null.
	 */
	private AudioCacheService		audioCacheService;
	/**
	 * Registered and unregistered with the same null-means-unregistered pattern as
	 * audioServiceReceiver.
	 */
	private SetRingtoneReceiver		setRingtoneReceiver;
	/**
	 * Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts; same
	 * null-means-unregistered pattern as the other receivers.
	 */
	private PlaylistManagerReceiver	playlistManagerReceiver;
	/** Local broadcast manager */
	private LocalBroadcastManager	localBroadcastManager;
	/** Task to merge the current playlist with the audio cache service data. */
	private CacheSyncTask			infoTask;
	/** The view containing the track info items. */
	private View					trackInfoView;
	/**
	 * Scroll offset of the track info dialog's scroll view; onSaveInstanceState stores it,
	 * onCreate restores it, and onPrepareDialog scrolls back to it once the description is shown.
	 */
	int								trackInfoScrollY;
	/** Title text for track info */
	String							trackInfoTitle;
	/** Album text for track info */
	String							trackInfoAlbum;
	/** Artist text for track info */
	String							trackInfoArtist;
	/** Year text for track info */
	String							trackInfoYear;
	/** Shoutcast text for track info */
	String							trackInfoShoutcast;
	/** Description text for track info */
	String							trackInfoDescription;
	/** Track item for getting track info */
	AudioItem						trackInfoItem;
	/** Task to get info on a track and display it in a dialog. */
	TrackInfoTask					infoLoader;
	/**
	 * Uri of the last live stream whose status lookup came back with no data; isDifferentBadHtml
	 * compares against it so the same stream is not looked up again, and it survives recreation
	 * under the "LastBad7Html" key.
	 */
	volatile String					lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must expand; it decides
	 * whether onStop saves through the manager and whether onRestart reloads or re-expands.
	 */
	private boolean					playlistExpandable;
	/**
	 * When set, the first track is started once both the playlist and the service are present;
	 * onCreate clears it and each attempt clears it again, so it never fires twice.
	 */
	private boolean					playFirstPending;
	/**
	 * Set while a non-configuration instance is being retained and cleared again in onPause.
	 */
	private boolean					retainingInstance;
	protected RecyclerView			recyclerView;
	protected LinearLayoutManager	layoutManager;
	/**
	 * The options menu's refresh item, kept only while refreshActionNeeded is true; while it is
	 * null, progress requests are parked in startProgressPending.
	 */
	private MenuItem				refreshMenuItem;
	/**
	 * A refresh-progress request made before the menu existed; onCreateOptionsMenu replays it and
	 * it is saved across recreation.
	 */
	private boolean					startProgressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean					refreshActionNeeded;
	/**
	 * True while the track info dialog (id 2) is open; the dialog's OK button and cancel both
	 * clear it, and onCreate uses it to choose the playlist load age.
	 */
	boolean							showingTrackInfo;
	/**
	 * The list's playlist; it can be replaced by the service's own instance when the ids match, or
	 * by the manager's result when a load or expansion finishes.
	 */
	private Playlist				playlist;
	private PlaylistLoadTask		pendingCacheEntry;
	private SeekBar					seekBar;
	private TextView				currentTimeView;
	private TextView				totalTimeView;
	private TextView				trackTitleView;
	private ImageButton				playButton;
	private ImageButton				pauseButton;
	/**
	 * Passed to StationNames.getName to build share text when no track description is available.
	 */
	int								fallbackTitleId			= -1;
	/** Numeric code of the permission request that's currently pending. */
	private int						pendingPermissionRequest = -1;
	/** Track position whose context menu action is waiting for a permission request. */
	private int						pendingTrackPosition	= -1;
	/**
	 * Read from PodcastPreferences each time the activity starts.
	 */
	private PlaybackMode				playerType				= PlaybackMode.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the one already shown
	 * instead of queueing another toast.
	 */
	private Toast					toast					= null;
	/**
	 * Tint for active controls; applyThemeColors replaces the starting value when a color is
	 * passed or a toolbar theme is found.
	 */
	private int						primaryTint				= -536870913;
	/**
	 * Tint for inactive indicators, derived from primaryTint by applyThemeColors.
	 */
	private int						secondaryTint			= -536870913;
	/**
	 * Set once the connection arrives and cleared in onStop; together with serviceBinding it stops
	 * onStart from binding a second time while a connection is still pending.
	 */
	private boolean					serviceBound			= false;
	/**
	 * Set just before bindService is called, in onStart and playTrack, so a bind already in
	 * progress counts as bound for the checks in onStart and onStop.
	 */
	private boolean					serviceBinding			= false;
	/**
	 * These flags decide which context-menu entries are added and whether their actions run; each
	 * starts true and nothing in this class assigns them again.
	 */
	private boolean					ringtoneAllowed			= true;
	private boolean					notificationAllowed		= true;
	private boolean					alarmAllowed			= true;
	private boolean					shareAllowed			= true;
	private boolean					shareMenuEnabled		= true;
	/**
	 * Visibility the current time view gets on the next blink tick; each tick applies it and then
	 * inverts it.
	 */
	private boolean					blinkVisible			= false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it; background
	 * lookup results reach the dialogs through it.
	 */
	private final Handler			handler					= new Handler();
	/**
	 * Display rotation recorded at creation, -1 if no display was found.
	 */
	private int						displayRotation			= -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; whichever of
	 * onServiceConnected or refreshList first sees both a playlist and a service consumes it and
	 * resets it to -1.
	 */
	private int						autoPlayTrack			= -1;
	private ServiceConnection		audioServiceConnection	= new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The binder holds the service through serviceReference, so audioService can come back null;
			// every later use in this callback checks for that.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist checks, so the controls follow the service even while the
			// playlist is still null.
			updateSeekBar();
			// A paused playback of this playlist restarts the blinking current time after the
			// activity comes back.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or absent service playlist is replaced with ours in the else branch, so
				// the controls act on the list the user sees.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.hasSameId(servicePlaylist)) {
						// A new instance of an identical playlist: use the service's one.
						playlist = servicePlaylist;
						// Every hand-off to the service in this class sets playerType to 0 and
						// turns auto-resume off in the same way.
						audioService.playerType = 0;
						audioService.setAutoResume(/* autoResume = */ false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(/* autoResume = */ false);
				}
				// Auto-play never interrupts other playback: it is allowed only when the service
				// is stopped, or paused on a playlist with another id. For example, paused on
				// playlist B while this is A gives true; any playing state gives false.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				// An explicit auto-play index wins over playFirstPending; both requests are
				// cleared even when canAutoPlay is false, so neither is retried later.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					if (canAutoPlay)
						playTrack(0);
					playFirstPending = false;
				}
			}
			// Redraws the shuffle and repeat indicators once the connection has been handled.
			updateModeIndicators();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here; audioService keeps its last value.
			serviceBound = false;
		}
	};
	/** Connection to the AudioCacheService. */
	private ServiceConnection		cacheServiceConnection	= new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			cacheBound = true;
			// selectFile and then loadAndMerge run in this order, before the adapter gets the
			// service and before a cache sync starts.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio622385_cache.dat");

			// the rows show the tracks' cache state
			if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
			}
			// A sync started before the connection found audioCacheService null and changed
			// nothing, so it is run again now.
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheService = null;
			// Both references go when the cache service drops; the download actions then fall back
			// to starting the service with intents.
			pendingCacheEntry = null;
		}
	};
	/** Controls blinking of the current time. */
	private BlinkTimer				progressBlinker			= new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	/**
	 * Polls the service once a second and reposts itself only while the service reports playing,
	 * so the loop stops by itself on pause or stop.
	 */
	private	Runnable				progressUpdater			= new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the time then shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// ProgressBar clamps progress to its range, so the -1 passed here shows as
						// an empty bar.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Rescheduled through the seek bar's message queue, so the poll stops
						// running once the view is gone.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/** Make the play and pause buttons switch by showing one and hiding the other. */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service holds this playlist; in every
		// other case the play button shows.
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		// The buttons are looked up lazily and cached in fields, since this can run before
		// onCreate has wired them.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the screen and chooses how the playlist arrives: from the manager's broadcasts, from
	 * a saved file, or directly from resources. Saved dialog and title state is restored before
	 * the playlist is set up, because the load age depends on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622385_activity_title);
		// The stub is replaced by the music_controls layout; setInflatedId(NO_ID) leaves the
		// inflated root with the id from its own layout instead of the stub's.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View controls = musicControlsStub.inflate();
			if (controls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Hook-up touch handling.
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// setHasFixedSize tells RecyclerView that adapter content changes do not change the view's
		// own size, so it can skip a full layout on each update.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// True when the track info dialog was open or a lookup was in progress before recreation;
		// it forces a load age of 0 below.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo     = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo     = gettingTrackInfo;
			lastBadHtml          = savedInstanceState.getString("LastBad7Html");
			trackInfoItem        = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// A saved lookup item means the progress dialog was showing, which also counts as
				// getting track info.
				gettingTrackInfo = true;
			}
			trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText           = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Request/pending progress-bar on refresh action item.
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Presence of refresh action item
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which leaves auto-play off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// Three paths: while the manager is busy loading, its broadcast will deliver the playlist;
		// an expandable playlist is loaded from the saved file; otherwise it is built here from
		// the resource arrays.
		if (!Audio622385_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622385_track_types, R.array.Audio622385_track_files);
			if (playlistExpandable) {
				// Expandable but not expanding: load from the saved playlist.
				refreshActionNeeded = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, computed in int arithmetic (well under the
				// int limit of 2,147,483,647) and then widened to long.
				long MILLISECS_IN_ONE_DAY = 24 * 60 * 60 * 1000;
				// One day is the allowed age of the saved playlist normally, and 0 is passed
				// instead when track info was showing or loading.
				loadPlaylist(/* maxAgeMillisecs = */ !showingTrackInfo && !gettingTrackInfo ? MILLISECS_IN_ONE_DAY : 0L);
			} else {
				// Not loading, not expanding. Create the playlist from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.templateName = "Audio622385/playlist_130";
				// Built from four parallel resource arrays: files, titles, descriptions and track
				// types.
				Playlist.PlaylistExpander p = expander.fromResources(this, R.array.Audio622385_track_files, R.array.Audio622385_track_titles, R.array.Audio622385_track_descriptions, R.array.Audio622385_track_types);
				p.source = Playlist.Source.AUTOMATIC;
				p.shuffleMode = getShuffleMode();
				p.repeatMode = getRepeatMode();
				p.activityClassName = getClass().getName();
				playlist = p.build();
				// Creates or updates the adapter and may start a pending auto-play.
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// A fresh start while loading derives both flags from the resources; after
				// recreation the values restored above are kept.
				playlistExpandable = refreshActionNeeded = Playlist.isExpandable(this, R.array.Audio622385_track_types, R.array.Audio622385_track_files);
			} // else preserving the values saved in onSaveInstanceState
			if (Audio622385_PlaylistManager.isExpanding(this)) {
				// Shows refresh progress, or parks the request until the menu exists.
				showRefreshAction();
			}
		}
		// Volume keys then control the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the tint from the toolbar theme.
		applyThemeColors(-1);
	}
	/**
	 * Binds the player and cache services and registers the four local receivers; each step is
	 * guarded so repeated starts do not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action and a PLAYER_TYPE of 0 go with the bind; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent playerIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// The state, now-playing text, position, track and error broadcasts all go to
			// AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// bind to the cache service
		if (!cacheBound) {
			// bindService returns true when the bind was requested, so cacheBound is true from
			// here on, even before onServiceConnected runs.
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
				null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Brings the controls up to date on every return to the activity.
		updateSeekBar();
	}
	/** Refresh state of the seek bar based on results from calling methods on the service. */
	private void updateSeekBar() {
		// Looked up again on each call, because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service, or a service holding another playlist, the whole player bar is
			// reset: disabled bar, play button, zero times, no_track title, no blinking.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(/* isPlaying = */ false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else { // Service is present.
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no cached title view yet, no saved
					// status, or the status is still no_track; a message already shown is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					} // else already set
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					// A duration of -1 shows "0:00"; otherwise TimeFormatter formats the
					// milliseconds.
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the one-second poll while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				} // hasTrack
				// A new listener replaces the old one on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; the poll's own setProgress calls arrive
						// with fromUser false and do not echo back into the service.
						if (fromUser) {
							if (audioService != null) {
								// Seeking goes to the service only when it holds this playlist,
								// but the time label follows the drag either way.
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								// Update the current time immediately without waiting for the polling timer.
								setCurrentTime(TimeFormatter.format(progress));
							}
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
		} // seekBar is null
	}
	/**
	 * Only compares playlist ids, so this is true even while the service is stopped or paused on
	 * this playlist; it is false when either playlist or the service is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.hasSameId(servicePlaylist)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * Releases everything onStart set up, in the reverse roles: save, cancel the cache sync,
	 * unbind, unregister, and drop the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The save is skipped while the manager is still saving, so two saves of the same file do
		// not overlap.
		if (playlistExpandable && !Audio622385_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (infoTask != null) {
			infoTask.cancel(/* mayInterrupt = */ true);
			infoTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding   = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The cached views are dropped, so the next lookup finds the views of whatever layout is
		// current.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
	 * PlaylistManagerReceiver; the second starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.action.LOAD", null, this, Audio622385_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622385_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	/**
	 * The intent carries only the file name, so the playlist goes to the manager through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.action.SAVE", null, this, Audio622385_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622385_playlist.json");
		Audio622385_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll index each time the activity leaves the foreground, so
		// restoreListPosition can bring it back.
		saveListPosition();
		retainingInstance = false;
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onDestroy() {
		// The track info lookup is cancelled and its item dropped, so no result arrives for a
		// destroyed activity.
		if (infoLoader != null) {
			infoLoader.cancel(true);
			infoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
		progressBlinker.stop();
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item always sits in the action bar with the share icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needed, and a progress request parked before the menu
		// existed is replayed now.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean forceParentLink = true;
		return super.onCreateOptionsMenu(inflater, menu, forceParentLink);
	}
	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffle = shuffleMode.getSubMenu();
			if (shuffle != null) {
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int checkItemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffle.findItem(checkItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeat = repeatMode.getSubMenu();
			if (repeat != null) {
				Playlist.RepeatMode playlistMode = getRepeatMode();
				// Repeat defaults to the off entry; ONE_TRACK checks single and ALL_TRACKS checks
				// all.
				int checkItemId = R.id.repeat_mode_off;
				switch (playlistMode) {
				case ONE_TRACK  : checkItemId = R.id.repeat_mode_single; break;
				case ALL_TRACKS : checkItemId = R.id.repeat_mode_all; break;
				default         : break;
				}
				MenuItem menuItem = repeat.findItem(checkItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Menu actions; a case that leaves handled false also passes the item on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		case R.id.goto_current_track:
			{
				// This item only ever shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		case R.id.refresh:
			{
				// The list position is saved before expanding, so refreshList can scroll back to
				// it when the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			{
				// The repeat items count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, /* toastMessage = */ null);
					handled = true;
				}
			}
			break;
		case R.id.repeat_mode_off:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, /* toastMessage = */ null);
					handled = true;
				}
			}
			break;
		case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, /* toastMessage = */ null);
					handled = true;
				}
			}
			break;
		case R.id.share:
			{
				// Share text comes from the service when it is prepared: listening_to around the
				// now-playing title, then the uri for remote items. For example title "Song" with
				// remote uri u gives listening_to("Song") followed by " " and u.
				String shareTitle = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareTitle = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareTitle.length() > 0) {
							shareTitle += " ";
						}
						shareTitle += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a prepared service, the playlist's current track is described
					// instead.
					shareTitle = describeTrack(playlist.getCurrentItem());
				}
				// When every source is empty, the text falls back to the station name for
				// fallbackTitleId.
				if (shareTitle.length() == 0) {
					shareTitle = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				startActivity(intent);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			{
				// The shuffle entries leave handled false, so the superclass also receives them
				// after the mode changes.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, /* toastMessage = */ null);
			}
			break;
		case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, /* toastMessage = */ null);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	/**
	 * Player bar clicks: play, pause and stop become service intents, previous and next either
	 * control the service or move the local index, and the indicators cycle the modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Our playlist is handed to the service before play, so the button always
					// plays this list at its current index (0 when there is no playlist).
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist it changes track; otherwise only the local
				// index moves and the list redraws, with no playback started.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and shows a toast for the new one.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each click moves the repeat mode on: OFF, then ONE_TRACK, then ALL_TRACKS, then
				// back to OFF.
				switch (getRepeatMode()) {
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
	 * Row clicks start that track; negative indexes are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * The menu item id is the track position and the group id picks the action, as assigned in
	 * onCreateContextMenu; groups 11 to 19 are handled here as well.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Group 6 saves the item and opens the progress dialog 3; onPrepareDialog then starts the
		// lookup.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem item = playlist.getItem(id);
				if (item != null) {
					trackInfoItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		boolean trackEvent = false;
		// Groups 1, 2 and 3 stand for ringtone, notification and alarm. With settings already
		// writable they go straight to the storage permission step; otherwise write-settings
		// access is asked for first and the chain resumes in onActivityResult.
		switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, id);
					} else {
						handleWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, id);
					} else {
						handleWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, id);
					} else {
						handleWriteSettingsPermission(3, id);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					// A missing item or playlist shows a toast instead; the share intent starts
					// only when one was built.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							String shareTitle = describeTrack(item);
							if (shareTitle.length() == 0) {
								shareTitle = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Group 11 downloads the track and plays it when done: a play intent for this index,
			// with playlist id, manager prefix, title and a nested reload intent, is wrapped in a
			// PendingIntent and handed to the cache service.
			case 11:
				// Download now and play when done
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					// Only remote tracks that are not live streams can be downloaded.
					if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
						// Each PendingIntent gets its own code from RequestCodes.next(), so the
						// system does not merge it with another PendingIntent built from an equal
						// intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622385_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
						}
						Intent loadIntent = Audio622385_PlaylistManager.createLoadIntent(this, "Audio622385_playlist.json");
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the same uri and auto-play data starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, /* withDialog = */ false, /* autoPlay = */ true, autoPlayIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							// Only a successfully built auto-play request counts for analytics.
							trackEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Add to downloads
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null && item.isRemote() && !item.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both start the track.
				playTrack(id);
				trackEvent = true;
				break;
			case 16:
				// Pause and stop (groups 16 and 17) act only when the service holds this playlist
				// and this row is its current track.
				if (audioService != null && playlist != null
						&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
					audioService.playerType = 0;
					audioService.setAutoResume(/* autoResume = */ false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
					audioService.playerType = 0;
					audioService.setAutoResume(/* autoResume = */ false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				{
					// Restart from the beginning
					boolean doNotify = false;
					if ((audioService != null) && (playlist != null)) {
						// For the current track of this playlist the player seeks to 0 and the
						// stored position is reset; for any other track only the stored position
						// is reset, which needs the cache service.
						if ((playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id))) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
							}
							doNotify = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
							doNotify = true;
						}
						if (doNotify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19:
				// Delete downloaded file
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",  null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Only groups 11, 14 and 15 set trackEvent.
		if (trackEvent) {
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}
	/**
	 * The track is described as title, then album, artist and year in brackets, then the url. For
	 * example title "T" and artist "B" give "T (B)" followed by the url. An untitled item falls
	 * back to its url alone, or to an empty string; a non-empty result is wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String shareTitle = "";
		if (item != null) {
			shareTitle = item.title;
			if (shareTitle != null && shareTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Album, artist and year are joined with ", " in that order; album "A" and year
				// "Y" without an artist give " (A, Y)".
				if (hasAlbum || hasArtist || hasYear) {
					shareTitle += " (";
					if (hasAlbum) {
						shareTitle += album;
						if (hasArtist) {
							shareTitle += ", " + artist;
						}
						if (hasYear) {
							shareTitle += ", " + year;
						}
					} else if (hasArtist) {
						shareTitle += artist;
						if (hasYear) {
							shareTitle += ", " + year;
						}
					} else { // hasYear
						shareTitle += year;
					}
					shareTitle += ")";
				}
				if (item.isRemote()) {
					if (shareTitle.length() > 0) {
						shareTitle += " ";
					}
					shareTitle += item.uri;
				}
			} else {
				shareTitle = "";
				String url = item.uri;
				if (url != null && url.length() > 0) {
					shareTitle = item.uri;
				}
			}
		}
		// An empty description stays empty, so callers can detect it and use their fallback text.
		return shareTitle.length() > 0 ? getString(R.string.listening_to, shareTitle) : "";
	}
	/**
	 * Builds the long-press menu for one row; each entry carries the row position as its item id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int id) {
		// An invalid position gives an empty menu.
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The track info entry is added only when the item exists.
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Group ids are handled in onContextItemSelected.
			if (ringtoneAllowed && hasPhoneRadio()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Store the current playlist state and position in the list.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible.
			int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisible == -1) { firstCompletelyVisible = 0; } // The list is empty
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// goes on.
					editor.commit();
				}
			}
		}
	}
	/**
	 * Scrolls back to the saved index, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int index = sharedPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	/**
	 * Start the playlist manager expanding the playlist and show the refresh progress.
	 */
	private void expandPlaylist() {
		// An empty expander built with the current modes goes to the manager through
		// setCurrentPlaylist, and the intent adds the four resource arrays, the file name and
		// save-after-expanding. The refresh progress stays until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622385_PlaylistManager.class);
		Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
		p.templateName = "Audio622385/playlist_130";
		p.source = Playlist.Source.AUTOMATIC;
		p.shuffleMode = getShuffleMode();
		p.repeatMode = getRepeatMode();
		p.activityClassName = getClass().getName();
		Audio622385_PlaylistManager.setCurrentPlaylist(p.build());
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622385_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622385_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622385_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622385_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622385_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * Show the current playlist in the list and start a pending auto-play track.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as its click and context-menu
		// listener; later calls only swap the playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
				new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622385);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		// Each new or updated list gets a fresh cache sync.
		startCacheSync();
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.hasSameId(audioService.getPlaylist());
				// Auto-play starts only while the service is stopped, or is paused on a
				// different playlist. The request is dropped in either case, so it is never
				// retried.
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an auto-play index or a play-first request there is nothing more to
				// start.
				if (!playFirstPending) {
					return;
				}
				boolean matches = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}
	/**
	 * Sets the local current index first, even with no service, then plays the adapter's item at
	 * that position through the service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(/* autoResume = */false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar look it up again and replace the
			// title with the service's now-playing text.
			trackTitleView = null;
			// Without a binding the same play intent is used to bind, and onServiceConnected
			// refreshes the controls once it arrives.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}
	/**
	 * Expands the refresh item's action view to show progress, or records the request when the
	 * menu has not been built yet.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}
	/**
	 * Also clears any parked request, so a progress view that is no longer needed is not shown
	 * later.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}
	private SharedPreferences getModePreferences() {
		return getSharedPreferences(PREFERENCES_PREFIX, Context.MODE_PRIVATE);
	}
	/**
	 * The stored preference wins; loadShuffleMode falls back to SEQUENTIAL for an absent key, so
	 * the playlist and service fallbacks apply only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode checkMode = loadShuffleMode();
		if (checkMode == null) {
			if (playlist != null) {
				checkMode = playlist.shuffleMode;
			} else if (audioService != null) {
				checkMode = audioService.getShuffleMode();
			} else {
				checkMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return checkMode;
	}
	/**
	 * Same order as getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode checkMode = loadRepeatMode();
		if (checkMode == null) {
			if (playlist != null) {
				checkMode = playlist.repeatMode;
			} else if (audioService != null) {
				checkMode = audioService.getRepeatMode();
			} else {
				checkMode = Playlist.RepeatMode.OFF;
			}
		}
		return checkMode;
	}
	/**
	 * The local playlist is shuffled when SHUFFLE is chosen, and the service's playlist only when
	 * it is a separate instance, so a shared instance is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Save the option setting.
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// The mode name is persisted, so the choice outlives this playlist and this
				// activity.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * The service gets the new repeat mode first, then the local playlist, the indicator and the
	 * stored setting.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Save the option setting.
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * SEQUENTIAL resets the shuffle icon and dims it with secondaryTint; SHUFFLE keeps the icon
	 * and tints it with primaryTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryTint;
				break;
			case SHUFFLE:
				color = primaryTint;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
	 * dimmed for OFF and tinted with primaryTint for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryTint;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryTint;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
				color = primaryTint;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException when the stored name does not match a constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode checkMode = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			checkMode = Playlist.ShuffleMode.valueOf(name);
		}
		return checkMode;
	}
	/**
	 * Same as loadShuffleMode, with OFF as the default name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode checkMode = null;
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			checkMode = Playlist.RepeatMode.valueOf(name);
		}
		return checkMode;
	}
	/**
	 * Empty or null messages show nothing.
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
	/** Tints the player controls; -1 takes the color from the toolbar theme. */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			// With -1 and no toolbar theme, primaryTint keeps its earlier value.
			if (toolbarTheme != 0) {
				color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
				primaryTint = color;
			}
		} else {
			primaryTint = color;
		}
		// The inactive tint starts equal to the active one and is replaced only when a toolbar
		// theme supplies an inactive color.
		secondaryTint = primaryTint;
		int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryTint = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), primaryTint);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryTint);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryTint);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryTint);
		}
	}
	/**
	 * Resets the bar and the current time to zero, looking the seek bar up if the field was
	 * cleared.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	private void startTimeBlink() {
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}
	/**
	 * Nothing is done until the time view has been looked up; after stopping, the time is left
	 * visible.
	 */
	private void stopTimeBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Turns the service's broadcasts into player-bar updates; every broadcast is ignored unless
	 * the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					{
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(/* playing = */ true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(/* playing = */ false);
					stopTimeBlink();
					// A stopped player blanks a real title but leaves no_track in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					} // else stay on no_track
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(/* playing = */ true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseButtons(/* playing = */ false);
					startTimeBlink();
					break;
				default:
					break;
				}
				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; a real title that arrives while the player is stopped
				// and a real status is shown becomes blank.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				// Error messages take the title line while they are the latest status.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	/**
	 * Registered in onStart for the status, downloaded, deleted and loaded broadcasts of the cache
	 * service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded cache file's records are checked against the files on disk; any other
			// change redraws the rows' cache state.
			if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			}
			else if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}
	/**
	 * Null means not registered; onStart and onStop follow the same pattern as the other
	 * receivers.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		if (infoTask != null) {
			infoTask.cancel(true);
		}
		infoTask = new CacheSyncTask();
		// The activity reference is set before execute, because doInBackground reads all of its
		// state through it.
		infoTask.activity = this;
		infoTask.execute();
	}
	/**
	 * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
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
	 * Applies the manager's results: a loaded or expanded playlist replaces the current one, a
	 * failed load starts an expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlayingThisPlaylist = true;
				// True when the service exists and holds no playlist or one with this id; for
				// example a service with no playlist counts as playing this one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
					wasPlayingThisPlaylist = false;
				}
				// Modes are read before the swap, so any fallback to the old playlist's modes
				// still sees the old playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio622385_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing comes before refreshList, so the list first draws with the service's
					// current track selected.
					syncPlaylists(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded playlist is saved again through the manager.
					savePlaylist();
					if (wasPlayingThisPlaylist) {
						// wasPlayingThisPlaylist is true only with a non-null service, so this
						// call is reached with a service present.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();
					// A paused playback of this playlist starts the blinking time again.
					if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so a new expansion is started.
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThisPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
					wasPlayingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio622385_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
					refreshList();
					updateModeIndicators();
					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The progress ends after an expansion, even when no playlist came back.
				hideRefreshAction();
			} else if ("com.mivorio.dev731714.app796868.Audio622385.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (error != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING changes
					// anything.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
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
	/** Carries the service's current track over to the new playlist and hands the playlist to the service. */
	private void syncPlaylists(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// The comparison is against the playlist field, which every caller passes in; when
				// the two are equal the current index is left as it is.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist with another id ends the sync here, before the hand-off,
					// so the service keeps playing its own playlist.
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// The service playlist's current track is either not set or not the actual one; use the actual.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// The exact item is searched first, then any item with the same uri;
							// for example the service's track at uri u matches a new item with uri
							// u at index 4, giving 4.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one outside the new playlist leaves its own current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's playback state before being handed to
				// it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}
	/**
	 * Runs in the background and reads the activity's playlist and services directly; it returns
	 * true when any cache record changed, so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio622385 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Read once per run, so a setting change takes effect on the next sync.
				boolean keepOnMobile = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloaderEnabled();
				AudioService playerService = activity.audioService;
				if (playerService != null) {
					boolean isPlayingThisPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
					// The service's current item is used only when it holds this playlist;
					// otherwise AudioItem.empty() is compared against each row.
					AudioItem currentItem = isPlayingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					// The loop checks for cancellation before each item, so a newer sync stops
					// this one early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = currentPlaylist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String playlistItemUrl = playlistItem.uri;
						boolean isCurrent = playlistItem.isSameTrack(currentItem);
						if (activity.audioCacheService.containsItem(playlistItemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUrl);
							if (cacheItem.downloaded) {
								// A downloaded record stays downloaded only while caching is
								// enabled and its file exists; otherwise it is marked incomplete.
								if (!(keepOnMobile && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setCompleted(playlistItemUrl, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED state without the flag is promoted when the file is
								// present and reset to NONE when it is not.
								if (keepOnMobile && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setCompleted(playlistItemUrl, true);
								} else {
									activity.audioCacheService.setStatus(playlistItemUrl, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheItemState = cacheItem.state;
							// With auto-download on, queued remote non-live items are queued again
							// on the cache service.
							if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isRemote() && !playlistItem.trackType.isLiveStream()) {
									activity.audioCacheService.queueDownload(playlistItem.uri);
								}
							} else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isCurrent)) {
								// A PLAYING or STREAMING state left on any track other than the
								// current one of this playlist becomes STOPPED.
								activity.audioCacheService.setStatus(playlistItemUrl, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track gets the player's live state: STREAMING or PLAYING
						// while playing, PAUSED while paused, and no change in any other state.
						if (isPlayingThisPlaylist && isCurrent) {
							CacheItem.CacheState state;
							if (playerService.isPlaying()) {
								if (playerService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!playerService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(playlistItemUrl, state);
							changed = true;
						}
					} // for each item in playlist
				} else {
					// Without a player service only the downloaded-file checks run, with the same
					// rules as above.
					int size = currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = currentPlaylist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String playlistItemUrl = playlistItem.uri;
						if (activity.audioCacheService.containsItem(playlistItemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistItemUrl);
							if (cacheItem.downloaded) {
								if (keepOnMobile && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setCompleted(playlistItemUrl, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepOnMobile && activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setCompleted(playlistItemUrl, true);
								} else {
									activity.audioCacheService.setStatus(playlistItemUrl, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}
		@Override
		protected final void onCancelled() {
		}
		/**
		 * The list redraws only when the run finished uncancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists in its
	 * cache directory.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Always returns "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * After a restart, an expandable playlist is expanded again when the manager's status is
	 * EXPANDED, or reloaded with a one-day age when it is SAVED; any other status leaves it alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus readStatus = Audio622385_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (readStatus == PlaylistStatus.SAVED) {
				long MILLISECS_IN_ONE_DAY = 24 * 60 * 60 * 1000;
				loadPlaylist(MILLISECS_IN_ONE_DAY);
			}
		}
	}
	/**
	 * Checks, in order, mounted storage, a playlist, a valid item, a non-live track and a phone
	 * radio for ringtones; each failure shows its own toast, and success passes the item, folder
	 * and type to SetRingtoneService.
	 */
	private void setSoundFromTrack(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// media not mounted
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
	}
	/**
	 * True only when external storage is mounted read-write.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		int stringId = 0;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE    : stringId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM       : stringId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
		}
		return getString(stringId);
	}
	/**
	 * A device with no telephony manager is treated as having a radio.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Stores the pending request and track, then asks for confirmation; OK opens the system
	 * write-settings screen for this package, and cancel or dismissal clears the pending pair.
	 */
	private void handleWriteSettingsPermission(int permissionRequestNumber, int trackPosition) {
		pendingPermissionRequest = permissionRequestNumber;
		pendingTrackPosition     = trackPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1;
					pendingTrackPosition     = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
					startActivityForResult(intent, WRITE_SETTINGS);
					break;
				default:
					pendingPermissionRequest = -1;
					pendingTrackPosition     = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackPosition     = -1;
			}
		});
	}
	/**
	 * Below API 23 there is no per-app write-settings grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * Returning from the write-settings screen resumes the chain only when access was granted and
	 * a request is still pending; a refusal clears the pending pair.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingTrackPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackPosition     = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	/** Request codes: 1 ringtone, 2 notification sound, 3 alarm sound. */
	private void requestStoragePermission(int requestCode, int trackPosition) {
		pendingPermissionRequest = requestCode;
		pendingTrackPosition     = trackPosition;
		// Without storage permission either a rationale dialog or the system prompt follows, with
		// the sound type number as the request code so onRequestPermissionsResult can map it back.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingTrackPosition     = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio622385.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingTrackPosition     = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackPosition     = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// With permission already granted the sound is set at once and the pending pair cleared.
		switch (requestCode) {
			case 1: setSoundFromTrack(trackPosition, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setSoundFromTrack(trackPosition, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setSoundFromTrack(trackPosition, RingtoneManager.TYPE_ALARM); break;
			default: break;
		}
		pendingPermissionRequest = -1;
		pendingTrackPosition     = -1;
	}
	/**
	 * Uses the track saved by requestStoragePermission; the pending pair is cleared after any
	 * result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackPosition     = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id in which.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * Saving statusText here keeps the title restorable even when the view is not present yet.
	 */
	private void setTrackTitle(String status) {
		statusText = status; // Saved so that it can be restored on the next instance.
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}
	/**
	 * Stores the track info dialog and lookup state, title text and refresh flags; onCreate reads
	 * the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise the key is absent
		// and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle"      , trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum"      , trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist"     , trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear"       , trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast"  , trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// Request/pending progress-bar on refresh action item.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		// Presence of refresh action item
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Dialog 2 is filled from the saved track info fields, hiding each section that has no text;
	 * dialog 3 starts the lookup that will replace it.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				{
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
				}
				{
					View heading  = trackInfoView.findViewById(R.id.artist_heading);
					View line     = trackInfoView.findViewById(R.id.artist_line);
					TextView view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line    != null) line.setVisibility(View.VISIBLE);
						if (view    != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line    != null) line.setVisibility(View.GONE);
						if (view    != null) view.setVisibility(View.GONE);
					}
				}
				{
					View heading  = trackInfoView.findViewById(R.id.album_heading);
					View line     = trackInfoView.findViewById(R.id.album_line);
					TextView view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line    != null) line.setVisibility(View.VISIBLE);
						if (view    != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line    != null) line.setVisibility(View.GONE);
						if (view    != null) view.setVisibility(View.GONE);
					}
				}
				{
					View heading  = trackInfoView.findViewById(R.id.year_heading);
					View line     = trackInfoView.findViewById(R.id.year_line);
					TextView view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line    != null) line.setVisibility(View.VISIBLE);
						if (view    != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line    != null) line.setVisibility(View.GONE);
						if (view    != null) view.setVisibility(View.GONE);
					}
				}
				{
					View heading  = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line     = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line    != null) line.setVisibility(View.VISIBLE);
						if (view    != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line    != null) line.setVisibility(View.GONE);
						if (view    != null) view.setVisibility(View.GONE);
					}
				}
				{
					View heading  = trackInfoView.findViewById(R.id.description_heading);
					View line     = trackInfoView.findViewById(R.id.description_line);
					TextView view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line    != null) line.setVisibility(View.VISIBLE);
						if (view    != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
						if (heading != null) heading.setVisibility(View.GONE);
						if (line    != null) line.setVisibility(View.GONE);
						if (view    != null) view.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == 3) {
			// Live streams fetch their status unless the uri matches the last lookup that gave no
			// data, in which case the dialog shows an empty status at once.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isDifferentBadHtml(item.uri)) {
						trackInfoItem = item;
						TrackInfoListener statusListener = new TrackInfoListener() {
							@Override
							public void onTrackInfoUpdated(StreamMetadata status) {
								showTrackInfo(item, status);
							}
						};
						ShoutcastInfoTask statusLoader = new ShoutcastInfoTask(statusListener);
						infoLoader = statusLoader;
						statusLoader.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				trackInfoItem = item;
				// File results go straight into the info fields; an empty title falls back to the
				// item's own title and the description comes from the item.
				TrackInfoListener listener = new TrackInfoListener() {
					// A file's tags give its title, album, artist and year.
					@Override
					public void onTrackInfoUpdated(StreamMetadata info) {
						onTrackMetadata(info.title, info.album, info.artist, info.year);
					}

					public void onTrackMetadata(final String title, final String album, final String artist, final String year) {
						infoLoader = null;
						trackInfoItem = null;
						// Posted through the handler, so the progress dialog is replaced on the
						// handler's thread rather than the lookup's.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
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
						});
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetInfoLoader = new AssetInfoTask(listener);
					infoLoader = assetInfoLoader;
					try {
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths join folder and file, so folder "music" and file "a.mp3"
						// give "music/a.mp3"; a null or empty folder uses the file name alone.
						String assetFilePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
						return;
					} catch (IOException e) {
						// A failed asset open clears the lookup state and closes the progress
						// dialog.
						e.printStackTrace();
						infoLoader = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				// Anything that is not an asset is looked up by uri through StreamInfoTask.
				StreamInfoTask asyncTask = new StreamInfoTask(listener);
				infoLoader = asyncTask;
				asyncTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to look up, the progress dialog is simply closed.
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
	/**
	 * A null uri gives false, so a live stream without a uri shows an empty status without a
	 * lookup.
	 */
	private boolean isDifferentBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog to fill; dialog 3 is
	 * an indeterminate progress dialog whose cancel stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancel acts only while a lookup is still running; once a result has arrived,
					// infoLoader is already null.
					if (infoLoader != null) {
						infoLoader.cancel(true);
						infoLoader = null;
						trackInfoItem = null;
						removeDialog(3);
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
	/** Fills the track info fields from the item and its stream status. */
	private void setTrackInfoFromStatus(AudioItem item, StreamMetadata status) {
		String shoutcast;
		// A status identical to StreamMetadata.empty() gives only the item's title. Otherwise the
		// song title follows after a blank line: "Radio" and "X" give "Radio", an empty line, then
		// "X".
		if (status != null && status != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + status.getSongTitle() : item.title;
			// A nonzero status reads as online.
			shoutcast = new StringBuilder()
				.append(getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream results carry no tags, so artist, album and year are cleared.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * May be called from a lookup's callback, so the dialog work is posted to the handler; the
	 * lookup state is cleared first so a cancel arriving later does nothing.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata status) {
		infoLoader = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfoFromStatus(item, status);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that returned no status records its uri, so the next request
					// for it skips the lookup.
					if (item.trackType.isLiveStream() && (status == null || status == StreamMetadata.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}
	/**
	 * A color of -1 keeps the current background, and the text color always retints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
	/**
	 * Sets the ads up again in the same layout once a delayed load is due.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * The activity's layout, from which every view lookup in this class is taken.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622385_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared themeChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
