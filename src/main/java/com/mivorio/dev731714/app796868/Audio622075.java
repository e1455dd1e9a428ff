/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies of tracks. onStart binds both services and registers local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so each start is matched
 * by a stop. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by Audio622075_PlaylistManager, whose broadcasts install it, hand it to the player
 * and redraw the list. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the local and the service playlist. Long-pressing a row opens a context menu whose group
 * ids select ringtone setting behind permission checks, sharing, a track info dialog, or cache and
 * playback actions.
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
 * The activity is its own click listener for the transport buttons and its own item and context
 * menu listener for PlaylistAdapter rows. View fields are looked up lazily and may be null;
 * audioService and cacheService are null until their ServiceConnections report a connection.
 */
public class Audio622075 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// -----------------------------------
	// constants
	// -----------------------------------
	private final static int RC_SET_PENDING = -1;
	private final static int RC_SET_RINGTONE = 1;
	private final static int RC_SET_NOTIFICATION = 2;
	private final static int RC_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the waiting sound request.
	 */
	private final static int RC_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * Load, expand and save requests all pass this name, so the manager reads and writes one file
	 * for this activity.
	 */
	private final static String PLAYLIST_FILE = "Audio622075_playlist.json";
	/**
	 * Dialog ids for showDialog; onCreateDialog builds them and onPrepareDialog fills or starts
	 * them each time they are shown.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	private static boolean enabled = true;

	// -----------------------------------
	// variables
	// -----------------------------------
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receiver fields double as registration flags: onStart registers only when a field is null,
	 * and onStop unregisters and nulls it, so a receiver is registered at most once per start.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate; it must be set before onStart registers receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private View trackInfoView;
	/**
	 * Set in onCreateOptionsMenu only while the refresh item is kept; null otherwise, in which
	 * case showRefreshAction records the request in progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The track info fields hold the texts the info dialog shows; they are written just before
	 * showDialog(DIALOG_TRACK_INFO) and saved in onSaveInstanceState so a recreated activity shows
	 * the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog, captured on save and re-applied after the dialog
	 * text is laid out.
	 */
	int trackInfoScrollY = 0;
	/**
	 * True while the info dialog is open; cleared by its OK button and by cancelling it.
	 */
	boolean showingTrackInfo = false;
	/**
	 * Passed to StationNames.getName when there is no track text to share.
	 */
	int defaultIconRes = -1;
	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate marks a fetch that
	 * was interrupted by recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose metadata fetch gave nothing back; isNewHtml returns false for
	 * it, so the next request for that stream skips the fetch. Written from a posted runnable and
	 * read elsewhere, hence volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the playlist has to be expanded by the playlist manager instead of being built
	 * directly from resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean refreshPending;
	/**
	 * Remembers that showRefreshAction ran before the menu existed; onCreateOptionsMenu then
	 * expands the refresh action late.
	 */
	private boolean progressPending;
	/**
	 * True only for a fresh launch not opened from a notification; the first point where the
	 * player and playlist are both present plays track 0 and clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index requested by the launching intent, or -1 when none; cleared once it has been
	 * acted on.
	 */
	private int autoPlayTrack = -1;
	private Toast toast;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;
	private Playlist playlist;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a ringtone, notification or alarm request
	 * across the permission dialogs and screens; every path that finishes or abandons the request
	 * resets them to RC_SET_PENDING and -1.
	 */
	private int pendingRequestCode = RC_SET_PENDING;
	private int pendingTrackIndex = -1;
	/**
	 * Last text put in the title view; it is kept even when the view is missing so it can be saved
	 * and restored.
	 */
	private String statusText;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * serviceBound is set by playerConnection; serviceBinding is set when bindService is called,
	 * so onStart does not bind a second time before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Gates for the context menu entries and the handling of their selections.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionShown = true;
	/**
	 * Holds the result of bindService, so onStop only unbinds a binding that was actually made.
	 */
	private boolean cacheBound;
	private PlaylistLoadTask cacheServiceHandle;
	/**
	 * Tint colors for the controls; applyToolbarTheme replaces them from the toolbar theme or the
	 * toolbar swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	private CacheSyncTask cacheTask;
	/**
	 * The cache service selects FILE_CACHE and then merges records from CACHE_FILENAME when it
	 * connects.
	 */
	private static final String FILE_CACHE = "audio_cache.dat";
	private static final String CACHE_FILENAME = "Audio622075_cache.dat";
	/**
	 * Phase of the blinking current-time text, flipped on each blinkTimer tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	/**
	 * Created while the activity is constructed, so its posts run on the thread that created the
	 * activity; task callbacks use it to do dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	// -----------------------------------
	// overridden methods from MivorioActivity
	// -----------------------------------
	@Override
	protected void setContentView() {
		// Inflates the layout that holds the recycler view, the music_controls stub and the ad
		// container.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void onUserLeaveHint() {
		// Intentionally does not call super
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker with the "material" key whether the parent activity can be
		// reached.
		return themeChecker.check(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622075_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets up the ads in the same container onCreate already uses, once the base class reports its
	 * delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// -----------------------------------
	// overridden methods from AppCompatActivity
	// -----------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item becomes an always-visible action with its own icon when shareActionShown
		// is set, and is removed otherwise. The refresh item is kept only while refreshPending is
		// true; keeping a reference lets showRefreshAction expand it later, and a request made
		// before the menu existed (progressPending) is replayed here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the current modes. Any shuffle mode other than
	 * SEQUENTIAL checks the "on" entry; repeat modes other than ONE_TRACK and ALL_TRACKS check
	 * "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds the player and cache services and registers the receivers; onStop undoes each step.
	 * Until the player connects, updatePlayerControls at the end finds no service and shows the
	 * idle state.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get the player type from the preferences
		playerType = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
				// Player type 0 is the same value the activity sets on audioService.playerType
				// everywhere else.
				intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// bind to the cache service
		if (!cacheBound) {
			// If bindService fails, cacheBound stays false, so onStop does not unbind and the next
			// onStart tries again.
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
				null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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

		// Runs before any service connection in most starts, so it usually resets the controls;
		// playerConnection calls it again once the service arrives.
		updatePlayerControls();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist p;
		boolean dealtWith = false;
		switch (item.getItemId()) {
			// Refresh saves the scroll position first so the list can be returned to it after
			// expansion, then asks the manager to expand the playlist again.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				dealtWith = true;
				break;
			}
			// The shuffle cases leave dealtWith false, so the item is also passed on to the base
			// class.
			case R.id.shuffle_mode_on: {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// The repeat cases act only when a playlist exists; with none they fall through to the
			// base class.
			case R.id.repeat_mode_off: {
				p = playlist;
				if (p != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					dealtWith = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				p = playlist;
				if (p != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					dealtWith = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				p = playlist;
				if (p != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					dealtWith = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				dealtWith = true;
				break;
			}
			// Stop is sent as a start command to the service's own class using the service's stop
			// action string.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				dealtWith = true;
				break;
			}
			case R.id.share: {
				// Builds the text to share. With a prepared player it is listening_to around the
				// now-playing text (unless empty or equal to no_track), plus the URI of a remote
				// current item; for example "X" and remote URI U give the formatted listening text
				// followed by " U". Without a prepared player the playlist's current track is
				// described instead, and an empty result falls back to the station name.
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					// Get the name of the current track (what's playing)
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (text.length() > 0)
								text += " ";
							text += currentItem.uri;
						}
					}
				} else {
					p = playlist;
					// A playlist with current index -1 has no current track, so nothing is
					// described and the station fallback is used.
					if (p != null && p.getCurrentIndex() != -1)
					{
						text = describeTrack(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					// Just say that we're listening to this station
					text = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				dealtWith = true;
				break;
			}
		}
		if (dealtWith)
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The scroll position and player state are saved on each pause, so they survive even if the
	 * activity is then destroyed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configRetained = false;
	}

	/**
	 * The playlist is saved only when expandable and when the manager is not already saving or
	 * expanding it. Unbinding is done while a bind is still pending as well, so the connection
	 * does not arrive after stop. titleView and seekBar are dropped so the next lookups find fresh
	 * views, and the refresh progress is collapsed.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio622075_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * For an expandable playlist the manager's last status decides: EXPANDED expands again, SAVED
	 * reloads the file with a maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day); any other
	 * status does nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio622075_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every key written here is read back in onCreate under the same name, including the
	 * "LastBad7Html" spelling. The scroll offset is read from the open dialog only while it is
	 * showing; otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Dialogs made here are cached by the framework until removeDialog, so onPrepareDialog fills
	 * them on each show. The info dialog keeps its inflated view in trackInfoView; the progress
	 * dialog's cancel stops a running fetch and removes itself so the next show builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog) {
							// Cancelling does nothing when no fetch task is set.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
					dialog = progressDialog;
					break;
				}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * For the info dialog, the title falls back to track_has_no_title, and each of the artist,
	 * album, year, shoutcast and description sections (heading, divider and text) is hidden when
	 * its text is null or empty and shown otherwise. For the progress dialog, showing it is what
	 * starts the fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() <= 0)
						title = getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so scrollTo runs after the new description has been laid out,
							// restoring the saved offset.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A live stream fetches shoutcast metadata unless its URI is lastBadHtml; an asset is
			// read through an AssetInfoTask from its file descriptor; any other file goes to a
			// StreamInfoTask by URI. Each path ends in the info dialog being shown.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Start getting the info about the track
				if (item.trackType.isLiveStream()) {
					// It's a stream, so get that info
					if (isNewHtml(item.uri)) {
						// A new URL - get the HTML and then call showTrackInfo()
						trackInfoItem = item;
						// Stream info is handled by showTrackInfo, which also records a URI that
						// gave no metadata.
						TrackInfoListener callback = new TrackInfoListener() {
							public void onTrackInfoUpdated(StreamMetadata trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						// Just call showTrackInfo() with the info
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					// For files, artist, album and year come from the fetched info, while the
					// title and description come from the playlist item. The shoutcast section is
					// emptied so it stays hidden.
					TrackInfoListener callback = new TrackInfoListener() {
						// Runs when a file's info arrives: clears the fetch state, removes the
						// progress dialog and opens the info dialog with the fields described
						// above.
						public void onTrackInfoUpdated(StreamMetadata info) {
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = item.title;
							trackInfoArtist = info.artist;
							trackInfoAlbum = info.album;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							// Construct the path to the track
							String trackPath = item.uri;
							// Assets live under the playlist's folder when it has one; for example
							// folder "music" and URI "a.mp3" open "music/a.mp3", while a null or
							// empty folder opens the URI as given.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								trackPath = folder + "/" + trackPath;
							// openFd throws IOException when the asset cannot be opened; the catch
							// then shows the dialog with empty metadata, posted through the
							// handler.
							AssetFileDescriptor afd = getAssets().openFd(trackPath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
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
				// With no item to fetch, the progress dialog is removed in a posted runnable, so
				// the removal runs after preparing has finished.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Records that the activity is being recreated for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels a running info fetch and stops the blink timer before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede onStart, which registers every receiver through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622075_activity_title);

		ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			// The inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			musicControlsView.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep their own id; if inflating returns nothing, the stub is
			// hidden.
			musicControlsView.setInflatedId(View.NO_ID);
			if (musicControlsView.inflate() == null)
				musicControlsView.setVisibility(View.GONE);
		}

		// Every control that exists gets this activity as click listener; onClick tells them apart
		// by view id.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the recycler view's own size, so it can skip layout passes when items
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a restored state shows an info fetch was under way; it forces a fresh playlist
		// load below.
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back in the title view at once, before the player reports
			// anything.
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play the first item if playing from the launcher
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The launching intent's track and notification flag are read only on a fresh start,
			// so recreation does not replay a request.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// Load the playlist - use a persisted one, or create a new one
		if (!Audio622075_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, an expandable playlist is loaded from file; otherwise the
			// playlist is built synchronously from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622075_track_types, R.array.Audio622075_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// Example: with track info shown or being fetched the load gets a maximum age of
				// 0; otherwise 86400000 ms, one day.
				long expiry = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
				loadPlaylist(expiry);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.templateName = "Audio622075/playlist_87";
				expander = expander.fromResources(this, R.array.Audio622075_track_files, R.array.Audio622075_track_titles, R.array.Audio622075_track_descriptions, R.array.Audio622075_track_types);
				expander.source = Playlist.Source.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// The manager is busy with a load or expansion started earlier; its result arrives
			// through PlaylistManagerReceiver once onStart registers it. Only a fresh start
			// recomputes playlistExpandable, since a restored state already carries it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622075_track_types, R.array.Audio622075_track_files);
				refreshPending = playlistExpandable;
			}
			if (Audio622075_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add the advertisement, if there is one
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Check the current device rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to derive the control colors from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	// -----------------------------------
	// non-overridden, non-interface methods - instance
	// -----------------------------------
	void showTrackInfo(AudioItem item, StreamMetadata trackInfo) {
		// Called from fetch callbacks and error paths; the fetch state is cleared at once, and the
		// dialog work is posted to the handler.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler == null)
			return;
		final StreamMetadata info = trackInfo;
		final AudioItem infoItem = item;
		handler.post(new Runnable() {
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String shoutcast;
				// This is an identity comparison. It only matches when StreamMetadata.empty() hands
				// back the same instance each time; any other empty-looking object takes the
				// metadata branch.
				if (info == null || info == StreamMetadata.empty()) {
					trackInfoTitle = infoItem.title;
					shoutcast = "";
				} else {
					// With metadata, the song title is put under the item title after two line
					// breaks, for example "Station" and "Song" give "Station", a blank line, then
					// "Song". The shoutcast text lists status, current and unique listeners, peak,
					// maximum and bitrate, one per line.
					String newLine = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0)
						trackInfoTitle = infoItem.title + newLine + newLine + info.getSongTitle();
					else
						trackInfoTitle = infoItem.title;
					shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
					shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
					shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
					shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
					shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoShoutcast = shoutcast;
				// Streams show no artist, album or year, so those sections are emptied and hidden
				// by onPrepareDialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = infoItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				// A URI that gave no metadata is remembered, so the next info request for it goes
				// straight to the dialog.
				if (isNewHtml(infoItem.uri) && (info == null || info == StreamMetadata.empty()))
					lastBadHtml = infoItem.uri;
			}
		});
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILE if it is no older than keepAge ms; the
	 * answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long keepAge) {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.action.LOAD", null, this, Audio622075_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", keepAge);
		startService(intent);
	}

	/**
	 * Hands the manager a template playlist through its static setter before starting it, so the
	 * service expands this template from the resource arrays and saves the result to
	 * PLAYLIST_FILE. The application context keeps the intent independent of this activity; the
	 * refresh progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio622075_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.templateName = "Audio622075/playlist_87";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio622075_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622075_track_files);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622075_track_titles);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622075_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622075_track_types);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshAction();
	}

	/**
	 * Only the mounted state counts; read-only storage returns false.
	 */
	private static boolean isStorageMounted() {
		// Check whether external storage is available
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
	}

	/**
	 * menuItemId is the track's position in the playlist. The checks run in order: storage
	 * mounted, playlist present, index valid, not a live stream, and no ringtone on a device
	 * without phone service; only then does SetRingtoneService receive the item, the playlist
	 * folder and the sound type. Each failed check shows its own toast.
	 */
	private void setAsSound(int menuItemId, int soundType)
	{
		// Check whether external storage is available before trying to save a sound
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(menuItemId))
					audioItem = playlist.getItem(menuItemId);
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						String soundTypeString = ringtoneTypeName(soundType);
						String text = getString(R.string.unable_to_set_live_stream, soundTypeString);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (!isCellularDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			String soundTypeString = ringtoneTypeName(soundType);
			String text = getString(R.string.unable_to_set_no_external_storage, soundTypeString);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Scrolls to the saved "listIndex", or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		int index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
	 * state and current track when a playlist exists. commit writes synchronously, before the
	 * activity can be stopped.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION)
				first = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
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
	 * A named file shared by the shuffle and repeat settings, separate from the activity-private
	 * file used for the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a RepeatMode name. Returns null only when there are no preferences.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return mode;
	}

	/**
	 * Same as loadRepeatMode for the shuffle setting, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return mode;
	}

	/**
	 * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
	 * when no preference could be read.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Same precedence as getShuffleMode, ending in OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Turning shuffle on reshuffles the local playlist and, if the service holds a different
	 * instance, that one too; when both hold the same instance it is shuffled only once. The mode
	 * is then stored, so getShuffleMode returns it from then on.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist)))
				servicePlaylist.shuffle();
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
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the mode on the service and the local playlist, retints the indicator and stores the
	 * mode for getRepeatMode.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary color; any other mode
	 * resets the drawable and uses the dimmer secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int drawableResId = R.drawable.ic_shuffle_black_24dp;
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(drawableResId));
					color = secondaryColor;
					break;
				}
				case SHUFFLE: {
					color = primaryColor;
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(drawableResId));
					color = secondaryColor;
					break;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
	 * primary color; OFF shows the plain icon in the secondary color. The colorPrimary filter set
	 * for ALL_TRACKS is replaced by the filter applied at the end.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int drawableResId;
			int color;
			switch (mode) {
				default:
				case OFF: {
					drawableResId = R.drawable.ic_repeat_black_24dp;
					color = secondaryColor;
					break;
				}
				case ONE_TRACK: {
					drawableResId = R.drawable.ic_repeat_one_black_24dp;
					color = primaryColor;
					break;
				}
				case ALL_TRACKS: {
					drawableResId = R.drawable.ic_repeat_black_24dp;
					view.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
			}
			view.setImageDrawable(getResources().getDrawable(drawableResId));
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then attaches
	 * the cache service, starts a cache sync and restores the scroll position. With a connected
	 * player it honours a pending auto-play; without one it does nothing more, and
	 * playerConnection applies the same rule when the service connects.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622075));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
		startCacheSync();

		restoreListPosition();

		// Make sure the correct track is being played
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					Playlist service = audioService.getPlaylist();
					boolean sameList = playlist.hasSameId(service);
					// Plays only when the player is stopped, or paused on a different playlist; a
					// player paused on this list is left as it is.
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
						playTrack(autoPlayTrack);
					// Cleared whether or not it played, so the request is acted on at most once.
					autoPlayTrack = -1;
				} else if (autoPlayOnStart) {
					Playlist service = audioService.getPlaylist();
					boolean sameList = playlist.hasSameId(service);
					if (audioService.isStopped() || (audioService.isPaused() && !sameList))
						playTrack(0);
				} else {
					return;
				}
				// Reached after either auto-play branch, so track 0 is played at most once per
				// launch.
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Example: title "T", artist "A", no album, year "1999" gives "T (A, 1999)". A remote item also
	 * gets " " plus its URI. With no title the URI is used alone. A non-empty result is wrapped in
	 * listening_to, and an empty one is returned as "".
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year  = item.year;
				boolean bA = artist != null && artist.length() > 0;
				boolean bB = album != null && album.length() > 0;
				boolean bC = year != null && year.length() > 0;
				text = item.title;
				// With some of artist, album and year present, they are joined by ", " inside
				// parentheses; for example title "T", album "B", year "1999" gives "T (B, 1999)".
				if (bA || bB || bC) {
					text += " (";
					if (bA) {
						text += artist;
						if (bB) {
							text += ", " + album;
							if (bC)
								text += ", " + year;
						} else if (bC)
							text += ", " + year;
					} else {
						if (bB) {
							text += album;
							if (bC)
								text += ", " + year;
						} else if (bC)
							text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0)
				text = item.uri;
		}
		// Display 'Listening to...'
		text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
		return text;
	}

	/**
	 * The pause button shows only when playing on the playlist the service holds; in every other
	 * case the play button shows. Exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean bShowPaused;
		if (!isPlaying || !isCurrentPlaylistPlaying())
			bShowPaused = false;
		else
			bShowPaused = true;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (bShowPaused)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (bShowPaused)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * statusText is set even when the view is missing, so the title can still be saved and
	 * compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Puts the bar at 0 and the current time at "0:00"; the total time is left as it is.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * color -1 takes the control color from the toolbar theme; if that theme attribute is missing,
	 * primaryColor keeps its previous value. secondaryColor is the theme's inactive variant of the
	 * primary color. Play, pause, previous, next and the time and title texts get the primary
	 * color, while the shuffle and repeat indicators get the secondary color until their update
	 * methods retint them.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int resId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, resId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int resId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, resId), primaryColor);
		}

		int foreColor = primaryColor;
		int offColor = secondaryColor;

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(foreColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(foreColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(foreColor);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(prompt)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen.
	 */
	private void showToast(String message)
	{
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
	 * A device reporting PHONE_TYPE_NONE is not cellular; when no TelephonyManager is available it
	 * counts as cellular.
	 */
	private boolean isCellularDevice() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			int type = telMgr.getPhoneType();
			return (type != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * null is never new; any other URI is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String newHtml)
	{
		return (newHtml != null && !newHtml.equals(lastBadHtml));
	}

	/**
	 * Compares playlist ids only, so it is true while the service holds this playlist even when
	 * stopped or paused.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
	}

	/**
	 * With the menu item present its action view is expanded; otherwise the request waits in
	 * progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		// Get the refresh item from the menu
		boolean pending = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		progressPending = pending;
	}

	/**
	 * Clears progressPending too, so a menu created later does not show the progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is looked up again each call. Without a service playing this playlist
	 * everything returns to the idle state. Otherwise the bar's maximum is the duration, the title
	 * is filled only when missing or showing no_track, a position or duration of -1 shows "0:00",
	 * and progressRunnable is scheduled a second later while playing.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String position = "";
					int intPosition = audioService.getCurrentPosition();
					if (intPosition != -1) {
						seekBar.setProgress(intPosition);
						position = TimeFormatter.format(intPosition);
					} else {
						seekBar.setProgress(0);
						position = "0:00";
					}
					setCurrentTimeText(position);

					String duration = "";
					int intDuration = audioService.getDuration();
					if (intDuration != -1) {
						duration = TimeFormatter.format(intDuration);
					} else {
						duration = "0:00";
					}
					setTotalTimeText(duration);

					// Get the progress and update the seek bar and current time text
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// A user's drag seeks only while the service plays this playlist; the time text
				// follows the drag in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Does nothing while the time view has not been looked up; otherwise it stops blinking and
	 * leaves the time visible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Marks the track current in the playlist, then sends a play command with the index once the
	 * adapter has an item at it and the service is connected. titleView is dropped so the next
	 * title update finds the view again. When not yet bound, the play intent is used to bind too,
	 * and playerConnection refreshes the controls when it arrives.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			audioItem = (AudioItem)adapter.getItem(index);
		if (audioItem != null)
		{
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
				startService(intent);

				// So it gets a new one
				titleView = null;
				if (!serviceBound) {
					// If we're not already bound to the service, bind to it
					// Set serviceBinding so we don't try to bind again
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	// Hands the freshly loaded playlist to the player, keeping the current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a different playlist with the same id, the new list's current
		// index is worked out: the service list's index is kept if it still points at the player's
		// current item; otherwise the item is searched for, first by identity and then by URI. A
		// service list with a different id makes the method return without handing over the new
		// list.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.verify();
				if (!current.isEqualTo(playlist)) {
					if (!current.hasSameId(newPlaylist))
						return;
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the player's state, so rows show the right playing or
				// paused state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	// -----------------------------------
	// non-overridden, non-interface methods - static
	// -----------------------------------
	private static String analyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// -----------------------------------
	// methods from interface View.OnClickListener
	// -----------------------------------
	@Override
	public void onClick(View view) {
		// Play starts the playlist's current track, or track 0 when there is no playlist. Previous
		// and next go to the service while it holds this playlist; otherwise they only move the
		// local current track and redraw the rows. Shuffle toggles between its two modes, and
		// repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					// A playlist with no current track passes -1 as the index.
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return;
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return;
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode oldMode = getShuffleMode();
				if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode oldMode = getRepeatMode();
				switch (oldMode) {
					case OFF: {
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	// -----------------------------------
	// methods from interface PlaylistAdapter.ItemClickListener
	// -----------------------------------
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other position plays that row.
		if (position >= 0)
		{
			playTrack(position);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	// -----------------------------------
	// methods from interface PlaylistAdapter.ContextMenuListener
	// -----------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		// Each item id is the row's position and each group id names the action: 6 track info, 1
		// ringtone (only on devices with phone service), 2 notification, 3 alarm, 4 share. Rows
		// outside the playlist get no menu.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed && isCellularDevice())
				contextMenu.add(RC_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				contextMenu.add(RC_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				contextMenu.add(RC_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// -----------------------------------
	// methods from Activity
	// -----------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The id of the item is the position of the track in the playlist
		int trackIndex = item.getItemId();
		// If the id is -1, it's not from one of our menu items
		if (trackIndex != -1) {
			// An item id of -1 does not come from these menus and goes straight to the base class.
			// Groups 1 to 3 first need the write-settings permission and then the storage
			// permission; 4 shares the track, 6 opens the info fetch, and 11 to 19 act on the
			// cache or on playback. Unknown groups go to the base class; handled ones return true.
			switch (item.getGroupId()) {
				// Set as ringtone
				case RC_SET_RINGTONE: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(RC_SET_RINGTONE, trackIndex);
						} else {
							requestWriteSettingsPermission(RC_SET_RINGTONE, trackIndex);
						}
					}
					break;
				}
				// Set as notification sound
				case RC_SET_NOTIFICATION: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(RC_SET_NOTIFICATION, trackIndex);
						} else {
							requestWriteSettingsPermission(RC_SET_NOTIFICATION, trackIndex);
						}
					}
					break;
				}
				// Set as alarm sound
				case RC_SET_ALARM: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(RC_SET_ALARM, trackIndex);
						} else {
							requestWriteSettingsPermission(RC_SET_ALARM, trackIndex);
						}
					}
					break;
				}
				case 4: {
					if (shareAllowed) {
						// Shares the same description the options menu would give, falling back to
						// the station name.
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String text = describeTrack(audioItem);
								if (text.length() == 0) {
									// Just say that we're listening to this station
									text = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6:
					// Track info for a file
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Showing the progress dialog is what starts the fetch, in
							// onPrepareDialog.
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11: {
					// Download the selected track and play it when the download completes
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Downloads a track and plays it when done. The play intent is wrapped in
						// a PendingIntent with a new request code, so it does not replace an
						// earlier one with the same code. It carries the playlist id, the manager
						// prefix, the title and a pending load intent so the service can reload
						// the playlist itself. A bound cache service is called directly; otherwise
						// the cache service is started with the same data in a DOWNLOAD intent.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							int cacheId = RequestCodes.next();
							Playlist copiedPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
							if (copiedPlaylist != null)
								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", copiedPlaylist.id);
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622075_PlaylistManager.getIntentPrefix());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
							Intent loadPlaylistIntent = Audio622075_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, cacheId, playIntent, 0);
							if (playPendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case 12: {
					// Add the selected track to the cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						// Queues the download without playing; live streams and uncacheable items
						// are skipped.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							if (cacheService != null) {
								cacheService.queueDownload(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				}
				case 14:
				case 15: {
					playTrack(trackIndex);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause the selected track
					// If this is the currently-playing playlist and the selected track, pause
					if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: {
					// Stop the selected track
					// If this is the currently-playing playlist and the selected track, stop
					if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: {
					// Reset the selected track
					if (audioService != null && playlist != null) {
						// For the playing track the player seeks to 0 and the stored position is
						// cleared; for any other track only the stored position is cleared, which
						// needs the cache service. The rows redraw only when something was reset.
						boolean doReset = false;
						if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
							doReset = true;
						} else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
							doReset = true;
						}
						if (doReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: {
					// Remove the selected track from the cache
					if (playlist != null) {
						// Deletes the cached copy directly, or through a DELETE intent when the
						// cache service is not bound.
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else
			return super.onContextItemSelected(item);
	}

	// -----------------------------------
	// receivers
	// -----------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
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
			} else if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads the activity's playlist and services from its background thread through
		// this reference.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * All broadcasts are ignored unless the service holds this activity's playlist. For
		 * STATE_CHANGED, the state extra must name a PlaybackState, since valueOf throws on null
		 * or unknown text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state from the player
				String stateString = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

				// Update the controls according to the state
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					// Stopped resets the progress and clears the title unless it already shows
					// no_track.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Playing: {
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused blinks the current time until a state other than paused stops it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					default:
						break;
				}

				// Refresh the adapter so the list repaints itself
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			// An empty text becomes no_track. While the player is stopped, a title other than
			// no_track is cleared instead of showing the new text.
			if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null) {
						// If the player is stopped, clear the text unless it already shows "no track"
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";
						}
					}
				}
				else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED install the manager's static current playlist, reapply the stored
		 * modes over the ones in the file, sync it with the player and redraw the list. LOADED
		 * also saves it back and refreshes the controls and blinking; EXPANDED hides the refresh
		 * progress. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING hides the
		 * progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced: true when there is no player or
				// player playlist, or when the player holds a list with the old local list's id;
				// in those cases the player is given the new list below.
				boolean newPlaylist = audioService == null || audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist);
				Playlist.RepeatMode expectedRepeat = getRepeatMode();
				Playlist.ShuffleMode expectedShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio622075_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = expectedRepeat;
					playlist.shuffleMode = expectedShuffle;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (newPlaylist && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlayerControls();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean newPlaylist = audioService == null || audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist);
				Playlist.RepeatMode expectedRepeat = getRepeatMode();
				Playlist.ShuffleMode expectedShuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio622075_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = expectedRepeat;
					playlist.shuffleMode = expectedShuffle;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (newPlaylist && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status text is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the manager the local playlist through its static setter before starting it, so the
	 * service saves this instance to PLAYLIST_FILE.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622075.PlaylistManager.action.SAVE", null, this, Audio622075_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio622075_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A swatch of -1 leaves the controls' background alone; the action color then recolors the
	 * controls, and -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int newActionColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(newActionColor);
	}

	/**
	 * Before Android M no runtime write-settings permission exists, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Stores the request, then asks the user; OK opens the system write-settings screen for this
	 * package, and onActivityResult resumes the request from there. Cancel, back and any other
	 * button clear the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						// Cancelled - reset codes
						pendingRequestCode = RC_SET_PENDING;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
						startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION);
						break;
					}
					default: {
						pendingRequestCode = RC_SET_PENDING;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// reset codes
				pendingRequestCode = RC_SET_PENDING;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The storage permission is checked next. If it is missing, the rationale dialog comes first
	 * when the system asks for one, and the permission request uses pendingRequestCode (1 to 3) so
	 * onRequestPermissionsResult knows which sound to set. With the permission held, the sound is
	 * set at once and the pending request is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio622075.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = RC_SET_PENDING;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = RC_SET_PENDING;
						pendingTrackIndex = -1;
					}
				});
			} else
				ActivityCompat.requestPermissions(Audio622075.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
		} else
		{
			// Has permission
			switch (requestCode) {
				case RC_SET_RINGTONE: {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case RC_SET_NOTIFICATION: {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case RC_SET_ALARM: {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = RC_SET_PENDING;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * On a grant, the sound is set for pendingTrackIndex; a denial or an empty result just drops
	 * the request, which is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RC_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted - try again
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case RC_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted - try again
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case RC_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted - try again
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = RC_SET_PENDING;
		pendingTrackIndex = -1;
	}

	/**
	 * After the settings screen, a pending request with a valid track resumes through
	 * setSoundWithPermission, which may still ask for the storage permission; if writing settings
	 * is still not allowed the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Try original request again
				if (pendingRequestCode != RC_SET_PENDING && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			} else {
				// reset codes
				pendingRequestCode = RC_SET_PENDING;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On connection the service is taken from the binder, the controls refresh, and blinking
	 * starts when paused on this playlist. A non-empty service playlist with the same id replaces
	 * the local one, so both share one instance; an empty or missing one is replaced by the local
	 * playlist. Pending auto-play then follows the same rule as refreshList.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlayerControls();

			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.hasSameId(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						audioService.setAutoResume(false);
					}
					// Play the configured track, unless the service is playing, or paused on this list
					boolean sameList = playlist.hasSameId(servicePlaylist);
					// Example: paused on another playlist gives true, paused on this one gives
					// false, stopped gives true. sameList compares against the playlist the
					// service held before this method gave it one.
					boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
					if (autoPlayTrack >= 0) {
						if (canPlay)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					} else if (autoPlayOnStart) {
						if (canPlay)
							playTrack(0);
						autoPlayOnStart = false;
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps the old reference.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};


	/**
	 * Selects FILE_CACHE as the service's file and merges records from CACHE_FILENAME, then hands
	 * the service to the adapter so rows show cache state, and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Cast the IBinder and get the AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.selectFile(FILE_CACHE);
			cacheService.loadAndMerge(CACHE_FILENAME);

			// the rows show the tracks' cache state
			if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
			}
			startCacheSync();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
			cacheServiceHandle = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; it runs while paused
	 * and stopBlinking ends it with the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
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
	 * Reschedules itself every second only while the player is playing, so it stops on its own
	 * after a pause or stop; a position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Get the progress and update the seek bar and current time text
					int intCurrentPosition = audioService.getCurrentPosition();
					if (intCurrentPosition != -1) {
						seekBar.setProgress(intCurrentPosition);
						setCurrentTimeText(TimeFormatter.format(intCurrentPosition));
					} else {
						seekBar.setProgress(intCurrentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Brings the cache records for each playlist item in line with the files on disk and the
	 * player's state, stopping early when cancelled. It returns true when any record changed, and
	 * onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio622075 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changedOne = false;
			Playlist currentPlaylist = activity.playlist;
			// Without a playlist or a cache service nothing is checked and false is returned.
			if (currentPlaylist == null || activity.cacheService == null) {
				if (currentPlaylist != null) {
					AudioCacheService service = activity.cacheService;
				}
				return changedOne;
			}

			boolean isCacheEnabled = CacheSettings.isCacheEnabled();
			boolean startPendingDownloads = CacheSettings.isDownloaderEnabled();
			AudioService playerService = activity.audioService;
			if (playerService != null) {
				// Audio Player exists
				boolean match = currentPlaylist.hasSameId(playerService.getPlaylist());
				// When the player holds another playlist, the empty item matches no row, so no row
				// is treated as current.
				AudioItem currentTrack = match ? playerService.getCurrentItem() : AudioItem.empty();
				int size = currentPlaylist.size();
				for (int k = 0; k < size && !isCancelled(); k++) {
					AudioItem item = currentPlaylist.getItem(k);
					if (item == null)
						continue;
					String uri = item.uri;
					boolean itemMatch = item.isSameTrack(currentTrack);
					if (activity.cacheService.containsItem(uri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

						// A record flagged as downloaded whose file is missing, or with caching
						// disabled, is marked incomplete.
						if (cacheItem.downloaded) {
							boolean fileMissing = true;
							if (isCacheEnabled) {
								if (activity.cacheService != null && cacheItem.fileName != null) {
									if (cacheItem.fileName.length() > 0) {
										if ((new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists())
											fileMissing = false;
									}
								}
							}
							if (fileMissing) {
								// Cache file is missing so mark as incomplete
								activity.cacheService.setCompleted(uri, false);
								changedOne = true;
							}
						} else {
							// A DOWNLOADED state without the downloaded flag is reset to NONE when
							// the file is missing or caching is disabled, or marked complete when
							// the file exists.
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Item is completed
								// Remove or update item based on whether file exists
								boolean fileMissing = true;
								if (isCacheEnabled) {
									if (activity.cacheService != null && cacheItem.fileName != null) {
										if (cacheItem.fileName.length() > 0) {
											if ((new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists())
												fileMissing = false;
										}
									}
								} else
									fileMissing = true;
								if (fileMissing) {
									// It needs to be downloaded, so reset to the NONE state
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changedOne = true;
								} else {
									// Cache file is present so mark as complete
									activity.cacheService.setCompleted(uri, true);
									changedOne = true;
								}
							}
						}

						CacheItem.CacheState cacheState = cacheItem.state;
						// With the downloader enabled, queued items are queued again; live streams
						// and uncacheable items are skipped.
						if (startPendingDownloads && cacheState == CacheItem.CacheState.QUEUED) {
							// Re-queue the download
							if (item.isCacheable() && !item.trackType.isLiveStream()) {
								activity.cacheService.queueDownload(item.uri);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							if (!match || !itemMatch) {
								// Shown as playing although it is not the current track of this playlist
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changedOne = true;
							}
						}
					}

					// The player's current track gets STREAMING or PLAYING while playing and
					// PAUSED while paused; a stopped player leaves its record as it is.
					if (match && itemMatch) {
						if (playerService.isPlaying())
						{
							if (playerService.isStreaming())
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							else
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							changedOne = true;
						}
						else if (playerService.isPaused())
						{
							activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							changedOne = true;
						}
					}
				}
			} else {
				// Audio Player hasn't been created yet, so only check the downloaded files
				int count = currentPlaylist.size();

				// Without a player only the file checks run; the playing and queued states are
				// left untouched.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = currentPlaylist.getItem(i);
					if (item == null)
						continue;
					String uri = item.uri;
					if (activity.cacheService.containsItem(uri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
						if (cacheItem.downloaded) {
							boolean fileMissing = true;
							if (isCacheEnabled) {
								if (activity.cacheService != null && cacheItem.fileName != null) {
									if (cacheItem.fileName.length() > 0) {
										if ((new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists())
											fileMissing = false;
									}
								}
							}
							if (fileMissing) {
								// Cache file is missing so mark as incomplete
								activity.cacheService.setCompleted(uri, false);
								changedOne = true;
							}
						} else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Item is completed
								// Remove or update item based on whether file exists
								boolean fileMissing = true;
								if (isCacheEnabled) {
									if (activity.cacheService != null && cacheItem.fileName != null) {
										if (cacheItem.fileName.length() > 0) {
											if ((new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists())
												fileMissing = false;
										}
									}
								}
								if (fileMissing) {
									// It needs to be downloaded, so reset to the NONE state
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changedOne = true;
								} else {
									// Cache file is present so mark as complete
									activity.cacheService.setCompleted(uri, true);
									changedOne = true;
								}
							}
						}
					}
				}
			}
			return changedOne;
		}

		@Override
		protected void onPostExecute(Boolean arg) {
			// A cancelled run or one with no changes leaves the rows as they are.
			if (!isCancelled() && arg.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
