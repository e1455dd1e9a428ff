/*
 * Runs an audio player screen. It builds or loads a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, next and previous requests to AudioService as
 * intents, while it reads position and state straight from the bound service. onStart binds
 * AudioService and AudioCacheService and registers local receivers for player state, ringtone
 * results, playlist manager results and cache changes, and onStop undoes each of these. The
 * playlist comes either straight from resource arrays or, when it is expandable, from
 * Audio622379_PlaylistManager, whose LOAD and EXPAND results arrive as broadcasts that replace the
 * playlist field and hand it to the service. Shuffle and repeat modes are kept in shared
 * preferences, and row context menus fetch track info, share tracks or set them as system sounds
 * once permissions are granted.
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
 * Audio player activity. Shows the playlist, controls playback through the
 * AudioService, keeps the playlist file up to date through the playlist manager
 * and handles the context menu options for ringtones, sharing and track info.
 */
public class Audio622379 extends MivorioActivity implements
View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Resource id given to StationNames.getName to build share text when neither the service nor
	 * the selected item gives a description.
	 */
	int sourceResId = -1;
	
	/**
	 * Last text passed to setTrackTitleText, even when no view was found. It is saved across
	 * recreation, and other code compares it with the no_track string to decide whether a real
	 * title is showing.
	 */
	private String statusText;
	
	/**
	 * Context group and playlist index of a ringtone, notification or alarm request that is
	 * waiting for the write-settings or storage permission, with -1 meaning none. pendingType is
	 * also used as the runtime permission request code, so onRequestPermissionsResult can tell
	 * which sound type was asked for.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;
	
	private LocalBroadcastManager localBroadcast;
	
	/**
	 * Playlist shown in the list. When the bound service already holds a playlist with the same
	 * id, this field is replaced by the service's instance, so both sides share the same current
	 * index and shuffle order.
	 */
	private Playlist playlist;
	
	private AudioService audioService;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch, or -1. Whichever of
	 * onServiceConnected and refreshList first runs with both a playlist and a service consumes it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	private int toolbarColor;
	
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	static private boolean enabledFlag = true;
	/**
	 * Shared by every instance and used by isParentReachable.
	 */
	static private MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
	
	
	private AudioServiceReceiver audioReceiver;
	
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoadTask playbackHandle;
	/**
	 * The running CacheSyncTask. startCacheSync cancels it before starting another, and onStop
	 * cancels it.
	 */
	private CacheSyncTask infoTask;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	
	private SeekBar seekBar;
	
	/**
	 * Visibility that the next blink tick gives the current time view; each tick flips it.
	 */
	private boolean timeBlinkVisible = false;
	
	/**
	 * Created with the activity on the main thread. Track info callbacks post their dialog work
	 * here, so the dialogs are changed on that thread.
	 */
	private final Handler handler = new Handler();
	
	
	private View trackInfoView; // Content view of the track info dialog
	int trackInfoScrollY; // Scroll position of the track info dialog
	String trackInfoTitle; // Title of the track shown in the track info dialog
	String trackInfoAlbum; // Album of the track shown in the track info dialog
	String trackInfoArtist; // Artist of the track shown in the track info dialog
	String trackInfoYear; // Release year of the track shown in the track info dialog
	String trackInfoShoutcast; // Live stream information of the track shown in the track info dialog
	String trackInfoDescription;  // Description of the track shown in the track info dialog
	AudioItem pendingItem; // Item whose track info is being fetched
	TrackInfoTask infoTaskRef; // Task fetching the track info
	/**
	 * Uri of the last live stream whose metadata fetch came back empty. isNewHtml compares against
	 * it, so asking again for that stream shows empty info at once instead of fetching. It is kept
	 * across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the playlist has to go through the playlist manager instead of being built
	 * straight from resources. It decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from the notification. It makes the first track
	 * play once a playlist and an idle service are both present.
	 */
	private boolean autoPlayPending;
	
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;
	
	/**
	 * Set while a configuration change retains state, and cleared in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * refreshItem is the menu's refresh action, or null when it was removed. refreshSpinning
	 * records a spinner request made before the item existed, and needRefresh decides whether the
	 * menu keeps the refresh action at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean needRefresh;
	
	/**
	 * True while the track info dialog should be shown. It is saved so the dialog's contents can
	 * be filled in again after recreation.
	 */
	boolean showingTrackInfo;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service. get() can return null, so later steps
			// check audioService before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused track from this playlist makes the elapsed time blink at once, the same way
			// a Paused broadcast would.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					// Same id means the service is already playing this list, so the activity
					// takes over the service's instance and the adapter is pointed at it. The row
					// highlights and the current index then follow playback.
					if(playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, is handed this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				// The service counts as free when it is stopped, or paused on a different
				// playlist, so a paused track of this playlist is never interrupted. Example: the
				// service is paused on this playlist and autoPlayTrack is 3, so nothing plays, but
				// autoPlayTrack still drops to -1.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				// An explicit AutoPlayTrack index wins over the first-track default. Both flags
				// are cleared even when nothing plays, so a later reconnect does not start
				// playback again.
				if(autoPlayTrack >= 0) {
					if(canAutoPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					if(canAutoPlay)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// getShuffleMode and getRepeatMode can fall back to the service, so the icons are
			// refreshed once it is connected.
			updateModeIndicators();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference, and onDestroy clears it.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// selectFile runs before loadAndMerge. The cache is synced once here and again when
			// the cache service sends its LOADED broadcast.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio622379_cache.dat");

			// the rows show the tracks' cache state
			if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
			}
			startCacheSync();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing cacheService makes CacheSyncTask skip its work and leaves the download menu
			// actions to start AudioCacheService with intents.
			cacheService = null;
			playbackHandle = null;
		}
	};
	
	// Toggles the current time view while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The flag starts false, so the first tick after start hides the view and the second
			// shows it again. stopTimeBlink forces the view back to visible.
			if(currentTimeView != null) {
				if(timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service once a second while a track plays. It posts itself again only while
	 * isPlaying() is true, so a pause or stop ends the loop. refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none. The bar is given -1, which
					// SeekBar clamps to its minimum, and the text shows 0:00.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.localBroadcast = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio622379_activity_title);
		
		// Inflate the control panel
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control panel is inflated from a ViewStub. With the inflated id set to NO_ID, the
		// inflated root keeps the id from its own layout.
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View trayView = stub.inflate();
			if(trayView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Set up buttons
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		
		ImageButton temp;
		temp = (ImageButton) findViewById(R.id.prev);
		if(temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.next);
		if(temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.indicator_repeat);
		if(temp != null) {
			temp.setOnClickListener(this);
		}
		
		// Set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The row count changes the adapter's contents, not the RecyclerView's size, so the view
		// can skip relayout on item changes.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// True when the info dialog was showing or a fetch was running before recreation. In that
		// case refreshPlaylistFile is called with a maximum age of 0 instead of one day (24 × 3600
		// × 1000 = 86,400,000 ms).
		boolean trackInfoPending = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// Managed dialogs are restored after onCreate, and that runs onPrepareDialog again.
			// Restoring pendingItem here lets a restored progress dialog start its fetch again.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) trackInfoPending = true; // Not displaying, but need to know that we need to do it
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			
			
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitleText(statusText);
			}
			
			
			// A spinner that was running before recreation is started again by onCreateOptionsMenu
			// once the refresh item exists.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean fromNotification = false;
		Intent i = getIntent();
		if(i != null) {
			// The extra is read only on a fresh start, so a rotation does not play the track
			// again.
			autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = i.getBooleanExtra("fromNotification", false);
		}
		
		// A launch from the notification returns to playback that is already running, so it does
		// not request the first track.
		autoPlayPending = ((savedInstanceState == null) && (!fromNotification));
		
		// Unless the playlist manager is already loading or expanding, an expandable playlist is
		// loaded through the playlist manager. Otherwise it is built directly from the resource
		// arrays and shown at once.
		if(!Audio622379_PlaylistManager.isBusyLoading(this)) {
			// If we don't have a playlist file, check to see if we need to expand
			// the playlist file.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio622379_track_types,
					R.array.Audio622379_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				// Needing the refresh action makes onCreateOptionsMenu keep the refresh item. The
				// manager answers the LOAD request with a broadcast.
				refreshPlaylistFile(showingTrackInfo || trackInfoPending ? 0 : 24 * 3600 * 1000);
			} else {
				// A playlist that is not expandable is built at once from the four resource
				// arrays, with the saved shuffle and repeat modes, and is shown without waiting
				// for the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.templateName = "Audio622379/playlist_129";
				Playlist.PlaylistExpander builder = expander.fromResources(
						this,
						R.array.Audio622379_track_files,
						R.array.Audio622379_track_titles,
						R.array.Audio622379_track_descriptions,
						R.array.Audio622379_track_types);
				builder.source = Playlist.Source.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// After a recreation, the saved playlistExpandable and needRefresh values are kept;
			// only a fresh start recomputes them.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio622379_track_types,
						R.array.Audio622379_track_files);
				needRefresh = playlistExpandable;
			}
			
			// If Playlist manager is handling another request, start the refresh spinner
			if(Audio622379_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Kept for code that needs the rotation at creation time.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		// Set default colors for toolbars
		applyColorTheme(-1);
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Every key written here matches a read in onCreate. pendingItem is written only while a
		// fetch is running.
		if(pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		// The scroll position is read only while the dialog is showing and its view exists.
		// Otherwise the last stored value is kept.
		if(showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that state is being retained before the base class returns its object.
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
		
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
		// NO_ID (-1) means no swatch color. The panel background is then left alone, but the title
		// color is still applied.
		if(swatchColor != View.NO_ID) {
			toolbarColor = swatchColor;
			
			// Set background for audio player
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColorTheme(titleTextColor);
	}
	
	@Override
 	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu XML resource.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share action is pinned to the action bar with its icon when shareInActionBar is set,
		// and removed from the menu otherwise.
		if(shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only when a refresh is possible. A spinner request saved in
		// refreshSpinning is honored now that the item exists.
		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater,menu,true);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Runs each time the menu opens, so the checked submenu items follow mode changes made
		// with the indicator buttons.
		MenuItem temp = menu.findItem(R.id.shuffle_mode);
		if(temp != null) {
			SubMenu sm = temp.getSubMenu();
			if(sm != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
						temp = sm.findItem(id);
						if(temp != null) {
							temp.setChecked(true);
						}
			}
		}
		
		temp = menu.findItem(R.id.repeat_mode);
		if(temp != null) {
			SubMenu sm = temp.getSubMenu();
			if(sm != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				// The id starts at repeat_mode_off, so a mode outside the three cases checks the
				// Off item.
				switch(mode) {
				case OFF: id = R.id.repeat_mode_off; break;
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				temp = sm.findItem(id);
				if(temp != null) {
					temp.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	// Handle the user's choice.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled = false;
		
		switch (item.getItemId())
		{
		case R.id.refresh:
			// The list position is saved first. The expanded playlist reaches refreshList, and its
			// restoreListPosition then scrolls back to the same row.
			saveListPosition();
			
			handled = true;
			
			// Re-expand and refresh.
			expandPlaylistFile();
			
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
			
		case R.id.goto_current_track:
			// This action always shows the no_current_track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			handled = true;
			
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
			
		case R.id.repeat_mode_off:
			// The repeat items count as handled only when a playlist exists; otherwise the base
			// class gets the item.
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
			String title;
			AudioItem item2;
			
			String s = "";
			// Share text comes from the service when a track is prepared: listening_to with the
			// now-playing title, then a space and the uri for remote items. Example: title "Song"
			// on a remote item gives the formatted "Song" text followed by " " and the uri.
			if((audioService != null) && (audioService.isPrepared())) {
				title = audioService.getNowPlayingText();
				if((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
					s = getString(R.string.listening_to,title);
				}
				
				item2 = audioService.getCurrentItem();
				if((item2 != null) && item2.isRemote()) {
					if(s.length() > 0) {
						s += " ";
					}
					s += item2.uri;
				}
			} else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				item2 = playlist.getCurrentItem();
				s = describeItem(item2);
			}
			
			// Every other source was empty, so the station name from sourceResId goes through the
			// same listening_to format.
			if(s.length() == 0) {
				title = StationNames.getName(this, sourceResId);
				s = getString(R.string.listening_to,title);
			}
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, s);
			startActivity(sendIntent);
			
			return true;
		}
		
		case R.id.stop:
			if(audioService != null) {
				// Stop goes to the service as a started-service intent using its own stop action,
				// not as a call on the bound service.
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			
			break;
			
		}
		
		// An item this switch did not mark as handled goes to the base class.
		return (handled || super.onOptionsItemSelected(item));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The content view is kept in a field, so onPrepareDialog and onSaveInstanceState can
			// find its text and scroll views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// OK and cancel both clear the flag, so a closed dialog is not refilled after
					// recreation.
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
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and clears pendingItem. The
					// dialog is then removed instead of dismissed, so it is not restored after
					// recreation.
					if(infoTaskRef != null) {
						infoTaskRef.cancel(true);
						infoTaskRef = null;
						
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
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
		
		switch(id) {
		case DIALOG_TRACK_INFO: {
			// Runs on every show. Each section below is shown only when its text is non-empty, and
			// a missing title shows the track_has_no_title string.
			if(showingTrackInfo && (trackInfoView != null)) {
				
				// Display track information
				TextView tv;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(tv != null) {
					String title;
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					tv.setText(title);
				}
				
				View heading;
				View divider;
				
				// Artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(divider != null) divider.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(divider != null) divider.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				
				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(divider != null) divider.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(divider != null) divider.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				
				// Release year
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(divider != null) divider.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(divider != null) divider.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				
				// Live stream info
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(divider != null) divider.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(divider != null) divider.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				
				
				// Track description
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(divider != null) divider.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						// The scroll is posted because the view has no layout yet during prepare.
						// trackInfoScrollY is 0 for a new fetch and the saved value after
						// recreation; the scroll is made only when a description is shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView !=null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(divider != null) divider.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
				
			}
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			// This runs on every show of the progress dialog, including one restored after
			// recreation, so the fetch starts again from pendingItem.
			final AudioItem itemCopy = pendingItem;
			if(itemCopy != null) {
				// Live streams fetch server metadata with ShoutcastInfoTask, unless their uri is
				// the last one that came back empty; then empty metadata is shown at once.
				if(itemCopy.trackType.isLiveStream()) {
					if(isNewHtml(itemCopy.uri)) {
						pendingItem = itemCopy;
						TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public void onTrackInfoUpdated(StreamMetadata info) {
								showTrackInfoAsync(itemCopy, info);
							}
						};
						ShoutcastInfoTask refreshTask = new ShoutcastInfoTask(callback);
						infoTaskRef = refreshTask;
						
						String url = itemCopy.uri;
						refreshTask.execute(new String[] { url });
					} else {
						showTrackInfoAsync(itemCopy, StreamMetadata.empty());
					}
				} else {
					pendingItem = itemCopy;
					// Files are read for tags. The listener clears the task and item, then posts
					// the dialog swap, because the callback may not arrive on the main thread.
					TrackInfoListener callback = new TrackInfoListener() {
						// A file's tags give its title, album, artist and year.
						@Override
						public void onTrackInfoUpdated(StreamMetadata info) {
							onTrackInfo(info.title, info.album, info.artist, info.year);
						}

						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							infoTaskRef = null;
							pendingItem = null;
							if(handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									// An empty or missing tag title falls back to the playlist
									// item's title. The description always comes from the item,
									// and the stream section is blanked.
									trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : itemCopy.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = itemCopy.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					if(itemCopy.isAsset()) {
						// Read the track info from the asset file in the background
						final AssetInfoTask refreshTask = new AssetInfoTask(callback);
						infoTaskRef = refreshTask;
						
						try {
							String uri = itemCopy.uri;
							String extendedUri = uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder is put before the asset name. Example:
							// folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
							// "" folder opens "a.mp3".
							if(!((folder == null) || ("".equals(folder)))) {
								extendedUri = folder + "/" + extendedUri;
							}
							AssetFileDescriptor afd = getAssets().openFd(extendedUri);
							refreshTask.execute(new AssetFileDescriptor[]{afd});
							
						} catch(IOException e) {
							e.printStackTrace();
							
							// An asset that cannot be opened ends the fetch. The progress dialog
							// is removed in a posted step that runs after the current show.
							infoTaskRef = null;
							pendingItem = null;
							
							if(handler != null) handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						
					} else {
						StreamInfoTask refreshTask = new StreamInfoTask(callback);
						infoTaskRef = refreshTask;
						
						String url = itemCopy.uri;
						refreshTask.execute(new String[] { url });
					}
				}
			} else {
				if(handler != null) handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;
		}
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The list position, player state and current track index are saved every time the screen
		// is paused.
		saveListPosition();
		
		retainingConfig = false;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// After returning from the background, an expandable playlist is expanded again when the
		// manager's status is EXPANDED. When the status is SAVED, the file is reloaded if it is
		// older than one day.
		if(playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio622379_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylistFile();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				refreshPlaylistFile(86400000L);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlaybackMode(this);
		// The start action and PLAYER_TYPE 0 go with the binding intent. The connection callback
		// then finishes setting up the playlist and auto-play.
		if(!(serviceBound || serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver field is null only after onStop or on first start, so a receiver is
		// registered once per start.
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
			
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// bind to the cache service
		if (!cacheBound) {
			// cacheBound takes the result of bindService, so a failed bind leaves it false and the
			// next onStart tries again.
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
			localBroadcast.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
		// The controls are drawn from whatever service state is known now, before any connection
		// arrives.
		refreshPlaybackUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if(playlistExpandable) {
			// Don't save while the playlist manager is busy
			if(!Audio622379_PlaylistManager.isBusySaving(this)) {
				savePlaylistFile();
			}
		}
		
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		// A binding that has not connected yet is still unbound, because bindService was already
		// called.
		if(serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// The views are looked up again after the next start instead of reusing cached references.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshSpinner();
	}
	
	@Override
	public void onDestroy() {
		// A track info fetch still running is cancelled and its item dropped before the activity
		// is destroyed. The blinker is stopped so it no longer touches the time view.
		if(infoTaskRef != null) {
			infoTaskRef.cancel(true);
			infoTaskRef = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		timeBlinker.stop();
		super.onDestroy();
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
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The user has returned from the write-settings screen. If the permission is now granted,
		// the remembered request moves on to the storage-permission step; otherwise it is dropped.
		if(requestCode == REQUEST_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingType != -1 && pendingItemIndex != -1) {
					requestStoragePermissionFor(pendingType, pendingItemIndex);
				}
			} else {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Uses the shared helper with the "material" argument.
		return helper.check(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622379_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public void onClick(View view) {
		if(view == null) return;
		
		int id = view.getId();
		// Play hands the activity's playlist to the service and asks for its current index, or 0
		// without a playlist.
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if(id == R.id.prev) {
			// While the service plays this playlist, previous and next go through it. Otherwise
			// only the local current index moves, and the rows are redrawn to show the new
			// selection.
			if(isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle) {
			// Each tap flips between sequential and shuffle and shows a toast with the new state.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(id == R.id.indicator_repeat) {
			// Each tap moves the repeat mode one step along OFF → ONE_TRACK → ALL_TRACKS → OFF,
			// with a toast for the new mode.
			switch(getRepeatMode()) {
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
 	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu stores the playlist index as the item id and the action as the group
		// id.
		int index = item.getItemId();
		if(index == View.NO_ID) return super.onContextItemSelected(item);
		
		switch(item.getGroupId()) {
		case CONTEXT_GROUP_TRACK_INFO: { 
			if(playlist != null) {
				AudioItem track = playlist.getItem(index);
				if(track != null) {
					// Get the track info in the background, then show it
					pendingItem = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		case CONTEXT_GROUP_RINGTONE: {
			if(ringtoneMenuEnabled) {
				// Setting a system sound needs two permissions in order: write settings first,
				// then storage. requestWriteSettingsFor remembers the request until the settings
				// screen returns.
				if(canWriteSettings()) {
					requestStoragePermissionFor(CONTEXT_GROUP_RINGTONE, index);
				} else {
					requestWriteSettingsFor(CONTEXT_GROUP_RINGTONE, index);
				}
			}
			break;
		}
		case CONTEXT_GROUP_NOTIFICATION: {
			if(notificationMenuEnabled) {
				if(canWriteSettings()) {
					requestStoragePermissionFor(CONTEXT_GROUP_NOTIFICATION, index);
				} else {
					requestWriteSettingsFor(CONTEXT_GROUP_NOTIFICATION, index);
				}
			}
			break;
		}
		case CONTEXT_GROUP_ALARM: {
			if(alarmMenuEnabled) {
				if(canWriteSettings()) {
					requestStoragePermissionFor(CONTEXT_GROUP_ALARM, index);
				} else {
					requestWriteSettingsFor(CONTEXT_GROUP_ALARM, index);
				}
			}
			break;
		}
		case CONTEXT_GROUP_SHARE: {
			if(shareMenuEnabled) {
				Intent i = null;
				if(playlist != null) {
					AudioItem audio = playlist.getItem(index);
					if(audio != null) {
						// An item with no title and no uri describes as "", so the station name is
						// used instead.
						String description = describeItem(audio);
						if(description.length() == 0) {
							String title = StationNames.getName(this, sourceResId);
							description = getString(R.string.listening_to,title);
						}
						
						i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						// Report the error
						Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
					}
				} else {
					// Report the error
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
				}
				
				if(i != null) {
					startActivity(i);
				}
			}
			break;
		}
		case CONTEXT_GROUP_DOWNLOAD_AND_PLAY_TRACK: { 
			if(playlist != null) {
				AudioItem track = playlist.getItem(index);
				// Only cacheable, non-live tracks are downloaded. The play request is prepared now
				// and wrapped in a PendingIntent that the cache service fires when the download
				// completes.
				if((track != null) && track.isCacheable() && !track.trackType.isLiveStream()) {
					// Two different request codes keep the play and load PendingIntents apart,
					// since PendingIntents built from equal intents with the same code are shared.
					int reqCode = RequestCodes.next();
					
					Playlist listCopy = playlist;
					String title = track.title;
					
					Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					
					if(listCopy != null) {
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", listCopy.id);
					}
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622379_PlaylistManager.getPrefix());
					
					if((title != null) && (!title.isEmpty())) {
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
					}
					
					// Lets the AudioService restore the playlist if needed
					Intent loadIntent = Audio622379_PlaylistManager.createLoadIntent(this, "Audio622379_playlist.json");
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					
					// Run play intent once download completes
					PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
					if(pendingIntent != null) {
						// With a bound cache service the download is requested directly. Otherwise
						// AudioCacheService is started with a DOWNLOAD intent that carries the
						// same PendingIntent.
						if(cacheService != null) {
							cacheService.download(track.uri, false, true, pendingIntent);
						} else {
							Intent dlIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
							dlIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
							dlIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(dlIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		case CONTEXT_GROUP_DOWNLOAD_TRACK: {
			if(playlist != null) {
				AudioItem track = playlist.getItem(index);
				if((track != null) && track.isCacheable() && !track.trackType.isLiveStream()) {
					// Without a bound cache service, a DOWNLOAD intent with AUTOPLAY false starts
					// the service instead.
					if(cacheService == null) {
						Intent i = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
						i.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
						startService(i);
					} else {
						cacheService.queueDownload(track.uri);
					}
				}
			}
			break;
		}
		case CONTEXT_GROUP_CANCEL_DOWNLOAD_TRACK: {
			// Cancelling needs the bound cache service; without it the action does nothing.
			if((playlist != null) && (cacheService != null)) {
				AudioItem track = playlist.getItem(index);
				if(track != null) {
					cacheService.cancelDownload(track.uri);
				}
			}
			break;
		}
		case CONTEXT_GROUP_PLAY_TRACK:
		case CONTEXT_GROUP_PLAY_SELECTION: {
			playTrackAt(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case CONTEXT_GROUP_PAUSE_TRACK: {
			if((audioService != null) && (playlist != null)) {
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track.
				boolean goodTrack = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index);
				if(goodTrack) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
		}
		case CONTEXT_GROUP_STOP_TRACK: {
			if((audioService != null) && (playlist != null)) {
				boolean goodTrack = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index);
				if(goodTrack) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
		}
		case CONTEXT_GROUP_SKIP_TRACK: {
			if((audioService != null) && (playlist != null)) {
				boolean hadTrack = false;
				// For the playing track, playback seeks to 0 and the cached position resets to 0.
				// Any other row only has its cached position reset, which needs the cache service.
				boolean goodTrack = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index);
				if(goodTrack) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					
					if(cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(index),0);
					}
					hadTrack = true;
				} else if(cacheService != null) {
					cacheService.setPlaybackPosition(playlist.getUri(index),0);
					hadTrack = true;
				}
				
				if(hadTrack) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		case CONTEXT_GROUP_DELETE_TRACK: {
			if(playlist != null) {
				AudioItem track = playlist.getItem(index);
				if(track != null) {
					// A bound cache service deletes the cached file directly; otherwise
					// AudioCacheService is started with a DELETE intent.
					if(cacheService == null) {
						Intent i = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
						startService(i);
					} else {
						cacheService.deleteCachedFile(track.uri);
					}
				}
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}
		
		// Every group handled above consumes the selection, even when its conditions stopped the
		// action.
		return true;
	}
	
	@Override
	public final void onItemClick(int position) {
		
		// A negative position, such as RecyclerView's -1 for no position, is ignored.
		if(position < 0) return;
		
		playTrackAt(position);
		
		analyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		
		if(playlist == null) return;
		// Menus are built only for valid indexes. Each entry stores the index as its item id,
		// which onContextItemSelected reads back.
		if(!playlist.isValidIndex(index)) return;
		
		AudioItem track = playlist.getItem(index);
		
		if(track != null) {
			menu.setHeaderTitle(track.title);
			menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry needs a device with phone service; notification and alarm entries do
		// not.
		if(ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationMenuEnabled) {
			menu.add(CONTEXT_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmMenuEnabled) {
			menu.add(CONTEXT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if(shareMenuEnabled) {
			menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	
	/**
	 * Starts the refresh spinner, or remembers to start it once the refresh action exists.
	 */
	private void startRefreshSpinner() {
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}
	
	/**
	 * Stops the refresh spinner on the refresh action.
	 */
	private void stopRefreshSpinner() {
		
		if(refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
		
	}
	
	
	
	/**
	 * The shuffle and repeat keys live in the PREF_NAME preferences file. The list position,
	 * player state and current track use the activity's own getPreferences file.
	 */
	private static final String PREF_PLAYLIST_MODE="PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE="REPEAT_MODE";
	
	private static final String PREF_LIST_POSITION="listIndex";
	private static final String PREF_PLAYER_STATE="playerState";
	private static final String PREF_CURRENT_TRACK="currentTrack";
    
	
	private static final String PREF_NAME="com.mivorio.dev731714.app796868.AudioActivity";
	
	/**
	 * The ringtone, notification and alarm group ids also serve as permission request codes, so
	 * they must stay distinct and non-negative, and differ from REQUEST_WRITE_SETTINGS.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD_TRACK = 13;
	private static final int CONTEXT_GROUP_PLAY_TRACK = 14;
	private static final int CONTEXT_GROUP_PLAY_SELECTION = 15;
	private static final int CONTEXT_GROUP_PAUSE_TRACK = 16;
	private static final int CONTEXT_GROUP_STOP_TRACK = 17;
	private static final int CONTEXT_GROUP_SKIP_TRACK = 18;
	private static final int CONTEXT_GROUP_DELETE_TRACK = 19;
	
	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private static final int REQUEST_WRITE_SETTINGS = 50;
    
	/**
	 * Replaced by applyColorTheme from the toolbar theme or swatch.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
	
	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
	 */
	private Toast toast = null;
	
	
	/**
	 * Builds the share text: the title with artist, album and date in parentheses, then the uri
	 * when the item shows it. For example, title "Song", artist "Band" and date "1999" give "Song
	 * (Band, 1999)". With no title the uri alone is used, and a non-empty result goes through the
	 * listening_to format; an empty one is returned as "".
	 */
	private String describeItem(AudioItem item) {
		String s = "";
		if(item != null) {
			String title = item.title;
			if((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String date = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasDate = (date != null) && (date.length() > 0);
				if(hasArtist || hasAlbum || hasDate) {
					StringBuilder details = new StringBuilder();
					if(hasArtist) {
						details.append(artist);
					}
					if(hasAlbum) {
						if(details.length() > 0) details.append(", ");
						details.append(album);
					}
					if(hasDate) {
						if(details.length() > 0) details.append(", ");
						details.append(date);
					}
					title = title + " (" + details + ")";
				}
				if(item.isRemote()) {
					s = ((title.length() > 0) ? title + " " : title) + item.uri;
				} else {
					s = title;
				}
			} else {
				String uri = item.uri;
				if((uri != null) && (uri.length() > 0)) {
					s = item.uri;
				}
			}
		}
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}
	
	private void refreshPlaylistFile(long maxAgeMillis) {
		// Asks the manager to load the saved playlist file unless it is older than maxAgeMillis.
		// The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.action.LOAD", null,
				this, Audio622379_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622379_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void setStreamTrackInfo(AudioItem item, StreamMetadata info) {
		String shoutcast;
		// Null info or StreamMetadata.empty() yields the bare item title and no stream section.
		// Otherwise the title is the item title, two separators, then the current song: "Station",
		// an empty row, then "Song".
		if((info != null) && (info != StreamMetadata.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + separator + separator + info.getSongTitle() : item.title;
			// The stream section has five lines: online or offline status, current and unique
			// listeners, peak, maximum and bitrate.
			shoutcast = new StringBuilder()
					.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream items have no tags, so artist, album and year are blanked and their sections
		// hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	void showTrackInfoAsync(final AudioItem item, final StreamMetadata info) {
		// Called from task callbacks. The fields are cleared at once, and the dialog swap is
		// posted to the handler.
		infoTaskRef = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// An empty answer for a live stream records its uri, so the next request for
					// it skips the fetch.
					if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null) {
			int color;
			// Sequential uses the dimmer indicator color and shuffle the full icon color.
			switch(mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			case SHUFFLE:
				color = iconColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			// Turning shuffle on shuffles the activity's playlist, and the service's playlist as
			// well.
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is shuffled only when it is a different instance, so a shared
			// instance is not shuffled twice.
			if(mode == Playlist.ShuffleMode.SHUFFLE && ((playlist == null) || !servicePlaylist.isSameInstance(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				// The mode is stored by enum name. getSavedShuffleMode reads it back with valueOf.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if(view != null) {
			int color;
			switch(mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = iconColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
				color = iconColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			// The service and the playlist both get the new mode before the icon and the saved
			// preference are updated.
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getModePreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service plays this playlist; playback of another list still
		// shows Play here.
		boolean showPause = playing && isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	private boolean isCachedFileAvailable(String uri) {
		// A cached file is available only when the cache service is bound and the named file
		// exists in its cache directory.
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getCacheDirectory(), uri).exists();
	}
	
	private boolean isNewHtml(String url) {
		// A null url counts as not new, so nothing is fetched for it.
		return (url != null) && !url.equals(lastBadHtml);
	}
	
	private void syncServicePlaylist(Playlist newPlaylist) {
		if((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if(current != null) {
				Playlist.verify();
				// The service's playlist is replaced only when it has the same id as the new one;
				// a different list is left playing. The service's current item is found in the new
				// list by index, then by item, then by uri. Example: the service plays item 5,
				// which is item 4 in the new list, so index 4 is set.
				if(!current.isEqualTo(playlist)) {
					if(!current.hasSameId(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it is handed over.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}
	
	private void showToast(String message) {
		if((message != null) && (message.length() > 0)) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void applyColorTheme(int color) {
		// -1 means no explicit color: the icon color comes from the toolbar theme's control color,
		// if that theme attribute is set. The indicators get an inactive variant of the icon
		// color.
		if(color == -1) {
			int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}
		indicatorColor = iconColor;
		int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			indicatorColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), iconColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if(image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if(image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if(text != null) {
			text.setTextColor(iconColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if(text != null) {
			text.setTextColor(iconColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if(image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if(image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if(image != null) {
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if(image != null) {
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if(text != null) {
			text.setTextColor(iconColor);
		}
	}
	
	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void playTrackAt(int position) {
		if(playlist != null) {
			// The current index is set first, so the service plays the chosen row. The track is
			// read through the adapter, so no adapter means nothing plays.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound, the play intent is also used to bind it, and
			// onServiceConnected redraws the controls instead.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private static String analyticsEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private String ringtoneTypeLabel(int type) {
		int resId;
		switch(type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			// Only the three RingtoneManager sound types have labels; any other type throws.
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}
	
	private void setTrackTitleText(String text) {
		// The text is stored before the view lookup, so it is saved and restored even while the
		// view is missing.
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	private void expandPlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio622379_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.templateName = "Audio622379/playlist_129";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		// The template playlist is handed to the manager through a static setter before the EXPAND
		// request. The request carries the four resource arrays and asks the manager to save after
		// expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// arrives.
		Audio622379_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622379_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622379_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622379_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622379_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622379_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}
	
	private void refreshList() {
		if(recyclerView == null) {
			return;
		}
		// The adapter is created on first use and only given the new playlist afterwards, so its
		// other settings are kept.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622379));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
		startCacheSync();
		restoreListPosition();
		if((playlist != null) && (audioService != null)) {
			// Same auto-play rules as onServiceConnected. Without a bound service the flags stay
			// set until the connection arrives.
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if(!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	private SharedPreferences getModePreferences() {
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode supplies OFF as its default, so the saved value wins whenever
		// preferences exist. The playlist and service fallbacks apply only when getModePreferences
		// returns null.
		Playlist.RepeatMode mode = getSavedRepeatMode();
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
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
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
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		// Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
		// constant.
		return (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		return (preferences != null) ? Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			// Scrolls to the first row saved by saveListPosition, or row 0 if nothing was saved.
			int position = preferences.getInt(PREF_LIST_POSITION, 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}
	
	private void saveListPosition() {
		if(layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, and it is stored as row 0.
			if(position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt(PREF_LIST_POSITION, position);
					if(playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private boolean isPlayingThisPlaylist() {
		// Compares playlist ids, not instances, so a copy of the same list counts as this
		// playlist.
		return (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		boolean ok = true;
		
		// Below Android M the write-settings permission is granted at install, so true is
		// returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite(this);
		}
		
		return ok;
	}
	
	private void requestWriteSettingsFor(int type, int selection) {
		pendingType = type;
		pendingItemIndex = selection;
		
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the system page for this package's write-settings permission;
							// the answer comes back through onActivityResult with
							// REQUEST_WRITE_SETTINGS.
							intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS); 
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingType = -1;
							pendingItemIndex = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemIndex = -1;
					}
				});
		
	}
	
	private void requestStoragePermissionFor(int type,int index) {
		pendingType = type;
		pendingItemIndex = index;
		
		// Check that we have permission to write to external storage
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			// No permission; should we explain what's going on before asking the user?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(Audio622379.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingType = -1;
									pendingItemIndex = -1;
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingItemIndex = -1;
							}
						});
				
				
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch(type) {
			case CONTEXT_GROUP_RINGTONE:
				setRingtoneOfType(index,RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				setRingtoneOfType(index,RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_GROUP_ALARM:
				setRingtoneOfType(index,RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingType = -1;
			pendingItemIndex = -1;
			
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the context group, and the item index comes from pendingItemIndex.
		// Both pending fields are cleared afterwards, whatever the result.
		switch (requestCode) {
		case CONTEXT_GROUP_RINGTONE:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingItemIndex,RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_GROUP_NOTIFICATION:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingItemIndex,RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_GROUP_ALARM:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingItemIndex,RingtoneManager.TYPE_ALARM);
			}
			break;
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		
		pendingType = -1;
		pendingItemIndex = -1;
		
	}
	
	private void showPermissionDialog(String text,DialogInterface.OnClickListener listener,DialogInterface.OnCancelListener cancelListener) {
		
		// Both buttons share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
		.setMessage(text)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
		
	}
	
	private static boolean isStorageMounted() {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return mounted;
	}
	
	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// Can't set ringtone on device with no phone services
		return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private void setRingtoneOfType(int selection,int type) {
		
		// Checks run in order: external storage, playlist, valid item, not a live stream, and
		// phone service for ringtones. Only then is SetRingtoneService started with the item,
		// folder and sound type.
		if(!isStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,ringtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		} else if(playlist == null) {
			// Show error
			Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		} else {
			AudioItem entry = null;
			
			if(playlist.isValidIndex(selection)) {
				entry = playlist.getItem(selection);
			}
			
			if(entry != null) {
				if(entry.trackType.isLiveStream()) {
					// Unable to set ringtone on live stream
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,ringtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();
				} else if((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
					// Unable to set ringtone on non-phone device
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", entry);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
					
					startService(intent);
				}
			} else {
				// Report the error
				Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			}
		}
        
	}
	
	private void refreshPlaybackUi() {
		// The seek bar is looked up again each time, since onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			if((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no real title is
					// showing.
					if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					if(position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if(audioService.isPlaying()) {
						// Restarts the one-second progress loop, since progressUpdater stops
						// itself when playback is not running.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it plays this playlist, but the time text
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if(fromUser && (audioService != null)) {
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// With no service or another playlist playing, the controls are reset to an idle state
			// and the rows redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.action.SAVE", null,
				this, Audio622379_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622379_playlist.json");
		// The playlist is handed over through the static setter before the SAVE request is sent.
		Audio622379_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void startTimeBlink() {
		if(timeBlinker != null) {
			timeBlinker.start();
		}
	}
	
	private void stopTimeBlink() {
		// Stopping needs the time view, because the view is forced back to visible after the
		// blinker stops.
		if((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// This decision is made before the playlist field is replaced: the service is
				// updated unless it is missing or holds a playlist with a different id. A service
				// with no playlist is updated.
				if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameId(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio622379_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					playlist = loaded;
					// The loaded list takes the saved modes, not the modes in the file. It is then
					// synced into the service, shown, and saved again through the manager.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylistFile();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlaybackUi();
					if((audioService != null) && isPlayingThisPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
			} else if("com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file means the playlist is expanded from resources instead.
				expandPlaylistFile();
			} else if("com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameId(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio622379_PlaylistManager.getCurrentPlaylist();
				if(expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// After an expansion no save is sent here, because the EXPAND request already
					// asked the manager to save. The spinner stops whether or not a playlist
					// arrived.
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshSpinner();
			} else if(!"com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev731714.app796868.Audio622379.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if(status != null) {
					// Only an ERROR_EXPANDING status is acted on, by stopping the spinner. valueOf
					// throws for a status name PlaylistStatus does not define.
					switch(PlaylistStatus.valueOf(status)) {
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
	
	/**
	 * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
	 * broadcasts.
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
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		if (infoTask != null) {
			infoTask.cancel(true);
		}
		infoTask = new CacheSyncTask();
		// The activity is set before execute, because doInBackground reads its playlist and
		// services.
		infoTask.activity = this;
		infoTask.execute();
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// Broadcasts are ignored while the service plays some other playlist, so this screen's
			// controls show only its own playback.
			if(!isPlayingThisPlaylist()) {
				return;
			}
			
			if("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				
				// state may be "Preparing" | "Playing" | "Paused" | "Stopped"
				String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				switch(AudioService.PlaybackState.valueOf(state)) {
				case Preparing: {
					if(audioService != null) setTrackTitleText(audioService.getNowPlayingText());
					
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				case Stopped: {
					// Switch to stopped playback UI
					resetSeekBar();
					
					updatePlayPauseButtons(false);
					stopTimeBlink();
					
					// A stopped player blanks a real title but leaves the no_track text in place.
					if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitleText("");
					}
					
					break;
				}
				case Playing: {
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				}
				case Paused: {
					updatePlayPauseButtons(false);
					// Blink the elapsed time while paused
					startTimeBlink();
					break;
				}
				default:
					break;
				}
				
				// Every state change redraws the rows, so their playing marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				
				if(seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				
			} else if("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Text that arrives after a stop is blanked while a
				// real title is showing.
				if((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					text = "";
				}
				
				setTrackTitleText(text);
				
			} else if(!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if(statusString != null) {
					setTrackTitleText(statusString);
				}
			}
		}
	}
	
	/**
	 * Brings the cache state of the playlist items in line with the cached files
	 * and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio622379 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a background thread and reads the activity's fields as they are at that
			// moment.
			Playlist list = activity.playlist;
			boolean changed = false;
			if((list != null) && (activity.cacheService != null)) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isDownloaderEnabled();
				AudioService playerService = activity.audioService;
				if(playerService != null) {
					boolean playingThis = list.hasSameId(playerService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands for the current
					// item, so no row counts as current.
					AudioItem current = playingThis ? playerService.getCurrentItem() : AudioItem.empty();
					int count = list.size();
					for(int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem track = list.getItem(i);
						if(track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameTrack(current);
							if(activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A record marked downloaded whose file is gone, or whose storage
								// is off, is marked incomplete. Example: fileName "x.mp3" is not
								// in the cache directory, so setCompleted(uri, false) runs and the
								// rows are redrawn.
								if(cacheItem.downloaded) {
									if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setCompleted(uri, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setCompleted(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items are queued again only when downloads are allowed
								// and the track can be downloaded.
								if(downloadAllowed && (status == CacheItem.CacheState.QUEUED)) {
									if(track.isCacheable() && !track.trackType.isLiveStream()) {
										activity.cacheService.queueDownload(track.uri);
									}
								} else if(((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!playingThis || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if(playingThis && isCurrent) {
								CacheItem.CacheState newStatus;
								// The current track's status follows the player: streaming,
								// playing or paused. A player in any other state leaves the status
								// as it is.
								if(playerService.isPlaying()) {
									if(playerService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if(!playerService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the files are checked against the records,
					// and playback states are left alone.
					int count = list.size();
					for(int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem track = list.getItem(i);
						if(track != null) {
							String uri = track.uri;
							if(activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if(cacheItem.downloaded) {
									if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCompleted(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when the task was not cancelled and changed at least one
			// record.
			if(!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
