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
 * The three interfaces route control-button clicks to onClick, row taps to onItemClick and row
 * long-presses to onCreateContextMenu, whose chosen items come back through onContextItemSelected.
 */
public class Audio622141 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the managed dialogs: onCreateDialog builds each one the first time, and
	 * onPrepareDialog refills it on every showDialog call.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_CONNECTING = 3;

	/**
	 * Codes 1 to 3 each stand for one ringtone type; ensureStoragePermission and
	 * onRequestPermissionsResult map them back to RingtoneManager types, while 50 is only the
	 * result code of the system write-settings screen handled in onActivityResult.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_STORAGE_PERMISSION_ALARM_SOUND = 3;
	private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * FILE_PLAYLIST is the file name passed to the playlist manager on load, save and expand; the
	 * other two are handed to the cache service when it connects, one selected as its data file
	 * and one merged in.
	 */
	private static final String FILE_PLAYLIST = "Audio622141_playlist.json";
	private static final String FILE_CACHE_DATA = "audio_cache.dat";
	private static final String STATE_FILENAME = "Audio622141_cache.dat";

	/**
	 * Actions for Audio622141_PlaylistManager; the results come back as the BROADCAST_PLAYLIST_*
	 * local broadcasts below.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev731714.app796868.Audio622141.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev731714.app796868.Audio622141.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev731714.app796868.Audio622141.PlaylistManager.action.EXPAND";

	/**
	 * Extras that travel with the manager intents; the resource-id extras carry the four array ids
	 * the manager builds tracks from.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS";

	/**
	 * Local broadcasts from the playlist manager, all five registered in onStart for
	 * PlaylistManagerReceiver.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622141.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622141.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622141.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev731714.app796868.Audio622141.PlaylistManager.broadcast.ERROR";

	/**
	 * Local broadcasts from the playback service; AudioServiceReceiver acts on them only while the
	 * service holds this screen's playlist.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.broadcast.ERROR";

	/**
	 * START is used only to bind the playback service, PLAY only inside the download-then-play
	 * PendingIntent, and the two cache actions only when the cache service is not bound yet.
	 */
	private static final String ACTION_AUDIO_START = "com.mivorio.dev731714.app796868.audio.action.START";
	private static final String ACTION_AUDIO_PLAY = "com.mivorio.dev731714.app796868.audio.action.PLAY";
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.mivorio.dev731714.app796868.AudioCache.action.DELETE";

	/**
	 * Extra keys shared with the playback and cache services and used in play, download and
	 * autoplay intents.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev731714.app796868.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.mivorio.dev731714.app796868.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev731714.app796868.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796868.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.mivorio.dev731714.app796868.extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev731714.app796868.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev731714.app796868.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT";

	/**
	 * Broadcasts and extras for SetRingtoneService; setRingtoneFromMenu fills the three extras.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * PREF_NAME names the shared file that keeps shuffle and repeat modes, while the list index,
	 * player state and current track go to the activity's own getPreferences file.
	 */
	private static final String PREF_NAME = "com.mivorio.dev731714.app796868.AudioActivity";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String PROGRESS_ACTIVE = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Launch-intent extras: a track index to start playing and a flag that suppresses the default
	 * autoplay.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	private static boolean featureEnabled = true;

	/**
	 * One checker shared by every instance; isParentReachable calls it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Passed to StationNames.getName when a share message has no track text of its own.
	 */
	int appNameRes = -1;

	/**
	 * A ringtone request waiting on a permission dialog or the settings screen; -1 in both means
	 * nothing is pending, and each outcome path resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The item whose details are being fetched; it is saved in the bundle, so a restored
	 * connecting dialog can start the lookup again in onPrepareDialog.
	 */
	AudioItem pendingItem;

	private PlaybackMode playerType = PlaybackMode.STREAM;
	private LocalBroadcastManager broadcastManager;

	/**
	 * One Toast is reused so that a new message replaces the text of the one on screen instead of
	 * queuing another.
	 */
	private Toast toast = null;
	/**
	 * View references are looked up lazily; onStop clears trackTitleView and seekBar, and a null
	 * trackTitleView makes refreshPlayerUi fetch a fresh title from the service.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Null whenever the menu has no refresh item, which startRefreshAnimation and
	 * stopRefreshAnimation both check.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Replaced by applyThemeColors in onCreate and again when the toolbar swatch is ready;
	 * accentColor marks active controls and tintColor inactive ones.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The running cache reconciliation; startCacheSync cancels it before starting a new one and
	 * onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private PlaylistLoadTask cacheLoader;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound turns true only in onServiceConnected, while cacheBound takes bindService's
	 * return value, so it is true as soon as the bind has started.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean retainingConfig;
	/**
	 * Set as soon as a bind is requested, so onStart and playTrack do not bind a second time
	 * before the first connection arrives.
	 */
	private boolean bindRequested = false;
	/**
	 * A refresh spinner that was asked for before the menu existed; onCreateOptionsMenu starts it
	 * once refreshMenuItem is set.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps its refresh item; true only for an expandable playlist.
	 */
	private boolean needRefresh;
	/**
	 * True only on a fresh launch that did not come from a notification; the first chance to
	 * autoplay clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Chooses between manager-driven loading and building the playlist at once, and gates the save
	 * in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Feature switches for the context menu and share action; each is checked both when the menu
	 * is built and when an item is chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * The list shown on screen; it may be the very object the service holds after
	 * onServiceConnected adopts the service's copy.
	 */
	private Playlist playlist;

	private int lastRotation = -1;
	/**
	 * Track index from the launch intent; -1 means none, and it is cleared after one attempt
	 * whether or not it played.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Mirrors the title text even when the view is missing, and is compared with the no_track
	 * string to decide whether a title is a placeholder.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Content of the track-info dialog, kept in fields so onPrepareDialog can refill it and
	 * onSaveInstanceState can carry it across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The lookup in flight, if any; cancelling the connecting dialog and onDestroy both cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * A stream URL whose last lookup produced no metadata; isNewUrl uses it to skip querying that
	 * URL again.
	 */
	volatile String lastBadUrl;
	private int toolbarColor;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622141_activity_title);

		// The controls live in a ViewStub; with NO_ID as the inflated id, the inflated root keeps
		// whatever id its layout gives it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view, since it is used without a null check; fixed
		// size lets it skip relayout when only rows change.
		RecyclerView recyclerLayout = (RecyclerView)findViewById(R.id.recycler);
		recyclerView = recyclerLayout;
		recyclerLayout.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when the info dialog was open or a lookup was pending, which later makes
		// loadPlaylist pass a maximum age of 0 instead of 24 hours.
		boolean savedShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			savedShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null)
			{
				savedShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// A saved title, such as an error text, is put back at once rather than waiting for
			// the service.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean(PROGRESS_ACTIVE);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The autoplay extra counts only on a fresh start, so recreating the activity after
			// rotation does not play the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// A load or expand is still running from before, so no second request is started; its
		// broadcast will deliver the playlist.
		if (Audio622141_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				// On a fresh start the refresh flags are derived here; after recreation they
				// already came from the bundle.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio622141_track_types, R.array.Audio622141_track_files);
			}

			// Only an expansion shows the spinner; a plain load does not.
			if (Audio622141_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Nothing is running, so the playlist is either requested from the manager or built
			// right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622141_track_types, R.array.Audio622141_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// 24 × 60 × 60 × 1000 gives 86,400,000 ms; if the saved file is rejected,
				// PLAYLIST_NOT_LOADED arrives and expandPlaylist runs.
				loadPlaylist((savedShowingTrackInfo || showingTrackInfo) ?
						0L : (24L * 60L * 60L * 1000L)); // accept a saved playlist up to 24 hours old
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the stored shuffle and repeat modes applied.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.templateName = "Audio622141/playlist_123";
				Playlist.PlaylistExpander expander = pe.fromResources(this, R.array.Audio622141_track_files, R.array.Audio622141_track_titles, R.array.Audio622141_track_descriptions, R.array.Audio622141_track_types);
				expander.source = Playlist.Source.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track if it plays the same playlist.
	 */
	private void loadExistingPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			// A service with no playlist simply receives the new one below.
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.verify();
				// The check runs against the playlist field; when the service holds another
				// object, only one with the same id may be replaced.
				if (!currentPlaylist.isEqualTo((Object)playlist))
				{
					// A different playlist id means the service is busy with another list, so it
					// is left alone.
					if (!currentPlaylist.hasSameId(newPlaylist))
					{
						return;
					}

					// make sure our current track index is good for the new playlist
					int currentTrackIndex = currentPlaylist.getCurrentIndex();
					// The service's own index is trusted only when it still points at the item the
					// service is playing; otherwise the item is looked up in the new list, first
					// as an item and then by its URI.
					if ((currentTrackIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1)
							{
								// fall back to the url
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}

					// make sure new track is valid
					if (newPlaylist.isValidIndex(currentTrackIndex))
					{
						// An index of -1 or one out of range leaves the new playlist's own current
						// index as it was.
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// Copying the playback state lets the rows show the service's real state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// The new playlist reaches the service whenever it was empty or matched by id.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Clearing progressActive keeps a later menu rebuild from restarting the spinner.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * Only the three RingtoneManager types used by the ringtone menu are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int res = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}

		return getString(res);
	}

	/**
	 * Moves the playlist to the track, then starts the service with an explicit play intent;
	 * nothing is sent when the adapter has no item there or no service object exists yet.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// The item comes from the adapter, which shows the same playlist, so an out-of-range
		// position ends up as no item.
		PlaylistAdapter mAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (mAdapter != null) ? (AudioItem)mAdapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);

			// The play action and class come from the service object, so the intent reaches
			// whichever service class is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(intent);

			// changed track, so get new title & time
			trackTitleView = null;

			// If the activity was unbound, as after onStop, it binds with the same intent;
			// otherwise the controls are refreshed at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then starts a cache check,
	 * restores the scroll position and tries any pending autoplay.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) return;

		RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
		// The activity serves as item-click and context-menu listener for the new adapter.
		if (mAdapter == null)
		{
			mAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622141);
			recyclerView.setAdapter(mAdapter);
		}
		else
		{
			((PlaylistAdapter)mAdapter).setPlaylist(playlist);
		}

		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
		// Every new playlist is checked against the cache, since its rows show cache states.
		startCacheSync();
		restoreListPosition();

		if ((playlist != null) && (audioService != null))
		{
			// Autoplay needs both a playlist and a service; without a service it waits for
			// onServiceConnected, which applies the same rule.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another playlist;
				// a playing service is never interrupted. Example: autoPlayTrack 3 with the
				// service paused on this same list plays nothing, yet the index is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing played, so the request is tried once.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Neither an explicit track nor a pending autoplay is waiting.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Sends the current playlist to the manager to write to FILE_PLAYLIST.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio622141_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, FILE_PLAYLIST);
		// The intent carries only the file name, so the playlist travels through the manager's
		// static slot, which must be filled before the service starts.
		Audio622141_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver answers with expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio622141_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, FILE_PLAYLIST);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Asks the manager to build the full playlist from the resource arrays and save it afterwards,
	 * and starts the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio622141_PlaylistManager.class);

		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.templateName = "Audio622141/playlist_123";
		pe.source = Playlist.Source.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.activityClassName = getClass().getName();
		// The manager starts from a template playlist that already carries the stored shuffle and
		// repeat modes.
		Audio622141_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio622141_track_files);
		intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio622141_track_titles);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio622141_track_descriptions);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio622141_track_types);
		intent.putExtra(EXTRA_FILENAME, FILE_PLAYLIST);
		// With this flag the manager also writes the result to FILE_PLAYLIST, so the EXPANDED
		// handler does not save it itself.
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Stores the request first, because the rationale dialog and onRequestPermissionsResult read
	 * it later; then it shows a rationale, requests the permission, or acts at once when it is
	 * already granted.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is used, which still equals requestCode while
								// the dialog is open.
								ActivityCompat.requestPermissions(Audio622141.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Already granted: the code picks the ringtone type, and an unknown code does nothing
			// before the pending request is cleared.
			switch (requestCode)
			{
				case REQUEST_STORAGE_PERMISSION_RINGTONE:
					setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND:
					setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_STORAGE_PERMISSION_ALARM_SOUND:
					setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains the need, then opens the system screen where the user lets this app change system
	 * settings; the return lands in onActivityResult under REQUEST_PERMISSION_WRITE_SETTINGS,
	 * which continues with ensureStoragePermission.
	 */
	private void ensureWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data URI names this app's own package, so the settings
								// screen opens on its entry.
								Uri uri = Uri.parse("package:com.mivorio.dev731714.app796868");
								intent.setData(uri);
								startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid and
	 * the track can be used; only then does it start SetRingtoneService, and each failure shows
	 * its own toast.
	 */
	private void setRingtoneFromMenu(int menuTrackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(menuTrackIndex))
				{
					item = playlist.getItem(menuTrackIndex);
				}

				if (item != null)
				{
					// A live stream has no fixed file to copy, so all three ringtone types refuse
					// it.
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// Only the phone ringtone needs telephony; notification and alarm sounds
						// still work on such devices.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The folder goes along with the item, as in the asset lookup where folder and
					// file name are joined into one path.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(EXTRA_AUDIO_ITEM, item);
					intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
					intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument, while leaving
	 * with the back key goes to the cancel listener.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
				DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Reads the saved first-row index from the activity's own preferences file, defaulting to row
	 * 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			int listIndex = sp.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row plus the playlist's player state and current index; commit
	 * writes synchronously, before the activity goes on pausing.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list, so the top row is stored
			// instead.
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null)
				{
					spe.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						spe.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						spe.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					spe.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist with this one's id, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * Exactly one of the two buttons is visible at a time; pause shows only when playing and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service; with no service, or one on
	 * another playlist, everything resets to the no-track state.
	 */
	private void refreshPlayerUi()
	{
		// Looked up on every call, because onStop clears the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The double negation reduces to: a service exists and it holds this playlist.
			if (!((audioService == null) || !isPlayingThisPlaylist()))
			{
				seekBar.setEnabled(true);
				// Before preparation the duration is unknown, so only the progress is reset.
				if (!audioService.isPrepared())
				{
					seekBar.setProgress(0);
				}
				else
				{
					seekBar.setMax(audioService.getDuration());

					// The title comes from the service when the view reference was reset by a
					// track change, no text was set yet, or only the no_track placeholder shows;
					// other text, such as an error, is kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int dur = audioService.getDuration();
					if (dur != -1)
					{
						setTotalTime(TimeFormatter.format(dur));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Posting on the seek bar runs progressUpdater on the UI thread a second
					// later, and it keeps reposting itself while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// not used
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// not used
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
					{
						// Only user drags seek, and only on this screen's playlist; the time label
						// follows the thumb either way.
						if (fromUser && (audioService != null))
						{
							if (Audio622141.this.isPlayingThisPlaylist())
							{
								audioService.seekTo(position);
							}
							setCurrentTime(TimeFormatter.format(position));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// No usable service: controls reset and the rows are redrawn so none shows as
				// current.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();

				RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
				if (mAdapter != null)
				{
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reacts to a state name from the playback service, then redraws every row so the current
	 * track's marker follows.
	 */
	private void onAudioStateChanged(final String state)
	{
		// valueOf needs the exact name of a PlaybackState constant; a null or unknown name throws.
		switch (AudioService.PlaybackState.valueOf(state))
		{
			// Preparing already shows the pause button, so the user can cancel before sound
			// starts.
			case Preparing:
			{
				if (audioService != null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				updatePlayPauseButtons(true);
				stopStatusBlink();
				if (seekBar != null)
				{
					seekBar.setProgress(0);
				}
				setCurrentTime("0:00");
				break;
			}

			// The seek bar may be unset after onStop, so it is looked up again here.
			case Stopped:
			{
				seekBar = (seekBar != null) ? seekBar : (SeekBar)findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					seekBar.setProgress(0);
				}
				setCurrentTime("0:00");
				updatePlayPauseButtons(false);
				stopStatusBlink();

				// for a stopped stream, clear the title
				if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle("");
				}

				break;
			}

			// refreshPlayerUi reads position and duration and starts the progress updates.
			case Playing:
			{
				refreshPlayerUi();

				updatePlayPauseButtons(true);
				stopStatusBlink();

				break;
			}

			// The time label blinks while paused; stopStatusBlink in the other states ends it.
			case Paused:
			{
				updatePlayPauseButtons(false);

				// blink while paused
				if (statusBlinker != null)
				{
					statusBlinker.start();
				}

				break;
			}

			default:
				break;
		}

		// Every state change redraws the rows, since each row shows its own play state.
		RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
		if (mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Null or empty messages are ignored; otherwise the single cached toast is reused.
	 */
	private void showToast(String msg)
	{
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, shuffling each list once,
	 * updates the icon, stores the mode and shows the message if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode state, String msg)
	{
		// set current playlist (if any)
		if (playlist != null)
		{
			playlist.shuffleMode = state;
			if (state == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// set current service playlist (if any)
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = state;
			if (state == Playlist.ShuffleMode.SHUFFLE)
			{
				// shuffle the service playlist only if it isn't ours (already shuffled above)
				if ((playlist == null) ? true : !servicePlaylist.isSameInstance(playlist))
				{
					// When both references point at one object it was already shuffled above;
					// shuffling it twice would reorder it again.
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(state);

		// Stored in the shared PREF_NAME file, which getShuffleMode reads before the playlist or
		// the service.
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(PREF_PLAYLIST_MODE, state.name());
				spe.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
		{
			showToast(msg);
		}
	}

	/**
	 * Sends the mode to the service through its setter, sets it on the playlist, then updates the
	 * icon and stores the mode like setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode state, String msg)
	{
		// set current service playlist (if any)
		if (audioService != null)
		{
			audioService.setRepeatMode(state);
		}

		if (playlist != null)
		{
			playlist.repeatMode = state;
		}

		updateRepeatIcon(state);

		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(PREF_REPEAT_MODE, state.name());
				spe.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
		{
			showToast(msg);
		}
	}

	/**
	 * The stored name came from RepeatMode.name(), so valueOf maps it back; without a stored value
	 * the default is OFF, and null comes back only when there are no preferences.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode state = null;
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			state = Playlist.RepeatMode.valueOf(sp.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		return state;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode state = null;
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			state = Playlist.ShuffleMode.valueOf(sp.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return state;
	}

	/**
	 * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
	 * when loadShuffleMode returns null. getRepeatMode below follows the same order with OFF last.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode state = loadShuffleMode();
		if (state == null)
		{
			if (playlist != null)
			{
				state = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				state = audioService.getShuffleMode();
			}
			else
			{
				state = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return state;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode state = loadRepeatMode();
		if (state == null)
		{
			if (playlist != null)
			{
				state = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				state = audioService.getRepeatMode();
			}
			else
			{
				state = Playlist.RepeatMode.OFF;
			}
		}
		return state;
	}

	/**
	 * The color filter with SRC_IN repaints the icon in one color: accent when shuffling, tint
	 * otherwise.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode state)
	{
		int color;
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (state)
			{
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;

				// SHUFFLE keeps the drawable already set and only switches to the accent color.
				case SHUFFLE:
					color = accentColor;
					break;

				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in tint color, ONE_TRACK the repeat-one icon in accent
	 * color, ALL_TRACKS the plain icon in accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode state)
	{
		int color;
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			switch (state)
			{
				default:
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * With no menu item yet, progressActive stays true so onCreateOptionsMenu can start the
	 * spinner later; with one, it expands the item's action view and clears the flag.
	 */
	private void startRefreshAnimation()
	{
		progressActive = true;
		if (refreshMenuItem != null)
		{
			progressActive = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
	 * means none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Check whether external storage is mounted.
	private static boolean isExternalStorageMounted()
	{
		// A read-only mount reports MEDIA_MOUNTED_READ_ONLY, which does not match, so it counts as
		// unmounted.
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Below Android M there is no runtime settings check, so writing is taken as allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and the placeholder
	 * checks stay correct.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		trackTitleView = (trackTitleView != null) ? trackTitleView : (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String title)
	{
		totalTimeView = (totalTimeView != null) ? totalTimeView : (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(title);
		}
	}

	private void setCurrentTime(String title)
	{
		currentTimeView = (currentTimeView != null) ? currentTimeView : (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(title);
		}
	}

	/**
	 * The time label is made visible again, because the blinker may stop while it is hidden.
	 */
	private void stopStatusBlink()
	{
		if (statusBlinker != null && currentTimeView != null)
		{
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Chooses accentColor from the given color, or from the toolbar theme's control color when -1
	 * is passed, derives tintColor as the theme's inactive form of it, and repaints every control.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			// use theme color
			int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				primaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
				accentColor = primaryColor;
			}
		}
		else
		{
			accentColor = primaryColor;
		}
		// Without a toolbar theme tintColor equals accentColor; with -1 and no theme, accentColor
		// keeps its previous value.
		tintColor = accentColor;

		// The theme lookup runs again so tintColor is derived even when an explicit color was
		// passed.
		int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			tintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeId), accentColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Handles the playback service connection: shows its state, settles which playlist both sides
	 * use and runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service object, so the activity calls its
			// methods directly.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			// A service paused on this playlist makes the time label blink, as in the Paused
			// state.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (statusBlinker != null)
				{
					statusBlinker.start();
				}
			}

			// give the service our playlist if it has none, otherwise adopt the service's matching playlist
			if ((playlist != null) && (audioService != null))
			{
				// A service with a non-empty playlist of the same id is adopted as the activity's
				// own object, so both share one current index; one with another id is left alone.
				Playlist newPlaylist = audioService.getPlaylist();
				if ((newPlaylist != null) && (newPlaylist.size() != 0))
				{
					if (playlist.hasSameId(newPlaylist))
					{
						playlist = newPlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter mAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (mAdapter != null)
						{
							mAdapter.setPlaylist(newPlaylist);
						}
					}
				}
				else
				{
					// The service had no tracks, so it takes this screen's playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}

				// As in refreshAdapter, autoplay here leaves a playing service alone.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				// The same rule as in refreshAdapter. Example: a stopped service with autoplay
				// pending plays track 0; a service paused on this same list plays nothing, yet
				// both flags are cleared.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// update shuffle and repeat icons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once connected, the cache service is given its data file, merges the saved state, is
			// attached to the adapter and is checked against the playlist.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile(FILE_CACHE_DATA);
			cacheService.loadAndMerge(STATE_FILENAME);

			// the rows show the tracks' cache state
			if ((recyclerView != null) && (recyclerView.getAdapter() != null))
			{
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// cacheBound is left as is; onStop still unbinds on its next run.
			cacheService = null;
			cacheLoader = null;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, toggling blinkVisible;
	 * stopStatusBlink makes it visible again.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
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
	 * Starts false, so the first blink hides the label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and time label from the service's position, -1 giving "0:00", and
	 * reposts itself every 1000 ms until the service stops playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Dispatches the music control buttons by view id.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
				{
					// Play hands over this screen's playlist and starts its current track, or
					// track 0 when there is no playlist.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra(EXTRA_PLAYER_TYPE, 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.prev:
				{
					// Previous and next go to the service only when it holds this playlist;
					// otherwise only the highlighted row moves and nothing plays.
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
							if (mAdapter != null)
							{
								mAdapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceTrigger.MANUAL);
							RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
							if (mAdapter != null)
							{
								mAdapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.indicator_shuffle:
					// Any mode other than SEQUENTIAL turns shuffle off.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * The menu item's id carries the track index and its group id the action, as set in
	 * onCreateContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// -1 marks an item that is not a track action, so the superclass gets it.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Group 6 opens the connecting dialog; its onPrepareDialog starts the lookup for
		// pendingItem.
		if (groupId == 6)
		{
			// track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(DIALOG_CONNECTING);
				}
			}
			return true;
		}

		switch (groupId)
		{
			// Groups 1 to 3 set a ringtone type: write-settings permission is asked for first
			// where needed, then storage permission, then setRingtoneFromMenu runs.
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, trackIndex);
					}
					else
					{
						ensureWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, trackIndex);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND, trackIndex);
					}
					else
					{
						ensureWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM_SOUND, trackIndex);
					}
					else
					{
						ensureWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM_SOUND, trackIndex);
					}
				}
				break;

			// Shares describeItem's text, or the station name when the item gives none.
			case 4:
				// share
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String msg = describeItem(audioItem);
							if (msg.length() == 0)
							{
								msg = getString(R.string.listening_to, StationNames.getName(this, appNameRes));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			case 11:
			{
				// download the track and play it when done
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Download-then-play works only for cacheable tracks that are not live
					// streams.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next();
						// the play intent carries the track index, playlist id, manager prefix and
						// title, plus a nested intent that reloads the playlist file.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						}
						playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio622141_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra(EXTRA_TITLE, title);
						}

						Intent loadIntent = Audio622141_PlaylistManager.createLoadIntent(this, FILE_PLAYLIST);
						playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// A bound cache service takes the download directly; otherwise the
							// cache service is started with the same data as extras.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
								downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12:
			{
				// download the track
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
					{
						// Group 12 only downloads, with the same cacheable and non-live rules and
						// the same two delivery routes, but no autoplay.
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			}

			case 13:
			{
				// cancel the download
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Groups 14 and 15 both play the track.
			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// pause the current track
				if ((audioService != null) && (playlist != null)
						&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
				{
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds.
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// stop the current track
				if ((audioService != null) && (playlist != null)
						&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
				{
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
			{
				// restart the track from the beginning
				if ((audioService != null) && (playlist != null))
				{
					// Restart rewinds the service when the row is its current track, and in every
					// case with a cache service resets the saved position for that URI; the rows
					// are redrawn only if something changed.
					boolean changed = false;
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
					{
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPlaybackPosition(playlist.getUri(trackIndex), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
						if (mAdapter != null)
						{
							mAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19:
			{
				// delete the cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Deletion goes straight to a bound cache service, or through a started
						// intent when it is not bound.
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the two managed dialogs; their contents are filled later in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								// Clearing showingTrackInfo keeps a later save from recording the
								// dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_CONNECTING:
			{
				// An indeterminate spinner shown while a lookup runs; showTrackInfo or the
				// metadata listener removes it.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Only a running task is cancelled; pendingItem and the managed dialog are
						// cleared along with it.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_CONNECTING);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Refills the info dialog from the trackInfo fields, or, for the connecting dialog, starts the
	 * lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title falls back to the track_has_no_title text.
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, stream and description rows follow one pattern:
				// heading, divider and text show only for non-empty text and are hidden otherwise.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the text is laid out, restoring the
							// position saved in onSaveInstanceState.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_CONNECTING)
		{
			// Chooses a lookup by track type: stream metadata for live streams, file tags from
			// assets, or a URL lookup for anything else.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					// A URL whose last lookup gave nothing is not queried again; its dialog opens
					// at once with empty metadata.
					if (isNewUrl(item.uri))
					{
						pendingItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoListener()
						{
							@Override
							public void onTrackInfoUpdated(StreamMetadata info)
							{
								showTrackInfo(item, info);
							}
						});
						currentTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				pendingItem = item;
				// Both file lookups report through this listener, which clears the task and swaps
				// the dialogs on the handler.
				TrackInfoListener metadataListener = new TrackInfoListener()
				{
					// A file's tags give its title, album, artist and year.
					@Override
					public void onTrackInfoUpdated(StreamMetadata info)
					{
						onMetadata(info.title, info.album, info.artist, info.year);
					}

					public void onMetadata(final String title, final String album, final String artist, final String year)
					{
						currentTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_CONNECTING);

									// An empty tag title falls back to the item's title, and the
									// stream field is cleared for files.
									trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				// Assets are read from the APK through a file descriptor rather than fetched by
				// URL.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					currentTask = assetTask;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// An unreadable asset still opens the dialog, with the item's own title
						// and description.
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}

				StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
				currentTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}

			// No pending item: the connecting dialog is removed in a posted step rather than
			// during onPrepareDialog itself.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_CONNECTING);
					}
				});
			}
		}
	}

	/**
	 * Inflates the options menu, shows or removes share by shareActionEnabled, and keeps the
	 * refresh item only when needRefresh is set.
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
		{
			menu.removeItem(R.id.share);
		}

		// A spinner requested before the menu existed starts here, once refreshMenuItem is known.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * A grant for codes 1 to 3 sets the matching ringtone type for pendingTrackIndex; an empty
	 * result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_STORAGE_PERMISSION_RINGTONE:
			{
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_STORAGE_PERMISSION_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_STORAGE_PERMISSION_ALARM_SOUND:
			{
				if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtoneFromMenu(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every code, granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The settings screen's result code is not used; the permission itself is checked again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION_WRITE_SETTINGS:
			{
				// With the permission granted, the stored request continues to the storage step;
				// otherwise it is dropped.
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int selectedItemId;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					selectedItemId = R.id.shuffle_mode_off;
				}
				else
				{
					selectedItemId = R.id.shuffle_mode_on;
				}

				MenuItem selectedItem = shuffleMenu.findItem(selectedItemId);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				int selectedItemId;

				switch (getRepeatMode())
				{
					default:
					case OFF:
						selectedItemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						selectedItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						selectedItemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem selectedItem = repeatMenu.findItem(selectedItemId);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles menu choices; anything not marked handled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// This item only shows the no_current_track message.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat choices need a playlist and, unlike the button, show no toast.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before the playlist is rebuilt.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				String msg = "";
				// With a prepared service the text is its now-playing title plus the URL of a
				// remote item. Example: title "Song" with a web URL gives the listening_to text
				// for "Song", a space, then the URL.
				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null)
					{
						if (item2.isRemote())
						{
							if (msg.length() > 0)
							{
								msg += " ";
							}

							msg += item2.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					msg = describeItem(playlist.getCurrentItem());
				}

				// Nothing usable from the service or the playlist falls back to the station name.
				if (msg.length() == 0)
				{
					msg = getString(R.string.listening_to, StationNames.getName(this, appNameRes));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * The ad layout is set up again once ads are allowed to load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Coming back to a stopped activity, an expandable playlist is refreshed from the manager's
	 * last status: EXPANDED rebuilds it, SAVED reloads a file up to 24 hours old, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio622141_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The scroll position and player state are saved on every pause.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Marks that a configuration change is recreating the activity; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending lookup, the last empty-metadata URL, the dialog fields and the refresh
	 * flags; the scroll offset is read from the live dialog only while it is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		if (pendingItem != null)
		{
			state.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		state.putString(LAST_BAD_HTML, lastBadUrl);

		state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		state.putString(TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		state.putBoolean(PROGRESS_ACTIVE, progressActive);
		state.putBoolean(NEED_REFRESH, needRefresh);
		state.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		state.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Reads the playback mode, binds the playback and cache services, registers the four local
	 * receivers when they are missing and redraws the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);

		// bind audio service
		if (!serviceBound && !bindRequested)
		{
			// Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives in
			// audioServiceConnection.
			bindRequested = true;
			Intent audioServiceIntent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
			audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// broadcast receivers
		if (audioReceiver == null)
		{
			// All five playback broadcasts go to one receiver, which filters them by action.
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// bind to the cache service
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
				null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		// A LOADED broadcast starts a cache check; the other cache broadcasts only redraw the
		// rows.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		refreshPlayerUi();
	}

	/**
	 * Cancels any lookup and stops the blinker before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		// The service reference is dropped here only; onStop leaves it in place.
		audioService = null;

		statusBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Mirrors onStart: saves the playlist if needed, stops the cache check, unbinds both services
	 * and unregisters every receiver.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, since that run writes the file itself.
		if (playlistExpandable && !Audio622141_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested is checked too, because a bind may still be waiting for its connection.
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Opens the shared preferences file named PREF_NAME, where shuffle and repeat modes are kept.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Example: title "Song", artist "Band" and album "Live" give "Song (Band, Live)". A web URL is
	 * appended after a space. Without a title, the URL alone is used. A non-empty text passes
	 * through the listening_to string, and an empty one is returned as "".
	 */
	private String describeItem(AudioItem item)
	{
		String msg = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artistTag = item.artist;
				String albumTag = item.album;
				String yearTag = item.year;

				boolean hasArtist = (artistTag != null) && (artistTag.length() > 0);
				boolean hasAlbum = (albumTag != null) && (albumTag.length() > 0);
				boolean hasYear = (yearTag != null) && (yearTag.length() > 0);

				// Only the tags present are listed, comma-separated. Example: artist "Band" and
				// year "1999" without an album give "Song (Band, 1999)"; a year alone gives "Song
				// (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artistTag;
						if (hasAlbum)
						{
							title += ", " + albumTag;
						}
						if (hasYear)
						{
							title += ", " + yearTag;
						}
					}
					else if (hasAlbum)
					{
						title += albumTag;
						if (hasYear)
						{
							title += ", " + yearTag;
						}
					}
					else if (hasYear)
					{
						title += yearTag;
					}
					title += ")";
				}

				// A remote item adds its URL after a space, since the title is never empty here.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				msg = title;
			}
			else
			{
				// With no title the URL stands alone, and a null or empty URL leaves the text
				// empty.
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					msg = item.uri;
				}
			}
		}

		return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
	}

	/**
	 * A null URL counts as not new, so it never starts a lookup.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null) && !url.equals(lastBadUrl);
	}

	/**
	 * Clears the task at once; the dialog swap runs on the handler. Null, or the value returned by
	 * StreamMetadata.empty() (compared by reference), gives only the item's title.
	 */
	void showTrackInfo(AudioItem item, final StreamMetadata info)
	{
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			final AudioItem item2 = item;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_CONNECTING);

					String infoShoutcast;
					// No metadata: only the item's title and description appear, and the stream
					// field stays empty.
					if ((info == null) || (info == StreamMetadata.empty()))
					{
						infoShoutcast = "";
						trackInfoTitle = item2.title;
					}
					else
					{
						String lineEnding = System.getProperty("line.separator");
						// Example: item "Radio" with song "Tune" gives "Radio", two line breaks,
						// then "Tune"; an empty song title leaves just "Radio".
						trackInfoTitle = (info.getSongTitle().length() > 0) ?
								item2.title + lineEnding + lineEnding + info.getSongTitle() : item2.title;

						// Builds five lines: online or offline (a non-zero status counts as
						// online), current and unique listeners, peak, maximum, and bitrate.
						infoShoutcast =
								getString((info.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineEnding + getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners) + lineEnding + getString(R.string.metadata_peak_listeners,
										info.peakListeners) + lineEnding + getString(R.string.metadata_max_listeners,
										info.maxListeners) + lineEnding + getString(R.string.metadata_bitrate,
										info.bitrate);
					}

					trackInfoShoutcast = infoShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item2.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that gave no metadata is remembered, so the next request skips
					// the lookup.
					if (item2.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty()))
					{
						lastBadUrl = item2.uri;
					}
				}
			});
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio622141_activity_title);
	}

	/**
	 * Negative positions are ignored; any other plays that row.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each action is added with the row position as item id and a group id naming the action,
	 * which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The info entry appears only for a real item; otherwise the menu just gets a
				// generic header.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with telephony, matching the check in
			// setRingtoneFromMenu.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A primary color of -1 leaves the controls' background unchanged; the header color, or -1 for
	 * theme colors, recolors the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int headerColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(headerColor);
	}

	/**
	 * Runs on a background thread, reading the owner's playlist and services, and corrects each
	 * track's cache record against the files on disk and the player's state; the result says
	 * whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, as startCacheSync does, since doInBackground reads only this
		 * owner.
		 */
		Audio622141 owner;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean changed = false;

			// The owner's fields are read from the background thread, and the loop stops early
			// once cancelled.
			Playlist currentPlaylist = owner.playlist;
			if (currentPlaylist != null && owner.cacheService != null)
			{
				// With caching disabled no file counts as valid, so every downloaded record is
				// marked not completed.
				boolean useCache = CacheSettings.isCacheEnabled();
				boolean useStreamCache = CacheSettings.isDownloaderEnabled();
				AudioService playerService = owner.audioService;
				if (playerService != null)
				{
					boolean playingThisPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
					// When the service holds another playlist, the placeholder from
					// AudioItem.empty() stands in for the current item.
					AudioItem currentItem = playingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();

					int n = currentPlaylist.size();
					for (int i = 0; (i < n) && !isCancelled(); i += 1)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean bItem2IsCurrent = item.isSameTrack(currentItem);
							if (owner.cacheService.containsItem(url))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								// A record marked downloaded is kept only if its file name is
								// non-empty and the file exists in the cache directory.
								if (cacheItem.downloaded)
								{
									// check that track is really cached
									boolean cacheValid = useCache &&
											(owner.cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
									if (!cacheValid)
									{
										owner.cacheService.setCompleted(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state whose flag is unset is confirmed when the
									// file exists, or reset to NONE when it does not.
									boolean cacheValid = useCache &&
											(owner.cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
									if (cacheValid)
									{
										owner.cacheService.setCompleted(url, true);
									}
									else
									{
										owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads resume only when the downloader is enabled and
								// the track is cacheable and not a live stream.
								if (useStreamCache && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable())
									{
										if (!item.trackType.isLiveStream())
										{
											// resume the queued download
											owner.cacheService.queueDownload(item.uri);
										}
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING))
								{
									// A playing or streaming mark left on a track that is not
									// current becomes STOPPED.
									if (!playingThisPlaylist || !bItem2IsCurrent)
									{
										owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// update status
							if (playingThisPlaylist && bItem2IsCurrent)
							{
								// The current track gets STREAMING, PLAYING or PAUSED from the
								// service's state.
								if (playerService.isPlaying())
								{
									if (playerService.isStreaming())
									{
										owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (playerService.isPaused())
								{
									owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a playback service only the file checks run; unchanged records are
					// skipped with continue.
					int n = currentPlaylist.size();
					for (int i = 0; (i < n) && !isCancelled(); i += 1)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (owner.cacheService.containsItem(url))
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									// check that track is really cached
									boolean cacheValid = useCache &&
											(owner.cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
									if (!cacheValid)
									{
										owner.cacheService.setCompleted(url, false);
									}
									else
									{
										continue;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cacheValid = useCache &&
											(owner.cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											new File(owner.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
									if (cacheValid)
									{
										owner.cacheService.setCompleted(url, true);
									}
									else
									{
										owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The rows are redrawn only when this run finished uncancelled and changed something.
			if (!isCancelled() && changed && (owner.recyclerView != null))
			{
				RecyclerView.Adapter mAdapter = owner.recyclerView.getAdapter();
				if (mAdapter != null)
				{
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playback broadcasts, but only while the service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// With no service this is false too, so every broadcast is ignored.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action))
			{
				String state = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				Audio622141.this.onAudioStateChanged(state);
			}
			else if (BROADCAST_POSITION_CHANGED.equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty title shows the no_track placeholder; a new title arriving while the
				// service is stopped and a real title shows is replaced with blank.
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTrackTitle(title);
			}
			else if (BROADCAST_TRACK_CHANGED.equals(action))
			{
				// nothing to do
			}
			else if (BROADCAST_ERROR.equals(action))
			{
				// A service error message is shown in the title area.
				String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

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
	 * Registered in onStart and unregistered in onStop.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync()
	{
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		// A cancelled task stops at its next isCancelled check, and its onPostExecute skips the
		// redraw.
		cacheTask.owner = this;
		cacheTask.execute();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BROADCAST_RINGTONE_SET.equals(action))
			{
			}
			else if (BROADCAST_RINGTONE_ERROR.equals(action))
			{
			}
		}
	}

	/**
	 * Takes in the manager's results; playlist, service and icons are updated only on the UI
	 * thread where this runs.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				// Read before the playlist field is replaced, so it compares against the old
				// playlist; a service with no playlist counts too.
				boolean playingThisPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager returns the playlist through its static slot, and the stored shuffle
				// and repeat modes override the ones in the file.
				Playlist newPlaylist = Audio622141_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					loadExistingPlaylist(playlist);
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back so the saved copy carries the current
					// modes.
					savePlaylist();

					if (playingThisPlaylist)
					{
						// update metadata
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlayerUi();

					// blink while the service is paused
					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (statusBlinker != null)
						{
							statusBlinker.start();
						}
					}
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				boolean playingThisPlaylist = (audioService != null) &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio622141_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					loadExistingPlaylist(playlist);
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playingThisPlaylist)
					{
						// update metadata
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if (BROADCAST_PLAYLIST_SAVED.equals(action))
			{
				// nothing to do
			}
			else if (BROADCAST_PLAYLIST_ERROR.equals(action))
			{
				// The status name must match a PlaylistStatus constant; only ERROR_EXPANDING stops
				// the spinner, and other errors change nothing.
				String statusName = intent.getStringExtra(EXTRA_STATUS);
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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
