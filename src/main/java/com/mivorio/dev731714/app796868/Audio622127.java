/*
 * Shows a playlist of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls that drive AudioService by start intents and read its state from the bound service and
 * its local broadcasts. onStart binds AudioService and AudioCacheService and registers four local
 * receivers, and onStop undoes each of them. The playlist comes straight from resource arrays or,
 * when expandable, from Audio622127_PlaylistManager, whose broadcasts replace the playlist field,
 * hand it to the service and rebuild the list. Row menus set tracks as phone sounds, share them,
 * show track info or manage cache downloads, and CacheSyncTask reconciles cache records with disk
 * files and playback.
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
import android.content.res.Resources;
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

public class Audio622127 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it with the argument
	 * "material" to decide whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Lowercasing "Audio" and appending "_event" gives "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Passed to StationNames.getName to name the track in share text when describeTrack yields an
	 * empty string.
	 */
	int unknownTrackRes = -1;
	/**
	 * serviceBound is true only from onServiceConnected until onServiceDisconnected or onStop.
	 * bindRequested marks a bindService call already made, so onStart and playTrack do not bind a
	 * second time, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	/**
	 * A set-sound request kept across the write-settings screen or the storage permission prompt:
	 * the type (1 ringtone, 2 notification, 3 alarm) and the playlist position. -1 means no
	 * request; each outcome resets both to -1.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private int toolbarColor;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistLoadTask cacheClient;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * refreshSpinning records that the refresh animation was asked for before the menu item
	 * existed; onCreateOptionsMenu starts it once refreshMenuItem is found. needRefresh decides
	 * whether the refresh action stays in the menu and is set when the playlist is expandable.
	 */
	private boolean refreshSpinning;
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	private int lastRotation = -1;
	/**
	 * Flipped by blinkTimer on each tick to flash the current-time label while playback is paused.
	 */
	private boolean titleBlinkOn = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	private Playlist playlist;
	/**
	 * Set when the activity hands over a retained instance for a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Both request playback once a playlist and the service are available. Whichever of
	 * onServiceConnected or refreshList first sees both consumes them; autoPlayTrack (a track
	 * index from the launching intent, -1 for none) wins over playFirstOnConnect, and both are
	 * then cleared.
	 */
	private boolean playFirstOnConnect;
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	private int accentColor = 0xDFFFFFFF;
	private int iconColor = 0xDFFFFFFF;
	/**
	 * Content of the track info dialog (id 2). onSaveInstanceState writes these and onCreate reads
	 * them back, so a recreated screen can reshow the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Stream URI whose metadata fetch last failed or came back empty. volatile makes a write by
	 * StreamInfoCallback visible to any thread that reads it later.
	 */
	volatile String lastFailedUrl;
	/**
	 * Track whose info is being fetched for the progress dialog (id 3). It is saved as a
	 * Parcelable, and a restored non-null value makes onCreate treat the info flow as active.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;

	/**
	 * True only for a non-null URI that differs from lastFailedUrl. Example: lastFailedUrl "u" and
	 * url "u" give false, so onPrepareDialog skips the metadata fetch for that stream and shows
	 * empty metadata at once; a null url also gives false.
	 */
	private boolean isNewFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	private AudioService audioService;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Receives the AudioService binding. It stores the service, redraws the controls, reconciles
	 * the service's playlist with this screen's playlist and then applies any pending auto-play.
	 */
	private final ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused session of this playlist gets the blinking time label right away, as
			// otherwise only a Paused state broadcast starts it.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist pl = audioService.getPlaylist();
				// A service with no playlist or an empty one is given this screen's list, so later
				// play intents carrying a track index refer to these rows.
				if (pl == null || pl.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				} else {
					// When the service already holds a playlist with the same id, the screen
					// adopts the service's instance, so the rows show the service's current index
					// and state instead of a separate copy.
					if (playlist.hasSameId(pl)) {
						playlist = pl;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(pl);
						}
					}
				}
				// Auto-play may interrupt only a stopped service or one paused on another
				// playlist. Example: service paused on this same playlist gives false, so the
				// user's paused track is left alone.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					if (canAutoPlay) {
						playTrack(0);
					}
					playFirstOnConnect = false;
				}
			}
			// The icons are redrawn here because getShuffleMode and getRepeatMode can fall back to
			// the service once it is bound.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService binding, points it at its cache files, gives the list adapter
	 * access to the cache state and starts a cache reconciliation pass.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected first, and this screen's own cache file is then
			// merged into it.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio622127_cache.dat");
			// The rows show the tracks' cache state.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// With the reference cleared, the cache actions in onContextItemSelected fall back to
			// starting AudioCacheService with intents instead of calling it directly.
			cacheService = null;
			cacheClient = null;
		}
	};

	/**
	 * Sends a LOAD request to Audio622127_PlaylistManager for this screen's JSON file; the value
	 * goes out as the max-age extra. Callers pass 0 or 60 * 60 * 24 * 1000 = 86,400,000 ms. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading to
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(final long minimumAge) {
		final Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.action.LOAD", null, this, Audio622127_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622127_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAge);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is shown as a toolbar icon when showShareMenu is set and removed from
		// the menu otherwise.
		if (showShareMenu) {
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
		// Reset on every inflation so an item from an earlier menu is not used; it is set again
		// only when the refresh action is kept, and a spin requested earlier starts now.
		refreshMenuItem = null;
		if (needRefresh) {
			final MenuItem item = menu.findItem(R.id.refresh);
			refreshMenuItem = item;
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// handled stays false for unknown ids and for the repeat items when there is no playlist,
		// so those go to super. The shuffle items set the mode but leave handled false, so super
		// also receives them.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			// The share text prefers the service's now-playing text when the service is prepared
			// and the text is not the no_track placeholder, then appends the URI of a remote
			// current item after a space. Without a prepared service it describes the playlist's
			// current item; an empty result falls back to the unknown station name.
			String message = "";
			if (audioService != null && audioService.isPrepared()) {
				final String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				final AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, StationNames.getName(this, unknownTrackRes));
			}
			final Intent shareintent = new Intent(android.content.Intent.ACTION_SEND);
			shareintent.setType("text/plain");
			shareintent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			startActivity(shareintent);
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first, then the playlist is expanded again from
			// resources, which also starts the refresh animation.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// When the info dialog is open, its live scroll offset is read into trackInfoScrollY
		// before saving, so the restored dialog opens at the same place.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		// The refresh and expandability flags are saved so a recreated screen, which may skip
		// starting a new load while the manager is busy, keeps the menu and spinner consistent.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being retained across a configuration change; onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final MenuItem item;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
			if (repeatModeMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = repeatModeMenu.findItem(resId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622127_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the checker shared by all instances of this screen.
		return (Audio622127.parentChecker.check(this, "material"));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Order: inflate the controls stub, wire the buttons, set up the list, restore saved
		// state, read the launch extras, obtain the playlist, then set up ads, record rotation and
		// apply colors.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622127_activity_title);
		final ViewStub contentControls = (ViewStub) findViewById(R.id.music_controls);
		if (contentControls != null) {
			contentControls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id from its own layout instead of
			// giving it a new one.
			contentControls.setInflatedId(View.NO_ID);
			final View cv = contentControls.inflate();
			if (cv == null) {
				contentControls.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields; updatePlayPauseButtons looks them up
		// again if they are still null.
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean showingInfo = false;
		if (savedInstanceState != null) {
			// showingInfo is true when the info dialog was open or a fetch was pending, which
			// makes the expandable branch below ask for a playlist with max age 0.
			showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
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
				// The restored status text is shown before the service connects, so the title does
				// not flash empty after recreation.
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		boolean stoppedFromNotification = false;
		if (intent != null) {
			// An AutoPlayTrack extra picks the track to start once playback is possible; -1 means
			// none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			stoppedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh launch that did not come from the notification plays the first track.
		// Example: after a rotation savedInstanceState is non-null, so the flag is false.
		playFirstOnConnect = savedInstanceState == null && !stoppedFromNotification;
		// see if we need to load the playlist and expand it
		if (!Audio622127_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622127_track_types, R.array.Audio622127_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The max age is 0 when the info dialog is involved and 86,400,000 ms (one day)
				// otherwise.
				long maximumAge = (showingTrackInfo || showingInfo ? 0 : 60 * 60 * 24 * 1000);
				startPlaylistLoad(maximumAge);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the stored modes and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.templateName = "Audio622127/playlist_115";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio622127_track_files, R.array.Audio622127_track_titles, R.array.Audio622127_track_descriptions, R.array.Audio622127_track_types);
				resourceExpander.source = Playlist.Source.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// On a fresh launch the expandability flag is computed here; after recreation it came
			// from the bundle.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio622127_track_types, R.array.Audio622127_track_files);
			}
			if (Audio622127_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors derive the accent color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A named preference file for the modes, separate from the activity-private preferences that
	 * hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Returns the stored name, or OFF when nothing is stored. RepeatMode.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
	}
	/**
	 * Same as loadRepeatMode, with SEQUENTIAL as the default under the key PLAYLIST_MODE.
	 */
	private ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
	}
	/**
	 * Because loadRepeatMode falls back to OFF when nothing is stored, the playlist and service
	 * are consulted only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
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
	/**
	 * Same fallback chain as getRepeatMode, ending in SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShuffleMode();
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
	 * Scrolls to the index saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row; -1, which the layout manager returns when no row is
	 * fully visible, is stored as 0. The player state and current track are written too, and
	 * commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * SHUFFLE only tints the current drawable with the accent color; SEQUENTIAL and any other mode
	 * reset the drawable and use the inactive icon color.
	 */
	private void updateShuffleIcon(final ShuffleMode mode) {
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			Resources res = getResources();
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Sets the mode on this screen's playlist and on the service's playlist. The service's list is
	 * shuffled only when it is not the same instance as this screen's, so one list is not shuffled
	 * twice. The mode is then stored under PLAYLIST_MODE, and a toast is shown only for a
	 * non-empty message; menu items pass null.
	 */
	private void setShuffleMode(final ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !pl.isSameInstance(playlist)) {
					pl.shuffle();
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes show the repeat drawable in the inactive color, ALL_TRACKS the same
	 * drawable in the accent color, ONE_TRACK the repeat-one drawable in the accent color.
	 */
	private void updateRepeatIcon(final RepeatMode mode) {
		final ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			Resources res = getResources();
			switch (mode) {
			case OFF:
		    	repeatMode.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatMode.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
		    	repeatMode.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
		    	repeatMode.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
				repeatMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
		    	repeatMode.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatMode.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
		    	repeatMode.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatMode.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * Applies the mode to the service and the playlist, redraws the icon, stores the name under
	 * REPEAT_MODE and shows the message when it is non-empty.
	 */
	private void setRepeatMode(final RepeatMode mode, String message) {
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
		if (message != null && message.length() > 0) {
			String text = message;
			showToast(text);
		}
	}

	/**
	 * The accent color is the argument, or with -1 the control color of the toolbar theme when
	 * that attribute resolves. The icon color starts equal to the accent and becomes the theme's
	 * inactive variant of it when the attribute resolves. Transport buttons and time labels take
	 * the accent; the shuffle and repeat indicators take the icon color until updateShuffleIcon
	 * and updateRepeatIcon tint them by mode.
	 */
	private void applyThemeColors(final int foregroundColor) {
		if (foregroundColor == -1) {
			int res = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, res));
			}
		} else {
			accentColor = foregroundColor;
		}
		iconColor = accentColor;
		int res = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
			iconColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, res), accentColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView label = (TextView) findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(accentColor);
		}
		label = (TextView) findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(accentColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		label = (TextView) findViewById(R.id.time_total);
		if (label != null) {
			label.setTextColor(accentColor);
		}
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up afresh on each call, as onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Live controls are shown only when the service holds this screen's playlist;
			// otherwise everything is reset to the no_track state.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// playTrack nulls titleView, so the first refresh after starting a track
					// replaces the title with the service's now-playing text.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String pos = "0:00";
					int position = audioService.getCurrentPosition();
					// A position of -1 shows as progress 0 and "0:00"; the same rule is applied to
					// the duration for the total label.
					if (position != -1) {
						seekBar.setProgress(position);
						pos = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(pos);
					int duration = audioService.getDuration();
					pos = "0:00";
					if (duration != -1) {
						pos = TimeFormatter.format(duration);
					}
					setTotalTimeText(pos);
					// progressUpdater is scheduled 1000 ms out and reschedules itself while the
					// service keeps playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener seeks only on user drags and only while the service plays this
				// playlist, but it updates the time label in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String pos = TimeFormatter.format(progress);
							setCurrentTimeText(pos);
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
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
			}
		}
	}

	/**
	 * With the refresh item present its action view is expanded; otherwise the request is stored
	 * in refreshSpinning for onCreateOptionsMenu to apply.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * hide is true when the service reports playing. The pause button is shown only if that is
	 * true and the service holds this playlist. Example: hide true while another playlist plays
	 * leaves play visible and pause hidden.
	 */
	private void updatePlayPauseButtons(final boolean hide) {
		boolean hideButtons = hide && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hideButtons) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hideButtons) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Compares playlist ids only; it says nothing about whether the service is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		// Request code 50 is the return from the system write-settings screen opened by
		// requestWriteSettings. With the permission granted the saved request is replayed;
		// otherwise it is dropped.
		case 50:
			if (!canWriteSettings()) {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			} else {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					requestSetSound(pendingSoundType, pendingTrackIndex);
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Hands this screen's playlist to the service and starts it at the playlist's current
			// index, or 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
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
			// When the service holds this playlist it moves the track; otherwise only the local
			// current index moves and the rows are redrawn.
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
			// Toggles between the two shuffle modes and reports the new one in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
	}

	/**
	 * The playlist's current index is set even when nothing can be played. Playback starts only if
	 * the adapter returns an item and the service is bound. titleView is nulled so the next
	 * refresh rewrites the title; if the service is not bound yet, it is bound with the same play
	 * intent and onServiceConnected redraws.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		if (pa != null) {
			item = (AudioItem) pa.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

    /**
     * The timer can stop while the label is INVISIBLE, so the label is made visible again
     * explicitly.
     */
    private void resetTitleBlink() {
    	if (blinkTimer != null && currentTimeView != null) {
    		blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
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
		if (showRingtoneOption && hasPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
	 * Before API 23 there is no separate write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no
		// phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Keeps the request, then asks the user. OK opens the system write-settings screen for this
	 * package with request code 50, handled in onActivityResult; cancel or back clears the
	 * request.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingSoundType = type;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		  new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				  switch (which) {
					  case DialogInterface.BUTTON_POSITIVE:
						  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						  intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
						  startActivityForResult(intent, 50);
						  break;
					  case DialogInterface.BUTTON_NEGATIVE:
					  default:
						  pendingSoundType = -1;
						  pendingTrackIndex = -1;
						  break;
				  }
			  }
		  }, new DialogInterface.OnCancelListener() {
			  @Override
			  public void onCancel(DialogInterface dialog) {
				  pendingSoundType = -1;
				  pendingTrackIndex = -1;
			  }
		  }
		);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the sound types, as requestSetSound passes the type as the
		// code. On grant the pending position is set as that sound; the pending request is cleared
		// after every code, including ones handed to super.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener handlePositiveAndNegative, DialogInterface.OnCancelListener handleCancel) {
		// One listener serves both buttons; it tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handlePositiveAndNegative).setNegativeButton(android.R.string.cancel, handlePositiveAndNegative).setOnCancelListener(handleCancel).create().show();
	}

	// type is the request kind: 1 ringtone, 2 notification sound, 3 alarm sound
	private void requestSetSound(final int type, final int position) {
		// The request is stored before the permission check so the permission callback knows which
		// track to use. With storage access already granted, types 1 to 3 map to the
		// RingtoneManager types; any other type does nothing before the request is cleared.
		pendingSoundType = type;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
				  new DialogInterface.OnClickListener() {
					  @Override
					  public void onClick(DialogInterface dialog, int which) {
						  switch (which) {
							  case DialogInterface.BUTTON_POSITIVE:
								  ActivityCompat.requestPermissions(Audio622127.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
								  break;
							  case DialogInterface.BUTTON_NEGATIVE:
							  default:
								  pendingSoundType = -1;
								  pendingTrackIndex = -1;
								  break;
						  }
					  }
				  }, new DialogInterface.OnCancelListener() {
					  @Override
					  public void onCancel(DialogInterface dialog) {
						  pendingSoundType = -1;
						  pendingTrackIndex = -1;
					  }
				  }
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
			case 1:
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	private static boolean isStorageMounted() {
		// Only MEDIA_MOUNTED passes; a read-only mount does not.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Refused with a toast when storage is not mounted, there is no playlist, the index is
	 * invalid, the track is a live stream, or a ringtone is asked for on a device without a phone.
	 * Otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(final int position, final int type) {
		if (isStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for anything but the three RingtoneManager types; the callers in this class pass only
	 * those.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)", then a
	 * space and the URL if the item has one. Without a title only the URL is used. A non-empty
	 * result is wrapped in the listening_to string, and an empty one, as for a null item, is
	 * returned as "".
	 */
	private String describeTrack(AudioItem item) {
		StringBuilder sb = new StringBuilder();
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one of artist, album and year is
				// non-empty, so a bare title gives just "Song".
				if (hasArtist || hasAlbum || hasYear) {
					sb.append(title);
					sb.append(" (");
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ");
							sb.append(album);
						}
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasAlbum) {
						sb.append(album);
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasYear) {
						sb.append(year);
					}
					sb.append(")");
				} else {
					sb.append(title);
				}
				if (item.isRemote()) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					sb.append(item.uri);
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					sb.append(item.uri);
				}
			}
		}
		return sb.length() > 0 ? getString(R.string.listening_to, sb.toString()) : "";
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the row position and the group id the action; entries with item id
		// -1 go to super.
		int index = item.getItemId();
		if (index != -1) {
			index = item.getGroupId();
			Intent intent;
			switch (index) {
				case 1:
					if (showRingtoneOption) {
						// The write-settings permission is obtained first; requestSetSound then
						// checks storage access.
						if (canWriteSettings()) {
							requestSetSound(1, item.getItemId());
						} else {
							requestWriteSettings(1, item.getItemId());
						}
					}
					break;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestSetSound(2, item.getItemId());
						} else {
							requestWriteSettings(2, item.getItemId());
						}
					}
					break;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestSetSound(3, item.getItemId());
						} else {
							requestWriteSettings(3, item.getItemId());
						}
					}
					break;
				case 4:
					if (showShareOption) {
						intent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(item.getItemId());
							if (track != null) {
								String message = describeTrack(track);
								// An item that describeTrack cannot describe is shared with the
								// unknown station name instead.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, StationNames.getName(this, unknownTrackRes));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(item.getItemId());
						if (trackItem != null) {
							// pendingItem is set before showDialog(3), whose onPrepareDialog
							// starts the fetch for it.
							pendingItem = trackItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					index = item.getItemId();
					if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.trackType.isLiveStream()) {
                            // A play intent for this row is wrapped in a PendingIntent and handed
                            // to the cache download, so playback starts once the file is cached.
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), which keeps the play intent and the nested
                            // playlist-load intent from being merged into one by the platform.
                            int requestCode = RequestCodes.next();
							Playlist pl = playlist;
                            String title = cacheItem.title;
                            intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622127_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                            }
							Intent loadIntent = Audio622127_PlaylistManager.buildLoadIntent(this, "Audio622127_playlist.json");
							intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent returnIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (returnIntent != null) {
								if (cacheService != null) {
									cacheService.download(cacheItem.uri, false, true, returnIntent);
								} else {
									// Without a bound cache service the download is requested
									// through a start intent carrying the same autoplay
									// PendingIntent.
									intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", cacheItem.uri);
									intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", returnIntent);
									startService(intent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 15:
					index = item.getItemId();
					playTrack(index);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 12:
					index = item.getItemId();
					// Queues the download without playing; live streams and uncacheable items are
					// skipped.
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(index);
						if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(cacheItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; otherwise nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem cacheItem = playlist.getItem(item.getItemId());
						if (cacheItem != null) {
							cacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;
				case 14:
					index = item.getItemId();
					playTrack(index);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 16:
					index = item.getItemId();
					// Pausing and stopping apply only to the current row of the playlist the
					// service holds.
					if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())) {
						if (playlist.isCurrent(index)) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					index = item.getItemId();
					if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist())) {
						if (playlist.isCurrent(index)) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					index = item.getItemId();
					boolean handled = false;
					// For the playing row the service seeks to 0 and the stored position is reset;
					// for any other row only the stored position in the cache is reset. The rows
					// are redrawn when either happened.
					if (audioService != null && playlist != null) {
						if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getUri(index), 0);
							}
							handled = true;
						} else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(index), 0);
							handled = true;
						}
						if (handled) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Deletes the cached file directly, or through a DELETE start intent when the
					// cache service is not bound.
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(item.getItemId());
						if (cacheItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(cacheItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", cacheItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read on every start so a changed playback preference takes effect without recreating the
		// screen.
		playerType = PodcastPreferences.getPlaybackMode(this);
		// The START action binds the service with player type 0; bindRequested blocks a second
		// bind until onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound with its START action.
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// onStart.
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// all four, so starts and stops stay paired.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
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
		// Redrawn here so the controls match the current service state after returning to the
		// screen.
		refreshPlaybackUi();
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so its callback does not touch this destroyed screen.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's stored status decides: EXPANDED expands again,
		// SAVED reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio622127_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(60 * 60 * 24 * 1000);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so restoreListPosition can scroll back after the next load.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio622127_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding also when only bindRequested is set, since the bindService call already
		// registered the connection.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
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
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// View references are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Gives the manager a playlist built from the template with the current modes, then sends
	 * EXPAND with the resource array ids and the file name and asks it to save afterwards. The
	 * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the
	 * animation started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622127_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.templateName = "Audio622127/playlist_115";
		playlistExpander.source = Playlist.Source.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = getClass().getName();
		Audio622127_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622127_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622127_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622127_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622127_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622127_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter; later calls only swap the playlist into it.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622127);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
		// A fresh cache pass runs because the rows now belong to the new playlist.
		startCacheSync();
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// Same auto-play rules as in onServiceConnected: only a stopped service, or one paused
			// on another playlist, is interrupted, and both requests are cleared whether or not
			// playback started.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstOnConnect = false;
				return;
			}
			if (playFirstOnConnect) {
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				playFirstOnConnect = false;
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// The comparison is against the playlist field, which the callers have already set
				// to the new list. A different service list with another id is left alone; one
				// with the same id has its current track carried over into the new list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the current item is looked up in the new list, first as an
					// item and then by URI, giving -1 when not found or when there is no current
					// item. Only a valid index is applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so the rows of the new list show the service's
				// current state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog aborts the running fetch and removes the
						// dialog, so the next showDialog(3) creates it afresh.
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View view;
		switch (id) {
			case 2:
				// Each detail row (artist, album, year, stream info, description) shows its
				// heading, divider and text only when its string is non-empty and is hidden
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String text;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text = trackInfoTitle;
						} else {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}
					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					view = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeader != null) {
							artistHeader.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeader != null) {
							artistHeader.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					}
					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					view = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeader != null) {
							albumHeader.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeader != null) {
							albumHeader.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					}
					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					view = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeader != null) {
							yearHeader.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeader != null) {
							yearHeader.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					}
					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					view = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					}
					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					view = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView sv = scrollView;
								// The scroll offset is applied in a posted runnable, after the
								// dialog's content has been laid out.
								sv.post(new Runnable() {
									@Override
									public final void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				AudioItem item = pendingItem;
				if (item != null) {
					// Live streams use ShoutcastInfoTask unless the URI failed last time; bundled
					// assets use AssetInfoTask on an opened file descriptor; other tracks use
					// StreamInfoTask. Each result reaches showTrackInfo through a callback.
					boolean isLive = item.trackType.isLiveStream();
					if (isLive) {
						if (isNewFailedUrl(item.uri)) {
							pendingItem = item;
							final StreamInfoCallback callback = new StreamInfoCallback(this, item);
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							currentTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingItem = item;
						final TrackInfoCallback callback = new TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							currentTask = assetTask;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty folder is prefixed to the asset path. Example:
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								assetTask.execute(getAssets().openFd(url));
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								// The error is posted rather than handled inline, so removing the
								// progress dialog happens after onPrepareDialog returns.
								if (handler != null) {
									handler.post(new AssetErrorRunnable(Audio622127.this, item));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							currentTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// Without a pending item the progress dialog is removed in a posted runnable.
					handler.post(new NoTrackRunnable(this));
				}
				break;
		}
	}

	static class TrackInfoCallback implements TrackInfoListener {
		private final AudioItem track;
		private final Audio622127 owner;
		TrackInfoCallback(final Audio622127 owner, final AudioItem track) {
			this.owner = owner;
			this.track = track;
		}
		@Override
		public void onTrackInfoUpdated(final StreamMetadata info) {
			owner.showTrackInfo(track, info);
		}
	}

	/**
	 * A null result counts as failure. After the dialog is shown, a failure or the empty metadata
	 * object records the stream URI in lastFailedUrl, so the next request for the same stream
	 * skips the fetch.
	 */
	static class StreamInfoCallback implements TrackInfoListener {
		private final AudioItem track;
		private final Audio622127 owner;
		StreamInfoCallback(final Audio622127 owner, final AudioItem track) {
			this.owner = owner;
			this.track = track;
		}
		@Override
		public void onTrackInfoUpdated(final StreamMetadata info) {
			StreamMetadata info2 = null;
			boolean failed = false;
			if (info != null) {
				info2 = info;
			} else {
				failed = true;
			}
			owner.showTrackInfo(track, info2);
			if (failed || info == StreamMetadata.empty()) {
				owner.lastFailedUrl = track.uri;
			}
		}
	}

	/**
	 * Posted when an asset cannot be opened; a null info shows the dialog with the item's own
	 * title and description only.
	 */
	static class AssetErrorRunnable implements Runnable {
		private final Audio622127 owner;
		private final AudioItem track;
		AssetErrorRunnable(final Audio622127 owner, final AudioItem track) {
			this.owner = owner;
			this.track = track;
		}
		@Override
		public void run() {
			owner.showTrackInfo(track, null);
		}
	}

	static class NoTrackRunnable implements Runnable {
		private final Audio622127 owner;
		NoTrackRunnable(final Audio622127 owner) {
			this.owner = owner;
		}
		@Override
		public void run() {
			owner.removeDialog(3);
		}
	}

	void showTrackInfo(final AudioItem track, final StreamMetadata info) {
		// The task state is cleared at once, while the dialog work runs through the handler
		// created with the activity.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String info_text, title_text = null;
					removeDialog(3);
					// Without metadata only the item's title and description are shown. With a live
					// stream's metadata the fetched title goes under the item title after a blank
					// line, e.g. "Radio" + newline + newline + "Now Song".
					if (info == null || info == StreamMetadata.empty() || !track.trackType.isLiveStream()) {
						info_text = "";
						trackInfoTitle = track.title;
					} else {
						String newline = System.getProperty("line.separator");
						String fetched_title = info.getSongTitle();
						if (fetched_title.length() > 0) {
							title_text = track.title + newline + newline + fetched_title;
						} else {
							title_text = track.title;
						}
						trackInfoTitle = title_text;
						// One line each: offline when info.status is 0 and online otherwise,
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate.
						info_text = getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = info_text;
					// Artist, album and year come from a file's tags; without metadata they are
					// blanked.
					boolean hasInfo = info != null && info != StreamMetadata.empty();
					trackInfoArtist = hasInfo ? info.artist : "";
					trackInfoAlbum = hasInfo ? info.album : "";
					trackInfoYear = hasInfo ? info.year : "";
					trackInfoDescription = track.description;
					// Reset so the new dialog opens at the top rather than at an earlier dialog's
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewFailedUrl(track.uri);
				}
			});
		}
	}

	/**
	 * Runs off the main thread over the rows of the owner's playlist, correcting cache records
	 * against the files on disk and, with the service bound, against the playing track. It returns
	 * whether any record changed, and onPostExecute redraws the rows only for a true result.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio622127 owner;

		@Override
		protected final Object doInBackground(final Object... params) {
			boolean changed = false;
			final Playlist currentPlaylist = owner.playlist;
			if (currentPlaylist != null && owner.cacheService != null) {
				final boolean keepFiles = CacheSettings.isCacheEnabled();
				final boolean autoCache = CacheSettings.isDownloaderEnabled();
				final AudioService playerService = owner.audioService;
				if (playerService != null) {
					boolean isPlaylistPlaying = currentPlaylist.hasSameId(playerService.getPlaylist());
					// When another playlist plays, currentItem is AudioItem.empty(), and
					// isPlaylistPlaying being false keeps the current-row updates below from
					// running.
					final AudioItem currentItem = isPlaylistPlaying ? playerService.getCurrentItem() : AudioItem.empty();
					for (int count = currentPlaylist.size(), index = 0; index < count && !isCancelled(); index++) {
						AudioItem item2 = currentPlaylist.getItem(index);
						if (item2 != null) {
							String uri = item2.uri;
							boolean currentTrack = item2.isSameTrack(currentItem);
							if (owner.cacheService.containsItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									// With caching disabled fileExists stays false, so a
									// downloaded record is cleared even when its file is still on
									// disk.
									if (keepFiles && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName);
										if (file.exists()) {
											fileExists = true;
										}
									}
									if (!fileExists) {
										owner.cacheService.setCompleted(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (keepFiles && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName);
										if (file.exists()) {
											fileExists = true;
										}
									}
									if (fileExists) {
										owner.cacheService.setCompleted(uri, true);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cachedState = cacheItem.state;
								// With the downloader enabled, queued cacheable non-live items are
								// queued again; a PLAYING or STREAMING record on any row that is
								// not the playing one becomes STOPPED.
								if (autoCache && cachedState == CacheItem.CacheState.QUEUED) {
									if (item2.isCacheable() && !item2.trackType.isLiveStream()) {
										owner.cacheService.queueDownload(item2.uri);
									}
								} else if (cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem.CacheState.STREAMING) {
									if (!isPlaylistPlaying || !currentTrack) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The playing row gets STREAMING or PLAYING while the service plays,
							// or PAUSED while it is paused; a stopped service changes nothing
							// here.
							if (isPlaylistPlaying && currentTrack) {
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (playerService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service only the file checks run; rows needing no change
					// continue before changed is set.
					for (int count = currentPlaylist.size(), index = 0; index < count && !isCancelled(); index++) {
						AudioItem item2 = currentPlaylist.getItem(index);
						if (item2 == null) {
							continue;
						}
						String uri = item2.uri;
						if (owner.cacheService.containsItem(uri)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								boolean fileExists = false;
								if (keepFiles && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName);
									if (file.exists()) {
										fileExists = true;
									}
								}
								if (!fileExists) {
									owner.cacheService.setCompleted(uri, false);
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (keepFiles && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName);
									if (file.exists()) {
										fileExists = true;
									}
								}
								if (fileExists) {
									owner.cacheService.setCompleted(uri, true);
								} else {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							changed = true;
						}
					}
				}
			}
			return (changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The result is the Boolean autoboxed from doInBackground.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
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

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, as it is saved in the bundle and
	 * compared against the no_track placeholder.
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

    private Toast toast = null;

	/**
	 * Each tick applies titleBlinkOn and then flips it. Starting from false, the first tick hides
	 * the label and the second shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	private final Handler handler = new Handler();

    /**
     * Broadcasts are ignored unless the service holds this screen's playlist. Stopped resets
     * position and buttons and blanks a real title, Preparing shows the now-playing text, Playing
     * runs a full refresh, which restarts progressUpdater, and Paused starts the blink; the rows
     * are redrawn after every state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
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
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
                        break;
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
						if (blinkTimer != null) {
							blinkTimer.start();
						}
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String pos = TimeFormatter.format(position);
					setCurrentTimeText(pos);
				}
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; while the service is stopped, a real
				// title already on screen is blanked instead of replaced.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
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

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// owner is set before execute because doInBackground reads the playlist and services
		// through it.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Started by refreshPlaybackUi, it updates the bar and label once a second and stops
	 * rescheduling when the service is no longer playing. A position of -1 sets progress -1 and
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String pos;
						pos = TimeFormatter.format(position);
						setCurrentTimeText(pos);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service is bound
				// and its playlist is null or shares the id of the old list.
				boolean wasPlaying = audioService != null;
				if (wasPlaying) {
					if (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
						wasPlaying = false;
					}
				}
				// The stored modes are read first and applied to the incoming list, so a loaded
				// file does not override the user's shuffle and repeat choices.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio622127_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is saved back through the manager; the expanded branch below
					// skips this, as expansion was requested with saving afterwards.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt by expanding the resources.
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null;
				if (wasPlaying) {
					if (audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
						wasPlaying = false;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio622127_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not a constant; only ERROR_EXPANDING stops the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
	 * The manager receives the list through its static setter just before the SAVE intent, which
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622127.PlaylistManager.action.SAVE", null, this, Audio622127_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622127_playlist.json");
		Audio622127_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
