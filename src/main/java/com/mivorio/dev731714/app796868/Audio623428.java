/*
 * Shows a list of audio tracks with play controls and plays them through AudioService. It binds to
 * AudioService for playback and to AudioCacheService for downloaded copies, and it updates the
 * controls from their local broadcasts. onCreate either builds the playlist straight from resource
 * arrays or, when the playlist is expandable, asks Audio623428_PlaylistManager to load a saved
 * copy; the manager answers with a broadcast, and the result is read back through its static
 * getCurrentPlaylist. The activity and the service can end up holding the same Playlist object, so
 * index, shuffle and repeat changes are written to both. Bindings and receivers are set up in
 * onStart and released in onStop, and CacheSyncTask brings cache entries in line with the files on
 * disk and with the playing track.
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

public class Audio623428 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids for the managed dialogs opened with showDialog and closed with removeDialog. The wait
	 * dialog starts the info lookup when it is prepared, and the info dialog shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_WAIT = 3;
	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it.
	 */
	private static MivorioActivity.ParentChecker sharedDialogState = new MivorioActivity.ParentChecker();
	/**
	 * The file the playlist manager loads, saves and expands into. It is passed in the load, save
	 * and expand intents and in the pending load intent that goes with a download-and-play
	 * request.
	 */
	private static final String PLAYLIST_FILENAME = "Audio623428_playlist.json";
	/**
	 * Prefix for every action and broadcast exchanged with the playlist manager. The receiver
	 * filter in onStart and the string checks in PlaylistManagerReceiver are built from it, so
	 * both sides must use the same prefix.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev731714.app796868.Audio623428.PlaylistManager";
	/**
	 * Cache data that is merged into the cache service each time it connects.
	 */
	private static final String CACHE_DATA_FILENAME = "Audio623428_cache.dat";
	/**
	 * Stays -1 in this class. It is passed to StationNames.getName for the fallback share text
	 * when no track can be described.
	 */
	int shareStationId = -1;
	/**
	 * Request codes 1 to 3 pick the sound type in requestStorageAndSetRingtone and
	 * onRequestPermissionsResult: 1 is ringtone, 2 notification and 3 alarm.
	 */
	private static final int STORAGE_PERMISSION_FOR_RINGTONE_REQUEST_CODE = 1;
	private static final int STORAGE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE = 2;
	private static final int STORAGE_PERMISSION_FOR_ALARM_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult recognises the return by
	 * this value.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	private static final int LOAD_PLAYLIST_MAX_AGE_MILLISECS = 86400000; // 24 stunden
	/**
	 * Keys for the saved instance state Bundle. A saved key that is renamed is not found after the
	 * next recreation, and its value falls back to the Bundle default.
	 */
	private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
	/**
	 * Keys in the getAppPreferences file. Their values are enum names read back with valueOf, so a
	 * stored name must match a constant of the enum.
	 */
	private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
	private static final String PENDING_ITEM_STATE = "GettingTrackInfo";
	private static final String STATUS_TEXT_STATE = "StatusText";
	private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY_STATE = "StartProgressWhenActionReady";
	private static final String REFRESH_NEEDED_STATE = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
	/**
	 * Keys in this activity's own preferences (getPreferences) written by saveListPosition. Only
	 * the list index is read back here.
	 */
	private static final String LIST_INDEX_PREF_NAME = "listIndex";
	private static final String PLAYER_STATE_PREF_NAME = "playerState";
	private static final String CURRENT_TRACK_PREF_NAME = "currentTrack";
	/**
	 * Set in audioServiceConnection.onServiceConnected. It is null before the first connection and
	 * after onDestroy, so each use checks for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the result of bindService, so onStop only unbinds a bind that was accepted.
	 */
	private boolean cacheBound;
	/**
	 * The CacheSyncTask most recently started. startCacheSync and onStop cancel it.
	 */
	private CacheSyncTask loadTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Inflated when the track info dialog is first created. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The track whose info is being fetched. Setting it and then showing the wait dialog starts
	 * the lookup, and showTrackInfo or a failure clears it. It is stored in the Bundle when set.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup started in onPrepareDialog. Cancelling the wait dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose lookup produced no metadata. isDifferentFromLastBad uses
	 * it to skip a new lookup for the same stream. It is volatile because it is read and written
	 * from different callbacks.
	 */
	volatile String lastBadHtml;
	/**
	 * From Playlist.isExpandable on a fresh start, or restored from the Bundle. When true, the
	 * playlist goes through the playlist manager: it is saved in onStop and reloaded or
	 * re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification. It is cleared once
	 * refreshList or onServiceConnected has decided whether to start playback.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only while refreshNeeded keeps the refresh item in the menu; otherwise null, and the
	 * refresh animation is then only recorded in progressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was asked for before the menu existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept. It follows playlistExpandable, since only an
	 * expandable playlist can be refreshed.
	 */
	private boolean refreshNeeded;
	/**
	 * The list shown. It can be replaced by the playlist manager's loaded or expanded copy, or by
	 * the service's own instance when both have the same id.
	 */
	private Playlist playlist;
	private PlaylistLoadTask cacheTask;
	/**
	 * Both fields keep a ringtone request alive across the permission dialogs, and -1 means
	 * nothing is pending. pendingRingtoneType holds the playlist position of the chosen track, not
	 * a RingtoneManager type: callers pass the position, and it is handed to setTrackAsSound as
	 * the position.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Reused so that a new message replaces the text of the one on screen instead of queuing
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * Starting value only; applyThemeColors in onCreate overwrites both colours before any
	 * indicator is drawn.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBinding is true from the bindService call until onStop, and serviceBound is true once
	 * the connection arrives. onStop unbinds when either is set, so a bind that has not connected
	 * yet is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * All of these are true and never change in this class. They gate the matching context menu
	 * entries and their handlers.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	private int toolbarColor;
	/**
	 * Looked up lazily and cleared in onStop, which also ends progressUpdater's rescheduling
	 * because the runnable checks for null.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * Text for the track info dialog, filled by showTrackInfo and kept in the Bundle so the dialog
	 * can be shown again after recreation. A null or empty value hides that row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The last text given to setTrackTitle, saved in the Bundle and shown again in onCreate.
	 */
	private String statusText;
	/**
	 * Vertical scroll of the info dialog's description. It is read live in onSaveInstanceState and
	 * applied again in onPrepareDialog; showTrackInfo sets it back to 0.
	 */
	int trackInfoScrollY;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * True while the track info dialog is meant to be visible. Its buttons and cancel clear it,
	 * and onPrepareDialog fills the views only when it is set.
	 */
	boolean trackInfoShowing;
	private boolean titleBlinkOn = false;
	/**
	 * Each tick flips the current time between visible and hidden, so the time blinks while
	 * playback is paused. stopBlinking leaves it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread even when showTrackInfo is called from a lookup callback.
	 */
	private final Handler uiHandler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Track to start from the "AutoPlayTrack" intent extra, read only on a fresh create; -1 means
	 * none. It takes priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	/**
	 * Creates the screen, restores the dialog and refresh state, and either builds the playlist or
	 * asks the manager for it. The playlist itself is not part of the saved state; it comes back
	 * through the manager's broadcast or is rebuilt from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio623428_activity_title);

		// The player controls are inflated into the stub. With View.NO_ID the inflated root keeps
		// the id from its own layout, and the play and pause buttons looked up next live inside
		// it, so they exist only after this step.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are kept in fields, which updatePlayPauseButtons relies on to switch between
		// play and pause.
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

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; it is used without a null check here and in
		// several later methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingTrackInfo;
		// Restores the track info, status text and refresh flags. A key that was never written
		// comes back as null, false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
			trackInfoShowing = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
			pendingItem = savedInstanceState.getParcelable(PENDING_ITEM_STATE);
			// A lookup that was in progress counts as showing track info, which makes the playlist
			// load below use a maximum age of 0 instead of 24 hours.
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE);
			refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_STATE);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
		} else {
			showingTrackInfo = false;
		}

		boolean fromNotification;
		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay extra is honoured only on a fresh create, so recreating the activity,
			// for example on rotation, does not restart a track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// A recreation or a launch from the notification does not start playback on its own.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When the manager is not already busy, an expandable playlist is loaded through it and a
		// plain one is built at once. When it is busy, the pending result arrives through
		// PlaylistManagerReceiver, registered in onStart.
		if (!Audio623428_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio623428_track_types, R.array.Audio623428_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: on a fresh start with no dialog, the load is sent with 86400000 ms as
				// its maximum age; if the track info dialog was showing or a lookup was pending,
				// it is sent with 0.
				long maxAgeMillis = (!trackInfoShowing && !showingTrackInfo) ? LOAD_PLAYLIST_MAX_AGE_MILLISECS : 0;
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist comes straight from the resource arrays with the saved
				// shuffle and repeat modes, and refreshList shows it at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.templateName = "Audio623428/playlist_152";
				builder = builder.fromResources(this, R.array.Audio623428_track_files, R.array.Audio623428_track_titles, R.array.Audio623428_track_descriptions, R.array.Audio623428_track_types);
				builder.source = Playlist.Source.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Only a fresh create recomputes these flags here; a recreation keeps the values
			// restored from the Bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio623428_track_types, R.array.Audio623428_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio623428_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 means no toolbar colour yet, so the colours are taken from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Builds the share text. For example, title "Song", artist "Band", year "1999" and no album
	 * give "Song (Band, 1999)". A shareable item adds a space and its uri. Without a title only the
	 * uri is used, and a null track gives an empty part. A non-empty result is wrapped in
	 * listening_to, and an empty one is returned as "".
	 */
	private String describeTrack(AudioItem track) {
		String result = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String info = title + " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasAlbum) {
						info += album;
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasYear) {
						info += year;
					}
					info += ")";
					title = info;
				}
				if (track.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					result = title + track.uri;
				} else {
					result = title;
				}
			} else {
				String url = track.uri;
				if ((url != null) && (url.length() > 0)) {
					result = track.uri;
				}
			}
		}
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Second step of setting a track as a sound: makes sure write access to external storage is
	 * granted, then calls setTrackAsSound. It keeps the request code and position in the pending
	 * fields first, because a missing permission is either explained in a confirm dialog or
	 * requested directly, and onRequestPermissionsResult receives the answer under the same
	 * request code. With the permission already granted, the code is mapped to a RingtoneManager
	 * type: 2 becomes TYPE_NOTIFICATION, 3 TYPE_ALARM and 1 TYPE_RINGTONE.
	 */
	private void requestStorageAndSetRingtone(final int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Requests with the stored pendingRequestCode, which
										// matches the requestCode argument unless another request
										// has replaced it while the dialog was open.
										ActivityCompat.requestPermissions(Audio623428.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No explanation is due, so the system permission request is shown directly; its
				// answer goes to onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case STORAGE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE:
					setTrackAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case STORAGE_PERMISSION_FOR_ALARM_REQUEST_CODE:
					setTrackAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				case STORAGE_PERMISSION_FOR_RINGTONE_REQUEST_CODE:
					setTrackAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				default:
					break;
			}
			// The request has been handled, so the pending fields are reset.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 * Dismissing the dialog with back or a touch outside goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Return from the system write-settings screen. The result code is not used; permission is
	 * checked again with canWriteSettings. If it was granted and a request is pending, the storage
	 * step continues with the saved code and position; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStorageAndSetRingtone(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the managed dialogs. The track info dialog is created once and then reused with new
	 * text through onPrepareDialog; both its OK button and cancelling clear trackInfoShowing, so
	 * the dialog is not filled again afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
				// inside the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			case DIALOG_TRACK_INFO_WAIT:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog stops a running lookup and removes the dialog, so the
				// next showDialog creates a fresh one and onPrepareDialog starts a new lookup.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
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
	 * Builds the options menu. The share item is pinned to the action bar with its share icon, or
	 * removed when showShareAction is off.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int resID = R.drawable.ic_share_black_24dp;
					item.setIcon(resID);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for a playlist that can be refreshed. If a refresh began
		// before the menu existed, its animation is started now that the item has been found.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the effective modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Every shuffle mode other than SEQUENTIAL checks the "on" entry.
				MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// Example: a saved ONE_TRACK checks repeat_mode_single. OFF and any other value
				// leave repeat_mode_off checked.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info lookup and stops the blinker so no more visibility changes are
	 * posted. The service reference is dropped here; the unbind happens in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Items not marked handled here also reach
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle entries change the mode but leave handled false, so the superclass also
			// sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat entries only act when a playlist exists; without one they fall through to
			// the superclass.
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
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// Saves the scroll position before the playlist is rebuilt from the resource arrays.
			// The refresh animation runs until the manager broadcasts PLAYLIST_EXPANDED or an
			// error.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The share text comes from the service when it has a prepared track, otherwise from
			// the playlist's current item, otherwise from the station name.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The service's now-playing text counts only when it is not the no_track
					// placeholder. Example: the text "Song" on a remote item gives
					// listening_to("Song") followed by a space and the item's uri.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					// A playlist with no current item (index -1) leaves the text empty, so the
					// station name is used.
					if (playlist.getCurrentIndex() != -1) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, shareStationId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the list position and the player state every time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the managed dialogs before they are shown. For the info dialog, each optional section
	 * (artist, album, year, stream details, description) is shown with its heading and line only
	 * when its text is non-empty, and hidden otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Runs only while the dialog is meant to be showing and its view has been
				// inflated.
				if (trackInfoShowing && trackInfoView != null) {
					TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (v != null) {
						v.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View headingLine = trackInfoView.findViewById(R.id.artist_line);
					v = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setText(trackInfoArtist);
							v.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					headingLine = trackInfoView.findViewById(R.id.album_line);
					v = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setText(trackInfoAlbum);
							v.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					headingLine = trackInfoView.findViewById(R.id.year_line);
					v = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setText(trackInfoYear);
							v.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
					v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setText(trackInfoShoutcast);
							v.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					headingLine = trackInfoView.findViewById(R.id.description_line);
					v = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.VISIBLE);
						}
						if (v != null) {
							v.setText(trackInfoDescription);
							v.setVisibility(View.VISIBLE);

							// The saved scroll position is applied in a posted runnable, so it
							// runs after the dialog has laid out the new description text.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (headingLine != null) {
							headingLine.setVisibility(View.GONE);
						}
						if (v != null) {
							v.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_TRACK_INFO_WAIT:
				// Showing the wait dialog with pendingItem set starts the lookup, and
				// showTrackInfo receives the result. Live streams use ShoutcastInfoTask, assets use
				// AssetInfoTask, and other items use StreamInfoTask.
				if (pendingItem != null) {
					if (pendingItem.trackType.isLiveStream()) {
						// A stream whose last lookup produced nothing is not queried again; empty
						// info is shown straight away. A null uri also takes this path.
						if (isDifferentFromLastBad(pendingItem.uri)) {
							final AudioItem item = pendingItem;
							pendingItem = item;
							TrackInfoListener callback =
									new TrackInfoListener() {
										@Override
										public final void onTrackInfoUpdated(
												final StreamMetadata info) {
											showTrackInfo(item, info);
										}
									};
							infoTask = new ShoutcastInfoTask(callback);
							infoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(pendingItem, StreamMetadata.empty());
						}
					} else {
						final AudioItem item = pendingItem;
						pendingItem = item;
						TrackInfoListener callback =
								new TrackInfoListener() {
									@Override
									public final void onTrackInfoUpdated(
											final StreamMetadata info) {
										showTrackInfo(item, info);
									}
								};
						// Assets are opened from the app's assets; other non-live items are read
						// from their uri by StreamInfoTask.
						if (pendingItem.isAsset()) {
							infoTask = new AssetInfoTask(callback);
							try {
								String path = pendingItem.uri;
								// Example: playlist folder "audio" and uri "a.mp3" open the asset
								// "audio/a.mp3"; with an empty or null folder the uri is used as
								// it is.
								if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
									path = playlist.folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								infoTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// When the asset cannot be opened, the lookup state is cleared and
								// empty info is shown, posted so it runs after this dialog
								// preparation has finished.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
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
							infoTask = new StreamInfoTask(callback);
							infoTask.execute(new String[]{pendingItem.uri});
						}
					}
				} else {
					// A wait dialog with nothing to look up, for example one shown again after its
					// lookup has finished, is removed on the next pass of the UI thread.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_WAIT);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Receives the lookup result, and may be called from the lookup task's callback. The lookup
	 * state is cleared at once; the dialog work is posted to the UI thread, where the wait dialog
	 * is removed, the info fields are filled and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_WAIT);
					// StreamMetadata.empty() is compared by identity. Only that instance, or null,
					// means no metadata; only a live stream's metadata gives the song and status.
					boolean hasInfo = (info != null) && (info != StreamMetadata.empty());
					if (hasInfo && item.trackType.isLiveStream()) {
						String newline = System.getProperty("line.separator");
						String songTitle = info.getSongTitle();
						// Example: a live stream "Radio" reporting the song "Tune" gets the title
						// "Radio", a blank line, then "Tune". An empty song title leaves just
						// "Radio".
						trackInfoTitle = (songTitle.length() > 0) ? item.title + newline + newline + songTitle : item.title;
						// A non-zero status counts as online. The lines that follow list the
						// listener counts, peak, maximum and bitrate, one per line.
						String status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String contentString = status;
						contentString += newline;
						contentString += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						contentString += newline;
						contentString += getString(R.string.metadata_peak_listeners, info.peakListeners);
						contentString += newline;
						contentString += getString(R.string.metadata_max_listeners, info.maxListeners);
						contentString += newline;
						contentString += getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = contentString;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come from a file's tags; left empty, onPrepareDialog
					// hides those rows. The scroll position restarts at the top.
					trackInfoArtist = hasInfo ? info.artist : "";
					trackInfoAlbum = hasInfo ? info.album : "";
					trackInfoYear = hasInfo ? info.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that produced no metadata is remembered, so asking again for
					// the same stream skips the network lookup.
					if (!hasInfo && item.trackType.isLiveStream()) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * When the activity returns from the background, an expandable playlist is brought up to date
	 * from the manager's last recorded status. EXPANDED expands it again, and SAVED reloads it
	 * with the 24-hour limit. Any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio623428_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = LOAD_PLAYLIST_MAX_AGE_MILLISECS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	/**
	 * One preferences file holds the repeat and shuffle modes. The list position is stored
	 * separately in getPreferences.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A missing key gives OFF, so the result is null only when no preferences object is returned.
	 * A stored name that is not an enum constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences sp = getAppPreferences();
		if (sp != null) {
			String repeatModeString = sp.getString(REPEAT_MODE_PREF_NAME, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return result;
	}

	/**
	 * The saved mode wins. Only without one does it fall back to the playlist's mode, then the
	 * service's mode, and finally to OFF.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode result = getSavedRepeatMode();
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

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences sp = getAppPreferences();
		if (sp != null) {
			String shuffleModeString = sp.getString(PLAYLIST_MODE_PREF_NAME, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return result;
	}

	/**
	 * The same fallback order as getEffectiveRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode result = getSavedShuffleMode();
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

	/**
	 * Saves the track info, the pending lookup, the status text and the refresh flags so onCreate
	 * can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is written only when one exists; a missing key restores as null, which
		// means no lookup is in progress.
		if (pendingItem != null) {
			outState.putParcelable(PENDING_ITEM_STATE, pendingItem);
		}
		outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_STATE, trackInfoShowing);
		// The scroll position is read from the dialog itself while it is showing; otherwise the
		// value from the last show is written back unchanged.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_STATE, progressWhenReady);
		outState.putBoolean(REFRESH_NEEDED_STATE, refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);
		outState.putString(STATUS_TEXT_STATE, statusText);
	}

	/**
	 * Binds both services and registers the four receivers. Each step is guarded by its field, and
	 * onStop resets those fields, so every start is matched by exactly one release.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(this);

		// serviceBinding is set before bindService, so a second onStart before the connection
		// arrives does not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The START action and an explicit component name identify the cache service.
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The player's broadcasts arrive through LocalBroadcastManager, so only senders inside
		// this process reach these receivers.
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
			IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED");
			filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED");
			filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED");
			filter.addAction(PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Until the audio service connects, audioService is null, so this shows the stopped
		// controls; onServiceConnected calls it again with the service.
		updateProgressUi();
	}

	/**
	 * Saves an expandable playlist, cancels cache syncing, unbinds both services and unregisters
	 * the receivers, clearing each field so onStart sets it up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// No save is requested while the manager is already saving or expanding.
		if (playlistExpandable && !Audio623428_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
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
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The views are looked up again on the next start. A null seekBar also stops
		// progressUpdater from rescheduling itself.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A vibrant colour of -1 means none was found, so the controls background keeps its colour;
	 * the dark vibrant colour goes to applyThemeColors, where -1 again means use the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(darkVibrantColor);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the checker shared by every instance with the "material" tag.
		return sharedDialogState.check(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio623428_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player control buttons. The buttons need the bound service; before it connects,
	 * play, pause and stop do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			switch (v.getId()) {
				// Play gives the service this playlist and the current index; without a playlist
				// it asks for index 0.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// When the service is playing this playlist, the service moves to the previous
				// track. Otherwise only the local current index moves and the list is redrawn.
				// Next works the same way with a manual advance.
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceTrigger.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				case R.id.indicator_shuffle:
					if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Looks up the time view once and keeps it, so the blinker and later updates use the same
	 * view.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Makes position current in the playlist and asks the service to play it. Nothing is sent
	 * unless the adapter has an item at that position and the service is connected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, so position must be a row index of the list on screen.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if ((item != null) && (audioService != null)) {
			// stelle sicher, dass der audio-dienst die aktuelle wiedergabeliste kennt
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so setTrackTitle looks the title view up again.
			titleView = null;
			// If the service is not connected yet, it is also bound with the play intent, and
			// onServiceConnected refreshes the progress UI instead of this method.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateProgressUi();
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position and the group id the action, as
		// onCreateContextMenu builds them. An id of -1 goes to super.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound. On Android 6
			// and later, write-settings permission comes first; the storage permission follows,
			// and the position rides along in pendingRingtoneType.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(STORAGE_PERMISSION_FOR_RINGTONE_REQUEST_CODE, position);
					} else {
						requestWriteSettingsAndSet(STORAGE_PERMISSION_FOR_RINGTONE_REQUEST_CODE, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(STORAGE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE, position);
					} else {
						requestWriteSettingsAndSet(STORAGE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(STORAGE_PERMISSION_FOR_ALARM_REQUEST_CODE, position);
					} else {
						requestWriteSettingsAndSet(STORAGE_PERMISSION_FOR_ALARM_REQUEST_CODE, position);
					}
				}
				break;
			// Shares the track described by describeTrack, falling back to the station name when
			// the description is empty.
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					int messageId;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String description = describeTrack(selectedItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, StationNames.getName(this, shareStationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							messageId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					} else {
						messageId = R.string.error_no_playlist;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Shows track info: setting pendingItem before showDialog is what makes
			// onPrepareDialog start the lookup.
			case 6:
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_WAIT);
					}
				}
				break;
			// Download and play: only cacheable, non-live tracks. A play intent for this position
			// and playlist is wrapped in a PendingIntent, with a second PendingIntent that reloads
			// the saved playlist, and both go to the cache service, which starts playback when the
			// download is ready. A bound service gets them directly; otherwise they go in a
			// DOWNLOAD intent to it.
			case 11: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						// Each PendingIntent takes a new request code from RequestCodes, so a new
						// request does not match an older PendingIntent with the same intent.
						int streamHash = RequestCodes.next();
						String streamName = selectedItem.title;
						Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio623428_PlaylistManager.getActionPrefix());
						if ((streamName != null) && (!streamName.isEmpty())) {
							intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", streamName);
						}
						Intent loadPlaylistIntent = Audio623428_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
						PendingIntent playRequestedIntent = PendingIntent.getService(this, streamHash, intent, 0);
						if (playRequestedIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, playRequestedIntent);
							} else {
								intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playRequestedIntent);
								startService(intent);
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
			// Queues a download without autoplay, directly when the cache service is bound and
			// through a DOWNLOAD intent otherwise.
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.queueDownload(selectedItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					// nur, wenn cache-dienst-verbindung steht!
					if (audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
				}
				break;
			// Both groups simply play the track at the position.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service is playing this playlist and position is
			// its current track.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Sets the stored playback position back to 0. For the track currently playing, the
			// player also seeks to 0. The stored position is reset only while the cache service is
			// bound, and the list is redrawn when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean needAdapterRefresh = false;
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
						}
						needAdapterRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
						needAdapterRefresh = true;
					}
					if (needAdapterRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, directly when the cache service is bound and through a
			// DELETE intent otherwise.
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds a row's context menu. Each entry's item id is the playlist position and its group id
	 * the action read by onContextItemSelected. Without a playlist, or for an invalid position,
	 * the menu stays empty.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			// The info entry is offered only when the row has an item.
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// A ringtone needs a phone, so that entry is hidden on devices without one.
		if (ringtoneMenuEnabled) {
			if (hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Last step of setting a sound. Its checks run in order: external storage must be mounted, a
	 * playlist must exist, the position must hold an item, the item must not be a live stream, and
	 * a ringtone needs a phone. Each failure shows a toast and returns. soundType must be one of
	 * the three RingtoneManager types, because getSoundTypeName throws for any other value.
	 */
	private void setTrackAsSound(int position, int soundType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (selectedItem.trackType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// SetRingtoneService gets the item, the playlist folder and the type; its result comes
		// back as a local broadcast to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it. The result
	 * arrives as PLAYLIST_EXPANDED, and the refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.EXPAND", null, getApplicationContext(), Audio623428_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.templateName = "Audio623428/playlist_152";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.activityClassName = getClass().getName();
		// The template playlist, with the current modes and this activity's class name, is handed
		// to the manager before the service is started, so it is in place when the EXPAND intent
		// is handled.
		Audio623428_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623428_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623428_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623428_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623428_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves after expanding, which is why the EXPANDED handler does not call
		// savePlaylist.
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager saves whatever playlist it holds, so the current one is handed over before the
	 * service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.SAVE", null, this, Audio623428_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio623428_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(PLAYLIST_MANAGER_PREFIX + ".action.LOAD", null, this, Audio623428_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows the current playlist, starts a cache sync, restores the scroll position and, once the
	 * service is connected, settles any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio623428));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		// The cache service may still be null here; cacheServiceConnection sets it on the adapter
		// and starts another sync when it connects.
		startCacheSync();
		restoreListPosition();
		// Without a service the autoplay flags stay set, and onServiceConnected makes the same
		// decision later.
		if (playlist != null && audioService != null) {
			// Playback starts only when the service is stopped, or paused on another playlist.
			// Example: autoPlayTrack 3 with the service paused on this same playlist plays
			// nothing, but autoPlayTrack is still cleared to -1.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else {
					if (audioService.isPaused()) {
						if (!samePlaylist) {
							playTrack(autoPlayTrack);
						}
					}
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else {
					if (audioService.isPaused()) {
						if (!samePlaylist) {
							playTrack(0);
						}
					}
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	// Hands the loaded playlist to the audio service, keeping the track that is currently playing selected.
	private void adoptPlaylist(Playlist newPlaylist) {
		// Callers assign playlist = newPlaylist before calling, so the comparison below is against
		// the new playlist. A service playlist with another id keeps playing untouched and nothing
		// is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					// The service's current index is kept when the item at that index is still the
					// service's current item. Otherwise the current item is looked up in the new
					// playlist, first as an item and then by uri. Example: the playing track moved
					// from index 2 to 5 in the new list, so indexOf returns 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's playback state, so the list shows what
				// is actually playing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before Android 6 (API 23) no separate grant is needed, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the pending request, asks for confirmation, then opens the system screen that grants
	 * this package write-settings access. onActivityResult continues under
	 * WRITE_SETTINGS_REQUEST_CODE. Refusing or cancelling drops the pending request.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * A device whose telephony manager reports PHONE_TYPE_NONE has no phone; when no manager is
	 * returned, a phone is assumed.
	 */
	private boolean hasPhoneService() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists in the
	 * cache directory.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * With nothing saved the list scrolls to the top, row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX_PREF_NAME, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row. If none is fully visible (-1), 0 is stored. The
	 * playlist's player state and current index are written too, and commit writes synchronously.
	 */
	private void saveListPosition() {
		if (this.layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_INDEX_PREF_NAME, index);
				if (playlist != null) {
					editor.putString(PLAYER_STATE_PREF_NAME, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK_PREF_NAME, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Resets the progress bar and the current time to the start.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Compares playlist ids, not objects, so a reloaded copy of the same playlist still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * If the menu is not built yet, the request is recorded and onCreateOptionsMenu starts the
	 * animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the title survives in the Bundle.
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
	 * Does nothing until the time view has been looked up. Otherwise it stops the blinker and
	 * makes the time visible, since a tick may have left it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The pause button shows only while playing this playlist; exactly one of the two buttons is
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. Without the service, or when
	 * the service holds another playlist, the controls are reset and disabled and the title shows
	 * no_track.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// known, no status is set or the title is the no_track placeholder.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int pos = audioService.getCurrentPosition();
					String timeText;
					// A position of -1 from the service is shown as 0 and "0:00"; a duration of -1
					// also shows "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					pos = audioService.getDuration();
					String totalTimeText;
					if (pos != -1) {
						totalTimeText = TimeFormatter.format(pos);
					} else {
						totalTimeText = "0:00";
					}
					setTotalTimeText(totalTimeText);
					// While playing, progressUpdater refreshes the bar once a second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek, and only while the service is playing this
				// playlist; the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
				// Also redraws the list, so no row shows a playing state any longer.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the local playlist, the indicator and the stored
	 * preference. The toast appears only for a non-empty message; the menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences ap = getAppPreferences();
		if (ap != null) {
			SharedPreferences.Editor e = ap.edit();
			if (e != null) {
				e.putString(REPEAT_MODE_PREF_NAME, mode.name());
				e.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the repeat icon in the inactive colour, ALL_TRACKS the same icon in the primary
	 * colour, and ONE_TRACK the repeat-one icon in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ColorInfo.getAttrColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(color);
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, reshuffling each when
	 * SHUFFLE is chosen, then updates the indicator and saves the mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// When the service holds the same object as the local playlist, it has already been
		// shuffled above, so shuffling it again here is skipped.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service playlist is reshuffled only when isSameInstance reports another
					// object than the local playlist.
					if (!servicePlaylist.isSameInstance(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sp = getAppPreferences();
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(PLAYLIST_MODE_PREF_NAME, mode.name());
				e.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only changes the colour and keeps the icon already set.
				case SHUFFLE:
					color = primaryColor;
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Moves the seek bar once a second while playing. It stops rescheduling when playback is not
	 * running, when the service is gone or when onStop has cleared seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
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
	 * When the player service connects, the activity takes its reference, syncs the controls,
	 * starts blinking if playback is paused, settles which playlist both sides use and runs any
	 * pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder ibinder) {
			// The binder carries a reference to the service object; a cleared reference leaves
			// audioService null, and the blocks below are skipped.
			audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
			serviceBound = true;
			updateProgressUi();
			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist with the same id as this one,
				// the activity switches to the service's instance, so index, order and playback
				// state are shared. A different playlist in the service is left alone. A missing or
				// empty service playlist is replaced with this one.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				// Evaluated after the playlist handover: if this playlist was just given to a
				// paused service, it now has the same id and nothing autoplays. Example: service
				// stopped gives true; paused on another playlist gives true; paused on this
				// playlist gives false.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it selects its data file and merges the saved cache data
	 * before the adapter gets it and a sync starts.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder ibinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge(CACHE_DATA_FILENAME);
			// The rows show the tracks' cache state.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Drops the reference, so cache actions in the context menu fall back to intents sent
			// to the service.
			audioCacheService = null;
			cacheTask = null;
		}
	};

	/**
	 * True only for a non-null uri that differs from the last stream found without metadata.
	 */
	private boolean isDifferentFromLastBad(String urlForInfo) {
		return urlForInfo != null && !urlForInfo.equals(lastBadHtml);
	}

	/**
	 * Background check of every playlist entry against the cache service. Downloaded entries whose
	 * file is missing, or all of them when the setting held in autoDeleteOldFiles is off, are
	 * marked not completed. Entries in DOWNLOADED state are marked completed if their file exists,
	 * otherwise reset to NONE. With the player service present, play states are also brought in
	 * line. The task returns whether any entry changed, and onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio623428 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the activity's fields directly, so the activity must be set before execute.
			Playlist plist = activity.playlist;
			boolean needUiUpdate = false;
			if (plist != null && activity.audioCacheService != null) {
				boolean autoDeleteOldFiles = CacheSettings.isCacheEnabled();
				boolean autoDownloadNewFiles = CacheSettings.isDownloaderEnabled();
				AudioService playerService = activity.audioService;
				if (playerService != null) {
					boolean playlistIsPlaying = plist.hasSameId(playerService.getPlaylist());
					// When this playlist is not the one playing, a placeholder item stands in; the
					// play-state updates below also require playlistIsPlaying.
					AudioItem currentItem = playlistIsPlaying ? playerService.getCurrentItem() : AudioItem.empty();
					int plistSize = plist.size();
					for (int i = 0; (i < plistSize) && (!isCancelled()); i++) {
						AudioItem listItem = plist.getItem(i);
						if (listItem != null) {
							String tag = listItem.uri;
							boolean isCurrentTrack = listItem.isSameTrack(currentItem);
							if (activity.audioCacheService.containsItem(tag)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(tag);
								// A downloaded entry stays completed only while the setting held
								// in autoDeleteOldFiles is on and its file still exists.
								if (cacheItem.downloaded) {
									if (!(autoDeleteOldFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setCompleted(tag, false);
										needUiUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An entry in DOWNLOADED state becomes completed if its file
									// exists, otherwise goes back to NONE; a redraw is needed in
									// both cases.
									if (autoDeleteOldFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCompleted(tag, true);
									} else {
										activity.audioCacheService.setStatus(tag, CacheItem.CacheState.NONE);
									}
									needUiUpdate = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With downloading enabled, queued cacheable non-live entries are
								// queued again. An entry in PLAYING or STREAMING state that is not
								// the current track of this playing playlist is set to STOPPED.
								if (autoDownloadNewFiles && cacheState == CacheItem.CacheState.QUEUED) {
									if (listItem.isCacheable() && !listItem.trackType.isLiveStream()) {
										activity.audioCacheService.queueDownload(listItem.uri);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING))
										&& (!playlistIsPlaying || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(tag, CacheItem.CacheState.STOPPED);
									needUiUpdate = true;
								}
							}
							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (playlistIsPlaying && isCurrentTrack) {
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										activity.audioCacheService.setStatus(tag, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(tag, CacheItem.CacheState.PLAYING);
									}
									needUiUpdate = true;
								} else if (playerService.isPaused()) {
									activity.audioCacheService.setStatus(tag, CacheItem.CacheState.PAUSED);
									needUiUpdate = true;
								}
							}
						}
					}
				} else {
					// Without the player service, only the file checks are made.
					int plistSize = plist.size();
					for (int i = 0; i < plistSize && (!isCancelled()); i++) {
						AudioItem item = plist.getItem(i);
						if (item != null) {
							String tag = item.uri;
							if (activity.audioCacheService.containsItem(tag)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(tag);
								if (cacheItem.downloaded) {
									if (!(autoDeleteOldFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setCompleted(tag, false);
										needUiUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoDeleteOldFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCompleted(tag, true);
									} else {
										activity.audioCacheService.setStatus(tag, CacheItem.CacheState.NONE);
									}
									needUiUpdate = true;
								}
							}
						}
					}
				}
			}
			return needUiUpdate;
		}

		@Override
		protected final void onPostExecute(Object resultPtr) {
			// A cancelled task does not redraw, since a newer sync has replaced it.
			Boolean result = (Boolean) resultPtr;
			if (!isCancelled() && result && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Sets the primary and inactive colours and applies them to the controls. The play, pause,
	 * previous and next buttons and the time and title texts use the primary colour; shuffle and
	 * repeat start in the inactive colour.
	 */
	private void applyThemeColors(int color) {
		// -1 takes the control colour from the toolbar theme; if that theme attribute is missing,
		// primaryColor keeps its previous value.
		if (color == -1) {
			int style = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (style != 0) {
				color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, style));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// The inactive colour is derived from the primary one when the theme is present, and
		// equals the primary one otherwise.
		secondaryColor = primaryColor;
		int style = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (style != 0) {
			secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, style), primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Gives the localized name for a RingtoneManager type; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resID;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resID = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resID);
	}

	/**
	 * Result of the storage request. On a grant, the track at the stored position is set as the
	 * sound for the request code; a denial only drops the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case STORAGE_PERMISSION_FOR_NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case STORAGE_PERMISSION_FOR_ALARM_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			case STORAGE_PERMISSION_FOR_RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reached for every request code, so any pending ringtone request is dropped once an
		// answer arrives.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded cache file is checked against the files on disk; any other change redraws
			// the rows' cache state.
			if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			} else if (recyclerView != null && recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}
	/**
	 * Registered in onStart and unregistered in onStop.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new CacheSyncTask();
		// Set before execute, because doInBackground reads the activity's fields.
		loadTask.activity = this;
		loadTask.execute();
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 * onReceive only compares the action and changes no state.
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
	 * Handles the playlist manager's answers. LOADED and EXPANDED install the new playlist with
	 * the saved modes, hand it to the service, redraw the list and update the indicators.
	 * NOT_LOADED expands the playlist from resources. An ERROR with ERROR_EXPANDING stops the
	 * refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED").equals(action)) {
				// Worked out before playlist is replaced: true when the service holds no playlist
				// or one with the same id as the old local playlist.
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode newRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode newShuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio623428_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					// A loaded playlist is saved again here. For an expanded one the manager saves
					// it itself, because SAVE_AFTER_EXPANDING was set.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateProgressUi();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// With no saved copy to load, the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ((PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode newRepeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode newShuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio623428_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The refresh animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if (!(PLAYLIST_MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED").equals(action)
					&& (PLAYLIST_MANAGER_PREFIX + ".broadcast.ERROR").equals(action)) {
				// The status extra holds a PlaylistStatus name and is parsed with valueOf; only
				// ERROR_EXPANDING has an effect.
				String errorCodeString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (errorCodeString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorCodeString);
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
	 * Updates the controls from the player's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// playlist's playback never changes these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateString = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of an AudioService.PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				switch (playbackState) {
					// Preparing shows the new title and the pause button and resets the time;
					// blinking stops.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar and clears the title, unless the title is already the
					// no_track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateProgressUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and blinks the current time until playback
					// resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position from the broadcast moves the bar and the time text; nothing
					// changes before seekBar has been looked up.
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, the title is cleared
				// instead, unless it is already the no_track placeholder.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
