/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback by binding to AudioService. onStart binds AudioService and AudioCacheService and
 * registers local broadcast receivers, and onStop undoes all of it, so screen updates arrive only
 * between those two callbacks. The playlist is either built at once from resource arrays or loaded
 * and expanded by Audio622062_PlaylistManager, which hands its result back through getLastPlaylist
 * when its broadcast arrives. A background CacheSyncTask matches each track's cache record against
 * files on disk and against the player. Shuffle and repeat choices are kept in a named preferences
 * file.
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener. onClick, onItemClick, onCreateContextMenu and onContextItemSelected are
 * therefore where all user input on this screen enters.
 */
public class Audio622062 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean enabledByDefault = true;
	/**
	 * Passed to StationNames.getName to build the share text when neither the player nor the
	 * playlist gives any title or URL text; it stays -1 unless something outside this class sets
	 * it.
	 */
	int shareFallbackId = -1;
	
	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * The one CacheSyncTask that may be running. startCacheSync cancels it before making a new
	 * one, and onStop cancels and clears it.
	 */
	private CacheSyncTask dataTask;
	
	/**
	 * The track info fields are filled by showTrackInfoDialog and read by onPrepareDialog for
	 * dialog 2. onSaveInstanceState writes them under the keys below so an open info dialog
	 * survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	final static String SHOWING_TRACK_INFO      = "ShowingTrackInfo";
	final static String GETTING_TRACK_INFO      = "GettingTrackInfo";
	final static String LAST_BAD_HTML           = "LastBad7Html";
	final static String TRACK_INFO_TITLE        = "TrackInfoTitle";
	final static String TRACK_INFO_ALBUM        = "TrackInfoAlbum";
	final static String TRACK_INFO_ARTIST       = "TrackInfoArtist";
	final static String TRACK_INFO_YEAR         = "TrackInfoYear";
	final static String TRACK_INFO_SHOUTCAST    = "TrackInfoShoutcast";
	final static String TRACK_INFO_DESCRIPTION  = "TrackInfoDescription";
	final static String TRACK_INFO_SCROLLY      = "TrackInfoScrollY";
	
	/**
	 * The context-menu group (1 ringtone, 2 notification, 3 alarm) and the track position, kept
	 * while the settings screen or the runtime permission request is open; -1 means nothing is
	 * pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	
	/**
	 * Shuffle and repeat modes are stored in this named preferences file. The list scroll position
	 * goes to getPreferences(Context.MODE_PRIVATE) instead, so these are two separate stores.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.AudioActivity";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Track whose info is being fetched for dialog 3. It is saved in the bundle, and when non-null
	 * onCreate loads the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * reset to false in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once it has found the item.
	 */
	private boolean progressPending;

	boolean showingTrackInfo;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Last live-stream URL for which the info dialog got no metadata. isNewUrl compares against it
	 * so dialog 3 skips a new fetch for that URL.
	 */
	volatile String lastBadUrl;

	private Playlist playlist;
	private PlaylistLoadTask pendingLoader;

	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text given to setTrackTitle. Several methods compare it with the no_track string to
	 * decide whether the shown title may be replaced, and it is saved in the bundle.
	 */
	private String statusText;
	private PlaybackMode streamType = PlaybackMode.STREAM;
	/**
	 * Reused by showToast so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Tint for play, pause, previous, next and the time texts. applyToolbarColors overwrites it
	 * from the theme or the toolbar swatch.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;

	/**
	 * serviceBinding is true from bindService until onStop, and serviceBound becomes true in
	 * onServiceConnected. onStop unbinds when either is set, which also releases a bind that has
	 * not connected yet.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * Holds the return value of bindService, so a bind that fails is tried again on the next
	 * onStart.
	 */
	private boolean audioCacheBound = false;
	private boolean blinkVisible = false;

	/**
	 * True on a fresh launch that did not come from the notification; it causes track 0 to start
	 * once both the playlist and the service are ready, and is cleared after that check.
	 */
	private boolean autoPlayOnStart = false;
	/**
	 * The four flags below gate the ringtone, notification, alarm and share entries of the context
	 * menu and the share action.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Created with the activity, so its posts run on the main thread; track info results go
	 * through it before any dialog call.
	 */
	private final Handler uiHandler = new Handler();

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the playlist manager; it
	 * decides between building the playlist in place and loading or expanding it.
	 */
	private boolean playlistExpandable;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}
	
	/**
	 * Track index from the "AutoPlayTrack" extra, read only on a fresh start; -1 means none.
	 * Whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
	 * service uses it, then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null) {
				if ((isPlayingPlaylist())) {
					if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null)
							blinker.start();
					}
				}
			}

			// A service with no playlist or an empty one gets ours. If the service already holds a
			// playlist with the same id, its instance replaces ours, so the list shows the
			// service's current index and state.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				// Auto-play is allowed only if the service is stopped, or is paused on another
				// playlist. For example, paused on this same playlist gives samePlaylist true and
				// mayAutoPlay false, so the paused track is not restarted.
				boolean mayAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && !samePlaylist);
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					// Cleared whether or not playback started, so a later reconnect cannot start
					// the track again.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			// Run after connecting because the effective modes fall back to the service's modes
			// when no preference is available.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * True when the service's playlist has the same id as the one shown, which is the test the
	 * receivers and controls use before acting on service state.
	 */
	private boolean isPlayingPlaylist() {
		if ((audioService != null) && (playlist != null)) {
			return playlist.hasSameId(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Repaints the seek bar and current time, then schedules itself again after 1000 ms only while
	 * the service is playing. Once playback stops the chain ends, and updatePlaybackUi starts it
	 * again. A position of -1 is shown as "0:00".
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio622062_cache.dat");

			// the rows show the tracks' cache state
			if ((playlistView != null) && (playlistView.getAdapter() != null)) {
				((PlaylistAdapter) playlistView.getAdapter()).setCacheService(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName cname) {
			// With the reference gone, CacheSyncTask returns at once and isCachedFileAvailable
			// reports false until the next connection.
			audioCacheService = null;
			pendingLoader = null;
		}
	};

	// Toggles the current time text to make it blink while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Follows the service's broadcasts while the service is on this playlist and returns at once
	 * for any other playlist. STATE_CHANGED switches the controls, POSITION_CHANGED moves the seek
	 * bar, and ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
				// Shows the pause button right away and resets the position to 0 so the old
				// track's time does not linger while the new one prepares.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
	
				case Stopped:
					// onStop clears seekBar, so it is looked up again here. The title is blanked
					// unless it already shows the no_track text.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
	
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
	
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}
				// Redrawn after every state change so the rows' play state follows the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Right after stopping, the old now-playing text may still arrive; clear it instead.
				String buffer = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// An empty or missing extra becomes the no_track text. A non-empty text that
				// arrives while the service is stopped and the title is not no_track becomes "".
				if (buffer == null || buffer.length() == 0) {
					buffer = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!(statusText.equals(getString(R.string.no_track)))
				) {
					buffer = "";
				}
				setTrackTitle(buffer);
			} else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
			} else if ((playlistView != null) && (playlistView.getAdapter() != null)) {
				playlistView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		if (dataTask != null) {
			dataTask.cancel(true);
		}
		dataTask = new CacheSyncTask();
		// The activity must be set before execute, because doInBackground reads the playlist and
		// both services through it.
		dataTask.activity = this;
		dataTask.execute();
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio622062_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// The inflated root keeps the id from its own layout and does not
			// take the stub's id.
			stub.setInflatedId(View.NO_ID);

			final View inflatedStub = stub.inflate();
			if (inflatedStub == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// Many methods use playlistView without a null check, so the layout must contain this
		// RecyclerView.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		boolean fromNotification = false;
		
		Intent intent = getIntent();
		if (intent != null) {
			// Honoured only on a fresh start; after recreation it stays -1 so a rotation does not
			// restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

		// While the manager is still loading, no second load is started; a fresh start only
		// recomputes the flags, and the result comes back through PlaylistManagerReceiver.
		boolean loading = Audio622062_PlaylistManager.isLoading(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622062_track_types, R.array.Audio622062_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day, sent as MAX_AGE_MILLISECS. 0 is sent instead while track
				// info is shown or being fetched.
				long maxAge = 86400000;
				if (showingTrackInfo || (pendingItem != null)) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built here from the four resource arrays with the
				// effective modes and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.templateName = "Audio622062/playlist_81";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio622062_track_files, R.array.Audio622062_track_titles, R.array.Audio622062_track_descriptions, R.array.Audio622062_track_types);
				tracks.source = Playlist.Source.AUTOMATIC;
				tracks.shuffleMode = getEffectiveShuffleMode();
				tracks.repeatMode = getEffectiveRepeatMode();
				tracks.activityClassName = this.getClass().getName();
				playlist = tracks.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622062_track_types, R.array.Audio622062_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the playlist is being expanded, start the animation
			if (Audio622062_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, layout);		

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no swatch colour yet, so the accent comes from the theme's toolbar style.
		applyToolbarColors(-1);
	}
	
	private int displayRotation = -1;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		outState.putString(LAST_BAD_HTML, lastBadUrl);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember that the activity is being recreated for a configuration change
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio622062_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position and current track are written on every pause, so restoreScrollPosition
		// finds fresh values after a reload.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		if (audioServiceReceiver == null) {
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// bind to the cache service
		if (!audioCacheBound) {
			audioCacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
					audioCacheConnection, Context.BIND_AUTO_CREATE);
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

		// Before the service connects, this shows the idle state: disabled seek bar, "0:00" times
		// and the no_track title.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio622062_PlaylistManager.isSaving(this)) savePlaylist();
		if (dataTask != null) {
			dataTask.cancel(true);
			dataTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Cancels a running track info fetch so its result is not posted to a destroyed activity.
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622062_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored, so a click on a row without a valid adapter position
		// does nothing.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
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
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS, then back to OFF.
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getEffectiveRepeatMode()) {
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

	// == Options and menus ==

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
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
	        if (submenu != null) {
	    		MenuItem submenuItem;
	    		Playlist.ShuffleMode mode = getEffectiveShuffleMode();
	    		if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
	    			submenuItem = submenu.findItem(R.id.shuffle_mode_off);
	    		} else {
	    			submenuItem = submenu.findItem(R.id.shuffle_mode_on);
	    		}
	    		if (submenuItem != null) {
	    			submenuItem.setChecked(true);
	    		}
	        }
	    }
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
	        if (submenu != null) {
	    		MenuItem submenuItem;
	    		Playlist.RepeatMode mode = getEffectiveRepeatMode();
	    		switch (mode) {
	    		case OFF:
	    		default:
	    			submenuItem = submenu.findItem(R.id.repeat_mode_off);
	    			break;
	    		case ONE_TRACK:
	    			submenuItem = submenu.findItem(R.id.repeat_mode_single);
	    			break;
	    		case ALL_TRACKS:
	    			submenuItem = submenu.findItem(R.id.repeat_mode_all);
	    			break;
	    		}
	    		if (submenuItem != null) {
	    			submenuItem.setChecked(true);
	    		}
	        }
	    }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		}
		case R.id.share: {
			// The text comes from the service's now-playing text plus a remote track's URI if the
			// service is prepared, otherwise from the playlist's current item. If it is still
			// empty, the station name fallback is used.
			String text = "";
			if ((audioService != null) && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !(title.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem nowPlaying = audioService.getCurrentItem();
				if (nowPlaying != null) {
					if (nowPlaying.isRemote()) {
						if (text.length() > 0) text += " ";
						text += nowPlaying.uri;
					}
				}
			} else {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem playlistItem = playlist.getCurrentItem();
					text = buildNowPlayingText(playlistItem);
				}
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames.getName(this, shareFallbackId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			result = true;
			break;
		}
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id the action. Groups 1 to 3 first
		// need permission to write system settings, then storage permission, before setRingtone
		// runs.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestActionPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestActionPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestActionPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			case 4: {
				if (shareAllowed) {
					boolean ok = false;
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNames.getName(this, shareFallbackId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
							ok = true;
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (ok) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11: {
				// Builds a PendingIntent that plays this row from its playlist id and carries a
				// pending playlist load intent, then asks the cache to download and start it.
				// Without a bound cache service the DOWNLOAD action is started instead. Separate
				// RequestCodes.next values keep the two PendingIntents distinct.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
						if (playlist != null) playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622062_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
						Intent loadIntent = Audio622062_PlaylistManager.createLoadIntent(this, "Audio622062_playlist.json");
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent servicePendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (servicePendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, servicePendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", servicePendingIntent);
								startService(downloadIntent);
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
			case 12: {
				// Queues a download without auto-play; live streams and items that are not
				// cacheable are skipped.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13:
				// Needs the bound cache service; there is no intent fallback for cancelling.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15: {
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pauses only when this row is the current track of the service's playlist; any
				// other row does nothing.
				if ((audioService != null) && (playlist != null)) {
					boolean pause = (playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrent(position));
					if (pause) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean stop = (playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrent(position));
					if (stop) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			}
			case 18:
				// For the playing row, the player seeks to 0 and the stored position is reset. For
				// any other row only the cache's stored position is reset, which needs the cache
				// service; rows redraw only when something changed.
				if ((audioService != null) && (playlist != null)) {
					boolean needUpdate = false;
					boolean play = (playlist.hasSameId(audioService.getPlaylist())) && (playlist.isCurrent(position));
					if (play) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
						}
						needUpdate = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
							needUpdate = true;
						}
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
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
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling the wait stops the fetch and removes dialog 3, so the next
					// showDialog(3) builds it again and onPrepareDialog starts a new fetch.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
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

	/**
	 * Without the menu item yet, only progressPending stays set, and onCreateOptionsMenu starts
	 * the animation later.
	 */
	private void startRefreshAnimation() {
		progressPending = true;
		if (refreshItem != null) {
			progressPending = false;
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Stores the first fully visible row, or 0 if none is fully visible, together with the
	 * playlist's player state and current index, in the activity's own preferences.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int topmostPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topmostPosition == RecyclerView.NO_POSITION) {
				topmostPosition = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", topmostPosition);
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
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int lastIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as telephony present; otherwise phone type NONE means a
	 * device without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null) ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Checks that storage is mounted, that a playlist and item exist, and that the item is not a
	 * live stream. Ringtones also need telephony. The item, folder and type then go to
	 * SetRingtoneService, and each failed check shows its own toast.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (!(audioItem.trackType.isLiveStream())) {
						if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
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
	 * Throws for any type other than the three RingtoneManager types, which are the only ones
	 * passed here.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * statusText is set even when the title view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * The pause button is shown only when playing is true and the service is on this playlist; in
	 * every other case the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlink() {
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the local current index first, then takes the item through the adapter, and without the
	 * service stops there. titleView is cleared so the next title update looks it up again. An
	 * unbound service is bound with the same play intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem playItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
		if (playItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
				startService(intent);
				titleView = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}

			}
		}
	}

	/**
	 * Looks up the seek bar each time because onStop clears it. With the service on this playlist
	 * it fills duration, position, times and title, and restarts the progress poll while playing;
	 * otherwise it resets everything to idle.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is missing or shows no_track, so an error
					// message or a newer now-playing text is kept.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String progress = null;
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						progress = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						progress = "0:00";
					}
					setCurrentTime(progress);
					String duration = null;
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						duration = TimeFormatter.format(totalDuration);
					} else {
						duration = "0:00";
					}
					setTotalTime(duration);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service is on this playlist;
						// programmatic setProgress calls arrive with fromUser false.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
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

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to read "Audio622062_playlist.json", passing maxAge as MAX_AGE_MILLISECS;
	 * the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.action.LOAD", null, this, Audio622062_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622062_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622062_PlaylistManager.class);
		// This expander gets no tracks here. It carries the template name, modes and activity
		// name, and the track resource ids travel in the intent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.templateName = "Audio622062/playlist_81";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.activityClassName = this.getClass().getName();

		// Stored before the service starts; PlaylistManagerReceiver later reads the playlist back
		// through getLastPlaylist.
		Audio622062_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622062_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622062_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622062_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622062_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622062_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}

	/**
	 * Creates or updates the adapter, hands over the cache service, starts a sync and restores the
	 * scroll position. It then applies a pending auto-play with the same
	 * stopped-or-paused-elsewhere rule as onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) return;

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622062));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) playlistView.getAdapter()).setCacheService(audioCacheService);
		startCacheSync();

		restoreScrollPosition();

		if ((playlist != null) && (audioService != null)) {

			if (autoPlayTrack >= 0) {
				boolean play = playlist.hasSameId(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && !play)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean play = playlist.hasSameId(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && !play)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so autoPlayOnStart is left as it is.
				return;
			}
			autoPlayOnStart = false;
		}
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.action.SAVE", null, this, Audio622062_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622062_playlist.json");
		// The manager takes the playlist to save through setLastPlaylist, so it is set before the
		// service starts.
		Audio622062_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks for the name inside the cache service's directory; a null or empty name, or no bound
	 * service, gives false.
	 */
	private boolean isCachedFileAvailable(String localFile) {
		return (audioCacheService != null) && (localFile != null) && (localFile.length() > 0)
				&& new File(audioCacheService.getCacheDirectory(), localFile).exists();
	}

	// Takes over the service's playlist state (current track and player state) into the freshly loaded playlist
	private void syncPlaylistWithService(Playlist freshPlaylist) {
		if ((audioService != null) && (freshPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// A service playlist with a different id leaves both the fresh playlist and the
				// service unchanged. Otherwise the track is the service's current index when that
				// slot holds the service's current item; if not, the fresh list is searched by
				// item and then by URI.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.hasSameId(freshPlaylist)) {
						return;
					}
					int track = servicePlaylist.getCurrentIndex();
					if ((track == -1) || !(AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							track = freshPlaylist.indexOf(currentItem);
							if (track == -1) {
								track = freshPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							track = -1;
						}
					}
					// For example, if the service's item is at index 4 in the fresh list it
					// becomes current, while -1 (not found) leaves the fresh playlist's own index.
					if (freshPlaylist.isValidIndex(track)) {
						freshPlaylist.setCurrentIndex(track);
					}
				}
				// Sync status with player status
				freshPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(freshPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Without a player service, one pass matches each track's downloaded flag with the file on
	 * disk. With one, the same pass also marks the current track PLAYING, STREAMING or PAUSED,
	 * sets stale playing rows to STOPPED, and re-queues QUEUED items when the downloader is
	 * enabled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		Audio622062 activity;

		@Override
		protected Boolean doInBackground(final Void... params) {
			boolean dataChanged = false;
			final Playlist taskPlaylist = activity.playlist;
			if ((taskPlaylist == null) || (activity.audioCacheService == null)) {
				return dataChanged;
			}

			int count;
			final boolean cacheEnabled = CacheSettings.isCacheEnabled();
			final boolean autoCacheEnabled = CacheSettings.isDownloaderEnabled();

			final AudioService playerService = activity.audioService;
			if (playerService == null) {
				count = taskPlaylist.size();
				for (int i = 0; (i < count) && !isCancelled(); i++) {
					AudioItem item = taskPlaylist.getItem(i);
					if (item == null) {
						continue;
					}
					String url = item.uri;
					CacheItem ci;
					if (activity.audioCacheService.containsItem(url)) {
						ci =  activity.audioCacheService.getCacheItem(url);
						// Downloaded but the file is missing, or caching is off, means incomplete.
						// State DOWNLOADED without the flag is made complete when the file exists,
						// and otherwise reset to NONE.
						if (ci.downloaded) {
							boolean localReady = cacheEnabled && activity.isCachedFileAvailable(ci.fileName);
							if (!localReady) {
								activity.audioCacheService.setCompleted(url, false);
								dataChanged = true;
							}
						} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
							boolean localReady = cacheEnabled && activity.isCachedFileAvailable(ci.fileName);
							if (localReady) {
								activity.audioCacheService.setCompleted(url, true);
							} else {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
							dataChanged = true;
						}
					}
				}
				return dataChanged;
			}

			boolean play = taskPlaylist.hasSameId(playerService.getPlaylist());
			// When the service plays another playlist, an empty item is compared, so no row counts
			// as current.
			AudioItem previousItem = play ? playerService.getCurrentItem() : AudioItem.empty();

			count = taskPlaylist.size();
			for (int i = 0; (i < count) && !isCancelled(); i++) {
				AudioItem item = taskPlaylist.getItem(i);
				if (item == null) {
					continue;
				}
				String url = item.uri;
				CacheItem ci;
				boolean current = item.isSameTrack(previousItem);
				if (activity.audioCacheService.containsItem(url)) {
					ci = activity.audioCacheService.getCacheItem(url);

					if (ci.downloaded) {
						boolean localReady = cacheEnabled && activity.isCachedFileAvailable(ci.fileName);
						if (!localReady) {
							activity.audioCacheService.setCompleted(url, false);
							dataChanged = true;
						}
					} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
						boolean localReady = cacheEnabled && activity.isCachedFileAvailable(ci.fileName);
						if (localReady) {
							activity.audioCacheService.setCompleted(url, true);
						} else {
							activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
						}
						dataChanged = true;
					}

					CacheItem.CacheState cacheState = ci.state;
					if (autoCacheEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
						if (item.isCacheable() && !(item.trackType.isLiveStream())) {
							activity.audioCacheService.queueDownload(item.uri);
						}
					} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
						// PLAYING or STREAMING rows that are not the service's current track here
						// are set to STOPPED.
						if (!play || !current) {
							activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
							dataChanged = true;
						}
					}
				}
				if (play && current) {
					boolean playing = playerService.isPlaying();
					if (playing) {
						if (playerService.isStreaming()) {
							activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
						} else {
							activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
						}
						dataChanged = true;
					} else {
						if (playerService.isPaused()) {
							activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							dataChanged = true;
						}
					}
				}
			}
			return dataChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The rows are redrawn only for a task that finished without being cancelled and
			// changed at least one record.
			if (!isCancelled() && result) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Example: title "Song", artist "Band", year "1999", no album gives "Song (Band, 1999)". A
	 * shareable URL is appended after a space, and a non-empty text goes into the listening_to
	 * format string; an empty one is returned as "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				String artist = item.artist;
				if ((artist != null) && (artist.length() > 0)) {
					hasArtist = true;
				}
				String album = item.album;
				if ((album != null) && (album.length() > 0)) {
					hasAlbum = true;
				}
				String year = item.year;
				if ((year != null) && (year.length() > 0)) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";				
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += ", " + year;
							}
						}
					} else {
						if (hasAlbum) {
							title += album;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.isRemote()) {
					String url = item.uri;
					if (title.length() > 0) title += " ";
					title += url;
				}

				nowPlayingText = title;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					nowPlayingText = item.uri;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}
	
	/**
	 * Before Android 6.0 writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * Opens the system screen for writing settings for this package with request code 50.
	 * onActivityResult then continues with the pending type and track, while cancel or negative
	 * clears them.
	 */
	private void requestWriteSettingsPermission(final int type, final int item) {
		pendingPermissionType = type;
		pendingPermissionTrack = item;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch(button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
				}
            });
	}
	
	/**
	 * The permission request code equals the type (1, 2 or 3), which is how
	 * onRequestPermissionsResult picks the ringtone type. When storage access is already granted,
	 * it acts at once and clears the pending values.
	 */
	private void requestActionPermission(int type, int item) {
		pendingPermissionType = type;
		pendingPermissionTrack = item;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Explain why the permission is needed before asking for it again
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio622062.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			switch (type) {
			case 1:
				setRingtone(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(item, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen. If access was given and a request is pending, the
		// storage permission step follows; otherwise the pending values are dropped.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
						requestActionPermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int overrideColor, int textColor) {
		if (overrideColor != -1) {
			toolbarColor = overrideColor;
	
			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (mainLayout != null) {
				mainLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}
	
	/**
	 * With -1 the accent comes from the theme's control colour. The secondary colour for the
	 * inactive indicators is derived from the accent, and equals it when the theme has no toolbar
	 * style.
	 */
	private void applyToolbarColors(int accent) {
		if (accent == -1) {
			int styleId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, styleId));				
			}
		} else {
			accentColor = accent;
		}
		
		secondaryColor = accentColor;
		int styleId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, styleId), accentColor);				
		}

		ImageView mPlay = (ImageView) findViewById(R.id.play);
		if (mPlay != null) {
			mPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		mPlay = (ImageView) findViewById(R.id.pause);
		if (mPlay != null) {
			mPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView mTitleView = (TextView) findViewById(R.id.track_title);
		if (mTitleView != null) {
			mTitleView.setTextColor(accentColor);
		}

		TextView mCurrentTimeText = (TextView) findViewById(R.id.time_current);
		if (mCurrentTimeText != null) {
			mCurrentTimeText.setTextColor(accentColor);
		}

		ImageView mPrev = (ImageView) findViewById(R.id.prev);
		if (mPrev != null) {
			mPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView mNext = (ImageView) findViewById(R.id.next);
		if (mNext != null) {
			mNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView mShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (mShuffle != null) {
			mShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		mShuffle = (ImageView) findViewById(R.id.indicator_repeat);
		if (mShuffle != null) {
			mShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView mTotalTimeText = (TextView) findViewById(R.id.time_total);
		if (mTotalTimeText != null) {
			mTotalTimeText.setTextColor(accentColor);
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent; other modes reset the icon
	 * and use the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton mShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (mShuffle != null) {
			switch (mode) {
			case SHUFFLE:
				mShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				mShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				mShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
	
			default:
				mShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				mShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Shuffles the shown playlist, and shuffles the service's playlist only when it is a different
	 * instance, so one shared list is not shuffled twice. The mode name is stored under
	 * PLAYLIST_MODE.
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
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
				(!(playlist != null) || !servicePlaylist.isSameInstance(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView mRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (mRepeat != null) {
			switch (mode) {
			case ONE_TRACK:
				mRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				mRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				mRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				mRepeat.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
				mRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				mRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				mRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
	
			default:
				mRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				mRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service and the shown playlist, updates the icon, and stores the
	 * mode name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * readRepeatPreference returns the stored mode or OFF whenever the preferences exist, so the
	 * playlist, service and OFF fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode result = readRepeatPreference();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}
	
	/**
	 * Same order as the repeat mode: stored preference, defaulting to SEQUENTIAL, then the
	 * playlist, then the service.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode result = readShufflePreference();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode readRepeatPreference() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}
	
	private Playlist.ShuffleMode readShufflePreference() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the button argument; dismissing by
	 * back or outside tap goes to cancelHandler.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener positiveHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveHandler)
                .setNegativeButton(android.R.string.cancel, positiveHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
	}

	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
	
	/**
	 * A null URL counts as not new; otherwise any URL other than lastBadUrl is new.
	 */
	private boolean isNewUrl(String url) {
		boolean ok = false;
		if (url != null) {
			ok = !(url.equals(lastBadUrl));
		}
		return ok;
	}
	
	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the effective modes, sync it
	 * with the service and redraw. LOADED also saves and restarts the pause blink, while EXPANDED
	 * ends the refresh animation. NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// play is computed before playlist is replaced, so it compares the service's
				// playlist with the previously shown one.
				boolean play = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist originallyRequestedPlaylist = Audio622062_PlaylistManager.getLastPlaylist();
				if (originallyRequestedPlaylist != null) {
					playlist = originallyRequestedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					savePlaylist();
					
					if (play) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;						
					}

					updatePlaybackUi();
					if (audioService != null) {
						if ((isPlayingPlaylist())) {
							if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
								if (blinker != null)
									blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean play = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist originallyRequestedPlaylist = Audio622062_PlaylistManager.getLastPlaylist();
				if (originallyRequestedPlaylist != null) {
					playlist = originallyRequestedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());

					if (play) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;						
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev731714.app796868.Audio622062.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING needs handling here: it ends the refresh animation
					// started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	 * Both ringtone broadcasts are received and nothing is done with them.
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
	 * Bundle keys for the refresh flags, title text and expandable flag saved in
	 * onSaveInstanceState.
	 */
	final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	final static String STATUS_TEXT = "StatusText";
	final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	
	///// DIALOG SUPPORT /////
	View trackInfoView;

	/**
	 * Clears the fetch state at once, then posts to uiHandler to remove the progress dialog, fill
	 * the info fields and show dialog 2.
	 */
	void showTrackInfoDialog(final AudioItem item, final StreamMetadata info) {
		currentTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					// With no metadata, only the item title and description are shown, and the
					// stream section stays empty; a file's metadata gives its tags.
					boolean hasInfo = (info != null) && (info != StreamMetadata.empty());
					if (!hasInfo || !item.trackType.isLiveStream()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle += newline + newline + info.getSongTitle();
						}
						// A non-zero status gives the online string, and 0 gives the offline
						// string.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += newline;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = hasInfo ? info.artist : "";
					trackInfoAlbum = hasInfo ? info.album : "";
					trackInfoYear = hasInfo ? info.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// A live stream that gave no metadata is remembered, so asking about the same
					// URL again shows the dialog without a fetch.
					if (!hasInfo && item.trackType.isLiveStream() && isNewUrl(item.uri)) {
						lastBadUrl = item.uri;
					}
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView tv;
					View heading, line;
					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if ((tv != null)) {
						tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							
							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// text; scrolling earlier would be clamped to the old content
								// height.
								scroller.post(new Runnable() {
									@Override
									public void run() {
										// Restore the previous scroll position
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						if (isNewUrl(item.uri)) {
							pendingItem = item;
							TrackInfoListener app = new TrackInfoListener() {
								@Override
								public void onTrackInfoUpdated(StreamMetadata info) {
									showTrackInfoDialog(item, info);
								}
							};

							ShoutcastInfoTask task = new ShoutcastInfoTask(app);
							currentTask = task;
							String [] params = new String[1];
							params[0] = item.uri;
							task.execute(params);
							return;
						}
						showTrackInfoDialog(item, StreamMetadata.empty());
						return;
					}
					pendingItem = item;
					TrackInfoListener app = new TrackInfoListener() {
						@Override
						public void onTrackInfoUpdated(StreamMetadata info) {
							showTrackInfoDialog(item, info);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(app);
						currentTask = task;
			            try {
				            String fileName = item.uri;
				            String folderName = playlist != null ? playlist.folder : null;
				            // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a
				            // null or empty folder leaves the uri unchanged.
				            if (folderName != null && "".equals(folderName) == false) {
				            	fileName = folderName + "/" + fileName;
				            }
							final AssetFileDescriptor[] params = new AssetFileDescriptor[1];
							params[0] = getAssets().openFd(fileName);
							task.execute(params);
							return;
			            } catch (IOException e) {
			            	// If the asset cannot be opened, the info dialog is shown with empty
			            	// metadata instead of leaving the progress dialog up.
			            	e.printStackTrace();
			            	currentTask = null;
			            	pendingItem = null;
		            		if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfoDialog(item, StreamMetadata.empty());
									}
								});
		            		}
		            		return;
			            }
					}

					StreamInfoTask task = new StreamInfoTask(app);
					currentTask = task;
					String [] params = new String[1];
					params[0] = item.uri;
					task.execute(params);
					return;
				}
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
		}
	}
}
