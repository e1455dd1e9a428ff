/*
 * Shows a playlist of tracks with playback controls and drives playback through a bound
 * AudioService, a bound AudioCacheService and the Audio621996_PlaylistManager service, reacting to
 * their local broadcasts. onCreate builds the views and either builds the playlist at once from
 * resource arrays or asks the manager to load it. onStart binds both services and registers four
 * receivers; onStop saves the playlist, cancels work, unbinds and unregisters. The playlist field
 * is shared by the list adapter, the audio service (through setPlaylist) and a background cache
 * task, and is replaced whenever the manager broadcasts a loaded or expanded playlist.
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
 * Receives clicks from the control buttons and, through the adapter interfaces, row taps and row
 * context-menu requests; all three routes end in playTrack or in intents sent to the audio, cache
 * or ringtone services.
 */
public class Audio621996 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// region Class Variables
	private static boolean isEnabled = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Passed to StationNames.getName to build the fallback share text when no track text can be
	 * built; -1 until something sets it.
	 */
	int appIconRes = -1;
	/**
	 * Set to the context-menu group (1 ringtone, 2 notification, 3 alarm) while a settings screen
	 * or permission request is open, and reset to -1 once the request ends, is refused or is
	 * cancelled.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist row position of the pending ringtone request, not a RingtoneManager type;
	 * -1 means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int lastRotation = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; compared with
	 * the no_track string to decide whether the label may be overwritten, and saved across
	 * recreation.
	 */
	private String statusText;
	/**
	 * One Toast reused by showToast, so rapid shuffle or repeat taps replace the shown text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Color for the play, pause, prev and next icons, time labels and title; applyToolbarColors
	 * overwrites this default.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Color for the shuffle and repeat indicators when their mode is off; the "on" states use
	 * accentColor instead.
	 */
	private int iconTintColor = 0xdfffffff;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop; audioService may
	 * stay non-null after it goes false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart, or playTrack, does not bind again while the
	 * first connection is still pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Toggled on every blink tick, so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private TextView totalTimeView;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * showTrackInfo touch views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launch intent extra "AutoPlayTrack"; -1 means none. It is consumed
	 * once, by onServiceConnected or refreshList, whichever finds both playlist and service first.
	 */
	private int autoPlayTrack = -1;

	// Retrieve track info
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; saved in onSaveInstanceState and applied after the
	 * dialog text is laid out, so a rotation keeps the reader's place.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is saved as
	 * "GettingTrackInfo" so a recreated activity can show dialog 3 again and restart the fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata fetch; cancelled in onDestroy and when the progress dialog is cancelled,
	 * and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose query gave no info; isNewHtml returns false for it, so the
	 * next request for that stream skips the server query. Only one uri is remembered.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be on screen; both its OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	// Tasks and timers
	private CacheSyncTask cacheSyncTask;
	private PlaylistLoadTask playlistLoader;
	/**
	 * Each tick flips the current-time label's visibility; started when the service reports Paused
	 * and stopped through stopBlinking, which leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Audio621996.this.currentTimeView != null) {
				int visibility;
				if (Audio621996.this.blinkVisible) {
					visibility = View.VISIBLE;
				}
				else {
					visibility = View.INVISIBLE;
				}

				Audio621996.this.currentTimeView.setVisibility(visibility);
				Audio621996.this.blinkVisible = !Audio621996.this.blinkVisible;
			}
		}
	});
	/**
	 * Each run copies the service position into the seek bar and label, then schedules itself
	 * again after 1000 ms only while the service is playing, so the loop ends by itself once
	 * playback stops; updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(Audio621996.this.progressUpdater, 1000);
			}
		}
	};

	/**
	 * True when the track arrays call for expansion; the playlist then comes from manager
	 * broadcasts, the refresh action is offered, and onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; the first time both
	 * playlist and service are ready, track 0 starts if the service is idle, and the flag is then
	 * cleared.
	 */
	private boolean initialLoad;
	private boolean retainingInstance;

	// Menu items
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh-animation request made before the options menu existed;
	 * onCreateOptionsMenu starts the animation when it finds the flag set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True only when the bound service's playlist has the same id as ours; broadcast handling and
	 * most UI updates check this so playback of another playlist does not drive this screen.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * On connection, either hands our playlist to an idle service or adopts the service's own
	 * instance when the ids match, then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service instance comes out of the binder's serviceReference. audioService can
			// therefore still be null after connecting, and every use below checks for that.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			// Set only after the reference is read; updatePlaybackUi then falls back to the
			// stopped look when the service is missing or playing another playlist.
			serviceBound = true;
			updatePlaybackUi();
			// After a reconnect to a paused service that holds our playlist, the time label
			// resumes blinking as it would after a Paused broadcast.
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Needs both sides; when the playlist is still loading, refreshList runs the same
			// auto-play check once the playlist arrives.
			if (playlist != null && audioService != null) {
				Playlist active = audioService.getPlaylist();
				if (active == null || active.size() == 0) {
					// Service is not doing anything useful so set it to our current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.hasSameId(active)) {
					// Service is playing the same type playlist as us, so adopt its playlist
					playlist = active;
					audioService.playerType = 0;
					audioService.setAutoResume(false);

					// Update RecyclerView
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(active);
					}
				}

				// Example: service paused on another playlist gives true, so auto-play may take
				// over; paused on ours gives false, so returning to the screen does not restart
				// the track.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				// A requested track wins over the initial-load default of track 0; both flags are
				// cleared whether or not playback started, so auto-play is tried at most once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					initialLoad = false;
				}
				else if (initialLoad) {
					if (canAutoPlay) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}

			// Modes are read again here because getShuffleMode and getRepeatMode can fall back to
			// the service's values once it is connected.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Connects the cache service, hands it to the adapter so rows can show cache state, then
	 * reconciles cache records with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio621996_cache.dat");

			// the rows show the tracks' cache state
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
			}
			// A sync started before the connection found cacheService null and did nothing, so it
			// runs again now.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheService = null;
			playlistLoader = null;
		}
	};

	/**
	 * Null until built in onCreate or delivered by the manager; it may be the same instance the
	 * service plays, so changes to it can affect playback directly.
	 */
	private Playlist playlist;
	// endregion Class Variables

	// region MivorioActivity Overrides
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A background of -1 leaves the controls bar unchanged; the foreground goes to
	 * applyToolbarColors, where 0xFFFFFFFF selects the toolbar theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(foregroundColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio621996_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	// endregion MivorioActivity Overrides

	// region Generated App Logic

	// region Overrides
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the list scroll position and player state before the activity leaves the foreground;
	 * restoreScrollPosition reads the same keys.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		this.retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Each step checks its own flag or receiver field, so a second onStart without an onStop
	 * neither binds twice nor registers a receiver twice; broadcastManager is set in onCreate,
	 * which always runs first.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested) {
			// Set before bindService, so the guard holds while the connection is still pending.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for broadcasts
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Bind to the cache service
		if (!cacheBound) {
			// Holds the bindService result, true once the bind is accepted even before
			// onServiceConnected, so onStop unbinds even if no connection ever arrived;
			// cacheService itself may still be null.
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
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

		// Shows the stopped state right away; the connection callback refreshes it again once the
		// service arrives.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save our playlist
		if (this.playlistExpandable && !Audio621996_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding, so two writes of the
			// playlist file are not started together.
			savePlaylist();
		}

		// Stop background tasks
		if (cacheSyncTask != null) {
			// Cancelled so the background loop ends early instead of touching services that are
			// about to be unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Leaves the time label visible while the screen is hidden.
		stopBlinking();

		// Unbind from service
		if (serviceBound || serviceBindRequested) {
			// Unbinds when a bind was only requested too, which matches the bindService call made
			// in onStart or playTrack.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Unregister broadcasts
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

		// Unbind from the cache service
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Remove UI bindings
		titleView = null;
		// Cleared so the next setTrackTitle and updatePlaybackUi look the views up again instead
		// of using stale references.
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded; a resource-built playlist stays as it is.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio621996_PlaylistManager.readStatus(this);

			// EXPANDED expands again from resources; SAVED loads the saved file with an age limit
			// of 86400000 ms, which is 24 hours; other statuses leave the playlist unchanged.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancelled so its listener does not post dialog work for a destroyed activity; the
		// service reference is dropped after this.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission; the permission is checked again on return, and the
		// stored request either continues into applyWithPermission or is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					applyWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// endregion Overrides

	// region Create_Options_Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is promoted to an always-shown action when allowed and removed otherwise;
		// the refresh item is kept only when needRefreshAction is set, and any animation requested
		// before the menu existed starts here.
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, true);
	}


	// endregion Create_Options_Menu

	// region Common_Menu_Items
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes each time the menu opens.
		// Example: SHUFFLE checks shuffle_mode_on; ONE_TRACK checks repeat_mode_single; OFF or any
		// other mode checks repeat_mode_off.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu sub = shuffleModeItem.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = sub.findItem(modeId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu sub = repeatModeItem.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}
				MenuItem checkedItem = sub.findItem(modeId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; anything else, and the shuffle entries, also reach
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Saves the scroll position, then asks the manager to rebuild the playlist from the
			// resource arrays; PLAYLIST_EXPANDED later replaces the playlist.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// handled stays false, so the shuffle entries are also passed to
				// super.onOptionsItemSelected after the mode is set.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists; otherwise they fall through
				// to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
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
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				// The stop is sent as a service intent, not a direct call, so the service receives
				// it through its normal start path.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// Order of sources: a prepared service's now-playing text, the current row of our
				// playlist, then the station name. Example: playing "Song A" from a remote item
				// gives the listening_to text for "Song A", a space, then the item's uri.
				String playingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackName = audioService.getNowPlayingText();
					// The no_track placeholder is excluded so it is never shared as a track name.
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						playingText = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (playingText.length() > 0) {
							playingText += " ";
						}
						playingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildNowPlayingText already wraps its result in listening_to, and returns ""
					// when the item has no title or uri.
					playingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (playingText.length() == 0) {
					playingText = getString(R.string.listening_to, StationNames.getName(this, appIconRes));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);

				startActivity(sendIntent);

				handled = true;
				break;
			default:
				break;
		}

		// Unhandled ids and handled=false cases go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}
	// endregion Common_Menu_Items

	// region Buttons
	@Override
	public void onClick(View view) {
		// Play hands our playlist to the service before the play intent; prev and next go to the
		// service only when it is playing our playlist, otherwise they move our playlist's current
		// index and redraw without starting playback.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the index sent is 0.
					intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				// Playing our playlist: the service moves the track and its broadcasts redraw the
				// screen.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					// Not playing it: only the highlighted row moves, and the adapter is redrawn
					// to show it.
					playlist.previous();

					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);

					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Tapping toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// turns shuffle off.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
				// each new mode.
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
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

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as -1 for a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	// endregion Buttons

	// region Shared_Audio_Methods

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each item's group id names the action and its item id carries the row position;
		// onContextItemSelected decodes both. Invalid positions add nothing, so no menu entries
		// appear for them.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is added only on devices with a phone radio, which setRingtone checks
		// again before setting a ringtone.
		if (this.showRingtoneMenu && hasCellularService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.showNotificationMenu) {
			menu.add(2, position, 0 , R.string.audio_context_menu_notification_sound);
		}
		if (this.showAlarmMenu) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.showShareMenu) {
			menu.add(4, position, 0 , R.string.audio_context_menu_share);
		}
	}

	/**
	 * The group id picks the action and the item id is the row position; a position of -1 and
	 * unknown groups go to the superclass, and every known group returns true even when its checks
	 * stop it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				// Ringtone
				if (showRingtoneMenu) {
					// Ringtone, notification and alarm share one path: with write-settings
					// permission go on to the storage check, otherwise open the settings request
					// first.
					if (canWriteSettings()) {
						applyWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				// Notification
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						applyWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				// Alarm
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						applyWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				// Share
				if (showShareMenu) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String playingText = buildNowPlayingText(audioItem);

							if (playingText.length() == 0) {
								playingText = getString(R.string.listening_to, StationNames.getName(this, appIconRes));
							}

							intent = new Intent(Intent.ACTION_SEND);

							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, playingText);

						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Group 12 downloads a cacheable, non-live track. Without a bound cache service a
			// DOWNLOAD intent with AUTOPLAY false is sent instead, so the download still starts.
			case 12: {
				// Cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						// The intent route uses the application context, as does group 19 below.
						if (cacheService == null) {
							intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							cacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancel Download
				if (playlist != null && cacheService != null) {
					// Group 13 cancels a download; it acts only when the cache service is bound.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 19: {
				// Delete cached file
				if (playlist != null) {
					// Group 19 deletes the cached file, through the bound service or a DELETE
					// intent when unbound.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService == null) {
							intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Play
				playTrack(position);
				// Groups 14 and 15 both play the row.
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 17: {
				// Stop
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					// Group 17 stops only when the row is the service's current track of our
					// playlist; auto-resume is switched off before the stop intent.
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					intent = stopIntent;
					startService(intent);
				}
				break;
			}
			case 18: {
				// Reset
				boolean playerReset = false;
				// Group 18 resets the position: the playing row seeks to 0 and also clears its
				// stored position; any other row only clears its stored position, which needs the
				// cache service.
				if (audioService != null && playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(position), 0);
						}
						playerReset = true;
					}
					else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(position), 0);
						playerReset = true;
					}
				}
				// Rows are redrawn only when a reset took place.
				if (playerReset) {
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 11: {
				// Download & Play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						// Group 11 downloads, then plays. Two request codes come from
						// RequestCodes.next so the two PendingIntents stay distinct;
						// PendingIntents for equal intents with the same request code are shared,
						// and their extras would not be kept apart.
						int requestCode = RequestCodes.next();

						Playlist playlist = this.playlist;

						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio621996_PlaylistManager.getPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", trackTitle);
						}

						// A nested PendingIntent that loads the playlist file travels inside the
						// play intent.
						Intent loadIntent = Audio621996_PlaylistManager.createLoadIntent(this, "Audio621996_playlist.json");
						PendingIntent summaryIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", summaryIntent);

						// Fired later on AudioService with this row index, the playlist id, the
						// manager prefix and the title when set.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null) {
							// The bound service takes the PendingIntent directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true carries it.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 16: {
				// Pause
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					intent = pauseIntent;
					startService(intent);
				}
				break;
			}
			case 6: {
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Group 6 stores the item, then shows dialog 3; onPrepareDialog for id 3
						// starts the fetch.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Also reached by groups whose checks stopped them, so the menu event counts as consumed.
		return true;
	}

	/**
	 * Returns "audio_event"; the lowercase call gives the same text every time.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles; callers pass 86400000 (24 hours) or, from onCreate while
	 * track info is being restored, 0.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.action.LOAD", null, this, Audio621996_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621996_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fetch tasks report here through their listeners. The pending fetch is cleared at once, and
	 * the dialog work is posted through handler so it runs on the main thread whichever thread
	 * calls.
	 */
	void showTrackInfo(AudioItem audioItem, final StreamMetadata trackInfo) {
		this.infoTask = null;
		this.trackInfoItem = null;

		if (handler != null) {
			final AudioItem item = audioItem;
			handler.post(new Runnable() {
				@Override
				public void run() {
					String title;
					String shoutCast;

					// Drops the progress dialog before dialog 2 is shown.
					Audio621996.this.removeDialog(3);

					// StreamMetadata.empty() is compared by identity and treated like null: only the
					// item title is shown, as for a file, whose tags fill artist, album and year.
					boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
					// Files and streams without info show the item title only, with the stream
					// block empty.
					if (!hasInfo || !item.trackType.isLiveStream()) {
						title = item.title;
						shoutCast = "";
					}
					else {
						final String newline = System.getProperty("line.separator");
						// Example: item "Radio X" with song "Song A" gives "Radio X", a blank
						// line, then "Song A"; an empty song title leaves "Radio X".
						title = trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
						// A status of 0 reads as offline; any other value reads as online.
						String online = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

						shoutCast = "" + online + newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					Audio621996.this.trackInfoTitle = title;
					Audio621996.this.trackInfoShoutcast = shoutCast;
					// Artist, album and year left empty are hidden by onPrepareDialog.
					Audio621996.this.trackInfoArtist = hasInfo ? trackInfo.artist : "";
					Audio621996.this.trackInfoAlbum = hasInfo ? trackInfo.album : "";
					Audio621996.this.trackInfoYear = hasInfo ? trackInfo.year : "";
					Audio621996.this.trackInfoDescription = item.description;
					// New info starts at the top; a restored offset only comes from onCreate.
					Audio621996.this.trackInfoScrollY = 0;
					Audio621996.this.showingTrackInfo = true;
					Audio621996.this.showDialog(2);

					// A live stream that returned no info is remembered, so the next request for
					// the same uri shows the title without querying again.
					if (!hasInfo && item.trackType.isLiveStream() && Audio621996.this.isNewHtml(item.uri)) {
						Audio621996.this.lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Dialog 2 shows track info in trackInfoView, kept in a field so onPrepareDialog and
	 * onSaveInstanceState can reach it; dialog 3 is the indeterminate progress shown while a fetch
	 * runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// The view is inflated once per dialog creation; onPrepareDialog fills it every
				// time the dialog is shown.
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
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress cancels the fetch and removes the dialog, so the
						// next showDialog(3) creates it afresh and onPrepareDialog starts a new
						// fetch.
						if (Audio621996.this.infoTask != null) {
							Audio621996.this.infoTask.cancel(true);
							Audio621996.this.infoTask = null;
							Audio621996.this.trackInfoItem = null;
							Audio621996.this.removeDialog(3);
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
		// Each section is hidden as a whole, heading, divider and text, when its value is null or
		// empty, and shown again when it has text, since the same view is reused for every track.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty title is replaced with the track_has_no_title text.
					String title = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle;
					titleView.setText(title);
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling at once could be clamped to the old content height.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio621996.this.trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (id == 3) {
			// Live streams use the stream query, assets read an AssetFileDescriptor, and other
			// items use a stream task; every listener ends in showTrackInfo.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// Live streams only query the server when its page may have changed
					if (isNewHtml(item.uri)) {
						this.trackInfoItem = item;
						TrackInfoListener streamListener = new TrackInfoListener() {
							public void onTrackInfoUpdated(StreamMetadata trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
						ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(streamListener);
						this.infoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
						return;
					}
					// Known uri that gave no info before: skip the query.
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				this.trackInfoItem = item;
				TrackInfoListener infoListener = new TrackInfoListener() {
					public void onTrackInfoUpdated(StreamMetadata trackInfo) {
						showTrackInfo(item, trackInfo);
					}
				};

				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
					this.infoTask = assetInfoTask;

					try {
						String path = item.uri;
						// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; an empty
						// or null folder uses the uri as is.
						if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
							path = playlist.folder + "/" + path;
						}

						// openFd throws IOException when the asset cannot be opened; the catch
						// then clears the pending fetch and removes the progress dialog.
						AssetFileDescriptor afd = getAssets().openFd(path);
						assetInfoTask.execute(afd);
					}
					catch (IOException e) {
						e.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Audio621996.this.removeDialog(3);
									Toast.makeText(Audio621996.this, getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
				else {
					// Non-asset files are queried by uri.
					StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
					this.infoTask = streamInfoTask;
					streamInfoTask.execute(item.uri);
				}
			}
			else if (handler != null) {
				// No item to fetch, for example after a restore without a pending fetch: only a
				// toast is shown.
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Audio621996.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * The text is recorded even when no title view exists, so a later layout or a saved state
	 * still has it.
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

	/**
	 * Forces the label visible, so stopping during an invisible tick does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void updatePlaybackUi() {
		// Looked up on every call, since onStop clears seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Playing our playlist: enable and fill the bar; otherwise reset every control to the
			// stopped look.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The bar's max is the duration, so progress values are the same positions the
					// service reports and seeks to.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no title view is cached or it shows the
					// placeholder, so error or stream texts from broadcasts are kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; the bar and label show 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					String durationText = "0:00";
					// A duration of -1 shows "0:00".
					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					}
					setTotalTime(durationText);

					// Starts the one-second progress loop; it stops itself when playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is set again on each call; only user drags seek, and only while the
				// service still plays our playlist, though the label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disabled so a drag cannot seek a track this screen is not playing.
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

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on the first call and later only given the new playlist, which
		// keeps its listeners and scroll state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621996));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
		// Cache records are checked again for the new playlist; cacheService may still be null,
		// and then the sync does nothing.
		startCacheSync();

		restoreScrollPosition();

		// Auto-play needs both a playlist and a connected service; if the service arrives later,
		// onServiceConnected runs the same check.
		if (playlist == null
				|| audioService == null) {
			return;
		}

		// Check for auto play requests
		if (autoPlayTrack >= 0) {
			// Same rule as onServiceConnected: play when the service is stopped, or paused on a
			// different playlist.
			boolean mediaSame = playlist.hasSameId(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !mediaSame)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (!initialLoad) {
			// Nothing pending: return and leave initialLoad as it is.
			return;
		}
		else {
			boolean mediaSame = playlist.hasSameId(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !mediaSame)) {
				playTrack(0);
			}
		}
		// Cleared after either branch, so the default of track 0 is tried at most once.
		initialLoad = false;
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example on an empty list; 0 is saved instead.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisible);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes at once, before the activity may be stopped.
					ed.commit();
				}
			}
		}
	}

	/**
	 * Example: title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)". A remote item
	 * appends a space and its uri. An item without a title uses its uri. A non-empty result is
	 * wrapped in the listening_to string, and an empty one is returned as "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				nowPlayingText = item.title;
				// Example: title "Intro" with only year "1999" gives "Intro (1999)"; album "Live"
				// and year "1999" without an artist give "Intro (Live, 1999)".
				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText += " (";
					if (haveArtist) {
						nowPlayingText += artist;
						if (haveAlbum) {
							nowPlayingText += ", " + album;
						}
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (haveAlbum) {
						nowPlayingText += album;
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (haveYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				// A remote item adds its uri, so a shared text carries a link to the stream.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// Without a title the uri is used alone, and no remote check applies.
				nowPlayingText = item.uri;
			}
		}

		// The wrapping happens here, so callers never wrap the result again.
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

		return nowPlayingText;
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException, and setRingtone only passes these three.
	 */
	private String getRingtoneTypeName(int type) {
		int nameResId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(nameResId);
	}

	private void setRingtone(int position, int type) {
		// Checks in order: storage mounted, playlist present, row valid, not a live stream, and a
		// phone radio for TYPE_RINGTONE; each failure shows its own toast and stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}


		if (item.trackType.isLiveStream()) {
			// Can't set live streams as ringtones
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		else if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, the playlist folder and the type go to SetRingtoneService; its RINGTONE_SET
		// and ERROR broadcasts reach SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);

		startService(intent);
	}

	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		// Stored so onActivityResult can continue the same request after the settings screen.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
								// Request code 50 is the one onActivityResult checks for.
								startActivityForResult(intent, 50);
								break;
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
				}
		);
	}

	private void applyWithPermission(final int requestCode, final int position) {
		// Stored again, since the storage permission dialog is a second asynchronous step.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		// A second gate after write-settings: the storage permission must be granted before
		// SetRingtoneService is started.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog explains the need first; OK sends the
			// system request, cancel clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the menu group, 1, 2 or 3, so
										// onRequestPermissionsResult can tell which sound type was
										// asked for.
										ActivityCompat.requestPermissions(
												Audio621996.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
										);
										break;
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
						}
				);
				return;
			}

			// No explanation - just show system dialog.
			ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode
			);
			// The result arrives in onRequestPermissionsResult; the pending values stay set until
			// then.
			return;
		}

		// Permission already granted
		switch (requestCode) {
			// Groups map to types: 1 ringtone, 2 notification, 3 alarm; other codes do nothing.
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Cleared once the request has been applied.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 continue with the stored row position; an empty grantResults array, as
		// given for an interrupted request, or a denial does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Both buttons get the same listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesListener)
				.setNegativeButton(android.R.string.cancel, yesListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Empty or null messages are skipped; the single Toast is reused, so each new text replaces
	 * the last.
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
	 * Selects the row in our playlist first, so the service receives the playlist with the right
	 * current index.
	 */
	private void playTrack(int index) {
		// Select the track in our playlist
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get the track from the adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// An index the adapter cannot resolve stops here, after the selection was already set.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		// Without a service the row stays selected but nothing plays.
		if (item == null || audioService == null) {
			return;
		}

		// Our playlist replaces the service's playlist before the play intent is sent.
		audioService.setPlaylist(playlist);
		audioService.playerType = 0;
		audioService.setAutoResume(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);

		startService(playIntent);

		// Cleared so the next setTrackTitle finds the title view again.
		titleView = null;

		// Not bound yet: bind with the same play intent, and onServiceConnected refreshes the
		// controls; otherwise refresh them now.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updatePlaybackUi();
		}
	}

	private void applyToolbarColors(int accent) {
		// 0xFFFFFFFF asks for the toolbar theme's control color; any other value is used as given.
		if (accent == 0xFFFFFFFF) {
			// Use the toolbar theme's color by default
			int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
			}
		}
		else {
			accentColor = accent;
		}

		// The indicator tint starts as the accent and is replaced by the theme's inactive variant
		// when a toolbar theme is set.
		iconTintColor = accentColor;

		// Get the tint color for the toolbar theme we're using
		int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		// Shuffle and repeat use this tint when off, and accentColor when on.
		if (themeId != 0) {
			iconTintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeId), accentColor);
		}

		// Play/pause button
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		// Current time
		TextView cTime = (TextView) findViewById(R.id.time_current);
		if (cTime != null) {
			cTime.setTextColor(accentColor);
		}

		// Prev/next
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle/Repeat
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time
		TextView tTime = (TextView) findViewById(R.id.time_total);
		if (tTime != null) {
			tTime.setTextColor(accentColor);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service plays our playlist; exactly one
		// of play and pause is visible.
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null uri and for the uri stored in lastBadHtml; true for any other.
	 */
	private boolean isNewHtml(String reissueUrl) {
		return reissueUrl != null && !reissueUrl.equals(this.lastBadHtml);
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise checks the file on
	 * disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * From Android 6.0 (API 23) changing system sounds needs the user-granted write-settings
	 * permission; earlier versions report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having service; PHONE_TYPE_NONE, as on devices without
	 * a phone radio, counts as none.
	 */
	private boolean hasCellularService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else {
			return true;
		}
	}

	/**
	 * Without a menu item yet, the request is stored in startProgressWhenReady and applied in
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean haveMenu = refreshItem != null;
		if (haveMenu) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		startProgressWhenReady = !haveMenu;
	}

	/**
	 * Also clears a stored request, so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist reaches the manager through setLoadedPlaylist, not the intent; the intent only
	 * names the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.action.SAVE", null, this, Audio621996_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621996_playlist.json");
		Audio621996_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist with the template and current modes, registers it with the manager,
	 * then sends the four resource array ids; the manager saves the result and broadcasts
	 * PLAYLIST_EXPANDED, which stops the refresh animation.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621996_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.templateName = "Audio621996/playlist_36";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		Playlist emptyPlaylist = builder.build();
		Audio621996_PlaylistManager.setLoadedPlaylist(emptyPlaylist);

		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621996_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621996_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621996_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621996_track_types);

		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621996_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		this.startRefreshAnimation();
	}

	/**
	 * Leaves a service that plays a playlist with another id untouched. For the same id but
	 * another instance, the service's current track is found in the loaded playlist before the
	 * loaded playlist replaces the service's, so playback position is kept.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			// A service without a playlist simply receives the loaded one.
			if (activePlaylist != null) {
				Playlist.verify();
				// The same instance already holds the right index, so no search is needed.
				if (!activePlaylist.isSameInstance(playlist)) {
					if (!activePlaylist.hasSameId(loadedPlaylist)) {
						return;
					}
					// Find the service's current track in the loaded playlist
					int index = activePlaylist.getCurrentIndex();
					// Trust the service playlist's index only when its item is the one playing;
					// otherwise search the loaded playlist by item, then by uri. Example: index 3
					// but a different item playing leads to the search.
					if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An unmatched track, -1, leaves the loaded playlist's own index.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so rows show playing or paused correctly.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Reads "REPEAT_MODE", default OFF; the value is non-null whenever getPrefs returns
	 * preferences, so the fallbacks in getRepeatMode apply only when it returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Reads "PLAYLIST_MODE", default SEQUENTIAL; valueOf throws IllegalArgumentException if the
	 * stored name matches no constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * The stored preference wins over the playlist and the service; the playlist, then the
	 * service, then OFF are used only without preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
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
	 * Same order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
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
	 * Applies the mode to the service, our playlist, the indicator and the preferences, in that
	 * order, so every place agrees before the toast shows.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String notifyText) {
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

		if (notifyText != null && notifyText.length() > 0) {
			showToast(notifyText);
		}
	}

	/**
	 * Shuffles our playlist when switching on; switching off only changes the field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String notifyText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist active = null;
		if (audioService != null) {
			active = audioService.getPlaylist();
		}
		if (active != null) {
			active.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled separately only when it is a different
				// instance, so a shared instance is not shuffled twice.
				if (playlist != null ? !active.isSameInstance(playlist) : true) {
					active.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (notifyText != null && notifyText.length() > 0) {
			showToast(notifyText);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and use the inactive tint; SHUFFLE keeps the
	 * current icon and uses accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = iconTintColor;

			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					color = accentColor;
					shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK use accentColor, while OFF
	 * and unknown modes use the inactive tint with the plain repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = iconTintColor;

			switch (mode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ColorInfo.getAttrColor(Audio621996.this, R.attr.colorPrimary));
					color = accentColor;
					repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED; any other state blocks setting
	 * ringtones.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
	 * which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Saves everything needed to reopen the track info dialog or resume a pending fetch after
	 * recreation; onCreate reads the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Present only while a fetch is pending; onCreate treats its presence as restoring track
		// info.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		// The key "LastBad7Html" must match the one read in onCreate.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing.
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sets retainingInstance before the superclass builds the retained object; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Order matters: broadcastManager first, since onStart registers receivers with it; then the
	 * controls, the list and its layout manager, saved state, launch extras, the playlist source,
	 * volume keys, ads and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio621996_activity_title);

		// Make sure controls layout is created
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls bar is inflated here so the buttons below can be found and wired.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Wire Play button to onClick handler
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Wire Pause button to onClick handler
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Wire Prev button to onClick handler
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Wire Next button to onClick handler
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Wire shuffle indicator to onClick handler
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Wire repeat indicator to onClick handler
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Setup list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get dialog state
		boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the dialog was showing or a fetch was pending.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch also counts as restoring, even if the dialog was not yet showing.
			if (this.trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Put back into the title view before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Check for incoming intent
		boolean fromNotification = false;
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 when the launch intent asks for no track.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch gives true; a recreation with saved state, or a launch from the
		// notification, gives false, so track 0 is not started.
		this.initialLoad = savedInstanceState == null && !fromNotification;

		// Playlist
		if (!Audio621996_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if we need to load, if so do it
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio621996_track_types,
					R.array.Audio621996_track_files);
			// With no load or expansion in progress, expandable playlists are requested from the
			// manager and resource playlists are built at once.
			if (playlistExpandable) {
				needRefreshAction = true;

				// 86400000 ms (24 hours) normally; 0 while track info is showing or being
				// restored.
				long stale = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				loadPlaylistIfStale(stale);
			}
			else {
				// Resource playlists are built synchronously, so refreshList runs before the
				// service is bound; auto-play then waits for onServiceConnected.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.templateName = "Audio621996/playlist_36";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
						R.array.Audio621996_track_files,
						R.array.Audio621996_track_titles,
						R.array.Audio621996_track_descriptions,
						R.array.Audio621996_track_types
				);
				trackBuilder.source = Playlist.Source.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else {
			// Playlist is already being loaded or expanded
			if (savedInstanceState == null) {
				// A busy manager will broadcast its result later; only a fresh start works out the
				// refresh action again, since a recreation restored both flags.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio621996_track_types,
						R.array.Audio621996_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running shows the refresh animation at once.
			if (Audio621996_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Setup our controls to handle the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Volume keys on this screen change the music stream.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Recorded once here; nothing else in this activity reads it.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply the theme colors
		applyToolbarColors(0xFFFFFFFF);
	}

	// endregion Generated App Logic

	// region Custom
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
		 * services from the background thread through it.
		 */
		Audio621996 activity;

		/**
		 * Walks every item of the playlist and corrects its cache record against the files on disk
		 * and the player's state, stopping early when cancelled; returns whether any record
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Read once, so a playlist swapped in meanwhile is checked on the next sync.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// keepCachedFilesWhenStopped follows isCacheEnabled and decides whether a
				// downloaded file may stay marked complete; autoMonitorNetwork follows
				// isDownloaderEnabled and decides whether queued items are queued again.
				boolean keepCachedFilesWhenStopped = CacheSettings.isCacheEnabled();
				boolean autoMonitorNetwork = CacheSettings.isDownloaderEnabled();

				AudioService playerService = activity.audioService;
				if (playerService != null)
				{
					boolean playingThisPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), and playingThisPlaylist keeps the current-track branches
					// from applying.
					AudioItem currentItem = playingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();

					int count = currentPlaylist.size();
					// isCancelled is checked on each item, so cancel(true) from onStop or a new
					// sync ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null)
						{
							String itemUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(currentItem);
							if (activity.cacheService.containsItem(itemUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								// A downloaded record keeps its completed mark only when caching
								// is enabled and the file still exists.
								if (cacheItem.downloaded)
								{
									// Example: caching disabled, or the file deleted, gives
									// setCompleted(false).
									if (!(keepCachedFilesWhenStopped && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setCompleted(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the downloaded flag becomes
									// completed when the file exists and caching is on; otherwise
									// it goes back to NONE.
									if (keepCachedFilesWhenStopped && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCompleted(itemUri, true);
									} else {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Read from the record fetched above, so changes made earlier in
								// this pass are not seen here.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are queued again only when the downloader is
								// enabled and the track is cacheable and not live.
								if (autoMonitorNetwork && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentTrack))
								{
									// A PLAYING or STREAMING mark left on any row other than the
									// service's current track of our playlist becomes STOPPED.
									activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's mark follows the player: playing gives STREAMING
							// or PLAYING, paused gives PAUSED, and any other state leaves the
							// record unchanged.
							if (playingThisPlaylist && isCurrentTrack)
							{
								CacheItem.CacheState status;
								if (playerService.isPlaying())
								{
									if (playerService.isStreaming()) {
										status = CacheItem.CacheState.STREAMING;
									} else {
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!playerService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(itemUri, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only completion marks are corrected; downloaded records
					// with a valid file are skipped, and records in other states are left alone.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null)
						{
							String itemUri = audioItem.uri;
							if (activity.cacheService.containsItem(itemUri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								if (cacheItem.downloaded)
								{
									if (keepCachedFilesWhenStopped && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCompleted(itemUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCachedFilesWhenStopped && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setCompleted(itemUri, true);
									} else {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService localCacheService = activity.cacheService;
			}
			// Boxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object paramObject)
		{
			Boolean localBoolean = (Boolean)paramObject;
			// Rows are redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && localBoolean && activity.recyclerView != null)
			{
				RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
				if (localAdapter != null) {
					localAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		// Only one sync runs at a time; the old one is cancelled first so two passes do not write
		// the same records.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// Set before execute, so the background thread sees it.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	// endregion Custom

	// region Receivers
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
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
	 * Updates the controls from the audio service's broadcasts; every broadcast is ignored unless
	 * the service is playing our playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button, and resets the time to
					// 0:00 before the track starts.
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
					// Playing runs the full refresh, which also restarts the one-second progress
					// loop.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets the bar and time and blanks the title, unless it already
					// shows the placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Rows redraw so the playing mark follows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Updates the bar and label only when the bar is bound; a missing extra reads
					// as 0.
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				// workaround
				else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// While the service is stopped and the label is not the placeholder, incoming
					// text blanks the label, as the Stopped case does.
					title = "";
				}

				setTrackTitle(title);
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");

				// An error message replaces the title; a null message changes nothing.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, sync it to
	 * the service and refresh the list; LOADED also saves and restarts blinking, EXPANDED also
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This local autoPlayTrack is separate from the field: true when the service has
				// no playlist or plays one with our old playlist's id, worked out before playlist
				// is replaced.
				boolean autoPlayTrack = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist) : false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null result leaves the current playlist in place.
				final Playlist loadedPlaylist = Audio621996_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// Handle new/reloaded playlist -- need to see if service needs to update itself

					playlist = loadedPlaylist;
					// Stored modes override those saved with the playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Must run before refreshList, so auto-play in refreshList sees the service
					// with the matching playlist.
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saves the playlist just loaded, with its new modes.
					savePlaylist();

					// True only with a non-null service, so the dereference holds.
					if (autoPlayTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();

					// A paused service holding our playlist starts the time label blinking again.
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Not previously saved -- need to expand it and save
				expandPlaylist();
			}
			else if ("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as the LOADED case, made before the playlist is replaced.
				boolean autoPlayTrack = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist) : false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio621996_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// Handle new/reloaded playlist -- need to see if service needs to update itself

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Hands the expanded playlist to a service that had none or had our previous
					// one.
					if (autoPlayTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Stopped even when no playlist came back, so the animation does not keep running.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev731714.app796868.Audio621996.PlaylistManager.broadcast.ERROR".equals(action)) {
				String intentStatus = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (intentStatus != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(intentStatus);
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
	// endregion Receivers
}
