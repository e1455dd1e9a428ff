/*
 * Shows an audio playlist in a RecyclerView with transport controls, and drives playback through a
 * bound AudioService and cached downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or requested from Audio622368_PlaylistManager, which
 * answers with local broadcasts and hands the list over through its static shared-playlist slot.
 * onStart binds both services and registers four local receivers, and onStop saves an expandable
 * playlist, cancels the cache sync, unbinds and unregisters them again. Shuffle and repeat modes
 * are kept in SharedPreferences and pushed into both the activity's playlist and the service's
 * playlist. Context-menu actions share a track, show track info through background tasks and
 * managed dialogs, manage cached downloads, or set a ringtone through a chain of write-settings
 * screen, storage permission and SetRingtoneService.
 */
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

import com.mivorio.dev731714.app796868.AudioService.PlaybackState;
import com.mivorio.dev731714.app796868.CacheItem.CacheState;
import com.mivorio.dev731714.app796868.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app796868.Playlist.Source;
import com.mivorio.dev731714.app796868.Playlist.RepeatMode;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio622368 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
	/**
	 * Passed to StationNames.getName to build the share text when no item text could be made; it
	 * stays -1 in this class.
	 */
	int listeningSource = -1;

	/**
	 * Lowercases "Audio" and appends the suffix, so the result is always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean enabled = true;
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Delegates to the one static ParentChecker shared by all instances, passing this activity
		// and the key "material".
		return parentChecker.check(this, "material");
	}

	/**
	 * Playlist file that the manager service loads, expands into and saves; it is also the file
	 * the deferred playback intent reloads.
	 */
	private final static String FILENAME = "Audio622368_playlist.json";
	/**
	 * The cache service first selects this file and then merges CACHE_FILENAME into it when the
	 * cache connection comes up.
	 */
	private final static String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private final static String CACHE_FILENAME = "Audio622368_cache.dat";
	/**
	 * Name of the SharedPreferences file that holds the repeat and shuffle choices, separate from
	 * the activity's own getPreferences file used for scroll position.
	 */
	private final static String PREFS_KEY = "com.mivorio.dev731714.app796868.AudioActivity";
	private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
	/**
	 * The stored key is "PLAYLIST_MODE" although it holds the shuffle mode; changing it would make
	 * previously saved shuffle choices unreadable.
	 */
	private static final String SHUFFLE_MODE_PREFS_KEY = "PLAYLIST_MODE";

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * ringtone chain.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Actions sent to Audio622368_PlaylistManager; its replies come back as the broadcast actions
	 * that PlaylistManagerReceiver filters on.
	 */
	private static final String ACTION_PLAYLIST_LOAD =
			"com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.action.LOAD"; //$NON-NLS-1$

	private static final String ACTION_PLAYLIST_SAVE =
			"com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	private int toolbarColor;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Which ringtone action and track are waiting while a dialog, a permission prompt or the
	 * settings screen is open; -1 in either means nothing is pending, and every outcome resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Second step of the ringtone chain, reached once write-settings access is granted. With
	 * storage permission already granted it calls setRingtone at once; otherwise it asks for it,
	 * first showing a rationale dialog when the platform says one is due. A grant then arrives in
	 * onRequestPermissionsResult, which reads pendingTrackIndex, so the pending fields must be set
	 * before anything else.
	 */
	private void requestRingtonePermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Here, we should already have the necessary permissions
		// However, we need to verify that they are still granted, and that they
		// haven't been revoked

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The dialog's positive button re-issues the request using pendingRequestCode; a
				// negative press or a cancel clears both pending fields so a later result replays
				// nothing.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio622368.this,
											new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			// Granted path: the request code selects the RingtoneManager type; pendingTrackIndex
			// was just set from trackIndex.
			switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_ALARM_SOUND:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Cleared after use so a later settings-screen result does not set the same sound
			// again.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * These three values are at once the runtime-permission request codes and the selectors that
	 * the switches here and in onRequestPermissionsResult map to RingtoneManager types.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Set when the playlist comes through the manager's load-or-expand path instead of straight
	 * from resources; it survives recreation through the bundle and gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch not started from a notification; track 0 is then played once, as soon
	 * as both the playlist and the service are available.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true when a non-configuration instance is retained and back to false in onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can expand it later.
	 */
	private boolean progressStarted;
	/**
	 * Whether the refresh menu item is kept; it is removed from the menu when false.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;

	/**
	 * Asks the manager service to load the playlist file; the result comes back as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED. Callers pass either 0 or one day, 1000*60*60*24 = 86,400,000 ms, as
	 * the maximum age.
	 */
	private void loadPlaylist(String filename, long maxAgeMilliseconds) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD,
				null,
				this,
				Audio622368_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws
	 * IllegalArgumentException, and the callers here pass only the three known types.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both adopt the shared playlist, carry the
	 * current modes onto it, sync it with the service and redraw; only LOADED saves it back and
	 * restarts the paused blink, while EXPANDED and an expansion error stop the refresh spinner.
	 * NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: the new list goes to the
				// service only if the service has no list or holds one with the same id as the old
				// one.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				// Both modes are read before the field is replaced, so a fallback to the old
				// playlist's modes still sees the old list.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio622368_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the new list to the service and carries the current track index over
					// to it.
					synchProgram(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the freshly loaded list back to FILENAME through the manager.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();
					// A track of this playlist that is paused gets the blinking time display again
					// after the reload.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else {
				if ("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// No usable saved file, so the list is built again from the resource arrays;
					// that request answers with PLAYLIST_EXPANDED.
					expandPlaylist();
				}
				else {
					if ("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
						RepeatMode repeatMode = getRepeatMode();
						ShuffleMode shuffleMode = getShuffleMode();
						final Playlist loadedPlaylist = Audio622368_PlaylistManager.getSharedPlaylist();
						if (loadedPlaylist != null) {
							playlist = loadedPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							synchProgram(playlist);
							refreshList();
							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());
							if (playing) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 0;
							}
						}
						// The spinner is stopped even when no shared playlist was available.
						hideRefreshAction();
					}
					else {
						if ("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

						}
						else {
							if ("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.broadcast.ERROR".equals(action)) {
								String statusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
								if (statusName != null) {
									// valueOf throws IllegalArgumentException for a status name
									// that is not a PlaylistStatus constant.
									PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
				}
			}
		}

	}

	private Playlist playlist;
	private boolean blinkOn;
	private int accentColor = ~(1 << 29);
	private int tintColor = ~(1 << 29);
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called; onStop unbinds when either is true so a pending binding is also
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;
	private AudioService audioService;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start, -1 when
	 * none; it takes precedence over autoPlayPending and is cleared after one attempt.
	 */
	private int autoPlayTrack = -1;
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * On connection it takes the service from the binder's reference, redraws the controls, and
	 * reconciles the two playlists: an empty service list receives the activity's list, while a
	 * service list with the same id replaces the activity's list, so that both then share one
	 * object with one current index and state. Any pending auto-play then runs.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// serviceReference.get() can yield null, so every later use is guarded by an
			// audioService null check.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						// The adapter is pointed at the service's instance too, so rows reflect
						// the state the service changes.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Auto-play is allowed only when the service is stopped, or is paused on a
				// different playlist, so a paused track of this playlist is never restarted.
				// Example: paused on this playlist gives false; paused on another playlist gives
				// true.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				// Both flags are cleared whether or not the track was started, so auto-play is
				// tried at most once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	private PlaylistLoadTask playlistLoadTask;
	/**
	 * On connection the cache service selects its data file, merges this activity's cache file
	 * into it, gives the adapter access to cache state and starts a sync pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache file is selected before the activity's own cache data is merged into it.
			audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
			audioCacheService.loadAndMerge(CACHE_FILENAME);

			// the rows show the tracks' cache state
			if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so the context-menu actions fall back to sending intents to the cache
			// service.
			audioCacheService = null;
			playlistLoadTask = null;
		}
	};
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * The background task fetching track info; cancelled from the progress dialog and in
	 * onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * URI of the last item whose info lookup failed; a live stream with this URI gets its info
	 * dialog without a new lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose track info is being fetched; set before the progress dialog is shown, cleared
	 * when the lookup ends, and saved in the bundle so a recreated activity restarts the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Content of the track-info dialog, kept in fields so onPrepareDialog can fill the view again
	 * and onSaveInstanceState can preserve it.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Created with the activity, so the runnables that the task listeners post through it run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Each tick flips the time display between visible and invisible; it is started while paused,
	 * and stopBlinking stops it and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids that onContextItemSelected switches on; the item id is always the track position.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CLEAR_DOWNLOADED = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_RESUME = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOADED = 19;

	private TextView timeCurrentView;

	/**
	 * Dispatches on the group id with the position taken from the item id. Cases that need to
	 * reach a service while it is not bound fill the shared intent, which is started once at the
	 * end of the method.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			Intent intent = null;
			switch (item.getGroupId()) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// On API 23 and later, setting sounds needs write-settings access first;
					// without it the user is sent to the system screen and onActivityResult
					// resumes the chain.
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, position);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND, position);
					}
					else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = listeningToText(audioItem);
							// An item that yields no text falls back to the station-name sentence.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNames.getName(this, listeningSource));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain"); //$NON-NLS-2$
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog
						// starts the info lookup for it.
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}
				// Only remote, non-live items can be downloaded; other items leave this case
				// without action.
				if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
					// A PLAY intent for AudioService is packed with index, player type, playlist
					// id, manager prefix, title and a PendingIntent that reloads FILENAME, then
					// wrapped as a PendingIntent that goes along with the download request.
					int requestCode = RequestCodes.next();
					final Playlist currentPlaylist = playlist;
					final String programTitle = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
							Audio622368_PlaylistManager.prefix());
					if (programTitle != null && !programTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", programTitle);
					}
					Intent loadIntent = Audio622368_PlaylistManager.createLoadIntent(this, FILENAME);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoPlayIntent = PendingIntent
							.getService(this, requestCode, playIntent, 0);
					if (autoPlayIntent != null) {
						// When the cache service is bound it is called directly; otherwise a
						// DOWNLOAD intent carrying the same PendingIntent starts it.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast
								.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD: {
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}
				if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
					// Without a bound cache service the download intent is started at the end of
					// the method; otherwise the URI is queued directly.
					if (audioCacheService == null) {
						intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
					} else {
						audioCacheService.queueDownload(audioItem.uri);
					}
				}
			}
				break;

			case CONTEXT_MENU_GROUP_CLEAR_DOWNLOADED: {
				// Cancelling a download needs the bound cache service; without it this case does
				// nothing.
				if (playlist == null || audioCacheService == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}
				audioCacheService.cancelDownload(audioItem.uri);
			}
				break;

			case CONTEXT_MENU_GROUP_DELETE_DOWNLOADED: {
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}
				// Deleting works either through a DELETE intent to the unbound cache service or
				// directly on the bound one.
				if (audioCacheService == null) {
					intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
				} else {
					audioCacheService.deleteCachedFile(audioItem.uri);
				}
			}
				break;

			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_RESUME:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_GROUP_PAUSE: {
				if (audioService == null) {
					break;
				}
				if (playlist == null) {
					break;
				}
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track.
				boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position);
				if (playingThisPlaylist) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
			}
			break;

			case CONTEXT_MENU_GROUP_STOP: {
				if (audioService == null) {
					break;
				}
				if (playlist == null) {
					break;
				}
				boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position);
				if (playingThisPlaylist) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
			}
			break;

			// Restarting the current track seeks the player to 0 and clears its stored cache
			// position; any other track only has its stored position cleared, and only when the
			// cache service is bound. The rows are redrawn in both cases.
			case CONTEXT_MENU_GROUP_RESTART: {
				boolean updateList = false;
				if (audioService == null) {
					break;
				}
				if (playlist == null) {
					break;
				}
				boolean playingThisPlaylist = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position);
				if (playingThisPlaylist) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
					}
					updateList = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
						updateList = true;
					}
				}
				if (updateList) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
				break;

			// Unknown groups go to the superclass, as does the -1 position at the end of the
			// method.
			default:
				return super.onContextItemSelected(item);
			}

			if (intent != null) {
				startService(intent);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622368_activity_title);

		// setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout,
		// which onToolbarSwatchReady later looks up as R.id.music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The click listeners are attached to whichever control buttons exist in the inflated
		// layout.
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
		ImageView button = (ImageButton) findViewById(R.id.prev);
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

		// The RecyclerView is expected to exist; refreshList, playTrack and the receivers cast its
		// adapter without checking the view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A restored activity takes back the dialog, status and refresh state. trackInfoPending is
		// true when the info dialog was showing or a lookup was in progress, and it forces a
		// maximum age of 0 on the playlist load.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
			pendingItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStarted = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(BUNDLE_KEY_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The auto-play extra is read only on a fresh start, so a configuration change does
			// not play the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Launches from a notification never auto-play.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Three paths: an expandable list is loaded through the manager, a plain list is built
		// from resources now, and when the manager is already busy its pending broadcast delivers
		// the list.
		if (!Audio622368_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622368_track_types, R.array.Audio622368_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Example: with no track info showing the file may be up to 86,400,000 ms (one
				// day) old; with track info showing or pending the maximum age is 0.
				loadPlaylist(FILENAME, showingTrackInfo || trackInfoPending ? 0 : (1000 * 60 * 60 * 24));
			}
			else {
				// A plain resource list is built synchronously with the saved modes and shown at
				// once.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.templateName = "Audio622368/playlist_126";
				PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio622368_track_files,
						R.array.Audio622368_track_titles,
						R.array.Audio622368_track_descriptions,
						R.array.Audio622368_track_types);
				resourceExpander.source = Source.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// The playlist manager is already loading or expanding, so its broadcast delivers the
			// list and nothing is reloaded. The expandable
			// flag is recomputed only on a fresh start; after recreation it comes from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622368_track_types, R.array.Audio622368_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio622368_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the accent from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, attaches the cache
	 * service (possibly null), starts a cache sync and restores the scroll position. Auto-play
	 * then follows the same rules as the service connection: a requested track first, otherwise
	 * track 0 when autoPlayPending. Without a requested track and with autoPlayPending false it
	 * returns before clearing anything.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio622368);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		startCacheSync();
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The stored preference wins. loadRepeatPref falls back to OFF when the key is missing, so the
	 * playlist and service fallbacks are reached only when getPrefs returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatPref();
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
	 * Same order as getRepeatMode, with SEQUENTIAL as the default both for a missing key and for
	 * the final fallback.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = loadShufflePref();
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

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
	}

	/**
	 * Reads "listIndex" from the activity's own getPreferences file, not from the PREFS_KEY file.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
			return;
		int firstVisible = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(firstVisible);
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, together with the player
	 * state and current track; commit writes synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs == null)
				return;
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null)
				return;
			editor.putInt("listIndex", firstVisible);
			if (playlist != null) {
				editor.putString("playerState", playlist.playerState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	private RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			return RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFS_KEY, RepeatMode.OFF.name()));
		}
		return null;
	}

	private ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREFS_KEY, ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Puts a template playlist carrying the modes and activity class into the manager's shared
	 * slot, then sends the ids of the four resource arrays with FILENAME and SAVE_AFTER_EXPANDING
	 * so the manager fills and saves it. The answer is PLAYLIST_EXPANDED or ERROR, and the refresh
	 * spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio622368_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.templateName = "Audio622368/playlist_126";
		expander.source = Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		// The shared playlist is set before the intent goes out.
		Audio622368_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622368_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622368_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622368_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622368_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The current list goes into the shared slot before the save intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(ACTION_PLAYLIST_SAVE,
				null,
				Audio622368.this,
				Audio622368_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", FILENAME);
		Audio622368_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Before API 23 there is no runtime check, so the method returns true.
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * First step of the ringtone chain: records the pending action and track, then, after
	 * confirmation, opens the write-settings page for this package and waits for
	 * REQUEST_WRITE_SETTINGS in onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Continue
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						// Cancel
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			// Returning from the settings screen with access granted and a valid pending pair
			// moves on to the storage permission step; without access the pending pair is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons report to okListener, which tells them apart by the which argument; back or a
	 * touch outside goes to onCancelListener.
	 */
	private void showConfirmDialog(
			String message,
			final DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener onCancelListener) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set dialog message and buttons
		alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(onCancelListener);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that no longer has a position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index first, then looks the row up through the adapter and gives
	 * up when there is none. With a service it hands over the playlist, turns auto-resume off and
	 * sends the play action with the index, binding with the same intent when not bound yet.
	 * Without a service only the index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(position);
		if (audioItem == null) {
			return;
		}
		if (audioService == null) {
		} else {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again;
			// updateSeekBar also rewrites the title when this reference is null.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Replaces the service's playlist with an incoming version of the same list while keeping the
	 * playing track. The service's list is compared with the playlist field, which callers have
	 * already set to incoming. A list with another id is left alone; a list of the same id has its
	 * current item found in incoming, by the stored index when it still points at the service's
	 * current item, otherwise by item equality and then by URI. The playback state is copied over.
	 */
	private void synchProgram(final Playlist incoming) {
		if (audioService != null && incoming != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.verify();
				if (!currentPlaylist.isEqualTo(playlist)) {
					// The given playlist is not the current one, but it may be an updated version
					// of the same playlist
					if (!currentPlaylist.hasSameId(incoming)) {
						return;
					}
					int foundIndex = currentPlaylist.getCurrentIndex();
					// Example: the service's stored index is -1, so the current item is searched
					// in incoming, first as an equal item and then by its URI; when both give -1
					// the index is left unchanged.
					if (foundIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(foundIndex), audioService.getCurrentItem())) {
						final AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							foundIndex = incoming.indexOf(oldItem);
							if (foundIndex == -1) {
								foundIndex = incoming.indexOfUri(oldItem.uri);
							}
						} else {
							foundIndex = -1;
						}
					}
					if (incoming.isValidIndex(foundIndex)) {
						incoming.setCurrentIndex(foundIndex);
					}
				}
				incoming.playerState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist or holds one with the same id; a service
			// list with another id returned earlier.
			audioService.setPlaylist(incoming);
			audioService.playerType = 0;
		}
	}

	@Override
	public void onDestroy() {
		// The running info task is cancelled so its callbacks do not show dialogs on a destroyed
		// activity.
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
	public void onPause() {
		super.onPause();
		// The scroll position is stored on every pause so refreshList can restore it.
		saveScrollPosition();
		retainingInstance = false;
	}

	private String statusText;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeTotalView;
	private int displayRotation = -1;

	/**
	 * Checks the submenu entries matching the current modes each time the menu is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is forced into the action bar with its icon when enabled and removed otherwise.
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded; an expansion started before the menu
		// existed expands its action view now.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; with no menu item yet it
	 * records the request in progressStarted.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressStarted = false;
		} else {
			progressStarted = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStarted = false;
	}

	/**
	 * Handles the option items; done decides whether the item is also handed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean done = true;
		int id = item.getItemId();
		switch (id) {
		case R.id.share:
			String text = "";
			// With a prepared player the text is built from the service: "listening to" plus the
			// now-playing text, unless that is empty or equals no_track, plus the URI of a remote
			// current item; otherwise the activity's current item is used.
			if (audioService != null && audioService.isPrepared()) {
				String programTitle = audioService.getNowPlayingText();
				if (programTitle != null && programTitle.length() > 0 && !programTitle.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, programTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = listeningToText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, StationNames.getName(this, listeningSource));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); //$NON-NLS-2$
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			break;

		case R.id.shuffle_mode_off:
			// done is false for both shuffle choices, so the item is also passed to the
			// superclass.
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			done = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			done = false;
			break;

		case R.id.repeat_mode_off:
			// Repeat choices apply only when a playlist exists; otherwise the item goes to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				done = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				done = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				done = false;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			// The scroll position is stored before the list is rebuilt, so refreshList can bring
			// it back.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		default:
			done = false;
			break;
		}

		return done ? true : super.onOptionsItemSelected(item);
	}

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Builds the managed dialogs. The track-info view is kept in trackInfoView, so onPrepareDialog
	 * can fill it and onSaveInstanceState can read its scroll offset. Cancelling the progress
	 * dialog cancels the task and removes the dialog, so it is built afresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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

		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			result = progressDialog;
			break;

		default:
			result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * Runs on every show. For track info each section's heading, divider and text are shown only
	 * when its value is non-empty; for progress it starts the lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				View heading;
				View line;
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					view.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll waits until the view has been laid out, so the
							// restored offset can take effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Picks the lookup: live streams use ShoutcastInfoTask unless their URI is the last failed
		// one, assets use AssetInfoTask on the asset's file descriptor, and other items use
		// StreamInfoTask. Each listener treats a null result or the StreamMetadata.empty() object,
		// compared by identity, as failure.
		case DIALOG_PROGRESS:
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							// No status at all counts as a failure.
							@Override
							public void onTrackInfoUpdated(StreamMetadata info) {
								if (info == null || info == StreamMetadata.empty()) {
									onTaskFailed();
								} else {
									onTaskComplete(info);
								}
							}

							public void onTaskComplete(StreamMetadata info) {
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, info);
										}
									});
								}
							}

							public void onTaskFailed() {
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// The failed URI is remembered, so the next request
											// for it shows the item-only dialog without another
											// network lookup.
											Audio622368.this.lastBadHtml = item.uri;
											removeDialog(DIALOG_PROGRESS);
									    	Toast.makeText(Audio622368.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						currentTask = task;
						task.execute(item.uri);
					}
					else {
						// A repeat of a failed stream skips the lookup and shows the dialog with
						// no stream data.
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						// A file that cannot be read at all counts as a failure.
						@Override
						public void onTrackInfoUpdated(StreamMetadata info) {
							if (info == null || info == StreamMetadata.empty()) {
								onTaskFailed();
							} else {
								onTaskComplete(info);
							}
						}

						public void onTaskComplete(final StreamMetadata info) {
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, info);
									}
								});
							}
						}

						public void onTaskFailed() {
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio622368.this.lastBadHtml = item.uri;
										removeDialog(DIALOG_PROGRESS);
								    	Toast.makeText(Audio622368.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					if (item.isAsset()) {// Is an asset
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						String path;
						try {
							path = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {//$NON-NLS-2$
								// Asset paths are relative to the playlist folder. Example: folder
								// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
								// folder leaves the uri as it is.
								path = folder + "/" + path;
							}
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
								    	Toast.makeText(Audio622368.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						StreamInfoTask task = new StreamInfoTask(listener);
						currentTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// No pending item, for example after a restore with nothing to fetch, so the
				// progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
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
	 * Clears the task state and, on the UI thread, closes the progress dialog, fills the dialog
	 * fields and shows DIALOG_TRACK_INFO.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					// No stream metadata means the dialog shows only the item title, with an empty
					// stream section.
					boolean hasInfo = info != null && info != StreamMetadata.empty();
					if (!hasInfo || !item.trackType.isLiveStream()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";//$NON-NLS-2$
					} else {
						// Example: item "Radio" with song title "Tune" gives the title "Radio",
						// two line breaks, then "Tune"; the stream section then lists status,
						// listeners, peak, maximum and bitrate, one per line.
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					// A file's tags give its artist, album and year.
					trackInfoArtist = hasInfo ? info.artist : "";//$NON-NLS-2$
					trackInfoAlbum = hasInfo ? info.album : "";//$NON-NLS-2$
					trackInfoYear = hasInfo ? info.year : "";//$NON-NLS-2$
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
			    	showDialog(DIALOG_TRACK_INFO);
			    	isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the URI is non-null and differs from the last one whose lookup failed.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace its text instead of queueing new
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-2$
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the mode on the activity's list and on the service's list and shuffles each once when
	 * turning shuffle on. The service list is skipped when it is the same instance, which would
	 * otherwise be shuffled twice. The choice is then persisted and the message shown.
	 */
	private void setShuffleMode(ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.isSameInstance(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREFS_KEY, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service gets the mode through its setter, the activity's list directly; the choice is
	 * persisted under REPEAT_MODE_PREFS_KEY.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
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
				editor.putString(REPEAT_MODE_PREFS_KEY, mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Binds AudioService once, as the two flags prevent a second bind, and registers each receiver
	 * only when its field is null, since onStop nulls them. The cache service is bound too, and
	 * the controls are redrawn.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622368.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// bind to the cache service
		if (!cacheBound) {
			// bindService returns true when the binding is under way, so cacheBound is set before
			// onServiceConnected runs.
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

		updateSeekBar();
	}

	/**
	 * Registered for the cache service's status-change, downloaded, deleted and loaded broadcasts.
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
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// activity must be set before execute, because doInBackground reads the playlist and both
		// services through it.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Stops the blink and forces the time display visible, so it is not left hidden in mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The expanded playlist is written on stop unless the manager is saving or expanding.
		if (playlistExpandable) {
			if (!Audio622368_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The cache sync is cancelled before the services it reads are unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Either flag means bindService was called, so the connection is released even if it had
		// not yet connected.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		// Stops the spinner and clears progressStarted.
		hideRefreshAction();
	}

	/**
	 * Updates the controls from player broadcasts, ignoring all of them unless the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant for valueOf.
				switch (PlaybackState.valueOf(stateString)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is cleared unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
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
				// Rows are redrawn after any state change so they show the new playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra feeds both the seek bar and the formatted current
						// time.
						int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					}
				} else {
					if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
						// An empty text becomes the no_track string; a non-empty text arriving
						// while stopped is blanked unless the title already shows no_track.
						if (nowPlayingText == null || nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.no_track);
						} else {
							if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
						setTrackTitle(nowPlayingText);
					} else {
						if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
						} else {
							if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
								String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
								if (errorMessage != null) {
									setTrackTitle(errorMessage);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * statusText is saved in the bundle and restored in onCreate; the view is looked up on first
	 * use.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds the share sentence. Example: title "Song", artist "Ann", empty album, year "1999"
	 * gives "Song (Ann, 1999)"; a remote item then gets a space and its URI appended. An item
	 * without a title gives just its URI, and when everything is empty the result is "".
	 */
	private String listeningToText(AudioItem audioItem) {
		String listeningTo = "";
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				String programTitle = audioItem.title;
				if (hasArtist || hasAlbum || hasYear) {
					programTitle += " (";
					if (hasArtist) {
						programTitle += artist;
						if (hasAlbum) {
							programTitle += ", " + album;
						}
						if (hasYear) {
							programTitle += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							programTitle += album;
							if (hasYear) {
								programTitle += ", " + year;
							}
						}
						else {
							if (hasYear) {
								programTitle += year;
							}
						}
					}
					programTitle += ")";
				}
				if (audioItem.isRemote()) {
					if (programTitle.length() > 0) {
						programTitle += " ";
					}
					String location = audioItem.uri;
					programTitle += location;
				}
				listeningTo = programTitle;
			} else {
				String location = audioItem.uri;
				if (location != null && location.length() > 0) {
					listeningTo = audioItem.uri;
				}
			}
		}
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	/**
	 * The pause button shows only while playing this playlist; otherwise the play button shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean controlsVisible = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(controlsVisible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Compares playlist ids only, so it is also true while the service is paused or stopped on
	 * this list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Updates the seek bar and time once a second and reschedules itself only while the service is
	 * playing; it ends once playback stops or the service reference is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Looks the seek bar up again on every call. For this playlist it enables it, sets max,
	 * position and times once the player is prepared, starts the once-a-second updater while
	 * playing and seeks on user drags. Otherwise it resets the controls to the no_track state and
	 * redraws the rows.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (!audioService.isPrepared()) {
					seekBar.setProgress(0);
				} else {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is rewritten when it has not been set yet or still shows no_track.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String text;
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setTimeCurrent(text);
					int duration = audioService.getDuration();
					text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTimeTotal(text);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service holds this
						// playlist; programmatic progress updates are skipped.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setTimeCurrent(TimeFormatter.format(progress));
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
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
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
	 * Only an expandable list is refreshed on restart: an EXPANDED status triggers a new
	 * expansion, and SAVED reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio622368_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(Audio622368.FILENAME, 1000 * 60 * 60 * 24);
				}
			}
		}
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses that value across
	 * recreation.
	 */
	private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_REFRESH_NEEDED = "NeedRefreshAction";
	private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the stored
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(BUNDLE_KEY_START_PROGRESS, progressStarted);
		savedInstanceState.putBoolean(BUNDLE_KEY_REFRESH_NEEDED, refreshNeeded);
		savedInstanceState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * A grant sets the pending track's sound of the matching type. The pending pair is cleared
	 * after every result, whether granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_REQUEST_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Play starts the playlist's current index (0 without a playlist). Previous and next go to the
	 * service when it holds this playlist, and otherwise only move the local cursor and redraw.
	 * The shuffle indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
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
				getEventName();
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
			if (isPlayingThisPlaylist()) {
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
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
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
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
	 * phone radio when a ringtone is wanted; only then does SetRingtoneService receive the item,
	 * folder and type. Each failed check shows its own toast.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Assumes a phone radio unless TelephonyManager reports PHONE_TYPE_NONE; without a
	 * TelephonyManager the result stays true.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		/* Get the external storage state */
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts; a read-only mount gives false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			/* Storage is available and we can read and write */
			return true;
		}
		return false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int adjustedRgb) {
		// rgb -1 means no swatch color, so the control bar keeps its background; the adjusted
		// color still goes to applyToolbarColors.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(adjustedRgb);
	}

	/**
	 * With -1 the accent comes from the toolbar theme's control color; otherwise the given color
	 * is used. tintColor is the theme's inactive shade of the accent, used for the shuffle and
	 * repeat indicators in their off state.
	 */
	private void applyToolbarColors(int windowColor) {
		if (windowColor == -1) {
			int themeResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeResId));
				windowColor = accentColor;
			}
		}
		else {
			accentColor = windowColor;
		}
		tintColor = accentColor;
		int themeResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			tintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeResId), accentColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		view= (ImageView)findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view= (ImageView)findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622368_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
	 * uses the accent.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;

			case SHUFFLE:
				color = accentColor;
				break;

			default:
				indicatorShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent color;
	 * OFF uses the repeat icon in the inactive tint. In ALL_TRACKS the second setColorFilter
	 * replaces the first.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatShuffle = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatShuffle != null) {
			switch (mode) {
			case ONE_TRACK:
				repeatShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatShuffle.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
				repeatShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
			default:
				repeatShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Background pass that lines up cache records with the files on disk and with what the player
	 * is doing; onPostExecute redraws the rows only when something changed and the task was not
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio622368 activity;

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// Reads the activity's fields from the background thread.
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// With caching off no file counts as existing, so every downloaded record loses
				// its completed flag.
				boolean autoStore = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloaderEnabled();
				AudioService playerService = activity.audioService;
				if (playerService != null) {
					boolean isCurrentProgram = currentPlaylist.hasSameId(playerService.getPlaylist());
					// For another program AudioItem.empty() stands in as the current item that
					// every row is compared against.
					AudioItem currentAudioItem = isCurrentProgram ? playerService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentAudioItem = audioItem.isSameTrack(currentAudioItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem info = activity.audioCacheService.getCacheItem(uri);
								// A completed record whose file is gone is marked incomplete; an
								// incomplete record in DOWNLOADED state becomes completed when its
								// file exists and goes to NONE when it does not.
								if (info.downloaded) {
									boolean fileExists = autoStore && activity.audioCacheService != null && info.fileName != null
											&& info.fileName.length() > 0 && (new File(activity.audioCacheService.getCacheDirectory(), info.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setCompleted(uri, false);
										changed = true;
									}
								} else {
									if (info.state == CacheState.DOWNLOADED) {
										boolean fileExists = autoStore && activity.audioCacheService != null && info.fileName != null
												&& info.fileName.length() > 0 && (new File(activity.audioCacheService.getCacheDirectory(), info.fileName)).exists();
										if (fileExists) {
											activity.audioCacheService.setCompleted(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheState cacheState = info.state;
								// With the downloader on, queued remote non-live items are queued
								// again; a PLAYING or STREAMING record that is not this program's
								// current item is set to STOPPED.
								if (autoDownload && cacheState == CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
									if (!isCurrentProgram || !isCurrentAudioItem) {
										activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, with changed set each time, so
							// every pass during playback triggers a redraw.
							if (isCurrentProgram && isCurrentAudioItem) {
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
									}
									changed = true;
								} else {
									if (playerService.isPaused()) {
										activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a player service only the file checks run.
					int size = currentPlaylist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem info = activity.audioCacheService.getCacheItem(uri);
								if (info.downloaded) {
									boolean fileExists = autoStore && activity.audioCacheService != null && info.fileName != null
											&& info.fileName.length() > 0 && (new File(activity.audioCacheService.getCacheDirectory(), info.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setCompleted(uri, false);
										changed = true;
									}
								} else {
									if (info.state == CacheState.DOWNLOADED) {
										boolean fileExists = autoStore && activity.audioCacheService != null && info.fileName != null
												&& info.fileName.length() > 0 && (new File(activity.audioCacheService.getCacheDirectory(), info.fileName)).exists();
										if (fileExists) {
											activity.audioCacheService.setCompleted(uri, true);
										} else {
											activity.audioCacheService.setStatus(uri, CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// changed is autoboxed to the Boolean that onPostExecute unboxes.
			return changed;
		}

	}

}
