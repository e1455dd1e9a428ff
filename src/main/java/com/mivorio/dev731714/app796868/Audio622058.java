/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The list is either built in place
 * from four parallel resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio622058_PlaylistManager, which returns it through its static cached playlist and a local
 * broadcast. onStart binds the player and cache services and registers four local broadcast
 * receivers, and onStop saves the list and releases all of them again. A CacheSyncTask reconciles
 * each track's cache record with the files on disk and with the track the service is playing.
 * Context menu actions set ringtones through a write-settings then storage permission chain, share
 * text, cache or delete files, and fetch track info into managed progress and info dialogs.
 */
package com.mivorio.dev731714.app796868;

import android.annotation.SuppressLint;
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
 * Implements the click, row-click and row-context-menu callbacks itself; refreshList builds the
 * PlaylistAdapter with this activity as all three listeners.
 */
public class Audio622058 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Activity type reported for analytics, and lowercased by getAnalyticsEventName to give
	 * "audio_event".
	 */
	private static final String AUDIO = "Audio";

	// Request codes; also used as context menu groups for the ringtone items
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; it comes back through onActivityResult,
	 * not through onRequestPermissionsResult like codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. Together with the REQUEST_SET_* values they choose the branch in
	 * onContextItemSelected, while each item's id carries the track position.
	 */
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list the adapter shows. It may be swapped for the service's own instance when both have
	 * the same id, so index, shuffle and repeat changes made here then reach the list that is
	 * playing.
	 */
	private Playlist playlist;
	/**
	 * Saved across recreation; when true, onRestart reloads or re-expands through the manager and
	 * onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * Saved across recreation, so a rebuilt menu keeps or drops the refresh item consistently.
	 */
	private boolean needRefreshAction;  // true if we need the refresh item in the Action Bar
	private boolean startProgressWhenReady;  // true if we want to start the refresh progress animation when ready
	private MenuItem refreshMenuItem;  // item to animate while refreshing
	/**
	 * Passed to StationNames.getName to build fallback share text when no track text can be made.
	 */
	int selectedIndex = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex remember which sound type and track a permission
	 * flow is for, across the confirm dialog, the system settings screen and the permission
	 * callback. -1 means nothing is pending, and the cancel, deny and finish paths reset both.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private PlaylistLoadTask trackLoader;
	/**
	 * At most one sync is kept here: startCacheSync cancels the previous task before starting
	 * another, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * Starting icon colour until applyThemeColors replaces it from the toolbar theme or from the
	 * toolbar swatch text colour.
	 */
	private int iconColor = -536870913;
	/**
	 * Colour for the shuffle and repeat indicators in their off state (sequential, repeat off),
	 * derived from iconColor by ColorInfo.getInactiveColor; iconColor marks them as on.
	 */
	private int activeIconColor = -536870913;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * These flags gate both the context menu items and their handlers; each handler checks its
	 * flag again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private boolean serviceBound;  // we are bound (connected) to the audio player service
	private boolean serviceBinding;  // a bind to the audio player service has been requested
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;  // we are bound to the audio cache service
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only on a fresh launch that did not come from the notification. It is consumed once, by
	 * the service connection or by refreshList, whichever first finds both a playlist and the
	 * service.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 after its single use.
	 */
	private int autoPlayTrack = -1;
	private int rotation = -1;
	/**
	 * Toggled on each blink tick; the value written now is applied on the next tick, so the view
	 * alternates visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread that builds the activity, so runnables posted from the
	 * info listeners run on the UI thread where dialogs may be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track info dialog state. onSaveInstanceState writes it and onCreate reads it back, so the
	 * dialog reappears with the same text and scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. Its presence after recreation marks a pending fetch,
	 * which makes onCreate request the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Last uri or response recorded when fetching info failed; a live stream whose uri equals it
	 * is not queried again. volatile, so a write from any thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Called on each bind to AudioService. It shares one Playlist instance with the service when
	 * the ids match, otherwise gives the service this list, then performs any pending auto-play
	 * and refreshes the indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cast assumes the binder is a ServiceBinder; any other binder type throws
			// ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// A paused track from this list makes the elapsed time blink, the same cue the Paused
			// state broadcast gives.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				// We have a playlist, but is it the one that the service is playing?
				Playlist otherPlaylist = audioService.getPlaylist();
				// A missing or empty service list counts as nothing playing, so the service is
				// handed this list instead.
				if (otherPlaylist != null && otherPlaylist.size() != 0)
				{
					// The service is playing a list. Use it if it has the same tracks
					if (playlist.hasSameId(otherPlaylist))
					{
						// Adopting the service's instance makes later shuffle, index and repeat
						// changes apply to what is actually playing.
						playlist = otherPlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						// Update adapter to point to the same playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(otherPlaylist);
					}
				}
				else
				{
					// Let the service use our playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play only when it will not interrupt: the service is stopped, or paused on
				// a different list. For example, a service paused on this same list keeps its
				// paused track and no auto-play happens.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrackAt(autoPlayTrack);
					// Cleared even when play was skipped, so a later connection or refreshList
					// does not try again.
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay)
						playTrackAt(0);
					autoPlayOnStart = false;
				}
			}

			// getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
			// are right even before a playlist exists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Selects and merges the cache record files, attaches the cache service to the adapter so rows
	 * can show cache state, and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The shared cache file is selected before this activity's own file is merged into it;
			// the order is kept as written.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio622058_cache.dat");

			// the rows show the tracks' cache state
			if ((recyclerView != null) && (recyclerView.getAdapter() != null))
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
			// Until now CacheSyncTask found audioCacheService null and changed nothing, so a sync
			// is started once the records are reachable.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheService = null;
			trackLoader = null;
		}
	};
	/**
	 * Each tick alternately hides and shows the current time while paused; stopBlinking stops it
	 * and leaves the time visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Re-posts itself every 1000 ms while the service reports playing. The chain ends by itself
	 * once isPlaying is false or the service or seek bar is gone; onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null)
				return;

			int pos = audioService.getCurrentPosition();
			// -1 means the service has no position. The bar is given -1, which ProgressBar clamps
			// to 0, and the time reads 0:00.
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The shared static checker decides with the "material" key whether the parent activity
		// can be reached.
		return parentChecker.check(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio622058_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return AUDIO;
	}

	/**
	 * Inflates the control bar, wires the click listeners, restores saved state, decides on
	 * auto-play and gets the playlist either from the manager service or from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622058_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The button fields are looked up only when still null, matching the lazy lookups in
		// updatePlayPauseButtons.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that changes to its items do not change its own
		// size, so it skips a relayout of itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			// trackInfoPending starts true when the info dialog was showing and becomes true below
			// if a fetch was running. Either case makes the playlist load below use a max age of
			// 0.
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back before the services reconnect, so the bar is not blank in
			// between.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// Only a fresh start honours AutoPlayTrack; a recreated activity must not start the
			// track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;
		// Example: launched from the notification gives false, so reopening the player that way
		// does not start playback.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// Unless the manager is already loading or expanding, an expandable list is loaded by the
		// service and any other list is built in place from the resource arrays.
		if (!Audio622058_PlaylistManager.isLoading(this))
		{
			// An expandable list goes to the manager service; its reply arrives in
			// PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads
			// to expandPlaylist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622058_track_types, R.array.Audio622058_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as the max-age extra; 0 is
				// sent while track info is showing or pending.
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 24L * 60L * 60L * 1000L : 0L);
			}
			else
			{
				// Not expandable: the list is built synchronously from the four resource arrays,
				// with the saved shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.templateName = "Audio622058/playlist_79";
				expander = expander.fromResources(this, R.array.Audio622058_track_files, R.array.Audio622058_track_titles, R.array.Audio622058_track_descriptions, R.array.Audio622058_track_types);
				expander.source = Playlist.Source.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				// refreshList attaches the adapter, starts a cache sync and may auto-play if the
				// service is already bound.
				refreshList();
			}
		}
		else
		{
			// The manager is busy: on recreation the saved flags are kept; on a fresh start they
			// are recomputed so the refresh action appears.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio622058_track_types, R.array.Audio622058_track_files);
			// Starts the spinner now, or marks it to start once the menu exists.
			if (Audio622058_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 makes applyThemeColors take the icon colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the share text. For example, title "Song", album "A", artist "B" and no year
	 * give "Song (A, B)". A web URL is appended after a space, and an item without a title uses
	 * its uri alone.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String msg = "";
		if (item == null)
			return msg;
		String title = item.title;
		if (title != null && title.length() > 0)
		{
			// Add album, author to now playing message
			String album = item.album;
			String author = item.artist;
			// The year fills the third detail slot after album and artist.
			String shoutcast = item.year;
			boolean authorValid = author != null && author.length() > 0;
			boolean albumValid = album != null && album.length() > 0;
			boolean shoutcastValid = shoutcast != null && shoutcast.length() > 0;
			if (albumValid || authorValid || shoutcastValid)
			{
				msg = title;
				msg += " (";
				if (albumValid)
				{
					msg += album;
					if (authorValid)
						msg += ", " + author;
					if (shoutcastValid)
						msg += ", " + shoutcast;
				}
				else if (authorValid)
				{
					msg += author;
					if (shoutcastValid)
						msg += ", " + shoutcast;
				}
				else if (shoutcastValid)
					msg += shoutcast;
				msg += ")";
			}
			else
				msg = title;
			// A remote item's uri is appended after a space, so the shared text includes the
			// address.
			if (item.isRemote())
			{
				if (msg.length() > 0)
					msg += " ";
				msg += item.uri;
			}
		}
		else
		{
			// With no title the uri alone is used, and it is not appended a second time.
			String filename = item.uri;
			if (filename != null && filename.length() > 0)
				msg = item.uri;
		}
		// An empty result tells callers to fall back to the StationNames text.
		return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
	}

	/**
	 * Asks the manager service to load the saved JSON list, passing maxAgeMillis as its max-age
	 * extra; the reply comes as a local broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(final long maxAgeMillis)
	{
		// Load playlist
		Intent loadIntent = new Intent("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.action.LOAD", null, Audio622058.this, Audio622058_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622058_playlist.json");
		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String getAnalyticsEventName()
	{
		// Gives "audio_event".
		return AUDIO.toLowerCase() + "_event";
	}

	/**
	 * Share is shown as an always-visible action when enabled and removed otherwise. Refresh is
	 * kept only when needRefreshAction is set, and the item is remembered so a spinner requested
	 * earlier can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts a spinner that was requested before the menu existed.
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Each time the menu opens, the submenu items matching the saved shuffle and repeat modes are
	 * checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Initialize menu based on current state
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem modeItem;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					modeItem = submenu.findItem(R.id.shuffle_mode_off);
				else
					modeItem = submenu.findItem(R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem modeItem;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ALL_TRACKS:
						modeItem = submenu.findItem(R.id.repeat_mode_all);
						break;
					case ONE_TRACK:
						modeItem = submenu.findItem(R.id.repeat_mode_single);
						break;
					// The default branch covers OFF.
					default:
						modeItem = submenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Seeds the manager's static cached playlist with a template that carries the current modes,
	 * then asks the service to expand the resource arrays and save the result. PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status ends the spinner.
	 */
	private void expandPlaylist()
	{
		// Expand playlist
		Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622058_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.templateName = "Audio622058/playlist_79";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		// The template travels through the manager's static slot rather than the intent, and is
		// set before the service is started.
		Audio622058_PlaylistManager.setCachedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622058_track_files);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622058_track_titles);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622058_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622058_track_types);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622058_playlist.json");
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * The shuffle items leave handled false, so the base class also receives them; the repeat
	 * items count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
				// Stop goes through startService with the service's own stop action rather than a
				// direct call on the service.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio622058.this, audioService.getClass()));
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it when the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.share:
			{
				String nowPlaying = "";
				// The player's own text is preferred when a track is prepared, and the no_track
				// text counts as none. A remote current item gets its uri appended after a space.
				if (audioService != null && audioService.isPrepared())
				{
					// Get shared status message from the player if it's playing
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
							nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Create shared status from selected item
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(currentItem);
				}
				// Last resort, so the shared text is not empty.
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the track position and its group id the action; onContextItemSelected
	 * reads both back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone item is offered only where hasPhoneService is true.
		if (ringtoneEnabled && hasPhoneService())
			menu.add(REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationSoundEnabled)
			menu.add(REQUEST_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmSoundEnabled)
			menu.add(REQUEST_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	// Handle context menu item selections
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// An id of -1 is not one of these track items, so the base class handles it.
		if (index == -1)
			return super.onContextItemSelected(item);
		boolean handled = true;
		switch (item.getGroupId())
		{
			case REQUEST_SET_RINGTONE:
				if (!ringtoneEnabled)
					break;
				// On API 23 and later, writing system settings needs the user's grant first;
				// requestWriteSettingsPermission sends the user to the settings screen and
				// onActivityResult resumes the flow.
				if (canWriteSettings())
					checkStoragePermissionAndSet(REQUEST_SET_RINGTONE, index);
				else
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
				break;
			case REQUEST_SET_NOTIFICATION:
				if (!notificationSoundEnabled)
					break;
				if (canWriteSettings())
					checkStoragePermissionAndSet(REQUEST_SET_NOTIFICATION, index);
				else
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
				break;
			case REQUEST_SET_ALARM:
				if (!alarmSoundEnabled)
					break;
				if (canWriteSettings())
					checkStoragePermissionAndSet(REQUEST_SET_ALARM, index);
				else
					requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
				break;
			case MENU_GROUP_SHARE:
			{
				if (!shareEnabled)
					break;
				Intent sendIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String nowPlaying = getNowPlayingText(audioItem);
						if (nowPlaying.length() == 0)
							nowPlaying = getString(R.string.listening_to, StationNames.getName(this, selectedIndex));
						sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (sendIntent != null)
					startActivity(sendIntent);
				break;
			}
			case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					// The local shadows the field; the field is set next so onPrepareDialog can
					// find the track when the progress dialog shows.
					AudioItem pendingItem = playlist.getItem(index);
					if (pendingItem != null)
					{
						this.pendingItem = pendingItem;
						// onPrepareDialog starts the fetch for pendingItem, and showTrackInfo
						// later swaps in TRACK_INFO_DIALOG.
						showDialog(Audio622058.GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			}
			case 11:  // Play streaming
			{
				if (playlist == null)
					break;

				AudioItem audioItem = playlist.getItem(index);
				if (audioItem == null)
					break;

				// Only cacheable, non-live tracks: the download is started with a pending play
				// intent, so playback starts once the file is ready.
				if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
				{
					// Fresh request codes keep these PendingIntents from matching earlier ones,
					// which with flags 0 would hand back the old intent and its old extras.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, Audio622058.this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622058_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
					Intent loadIntent = Audio622058_PlaylistManager.buildLoadIntent(this, "Audio622058_playlist.json");
					// The manager's load intent is wrapped as a PendingIntent so the service can
					// send it later.
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio622058.this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent != null)
					{
						// When bound, the cache service is called directly; otherwise the same
						// request goes out as a DOWNLOAD intent with AUTOPLAY true.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						else
						{
							Intent download = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
							download.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(download);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(Audio622058.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 12:  // Cache file
			{
				if (playlist == null)
					break;
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem == null)
					break;

				if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
				{
					Intent mgrIntent;
					// Unbound: a DOWNLOAD intent with AUTOPLAY false starts the service; bound:
					// the uri is queued directly.
					if (audioCacheService == null)
					{
						mgrIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						mgrIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
						mgrIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
						startService(mgrIntent);
					}
					else
						audioCacheService.queueDownload(audioItem.uri);
				}
				break;
			}
			case 13:  // uncache file
			{
				// Needs the bound cache service; unlike case 19 there is no intent fallback.
				if (playlist == null || audioCacheService == null)
					break;
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem == null)
					break;

				audioCacheService.deleteCachedFile(audioItem.uri);
				break;
			}
			case 14:  // Play cached file at the specified index.
			case 15:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:  // Pause active track
			{
				if (audioService == null || playlist == null)
					break;
				// Acts only on the track the service is playing from this same list; any other row
				// is ignored.
				boolean currentTrackSelected = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index);
				if (!currentTrackSelected)
					break;
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent pauseService = new Intent(audioService.getPauseAction(), null, Audio622058.this, audioService.getClass());
				startService(pauseService);
				break;
			}
			case 17:  // Stop active track
			{
				if (audioService == null || playlist == null)
					break;
				boolean currentTrackSelected = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index);
				if (!currentTrackSelected)
					break;
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent stopService = new Intent(audioService.getStopAction(), null, Audio622058.this, audioService.getClass());
				startService(stopService);
				break;
			}
			case 18:  // Clear the 'play-to' position
			{
				if (audioService == null || playlist == null)
					break;
				boolean currentTrackSelected = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index);
				// For the current track the player seeks to 0 and the stored position is cleared;
				// for other tracks only the stored position is cleared, and only with the cache
				// service bound.
				boolean progressReset = false;
				if (currentTrackSelected)
				{
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
					progressReset = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
					progressReset = true;
				}
				// Rows redraw so the old position is no longer shown.
				if (progressReset)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			}
			case 19:  // Delete cached file
			{
				if (playlist == null)
					break;
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem == null)
					break;
				if (audioCacheService == null)
				{
					Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
					startService(intent);
				}
				else
					audioCacheService.deleteCachedFile(audioItem.uri);
				break;
			}
			default:
				handled = false;
				break;
		}
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * Expands the refresh item's action view as a spinner. If the menu is not built yet, the
	 * request is kept in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;  // start once the menu item exists
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		// Also clears a pending request, so a menu built later does not start a spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Applies the mode to this list and to the service's list, shuffling each at most once,
	 * updates the indicator and stores the mode as PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// When isSameInstance reports the service holds the list just shuffled above,
					// it is not shuffled a second time.
					if (!audioServicePlaylist.isSameInstance(playlist))
						audioServicePlaylist.shuffle();
				}
				else
					audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getShuffleMode reads the new value.
				editor.commit();
			}
		}
		// Menu callers pass null and get no toast; the indicator button passes a message.
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Applies the mode to the service and this list, updates the indicator and stores it as
	 * REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Scrolls to the index saved by saveListPosition, 0 if none; getPreferences is this activity's
	 * own file, separate from the player preferences.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Save off scroll position so we can go back to it later
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 when no row is fully visible, for example with an empty list; 0 is stored
			// instead.
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Falls back to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return result;
	}

	/**
	 * The saved preference wins; the playlist, service and SEQUENTIAL fallbacks apply only when
	 * loadSavedShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = loadSavedShuffleMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE, shared by every instance of this activity.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Falls back to SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException if
	 * the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return result;
	}

	/**
	 * Same order as getShuffleMode: saved preference first, then playlist, service and OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = loadSavedRepeatMode();
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	// Preserve the currently-playing item when the service is playing a list with the same tracks.
	private void adoptPlaylist(Playlist listToAdopt)
	{
		if (audioService != null && listToAdopt != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.verify();
				// isEqualTo compares with the field playlist, which both callers have just set to
				// listToAdopt.
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					// Playlists are different; keep the service's list if the tracks differ
					if (!audioServicePlaylist.hasSameId(listToAdopt))
						return;

					// Preserve the position
					int foundIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item matches the playing item.
					// Otherwise the playing item is looked up in the new list with indexOf, then
					// by uri; for example, if the new list moved the playing track from 3 to 5,
					// foundIndex becomes 5.
					if (foundIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(foundIndex), audioService.getCurrentItem()))
					{
						AudioItem trackInfo = audioService.getCurrentItem();
						if (trackInfo != null)
						{
							foundIndex = listToAdopt.indexOf(trackInfo);
							if (foundIndex == -1)
								foundIndex = listToAdopt.indexOfUri(trackInfo.uri);
						}
						else
							foundIndex = -1;
					}
					// An invalid index such as -1 leaves the new list's current index unchanged.
					if (listToAdopt.isValidIndex(foundIndex))
						listToAdopt.setCurrentIndex(foundIndex);
				}
				// The new list takes over the service's playback state, so isPaused checks and the
				// row states stay consistent.
				listToAdopt.playerState = audioService.getPlaybackState();
			}
			// Reached when the service had no list, when the lists are equal, or when the ids
			// matched; the new list is handed over in each case.
			audioService.setPlaylist(listToAdopt);
			audioService.playerType = 0;
		}
	}

	/**
	 * Handles the manager's replies. A loaded or expanded list replaces playlist, keeps the user's
	 * modes and, when the service was on the old list, moves the service onto the new one;
	 * NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: true when the service has no list or one
				// with the old list's id.
				boolean syncAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

				// Keep the user's shuffle, repeat modes if we have them
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio622058_PlaylistManager.getCachedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptPlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Store the playlist
					savePlaylist();

					if (syncAudioPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean syncAudioPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

				// Keep the user's shuffle, repeat modes if we have them
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio622058_PlaylistManager.getCachedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptPlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncAudioPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Ends the spinner even when no cached list came back.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							// We don't need details for other errors
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the control bar from player broadcasts, ignoring all of them unless the service's
	 * list has this playlist's id.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts from other player instances
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						// stop time indicator blink
						stopBlinking();

						// A track or error title is cleared to empty, while the no_track text
						// stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						// stop time indicator blink
						stopBlinking();
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						// stop time indicator blink
						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						// We don't care about most other states.
						break;
				}
				// Rows redraw after every state change so their playing state follows the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, new text is replaced by an empty
				// string unless the bar currently shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (errorMsg != null)
				{
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Registered for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A loaded cache file's records are checked against the files on disk; any other
			// change redraws the rows' cache state.
			if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
			else if ((recyclerView != null) && (recyclerView.getAdapter() != null))
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		// owner lets the task reach this activity's playlist and services from doInBackground.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * The title view is found lazily and found again after onStop or playTrackAt null the field.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;  // Save title text across orientation change

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog view
	 * only while the info dialog shows; otherwise no scroll key is written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle toSave)
	{
		super.onSaveInstanceState(toSave);

		// pendingItem survives recreation so onCreate knows a fetch was running.
		if (pendingItem != null)
			toSave.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
		toSave.putString(LAST_BAD_7_HTML, lastBadHtml);

		toSave.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null)
				{
					trackInfoScrollY = v.getScrollY();
					toSave.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		toSave.putString(TRACK_INFO_TITLE, trackInfoTitle);
		toSave.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		toSave.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		toSave.putString(TRACK_INFO_YEAR, trackInfoYear);
		toSave.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		toSave.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		toSave.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		toSave.putBoolean("NeedRefreshAction", needRefreshAction);
		toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
		toSave.putString("StatusText", statusText);
	}

	/**
	 * Maps the request code back to a RingtoneManager type; only a granted first result sets the
	 * sound, for pendingTrackIndex. Both pending values are cleared in every case, including codes
	 * passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		int which = -1;
		boolean setRingtone = false;
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
				which = RingtoneManager.TYPE_RINGTONE;
				// An empty grantResults array means the request was interrupted, and it counts as
				// denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission granted
					setRingtone = true;
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				which = RingtoneManager.TYPE_NOTIFICATION;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission granted
					setRingtone = true;
				}
				break;
			case REQUEST_SET_ALARM:
				which = RingtoneManager.TYPE_ALARM;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission granted
					setRingtone = true;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		if (setRingtone)
			setRingtone(pendingTrackIndex, which);
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for a ringtone, that the device has a phone radio; each
	 * failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and
	 * the type.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		else
		{
			AudioItem item = null;
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
			if (item != null)
			{
				if (item.trackType.isLiveStream())
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				else
				{
					// Make sure we have a phone service if trying to set ringtone
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Second step of the sound flow. With storage permission the sound is set at once; without it
	 * the user is asked, first with an explanation when Android suggests one, and
	 * onRequestPermissionsResult finishes.
	 */
	private void checkStoragePermissionAndSet(int requestCode, final int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Check whether we should show an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio622058.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Request the permission directly.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// We have the permission, so get on with it
			switch (requestCode)
			{
				case REQUEST_SET_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared once the sound is set directly; on the request paths they stay set for the
			// callback.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * True when the phone type is anything but NONE, or when no TelephonyManager is returned; a
	 * Wi-Fi-only tablet reports PHONE_TYPE_NONE and gives false.
	 */
	private boolean hasPhoneService()
	{
		boolean hasService;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		hasService = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasService;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only media is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted()
	{
		boolean mExternalStorageAvailable;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			mExternalStorageAvailable = true;
		else
			mExternalStorageAvailable = false;
		return mExternalStorageAvailable;
	}

	/**
	 * First step when the app may not write system settings: after confirmation it opens the
	 * system screen for this package, and the answer arrives in onActivityResult under
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data uri names the package whose settings page opens; it is written
						// as a literal here.
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The screen's result code is not used; canWriteSettings is checked again instead. If it is
	 * granted and a request is still pending, the flow continues to the storage check.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			boolean canWrite = canWriteSettings();
			if (!canWrite)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			else if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Below API 23 no grant is needed, so it returns true; SuppressLint covers the API 23 call
	 * guarded by the version check.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Registered in onStart for SetRingtoneService's result broadcasts; both branches do nothing.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * OK and Cancel share one listener that tells them apart by its which argument; back or
	 * outside dismissal goes to cancelListener.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and starts at its current index. Previous and next go to
	 * the service only when it plays this list; otherwise they move the list's current index and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio622058.this, audioService.getClass());
				int index = 0;
				if (playlist != null)
					index = playlist.getCurrentIndex();
				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio622058.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio622058.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, Audio622058.this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Audio622058.this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles: SEQUENTIAL goes to SHUFFLE, anything else goes to SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for each.
			switch (mode)
			{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}
		}
	}

	/**
	 * Sets the list's current index; if the adapter has an item at that index and the service is
	 * known, it hands the list over and sends the play action for that index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		else
		{
			item = null;
		}

		if (item != null && audioService != null)
		{
			// Update playlist in audio service if it changes
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio622058.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);

			// startService keeps playback going after this activity unbinds in onStop.
			startService(intent);

			// Makes setTrackTitle look the view up again.
			trackTitleView = null;
			// Not bound yet: it binds with the play intent and the connection callback refreshes
			// the bar; otherwise the bar is refreshed now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * True when the service's list has this playlist's id, even if the service is stopped; used to
	 * ignore other players' broadcasts and to route previous and next.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch colour: the bar background keeps its colour, but textColor is still
		// applied below.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * iconColor colours play, pause, previous, next and the texts; activeIconColor, its inactive
	 * variant, colours the shuffle and repeat indicators. If no toolbar theme resolves, iconColor
	 * keeps its value and activeIconColor equals it.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			// Determine the correct icon color based on our theme
			int pickResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (pickResId != 0)
			{
				color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, pickResId));
				iconColor = color;
			}
		}
		else
		{
			// Use the color provided as a parameter
			iconColor = color;
		}
		activeIconColor = iconColor;
		int pickResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (pickResId != 0)
			activeIconColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, pickResId), iconColor);
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(iconColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);
		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);
	}

	/**
	 * True only with a bound cache service and a non-empty name that exists in its cache
	 * directory.
	 */
	private boolean fileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Background pass over the playlist that corrects cache records: downloaded entries whose file
	 * is gone or caching is off are reset, DOWNLOADED states are confirmed or cleared, queued
	 * items are queued again when the downloader is on, and the PLAYING, STREAMING or PAUSED state
	 * moves to the track the service plays. It returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio622058 owner;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			boolean changed = false;
			Playlist currentPlaylist = owner.playlist;
			if (currentPlaylist != null && owner.audioCacheService != null)
			{
				boolean autodownload = CacheSettings.isCacheEnabled();
				boolean stream = CacheSettings.isDownloaderEnabled();
				AudioService playerService = owner.audioService;
				if (playerService != null)
				{
					boolean currentTrack = currentPlaylist.hasSameId(playerService.getPlaylist());
					// When another list is playing the comparison uses AudioItem.empty(), and
					// currentTrack is false, so the playing-state branches below are skipped.
					AudioItem currentTrackInfo = currentTrack ? playerService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// isCancelled is checked before each item, so cancel(true) from startCacheSync
					// or onStop ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean currTrackInfoPlaying = item.isSameTrack(currentTrackInfo);
							if (owner.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// partial download
									if (!(autodownload && owner.fileExists(cacheItem.fileName)))
									{
										owner.audioCacheService.setCompleted(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// DOWNLOADED state without the flag: confirmed when caching is
									// on and the file exists, otherwise reset to NONE.
									if (autodownload && owner.fileExists(cacheItem.fileName))
										owner.audioCacheService.setCompleted(uri, true);
									else
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								// Read from the same CacheItem object fetched above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are queued again on each pass while the downloader
								// setting is on; live streams and non-cacheable items are not.
								if (stream && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.trackType.isLiveStream())
										owner.audioCacheService.queueDownload(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentTrack || !currTrackInfoPlaying))
								{
									// A row left PLAYING or STREAMING that is not the service's
									// current track is set to STOPPED.
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Runs even without a cache record, so the playing track gets a state;
							// a player that is neither playing nor paused changes nothing.
							if (currentTrack && currTrackInfoPlaying)
							{
								if (playerService.isPlaying())
								{
									if (playerService.isStreaming())
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (playerService.isPaused())
								{
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// We don't sync up with the playing track if the service is not running
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (owner.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// partial download
									if (autodownload && owner.fileExists(cacheItem.fileName))
										continue;
									owner.audioCacheService.setCompleted(uri, false);
								}
								else
								{
									// Without a player, only DOWNLOADED states are checked.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (autodownload && owner.fileExists(cacheItem.fileName))
										owner.audioCacheService.setCompleted(uri, true);
									else
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								// Reached only after one of the two corrections above.
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled()
		{
			// Nothing to do
		}

		/**
		 * A cancelled task's result is dropped; otherwise the rows redraw only when something
		 * changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground returns a Boolean on every path.
			Boolean changed = (Boolean) result;

			if (isCancelled())
				return;

			if (changed && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Back from being stopped with an expandable list: an EXPANDED status runs the expansion
	 * again, SAVED reloads with the one-day age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio622058_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(24L * 60L * 60L * 1000L);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Called when the current activity is being displaced by another one.
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause, for restoreListPosition.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * The list travels through the manager's static slot, set before the SAVE request is started.
	 */
	private void savePlaylist()
	{
		// Save playlist
		Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.action.SAVE", null, Audio622058.this, Audio622058_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622058_playlist.json");
		Audio622058_PlaylistManager.setCachedPlaylist(this.playlist);
		startService(saveIntent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called during a configuration-change teardown after onPause, so the flag stays true
		// until the next pause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the player service once, with serviceBinding blocking a second request until onStop,
	 * registers each receiver not already held, binds the cache service and refreshes the bar;
	 * onStop undoes each of these.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Reads the playback mode preference each time the activity becomes visible.
		this.playerType = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Bind to service
			Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622058.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// bind to the cache service
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
				null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// If audioService is still null this shows the no-track state until the connection
		// callback refreshes the bar.
		updatePlaybackUi();
	}

	/**
	 * Attaches or updates the adapter, links the cache service, starts a cache sync, restores the
	 * scroll position, then tries any pending auto-play when the service is known.
	 */
	private void refreshList()
	{
		// Generate the playlist if we have one
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622058));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		startCacheSync();

		restoreListPosition();

		// And interact with the service
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean syncAudioPlaylist = playlist.hasSameId(audioServicePlaylist);
				// Same rule as in playbackConnection: stopped, or paused on another list, since &&
				// binds tighter than ||.
				if (audioService.isStopped() || audioService.isPaused() && !syncAudioPlaylist)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean syncAudioPlaylist = playlist.hasSameId(audioServicePlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !syncAudioPlaylist)
				{
					playTrackAt(0);
				}
			}
			else
				return;
			autoPlayOnStart = false;
		}
	}

	/**
	 * Cancels the cache sync and releases the bindings and receivers taken in onStart; the view
	 * fields are nulled so they are looked up again after a restart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is written out before the activity stops, unless the manager
		// is already saving or expanding.
		if (playlistExpandable && !Audio622058_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The binding is released whether it connected or is still pending. Both flags are
		// cleared so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		// Also clears a pending spinner request, so none starts after the restart.
		stopRefreshAnimation();
	}

	protected void onToolbarSwatchReadyPlaceholderGuard()
	{
	}

	/**
	 * Redraws the control bar from the service. When it plays this list the bar is enabled, shows
	 * duration, position and title, and gets a seek listener; otherwise everything resets to 0:00
	 * and no_track.
	 */
	private void updatePlaybackUi()
	{
		// Looked up on each call, since onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				boolean isLoaded = audioService.isPrepared();
				if (isLoaded)
				{
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when none is shown or it reads
					// no_track, so an error message stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					// Update the position
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Starts the one-second progress updater.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser filters out the updater's own setProgress calls; the time text
						// follows the drag, while seeking happens only if the service still plays
						// this list.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							// Update the displayed time, just as if the progress updater did it
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				// stop time indicator blink
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * The blinker is stopped only once the time view has been found; the view is then made
	 * visible, since a tick may have hidden it.
	 */
	private void stopBlinking()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queueing another
	 * toast.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of play or pause is visible: pause only while playing and the service is on this
	 * list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean visible = false;
		if (isPlaying && isPlayingThisPlaylist())
			visible = true;
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shuffle on uses iconColor; sequential and any other mode use activeIconColor with the plain
	 * shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted with iconColor,
	 * while OFF and any other mode use activeIconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * False for null or when html equals the last recorded failure; for example lastBadHtml "x"
	 * and html "x" give false.
	 */
	private boolean isDifferentFromLastBad(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Called by the info listeners. It clears the pending fetch at once, then on the handler's
	 * thread removes the progress dialog, fills the trackInfo fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(Audio622058.GET_TRACK_INFO_DIALOG);

					String shoutcast = "";
					// Listener figures are shown only for a live stream's real result. Null and
					// StreamMetadata.empty() both show the plain title; a file's result gives its
					// tags.
					boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
					if (hasInfo && item.trackType.isLiveStream())
					{
						String lineSep = System.getProperty("line.separator");

						// The song title goes below the station title after a blank line.
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
						else
							trackInfoTitle = item.title;

						int id;
						// Any non-zero status counts as online.
						if (trackInfo.status != 0)
							id = R.string.metadata_status_online;
						else
							id = R.string.metadata_status_offline;
						shoutcast += getString(id) + lineSep;

						id = R.string.metadata_current_listeners;
						// Listener counts and bitrate are formatted into resource strings one per
						// line, the bitrate last with no trailing separator.
						shoutcast += getString(id, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep;

						id = R.string.metadata_peak_listeners;
						shoutcast += getString(id, trackInfo.peakListeners) + lineSep;

						id = R.string.metadata_max_listeners;
						shoutcast += getString(id, trackInfo.maxListeners) + lineSep;

						id = R.string.metadata_bitrate;
						shoutcast += getString(id, trackInfo.bitrate);
					}
					else
						trackInfoTitle = item.title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year come from a file's tags, or are cleared, so their
					// sections are hidden in the dialog.
					trackInfoArtist = hasInfo ? trackInfo.artist : "";
					trackInfoAlbum = hasInfo ? trackInfo.album : "";
					trackInfoYear = hasInfo ? trackInfo.year : "";
					trackInfoDescription = item.description;
					// New info starts at the top; a saved offset only applies after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Audio622058.TRACK_INFO_DIALOG);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch, drops the pending track and stops the blinker's ticks before
	 * the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Builds the two managed dialogs: an indeterminate progress dialog whose cancel stops the
	 * fetch, and the info dialog whose view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case Audio622058.GET_TRACK_INFO_DIALOG:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cleans up only when a task is running; the dialog is then removed so it
						// is built anew next time.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(Audio622058.GET_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			case Audio622058.TRACK_INFO_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and cancel both clear showingTrackInfo, so the dialog is not brought
						// back after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Bundle keys and managed dialog ids; onCreateDialog and onPrepareDialog switch on the two
	 * dialog ids, so they must differ.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills each section and
	 * hides the empty ones; for the progress dialog it starts the fetch that suits the track:
	 * ShoutcastInfoTask for live streams, AssetInfoTask for bundled assets, StreamInfoTask
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case Audio622058.TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or missing title falls back to the track_has_no_title text.
						String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(value);
					}

					// Artist
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Heading, rule and text are shown or hidden together; artist, album, year,
					// stream details and description follow the same pattern.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Album
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Year
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// SHOUTcast
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// Description
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after layout, when the content has its
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
							break;
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					break;
				}
				break;
			case Audio622058.GET_TRACK_INFO_DIALOG:
			{
				final AudioItem item = pendingItem;
				// Nothing to fetch: the dialog is removed from a posted runnable, because it is
				// being shown at this moment.
				if (item == null)
				{
					// Couldn't get track details if there is no file selected
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(Audio622058.GET_TRACK_INFO_DIALOG);
							}
						});
					}
					break;
				}

				if (item.trackType.isLiveStream())
				{
					// A stream whose uri failed last time is not queried again; showTrackInfo then
					// gets StreamMetadata.empty(), which shows the title alone.
					if (isDifferentFromLastBad(item.uri))
					{
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfoUpdated(StreamMetadata trackInfo)
							{
								// An empty result records the uri so the next request skips the
								// query; a real result clears the record.
								lastBadHtml = (trackInfo == null || trackInfo == StreamMetadata.empty()) ? item.uri : null;
								showTrackInfo(item, trackInfo);
							}

							public void onBadSpec(String response)
							{
								// The unexpected response is recorded; since it differs from the
								// uri, the next request queries again.
								lastBadHtml = response;
								showTrackInfo(item, null);
							}

							public void onConnectionError()
							{
								// A connection error clears the record, so a retry is allowed.
								lastBadHtml = null;
								showTrackInfo(item, null);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
						break;
					}
					showTrackInfo(item, StreamMetadata.empty());
					break;
				}
				pendingItem = item;

				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfoUpdated(StreamMetadata trackInfo)
					{
						lastBadHtml = null;
						showTrackInfo(item, trackInfo);
					}

					public void onBadSpec(String xml)
					{
						lastBadHtml = xml;
						showTrackInfo(item, null);
					}

					public void onConnectionError()
					{
						lastBadHtml = null;
						showTrackInfo(item, null);
					}
				};
				// Assets are opened relative to the playlist folder when one is set; folder
				// "audio" and uri "a.mp3" give "audio/a.mp3".
				if (item.isAsset())
				{
					// Read the track info from the bundled asset
					AssetInfoTask task = new AssetInfoTask(listener);
					pendingTask = task;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String uri;
						if (folder == null || "".equals(folder))
							uri = fileName;
						else
							uri = folder + "/" + fileName;
						// openFd throws an IOException for an asset it cannot open, such as a
						// compressed one; the catch below handles that.
						AssetFileDescriptor afd = getAssets().openFd(uri);
						task.execute(new AssetFileDescriptor[]{afd});
					}
					catch (IOException ioEx)
					{
						ioEx.printStackTrace();

						// On failure the pending state is cleared and the progress dialog removed,
						// so no info dialog appears.
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(Audio622058.GET_TRACK_INFO_DIALOG);
								}
							});
					}
				}
				else
				{
					// Create the streaming task and feed it the URI
					StreamInfoTask task = new StreamInfoTask(listener);
					// The streaming task is kept as pendingTask so cancelling the progress dialog
					// or destroying the activity can stop it.
					pendingTask = task;
					task.execute(new String[]{item.uri});
				}
				break;
			}
		}
	}
}
