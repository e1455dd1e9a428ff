/*
 * Runs a playlist screen that lists audio tracks, shows playback controls and a track-info dialog,
 * and lets a track be set as a ringtone, notification or alarm sound, shared, downloaded or
 * played. Playback goes through a bound AudioService, downloads through a bound AudioCacheService,
 * and Audio621999_PlaylistManager loads, expands and saves the playlist in the background and
 * answers with local broadcasts. The `playlist` field is the shared hub: broadcast receivers
 * replace it, the service connection may swap in the service's own instance, and the adapter,
 * cache sync task and controls all read it. onStart binds both services and registers every
 * receiver, and onStop undoes each of those steps, so the two must stay paired. Permission and
 * settings requests are asynchronous, so the requested ringtone type and track index wait in two
 * pending fields until a result callback finishes the request.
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
 * Receives play-bar button clicks through onClick, and row taps and long-press menus from
 * PlaylistAdapter through onItemClick and onCreateContextMenu.
 */
public class Audio621999 extends MivorioActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	// **********************************************************************
	//region Private constants

	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These three values do two jobs. They are the request codes passed to requestPermissions, and
	 * they are the pending type that onRequestPermissionsResult and setRingtoneWithPermission
	 * switch on to pick the RingtoneManager type. They must stay distinct from each other and from
	 * REQUEST_WRITE_SETTINGS, which onActivityResult matches.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_ALARM = 3;

	/**
	 * Static, so every instance of this activity shares one checker. isParentReachable always asks
	 * it about the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Seeds the five feature switches below, so all the context-menu and share features start
	 * enabled.
	 */
	private static boolean defaultEnabled = true;

	/**
	 * Returns "audio_event", the lower-cased type name with "_event" appended.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Group ids of the track context menu items
	private static final class ContextMenuGroupId {
		/**
		 * onCreateContextMenu adds items with one of these as the group id and the row position as
		 * the item id. onContextItemSelected switches on the group and reads the track index back
		 * from the item id. That is why each group id must be unique and why no item id can hold
		 * anything but a position. In this class onCreateContextMenu adds only groups 1 to 4 and
		 * 6; onContextItemSelected also handles the other ids.
		 */
		static final int Ringtone = 1;
		static final int NotificationSound = 2;
		static final int AlarmSound = 3;
		static final int Share = 4;
		static final int ShowDescription = 6;
		static final int DownloadAndPlayQueue = 11;
		static final int DownloadPlaylist = 12;
		static final int CancelDownload = 13;
		static final int PlayAudioItem = 14;
		static final int PlayPlaylist = 15;
		static final int PlayerPause = 16;
		static final int PlayerStop = 17;
		static final int ResetPosition = 18;
		static final int DeleteDownloadedAudio = 19;
	}

	//endregion Private constants

	// **********************************************************************
	//region Private variables

	// Used to remember the request parameters when asking for permission
	// to write to external storage in order to create a ringtone, or
	// asking for permission to let us change the settings
	private int pendingPermissionType = -1;
	/**
	 * -1 means no request is waiting. Each path that finishes or abandons a request resets this
	 * field and pendingPermissionType together.
	 */
	private int pendingRingtoneTrack = -1;

	/**
	 * A single Toast is reused, so quick repeated calls to showToast replace the visible text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;

	// Ringtone/notification sound/alarm creation permissions
	private boolean ringtoneEnabled = defaultEnabled;
	/**
	 * Each flag controls both whether the matching context-menu entry is added and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean notificationEnabled = defaultEnabled;
	private boolean alarmEnabled = defaultEnabled;
	private boolean shareEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;

	/**
	 * Null until onCreate builds it or a manager broadcast delivers it. Every user of this field
	 * checks for null first. It can also be replaced by the service's own instance when the ids
	 * match.
	 */
	private Playlist playlist;
	private PlaylistLoadTask cacheMonitor;

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper.
	 * showTrackInfo and the dialog code use it to run dialog work outside the current call.
	 */
	private final Handler handler = new Handler();

	/**
	 * Stays -1 in this class. It is only passed to StationNames.getName to build the fallback
	 * share text.
	 */
	int sourceId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int displayRotation = -1;
	/**
	 * A track index taken from the "AutoPlayTrack" extra, and only on a fresh create. Whichever of
	 * onServiceConnected or refreshPlaylistView reaches it first with both a playlist and a
	 * service consumes it and resets it to -1, so it fires at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True only on a first create that was not opened from a notification. Like autoPlayTrack, it
	 * is cleared after one autoplay decision.
	 */
	private boolean playFirstOnStart;

	/**
	 * Set when bindService is issued, so onStart does not bind again before onServiceConnected
	 * arrives. onStop clears it and unbinds even if the connection never completed.
	 */
	private boolean serviceBinding = false;
	/**
	 * Holds the result of bindService. When that is false, the next onStart tries again.
	 */
	private boolean cacheServiceBound;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Decided from the track type and file resource arrays. When true, the playlist comes from
	 * Audio621999_PlaylistManager instead of being built in place. It is kept across recreation
	 * through the instance state.
	 */
	private boolean playlistIsExpandable;
	private int toolbarSwatchColor;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item. It is true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh animation that was asked for before the menu item existed.
	 * onCreateOptionsMenu starts it once the item is there.
	 */
	private boolean startProgressWhenActionReady;

	/**
	 * The last text passed to setTrackTitle. Several handlers compare it with the no_track string
	 * to decide whether to overwrite the title.
	 */
	private String statusText;

	private MenuItem refreshMenuItem;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	//endregion Private variables

	// **********************************************************************
	//region Private helper methods

	private String buildListeningToText(AudioItem audioItem) {
		// A non-empty result is wrapped in listening_to, and an empty one is returned as "". Title
		// "Intro" with album "Live" and artist "Band" gives "Intro (Live, Band)". A remote item
		// adds its uri after a space. With no title, only the uri is used.
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					title = title + " (";
					if (haveAlbum) {
						title = title + album;
						if (haveArtist) {
							title = title + ", " + artist;
						}
						if (haveYear) {
							title = title + ", " + year;
						}
					}
					else {
						if (haveArtist) {
							title = title + artist;
							if (haveYear) {
								title = title + ", " + year;
							}
						}
						else if (haveYear) {
							title = title + year;
						}
					}
					title = title + ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}

				result = title;
			}
			else {
				String streamUrl = audioItem.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					result = audioItem.uri;
				}
			}
		}
		result = result.length() > 0 ? getString(R.string.listening_to, result) : "";
		return result;
	}

	/**
	 * Null or empty text is ignored. The Toast is made on first use and then only has its text
	 * replaced.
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

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio621999_activity_title);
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
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the fixed key "material".
		return parentChecker.check(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// for API 23
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23. Before that, the write-settings
		// permission is granted at install time, so the method reports true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Starts from true and turns false only when a TelephonyManager exists and reports
	 * PHONE_TYPE_NONE. A missing service therefore counts as having phone hardware. The result
	 * hides the ringtone menu entry and blocks the ringtone type in setRingtone.
	 */
	private boolean hasPhoneHardware() {
		boolean result = true;

		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telMgr != null) {
			int phoneType = telMgr.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Stores the request before anything asynchronous happens, because the dialog listeners and
	 * onRequestPermissionsResult read it back later. If storage permission is missing, it shows a
	 * rationale dialog or asks directly. If permission is already held, it sets the sound at once
	 * and clears the request.
	 */
	private void setRingtoneWithPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingRingtoneTrack = trackIndex;

		if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The positive button reuses pendingPermissionType as the request code. The
				// negative button, any other button and cancelling the dialog each drop the
				// pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio621999.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingRingtoneTrack = -1;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingRingtoneTrack = -1;
						}
					});
			}
			else // just request it
			{
				// The request code is the type constant, so onRequestPermissionsResult can map the
				// answer straight to a RingtoneManager type.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionType);
			}
		}
		else
		{
			// We have already got permission to write external storage,
			// so we can do whatever they asked for
			switch (permissionType) {
				case PERMISSIONS_REQUEST_WRITE_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSIONS_REQUEST_WRITE_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// completed, so clear these fields
			pendingPermissionType = -1;
			pendingRingtoneTrack = -1;
		}
	}

	/**
	 * Sends a LOAD request with the playlist file name and a maximum age to the manager service.
	 * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, which registers in onStart.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.action.LOAD", null, this, Audio621999_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621999_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Called by the track-info task listeners and on failure paths. It clears the fetch state at
	 * once, then posts the dialog work to the handler. The posted step fills the trackInfo fields,
	 * replaces the progress dialog with TRACK_INFO_DIALOG, and onPrepareDialog then copies those
	 * fields into the view.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					String newline = System.getProperty("line.separator");
					// The empty check compares references, so only null or the shared
					// StreamMetadata.empty() instance counts as no info.
					boolean hasInfo = info != null && info != StreamMetadata.empty();
					// Without metadata, or for a track that is not a live stream, the title stays
					// the item title and the stream-status section is blank, which hides it.
					if (!hasInfo || !item.trackType.isLiveStream()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						// For example, item title "Radio One" with song title "Tune" becomes
						// "Radio One", two line separators, then "Tune". An empty song title
						// leaves just "Radio One".
						trackInfoTitle = info.getSongTitle().length() > 0
							? item.title + newline + newline + info.getSongTitle() :
							item.title;
						// Builds five lines: online or offline depending on whether status is
						// non-zero, then current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year come from a file's tags; left empty, onPrepareDialog
					// hides those sections for this dialog.
					trackInfoArtist = hasInfo ? info.artist : "";
					trackInfoAlbum = hasInfo ? info.album : "";
					trackInfoYear = hasInfo ? info.year : "";
					trackInfoDescription = item.description;

					// A new dialog opens at the top. Only a restored dialog brings back a saved
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// Records a live-stream uri that returned no metadata. isNewHtml then rejects
					// it, so the next request for that uri skips the network fetch.
					if (!hasInfo && item.trackType.isLiveStream() && isNewHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	// Hands the newly loaded playlist to the service, keeping the track the
	// service is currently on
	private void updateFromServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. The comparison on the next lines uses
		// the `playlist` field, and the receivers that call this method have already set that
		// field to newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// When the service's list differs from ours but shares the id, the service's
				// current track is carried over into the new list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service busy with a different playlist keeps it. This return also skips
					// setPlaylist below, so the service is not touched.
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					// Update loaded playlist from service
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while its item is still the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// as an item and then by uri. For example, service index 3 with a stale item
					// at 3 and current item "b.mp3" becomes the index of "b.mp3" in newPlaylist,
					// or -1.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1) {
								// Try matching by uri, in case info stored in Item has changed.
								trackIndex = newPlaylist.indexOfUri(trackItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The playback state is copied whenever the service had a playlist, whether or not
				// the track index was carried over.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			// playerType is reset to 0 every time a playlist is handed to the service. Every
			// other setPlaylist call in this class does the same.
			audioService.playerType = 0;
		}
	}

	//endregion Private helper methods

	// **********************************************************************
	//region OS callbacks

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The base class must run first, since it sets the content view that the findViewById
		// calls below depend on.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio621999_activity_title);
		// Inflates the music controls into the stub. With NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached fields that updatePlayPauseButtons also fills
		// lazily. The other buttons are only wired to onClick, which tells them apart by view id.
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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView. Code elsewhere calls
		// recyclerView.getAdapter() without a null check on recyclerView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when the track-info dialog was showing or a track-info fetch was running when state
		// was saved. It makes the playlist load below ask for maxAge 0 instead of 24 hours.
		boolean dialogRestored = false;
		if (savedInstanceState != null) {
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			dialogRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = dialogRestored;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) {
				dialogRestored = true;
			}
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh create, so a rotation or other recreation does not start the
			// same track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnStart = savedInstanceState == null && !fromNotification;

		// When the manager is idle, the playlist is either loaded through it (expandable, max age
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 after a restored dialog) or built here from
		// the four resource arrays. When the manager is busy, the playlist stays null until one of
		// its broadcasts delivers it.
		if (!Audio621999_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
				R.array.Audio621999_track_types,
				R.array.Audio621999_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				long maxAge = dialogRestored ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same template name, so a locally built list and an
				// expanded one keep matching ids through hasSameId.
				expander.templateName = "Audio621999/playlist_39";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(
					this,
					R.array.Audio621999_track_files,
					R.array.Audio621999_track_titles,
					R.array.Audio621999_track_descriptions,
					R.array.Audio621999_track_types
				);
				tracksExpander.source = Playlist.Source.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.activityClassName = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is loading or expanding after recreation, playlistIsExpandable and
			// needRefreshAction come from the saved state instead of being recomputed.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio621999_track_types,
					R.array.Audio621999_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio621999_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust music volume on this screen, even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// **********************************************************************
		// ads
		AdManager.setupAds(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout)
		);
		// **********************************************************************

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the accent colour from the toolbar theme. A real
		// colour arrives later through onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: showDialog calls this once per id and then onPrepareDialog on every
		// showing. removeDialog forces this to run again next time.
		Dialog result = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null) ;

			result = new AlertDialog.Builder(this)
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

		case TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog gettingTrackInfoProgressDialog = new ProgressDialog(this);
			result = gettingTrackInfoProgressDialog;
			gettingTrackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
			gettingTrackInfoProgressDialog.setIndeterminate(true);
			// Cancelling the wait stops the running fetch and removes the dialog, so the next
			// showDialog builds a fresh one and onPrepareDialog starts a new fetch.
			gettingTrackInfoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			});
			break;

		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// TRACK_INFO_DIALOG is filled from the trackInfo fields. TRACK_INFO_PROGRESS_DIALOG starts
		// the fetch, whose listener leads to showTrackInfo and then to TRACK_INFO_DIALOG.
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The fields are copied in only while showingTrackInfo is set, which showTrackInfo and
			// the restore in onCreate both do.
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist, album, year, stream status and description each follow the same pattern.
				// A non-empty string shows its heading, divider and text; a null or empty one sets
				// all three to GONE. Showing and hiding both matter because the dialog view is
				// reused between tracks.
				View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				View albumTitle = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumTitle != null) {
						albumTitle.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearTitle = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearTitle != null) {
						yearTitle.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastTitle != null) {
						shoutcastTitle.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out. It
						// uses trackInfoScrollY, which is 0 from showTrackInfo or the value saved
						// in onSaveInstanceState. It only runs when a description is present.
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
				}
				else {
					if (descriptionTitle != null) {
						descriptionTitle.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
			break;

		case TRACK_INFO_PROGRESS_DIALOG:
			{
				// Picks one of three fetchers. A live stream uses ShoutcastInfoTask unless its uri
				// equals lastBadHtml, a bundled asset uses AssetInfoTask on an opened file
				// descriptor, and anything else uses StreamInfoTask. Each task reports through a
				// listener that calls showTrackInfo.
				final AudioItem item = gettingTrackInfoItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						// A live stream whose uri equals lastBadHtml is not queried again; the
						// dialog opens with no stream info.
						if (isNewHtml(item.uri)) {
							gettingTrackInfoItem = item;
							TrackInfoListener listener = new TrackInfoListener() {
								@Override
								public void onTrackInfoUpdated(final StreamMetadata info) {
									showTrackInfo(item, info);
								}
							};

							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							// A uri that already failed skips the network and opens the dialog
							// with empty metadata, so only the title and description are shown.
							showTrackInfo(item, StreamMetadata.empty());
						}
					}
					else {
						gettingTrackInfoItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfoUpdated(final StreamMetadata info) {
								showTrackInfo(item, info);
							}
						};

						if (item.isAsset()) { // bundled asset
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String assetFilename = item.uri;
								// The playlist's folder is placed in front of the asset name. For
								// example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3". A
								// null or empty folder opens "a.mp3".
								String pathName = playlist != null ? playlist.folder : null;
								if (pathName != null && !"".equals(pathName)) {
									assetFilename = pathName + "/" + assetFilename;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFilename);
								task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							}
							catch (IOException e) {
								// When the asset cannot be opened, the fetch state is cleared and
								// the dialog is still shown with empty metadata, posted to run
								// after this method returns.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, StreamMetadata.empty());
										}
									});
								}
							}
						}
						else {
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else { // no track!
					// With no item to look up, the progress dialog is removed in a posted step
					// instead of inside this prepare call.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						});
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any running fetch so its listener cannot post dialog work to a destroyed
		// activity, then drops the service reference and stops blinking before calling the base
		// class.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		// Checks the submenu entry that matches the current modes, with saved preferences taking
		// precedence as in getShuffleMode and getRepeatMode. For example, ONE_TRACK checks
		// repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and OFF or any other value leaves
		// repeat_mode_off.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int selectedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(selectedItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					selectedItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					selectedItemId = R.id.repeat_mode_all;
					break;
				}
				menuItem = subMenu.findItem(selectedItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status expands again, a
		// SAVED status reloads with a 24-hour maximum age, and any other status changes nothing.
		if (playlistIsExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio621999_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The mode is re-read on each start so a change made elsewhere takes effect.
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Binds the player with PLAYER_TYPE 0. The serviceBinding guard stops a second bind while
		// the first is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Manage activity broadcast subscriptions
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// bind to the cache service
		if (!cacheServiceBound) {
			// When bindService returns false, the flag stays false and the next onStart tries
			// again. onStop unbinds only when this flag is true.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// Runs before any connection callback, so the controls first reflect whatever audioService
		// reference the activity still holds.
		updateControls();
	}

	private ServiceConnection playbackServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service hands back a binder whose serviceReference yields the service object.
			// Later steps check audioService for null.
			ServiceBinder binder = (ServiceBinder)service;
			Audio621999.this.audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			updateControls();

			if (audioService != null) {
				// Resumes the blinking time display when the service was left paused on this
				// activity's playlist.
				if (isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service takes our list. A service holding a list with the same id
					// gives us its instance, so the activity, adapter and service share one
					// object. A service holding another list is left alone.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						audioService.setAutoResume(false);
					}
					else if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// Autoplay happens only if the service is stopped, or paused on some other
					// playlist. For example, when it is paused on our own list, the pending track
					// is discarded so the user's paused position is kept.
					boolean canAutoPlay = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
					// autoPlayTrack takes precedence over playFirstOnStart. Both are cleared even
					// when autoplay was not allowed, so the decision is made only once.
					if (autoPlayTrack >= 0) {
						if (canAutoPlay)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstOnStart = false;
					}
					else if (playFirstOnStart) {
						if (canAutoPlay)
							playTrack(0);
						playFirstOnStart = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here. audioService keeps its reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause, so restoreListPosition in refreshPlaylistView reopens the list at
		// the same row.
		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop, unless the manager is already saving or
		// expanding it.
		if (playlistIsExpandable && !Audio621999_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stops a cache sync that is still running, so it does not update rows after the services
		// are unbound below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// serviceBinding covers a bind that was issued but never connected, so that bind is also
		// undone.
		if (serviceBound || serviceBinding) {
			unbindService(playbackServiceConnection);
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

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// These cached views are cleared so the next updateControls or setTrackTitle looks them up
		// again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {

		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
		}

		applyToolbarColors(accentColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here must match the ones onCreate reads, including the exact spelling
		// "LastBad7Html". A non-null GettingTrackInfo makes onCreate treat the dialog as restored.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only captured while the info dialog is showing. Otherwise the
		// TrackInfoScrollY key is left out and onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	//endregion OS callbacks

	// **********************************************************************
	//region Listener interfaces

	// Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

	// Helper class to factor-out common code in response to
	// onLoaded, onNotLoaded, onExpanded, onSaved, onError of
	// Audio621999_PlaylistManager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the manager's answers. LOADED and EXPANDED install the new list, NOT_LOADED
			// asks for an expansion, ERROR stops the refresh animation after a failed expansion,
			// and SAVED needs no action.
			boolean setNewAudioPlaylist;
			String action = intent.getAction();

			if ("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // onLoaded
				// Computed before `playlist` is replaced. It is true when a service exists and
				// either has no playlist or holds one with the same id as the old list. For
				// example, a service playing another activity's list gives false, and the new list
				// is not pushed to it.
				setNewAudioPlaylist = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist));
				// The current modes are captured first, with preferences taking precedence, and
				// written onto the loaded list. The modes the user set survive a reload.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio621999_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					updateFromServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager.
					savePlaylist();

					if (setNewAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateControls();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState playbackState = audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {  // onNotLoaded
				// A missing or too-old saved list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) { // onExpanded
				setNewAudioPlaylist = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio621999_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					updateFromServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (setNewAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Stopped even when getCurrentPlaylist returned null, so the spinner does not keep
				// running after the broadcast.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {  // onSaved
			}
			else if ("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.broadcast.ERROR".equals(action)) { // onError
				// The status travels as an enum name. Enum.valueOf throws IllegalArgumentException
				// for a name that is not a PlaylistStatus constant. Only ERROR_EXPANDING has a
				// response.
				String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	// Receives the playback broadcasts of AudioService.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Applies to every action, including errors and position updates. While the service is
			// unbound, or holds a playlist with a different id, none of these broadcasts touch the
			// screen.
			if (!isPlayingCurrentPlaylist()) {
				// Something is playing, but not our playlist.  Nothing we need to handle.
				return;
			}

			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				// The broadcast's state name is turned back into the enum and picks how the title,
				// buttons, seek bar and blinking are updated.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				case Preparing:
				{
					// Preparing counts as playing for the buttons, and resets the seek bar and
					// time to zero before the new track reports a position.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
				}
				break;

				case Playing: {
					updateControls();
					updatePlayPauseButtons(true);
					resetBlinking();
				}
				break;

				// A pause leaves the position visible and starts the blinking time display. The
				// next Preparing, Playing or Stopped state stops it again through resetBlinking.
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
				}
				break;

				case Stopped: {
					// onStop sets seekBar to null, so the Stopped case looks it up again before
					// resetting it.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetBlinking();
					// The title is blanked unless it already reads no_track, so an existing
					// no-track message stays.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(""); // clear
					}
				}
				break;
				}

				// After any state change the rows are redrawn, so their play and pause markers
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				// Ignored while seekBar is null, for example after onStop and before
				// updateControls looks it up again.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Other text is replaced by a blank title while the
				// service is stopped, unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
			else if (recyclerView != null && recyclerView.getAdapter() != null) {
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
		// The task reads the playlist and both services through this activity reference, since it
		// runs on a background thread.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Holds one uri that returned no stream metadata. It is saved and restored under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	private boolean isNewHtml(String html) {
		// False for a null value and for the value held in lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * State for the track-info dialog. showTrackInfo fills it, onPrepareDialog reads it, and it
	 * survives recreation through onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a fetch is pending or about to start. ShowDescription sets it before
	 * showDialog, and onPrepareDialog reads it to choose the fetcher.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running fetch. The cancel listener and onDestroy cancel it, and showTrackInfo clears it.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Dialog ids used with showDialog and removeDialog. onCreateDialog and onPrepareDialog pass
	 * any other id to the base class.
	 */
	final static int TRACK_INFO_DIALOG = 2;
	final static int TRACK_INFO_PROGRESS_DIALOG = 3;

	private CacheSyncTask cacheTask;
	/**
	 * Brings the cache service's per-track records into line with the files on disk and with what
	 * the player is doing. doInBackground reports as a Boolean whether anything changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio621999 activity;

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns the boxed `changed` flag, so this unboxing does not
			// meet a null.
			boolean changed = (Boolean)result;
			// A cancelled run redraws nothing. startCacheSync or onStop may already have replaced
			// or stopped it.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// The playlist reference is read once, so a swap on the UI thread during the loop does
			// not change the list being walked.
			final Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null &&
				activity.cacheService != null) {
				// The settings are read once per run and used for every item.
				final boolean allowCaching = CacheSettings.isCacheEnabled();
				final boolean allowBackgroundDownloads = CacheSettings.isDownloaderEnabled();

				final AudioService playerService = activity.audioService;
				// When the player's list is a different playlist, playingTrack is
				// AudioItem.empty(), so no row of this list counts as the playing track.
				if (playerService != null) { // use current playlist and track for special handling
					boolean playingPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
					AudioItem playingTrack = playingPlaylist
						? playerService.getCurrentItem()
						: AudioItem.empty();
					// The loop stops early once the task is cancelled.
					for (int index = 0, count = currentPlaylist.size(); index < count && !isCancelled(); ++index) {
						AudioItem item = currentPlaylist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;
							boolean playingTrackItem = item.isSameTrack(playingTrack);
							if (activity.cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								// A record marked downloaded is kept only while caching is on and
								// its file exists. For example, a deleted file gives
								// setCompleted(false) and changed = true.
								if (cacheItem.downloaded) {
									boolean oldCacheAllowed = allowCaching &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!oldCacheAllowed) {
										activity.cacheService.setCompleted(itemUri, false);
										changed = true;
									}
								}
								else {
									// A DOWNLOADED state without the downloaded flag is confirmed
									// when the file exists, and reset to NONE when it does not.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean newCacheAllowed = allowCaching &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
										if (newCacheAllowed) {
											activity.cacheService.setCompleted(itemUri, true);
										}
										else {
											activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								// Uses the state of the cacheItem fetched above to resume queued
								// downloads and to stop stale playing markers.
								CacheItem.CacheState itemCacheState = cacheItem.state;
								// With background downloads on, a QUEUED record is queued again,
								// but only for cacheable tracks that are not live streams.
								if (allowBackgroundDownloads &&
									itemCacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if (itemCacheState == CacheItem.CacheState.PLAYING ||
									itemCacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a track the player is
									// not on becomes STOPPED.
									if (!playingPlaylist || !playingTrackItem) { // not correct track
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track of the list the player is on gets STREAMING,
							// PLAYING or PAUSED from the player. A stopped player sets nothing
							// here.
							if (playingPlaylist) { // correct playlist
								if (playingTrackItem) { // correct track
									if (playerService.isPlaying()) {
										if (playerService.isStreaming()) {
											activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
										}
										else {
											activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									}
									else if (playerService.isPaused()) {
										activity.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else { // don't have service yet, so only the cached files can be checked
					// Before the player is connected only the file checks run. The playing-state
					// marks wait for a later run.
					for (int index = 0, count = currentPlaylist.size(); index < count && !isCancelled(); ++index) {
						AudioItem item = currentPlaylist.getItem(index);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.containsItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
								if (cacheItem.downloaded) {
									boolean oldCacheAllowed = allowCaching &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if (!oldCacheAllowed) {
										activity.cacheService.setCompleted(itemUri, false);
										changed = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean newCacheAllowed = allowCaching &&
											activity.cacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
										if (newCacheAllowed) {
											activity.cacheService.setCompleted(itemUri, true);
										}
										else {
											activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Connection order: select the cache file, merge this activity's cache file into it,
			// give the service to the adapter so rows can show cache state, then run a sync.
			ServiceBinder binder = (ServiceBinder)service;
			Audio621999.this.cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			cacheService.selectFile("audio_cache.dat");

			cacheService.loadAndMerge("Audio621999_cache.dat");

			// the rows show the tracks' cache state
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With cacheService null, the download and delete menu actions send intents to
			// AudioCacheService instead of calling it directly.
			cacheService = null;
			cacheMonitor = null;
		}
	};

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(ContextMenuGroupId.ShowDescription, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs phone hardware, as hasPhoneHardware reports it.
				if (ringtoneEnabled && hasPhoneHardware()) {
					menu.add(ContextMenuGroupId.Ringtone, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(ContextMenuGroupId.NotificationSound, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(ContextMenuGroupId.AlarmSound, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(ContextMenuGroupId.Share, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	//endregion Listener interfaces

	// **********************************************************************
	//region User interface callbacks

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the activity's list to the service, then sends the service's play action with
		// the list's current index. With a null playlist the index is 0.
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
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// When the service holds our list, it moves to the previous track itself. Otherwise
			// only the list's cursor moves and the rows are redrawn, and with no list a toast is
			// shown.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				// Same three-way choice as prev. A manual advance is passed as the trigger.
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows which mode is now on.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast at each step.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is pinned to the toolbar with its icon. Otherwise it is removed from
		// the menu.
		if (shareMenuEnabled) {
			MenuItem sharePodcastMenuItem = menu.findItem(R.id.share);
			if (sharePodcastMenuItem != null) {
				sharePodcastMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (sharePodcastMenuItem != null) {
					sharePodcastMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					sharePodcastMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept so the refresh animation can expand its action view. An
		// animation asked for before the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true marks the item as handled. Shuffle entries leave it false, so the base class also
		// sees them, and repeat entries are handled only when a playlist exists.
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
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

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.share:
			String text = "";
			// The share text comes from the first source that works. A prepared service gives its
			// now-playing text, plus the uri for a remote item. Otherwise the list's current item
			// goes through buildListeningToText. Failing both, the station name is used. For
			// example, "Song" on a remote uri becomes listening_to("Song"), a space, then the uri.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = buildListeningToText(audioItem);
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
			}

			Intent shareList = new Intent(Intent.ACTION_SEND);
			shareList.setType("text/plain");
			shareList.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareList);

			result = true;
			break;

		case R.id.refresh:
			// The list position is saved first, so the rebuilt list reopens at the same row.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item id -1 cannot be a track index, so the base class handles it.
		if (itemId == -1) return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId) {
		// Three steps for each sound type. The write-settings permission is checked first (API
		// 23+), then storage permission in setRingtoneWithPermission, then setRingtone. Each step
		// may pause for the user.
		case ContextMenuGroupId.Ringtone:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_RINGTONE, itemId);
				}
				else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_RINGTONE, itemId);
				}
			}
			break;

		case ContextMenuGroupId.NotificationSound:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_NOTIFICATION, itemId);
				}
				else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_NOTIFICATION, itemId);
				}
			}
			break;

		case ContextMenuGroupId.AlarmSound:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSIONS_REQUEST_WRITE_ALARM, itemId);
				}
				else {
					requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_ALARM, itemId);
				}
			}
			break;

		case ContextMenuGroupId.Share: {
			if (shareEnabled) {
				Intent shareList = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String title = buildListeningToText(audioItem);
						if (title.length() == 0) {
							title = getString(R.string.listening_to, StationNames.getName(this, sourceId));
						}

						shareList = new Intent(Intent.ACTION_SEND);
						shareList.setType("text/plain");
						shareList.putExtra(Intent.EXTRA_TEXT, title);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareList != null) {
					startActivity(shareList);
				}
			}
		}
		break;

		case ContextMenuGroupId.DownloadPlaylist:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						// Uses the bound cache service when there is one. Otherwise it starts
						// AudioCacheService with a DOWNLOAD intent that carries the uri and no
						// autoplay.
						if (cacheService == null) {
							Intent intent = new Intent(
								"com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							cacheService.queueDownload(audioItem.uri);
						}
					}
				}
			}
			break;

		case ContextMenuGroupId.DownloadAndPlayQueue:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						// Builds a PLAY intent for this track and playlist, wraps it in a
						// PendingIntent, and gives it to the cache download with autoplay on.
						// Separate request codes keep this PendingIntent and the load one
						// distinct, since PendingIntent matching ignores extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio621999_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
						}
						Intent loadIntent = Audio621999_PlaylistManager.createLoadIntent(this, "Audio621999_playlist.json");
						// Lets the player reload this playlist from its file through the manager.
						intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						// A null PendingIntent starts no download and shows an error toast.
						if (pendingIntent != null) {
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							else {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

		case ContextMenuGroupId.CancelDownload:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case ContextMenuGroupId.DeleteDownloadedAudio:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// Deletion goes through the bound service when there is one, otherwise through
					// a DELETE intent.
					if (cacheService == null) {
						Intent intent = new Intent(
							"com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;

		// Both play groups start the chosen track through playTrack.
		case ContextMenuGroupId.PlayAudioItem:
		case ContextMenuGroupId.PlayPlaylist:
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// When the track is current in the service's copy of this list, the player seeks to 0 and
		// the stored position is reset. Otherwise only the stored position is reset, which needs
		// the cache service. With no player service nothing happens.
		case ContextMenuGroupId.ResetPosition: {
			boolean changed = false;
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		break;

		// Pause and stop act only on the current track of this list while the service holds it.
		// Other rows are ignored.
		case ContextMenuGroupId.PlayerPause:
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist())) {
						if (playlist.isCurrent(itemId)) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
			}
			break;

		case ContextMenuGroupId.PlayerStop:
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist())) {
						if (playlist.isCurrent(itemId)) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
			}
			break;

		// Only records the item and shows the progress dialog. onPrepareDialog then starts the
		// fetch.
		case ContextMenuGroupId.ShowDescription:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					gettingTrackInfoItem = audioItem;
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// Back from the system write-settings screen. If writing is now allowed and a
				// request is waiting, the storage-permission step runs. Otherwise the request is
				// dropped.
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingRingtoneTrack != -1) {
						setRingtoneWithPermission(pendingPermissionType, pendingRingtoneTrack);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingRingtoneTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		// The request code is the ringtone type constant. An empty grantResults, meaning the
		// request was interrupted, counts as refused. The pending fields are cleared after every
		// code, including ones passed to the base class.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSIONS_REQUEST_WRITE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// completed, so clear these fields
		pendingPermissionType = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * Stores the request, then asks the user to open this package's system write-settings screen.
	 * The answer comes back to onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingPermissionType = type;
		pendingRingtoneTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingRingtoneTrack = -1;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingRingtoneTrack = -1;
				}
			});
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener) {

		// The same click listener serves both buttons and tells them apart by `which`. Dismissing
		// the dialog calls the cancel listener instead.
		AlertDialog.Builder builder =
			new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	//endregion User interface callbacks

	// **********************************************************************
	//region Private methods

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean serviceBound = false;

	/**
	 * The view is looked up once and then reused. A missing view makes the call do nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the list's cursor, then fetches the item through the adapter. With no item, or no
	 * service, nothing plays. Otherwise the list goes to the service, a play intent with the index
	 * is started, and the service is bound if needed.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio621999.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached view makes updateControls' check fail, so it re-reads the
				// title for the new stream or file.
				trackTitleView = null; // force recalculation for correct stream/file

				// When the service is not bound, the play intent is also used to bind.
				// onServiceConnected then updates the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again on every call, since onStop clears it. Full controls appear only
	 * while the service holds our list. Otherwise everything is reset to idle with no_track.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is re-read when its view was reset, no status is stored, or the
					// title still reads no_track.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText()); // re-calculate per track stream/file
					}

					int position = audioService.getCurrentPosition();
					String timeText;
					// A position of -1 shows 0:00 and progress 0. The same rule applies to the
					// total below.
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					int total = audioService.getDuration();
					timeText = total != -1 ? TimeFormatter.format(total) : "0:00";
					setTotalTimeText(timeText);

					if (audioService.isPlaying()) {
						// progressUpdater runs one second later and keeps rescheduling itself
						// while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Drags by the user seek the player only while it holds our list. The time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Checks playlist identity, not playback. It is true whenever the service holds a list with
	 * our id, even when stopped or paused.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * Stops blinking and leaves the time visible, so a stop during an invisible blink phase does
	 * not hide it.
	 */
	private void resetBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time view between visible and invisible. It starts on pause and
	 * stops through resetBlinking or onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the position and reschedules itself every 1000 ms while the service reports playing.
	 * It stops once playback stops or the seek bar is gone.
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
					}
					else {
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

	/**
	 * The list is placed in the manager's current-playlist slot before startService, so the SAVE
	 * request has it to write to the named file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.action.SAVE", null, this, Audio621999_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621999_playlist.json");
		Audio621999_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621999.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621999_PlaylistManager.class);
		// The skeleton playlist is set before the service starts. Its name must match the one
		// built in onCreate so hasSameId still matches afterwards.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.templateName = "Audio621999/playlist_39";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio621999_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621999_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621999_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621999_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621999_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621999_playlist.json");
		// Asks the manager to save the list after expanding it, so later loads find it.
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Starts now if the refresh item exists. Otherwise it starts when the menu is created.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist. Then it attaches the
	 * cache service, runs a sync and restores the scroll. The autoplay rule matches
	 * onServiceConnected. Without a playlist or service it returns early and leaves the pending
	 * autoplay to the connection callback.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621999));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
		startCacheSync();

		restoreListPosition();

		if (playlist == null) return;
		if (audioService == null) return;

		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
			if (audioService.isStopped() ||
				(audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			playFirstOnStart = false;
		}
		else if (playFirstOnStart) {
			boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
			if (audioService.isStopped() ||
				(audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
			playFirstOnStart = false;
		}
	}

	private void applyToolbarColors(int accentColor) {

		// -1 means the colour comes from the toolbar theme. If the theme attribute is missing, the
		// accentColor field keeps its current value. dimColor starts as the accent and becomes the
		// theme's inactive variant when the theme exists.
		if (accentColor == -1) {
			int paletteThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (paletteThemeId != 0) {
				accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, paletteThemeId));
				this.accentColor = accentColor;
			}
		}
		else {
			this.accentColor = accentColor;
		}
		dimColor = this.accentColor;

		int paletteThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (paletteThemeId != 0) {
			dimColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, paletteThemeId), this.accentColor);
		}

		// Buttons and time labels use the accent colour. The shuffle and repeat indicators use
		// dimColor until updateShuffleIndicator and updateRepeatIndicator set their actual state.
		ImageView playButtonImageView = (ImageView)findViewById(R.id.play);
		if (playButtonImageView != null) {
			playButtonImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButtonImageView = (ImageView)findViewById(R.id.pause);
		if (pauseButtonImageView != null) {
			pauseButtonImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(this.accentColor);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(this.accentColor);
		}

		ImageView prevButtonImageView = (ImageView)findViewById(R.id.prev);
		if (prevButtonImageView != null) {
			prevButtonImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButtonImageView = (ImageView)findViewById(R.id.next);
		if (nextButtonImageView != null) {
			nextButtonImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(this.accentColor);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.setupAds(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout)
		);
	}

	/**
	 * Reports true only for the fully mounted state, not for read-only media.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private int getSetRingtoneStringResourceId(int type) {
		// Maps the three RingtoneManager types to their label strings. Any other value throws
		// IllegalArgumentException, but this class only passes those three types.
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return R.string.alarm_sound;

			case RingtoneManager.TYPE_NOTIFICATION:
				return R.string.notification_sound;

			case RingtoneManager.TYPE_RINGTONE:
				return R.string.ringtone;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	private String getSetTypeLabel(int type) {
		return getString(getSetRingtoneStringResourceId(type));
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and the phone can take a ringtone. The first failure shows a
	 * toast. Success hands the item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String newTitle) {
		// statusText is updated even when the view is missing, so the saved state and the no_track
		// checks see the latest title.
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	//endregion Private methods

	// **********************************************************************
	//region Playlist modes and controls

	private Playlist.ShuffleMode getShuffleMode() {
		// Precedence is saved preference, then playlist, then service, then SEQUENTIAL.
		// getSavedShuffleMode returns null only when getPrefs does, so otherwise the stored name
		// or its SEQUENTIAL default wins.
		Playlist.ShuffleMode result = null;
		Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
		if (savedShuffleMode != null) { // from preferences
			result = savedShuffleMode;
		}
		else if (playlist != null) {
			result = playlist.shuffleMode;
		}
		else if (audioService != null) {
			result = audioService.getShuffleMode();
		}
		else {
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * Same precedence as getShuffleMode, ending in OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
		if (savedRepeatMode != null) { // from preferences
			result = savedRepeatMode;
		}
		else if (playlist != null) {
			result = playlist.repeatMode;
		}
		else if (audioService != null) {
			result = audioService.getRepeatMode();
		}
		else {
			result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Starting colours, replaced by applyToolbarColors in onCreate when the toolbar theme
	 * attribute resolves.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a
			// RepeatMode name. setRepeatMode writes only mode.name(), which avoids that.
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultMode.name()));
		}
		return result;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
			// Stored under "PLAYLIST_MODE" by setShuffleMode. The same valueOf rule applies.
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultMode.name()));
		}
		return result;
	}

	private SharedPreferences getPrefs() {
		// This named preference file holds the modes. It is separate from the per-activity
		// getPreferences(MODE_PRIVATE) file used for the list position.
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// With no saved value the list scrolls to row 0.
			int listIndex = prefs.getInt ("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// When no row is fully visible, findFirstCompletelyVisibleItemPosition gives -1, which
			// is stored as 0. The player state and current track go into the same file. commit
			// writes synchronously before returning.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE keeps the current icon tinted with the accent. SEQUENTIAL and any other
			// value reset the shuffle icon and dim it.
			switch (mode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon,
			// and the accent colour marks the active modes.
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Switching on shuffle reshuffles this playlist. The service copy gets the same mode
			// and is reshuffled only when isSameInstance(playlist) returns false.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				!(playlist != null && servicePlaylist.isSameInstance(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		// The mode is saved under "PLAYLIST_MODE", where getShuffleMode reads it first. The menu
		// passes a null toast text, which shows nothing.
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// The service, the activity's list and the "REPEAT_MODE" preference all get the new mode,
		// so getRepeatMode returns it whatever its source.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service holds our list. For example, a service
		// playing another activity's list leaves the play button visible here.
		boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrentPlaylist) {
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
			if (isPlayingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Views looked up lazily and cached. onStop clears trackTitleView and seekBar, so they are
	 * looked up again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	//endregion Playlist modes and controls

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view shows its progress. The deferred flag is
		// cleared, since the request has now been carried out.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		}
		else {
			// the refresh action is not there yet; start once the menu is created
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a later onCreateOptionsMenu does not restart an animation
	 * that was already stopped.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenActionReady = false;
	}
}
