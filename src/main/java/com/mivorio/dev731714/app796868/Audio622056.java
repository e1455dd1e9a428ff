/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with offline copies handled by a bound AudioCacheService. The playlist is built directly from
 * resource arrays. When it is expandable, Audio622056_PlaylistManager loads or expands it instead
 * and replies by local broadcast; a failed load triggers an expand. onStart binds both services
 * and registers four local receivers, and onStop releases them, so the service references can be
 * null at almost any callback. The playlist, the shuffle and repeat modes, and the pending
 * ringtone request live in fields that the receivers, the service connections, the click handlers
 * and the background cache task all read and write.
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
 * One activity handles the adapter's row clicks and context-menu creation, plus the clicks of
 * every control-bar button through a single onClick that switches on the view id.
 */
public class Audio622056 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private String trackTitle;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is inflated. The flag is kept across
	 * recreation in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. onCreate sets it only for expandable playlists,
	 * and it is restored from saved state otherwise.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. Whichever of
	 * refreshAdapter or onServiceConnected first has both a playlist and a service clears it, so
	 * the automatic start is tried at most once.
	 */
	private boolean autoPlayPending;
	private boolean configRetained;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Position taken from the launching intent's "AutoPlayTrack" extra, or -1 when there is none.
	 * When set, it takes precedence over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	private PlaylistLoadTask playlistLoadTask;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Holds the return value of bindService, so it stays false when the cache service could not be
	 * bound and onStop then skips the unbind.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private static boolean trackingEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// audio playback support
	int stationIndex = -1;

	/**
	 * Ringtone request waiting on a permission. The code is 1 for ringtone, 2 for notification and
	 * 3 for alarm, and pendingIndex holds the playlist position. Both are -1 when nothing is
	 * pending and are cleared on every finished, refused or cancelled path.
	 */
	private int pendingRequest = -1;
	private int pendingIndex = -1;
	/**
	 * Filled from PodcastPreferences in onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Both tints are replaced by applyToolbarColors, which onCreate calls, before any indicator is
	 * drawn.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound is set when the
	 * connection arrives. onStop unbinds if either is set, so a bind that has not connected yet is
	 * released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// context menu items
	private boolean showRingtoneItem = true;
	/**
	 * These flags gate the matching context-menu entries and are re-checked when an entry is
	 * chosen. All of them are true here.
	 */
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;

	/**
	 * Distinct from the permission request codes 1 to 3, so onActivityResult can tell the return
	 * from the write-settings screen apart from them.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622056_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		// The checker is static, so every instance of this activity shares it.
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /*
    audio playback support
     */

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores the request before anything else so the dialog listeners and
	 * onRequestPermissionsResult can find it later. The ringtone type doubles as the permission
	 * request code. For example, an alarm request for row 5 is sent with code 3, and the grant
	 * then arrives as case 3 and calls setAsRingtone(5, TYPE_ALARM).
	 */
	private void requestRingtoneWithPermission(int ringtoneType, int itemToSet) {
		pendingRequest = ringtoneType;
		pendingIndex = itemToSet;
		if ((ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)) {
			// When the system says a rationale is due, a confirmation dialog is shown first. OK
			// asks again, while Cancel, any other button and dismissal all clear the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: // try again!
								// pendingRequest still equals ringtoneType here, so the result
								// comes back with the same 1 to 3 code.
								ActivityCompat.requestPermissions(Audio622056.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE: // give up
							default:
								pendingRequest = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			}
		} else {
			// Storage permission is already held, so the type code maps straight to a
			// RingtoneManager type. Codes outside 1 to 3 do nothing, and the pending request is
			// cleared either way.
			switch (ringtoneType) {
				case 1:
					setAsRingtone(itemToSet, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemToSet, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemToSet, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequest = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * The first parameter is the request code; codes 1 to 3 come from
	 * requestRingtoneWithPermission and the row comes from pendingIndex. A denial or an empty
	 * result array sets nothing. Other codes go to the superclass, and the pending request is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int itemToSet, String permissions[], int[] grantResults) {
		switch (itemToSet) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(itemToSet, permissions, grantResults);
		}
		pendingRequest = -1;
		pendingIndex = -1;
	}

	/**
	 * Returning from the system write-settings screen: if the grant was given and a request is
	 * still pending, the flow continues with the storage-permission step. Otherwise the request is
	 * dropped. The superclass is always called as well.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequest != -1 && pendingIndex != -1) {
						requestRingtoneWithPermission(pendingRequest, pendingIndex);
					}
				} else {
					pendingRequest = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request, then offers to open the system page that lets this package write
	 * settings. The answer returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS;
	 * declining or dismissing the dialog clears the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemToSet) {
		pendingRequest = ringtoneType;
		pendingIndex = itemToSet;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: // try again!
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE: // give up
					default:
						pendingRequest = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * OK and Cancel share okHandler, so every handler passed in has to switch on the button it
	 * receives. Back or an outside touch goes to cancelHandler instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okHandler)
				.setNegativeButton(android.R.string.cancel, okHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Registered in onStart for STATUS_CHANGE, DOWNLOADED, DELETED and LOADED cache broadcasts.
	 */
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

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference, so it has to be
		// set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 no runtime grant was needed to write system settings, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}


	/**
	 * The playlist object is handed to the manager through its static holder, because the intent
	 * carries only the file name. The manager replies with PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.action.SAVE", null, this, Audio622056_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622056_playlist.json");
		Audio622056_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to read the playlist file, passing the age limit in milliseconds as an
	 * extra. The reply comes to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeInMilliseconds) {
		Intent loadIntent = new Intent("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.action.LOAD", null, this, Audio622056_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622056_playlist.json");
		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(loadIntent);
	}

	// brings the service's playlist in line with a freshly loaded one
	private void syncPlaylist(Playlist newPlaylist) {
		// Does nothing without a bound service or a new list. Both callers assign the new list to
		// the playlist field first, so the isEqualTo check below compares against the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service that is playing a different playlist is left alone entirely,
					// including its player state and its list.
					if (!servicePlaylist.hasSameId(newPlaylist)) {
						return;
					}
					// The service's own index is kept while its item is still the track being
					// played. Otherwise the playing item is looked up in the new list, first as
					// the same item and then by uri. With no playing item the index becomes -1.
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
					// An index that is invalid in the new list, such as -1, leaves the new list's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service had a list, so the new list
				// reports playing or paused correctly.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Every setPlaylist in this class is followed by resetting playerType to 0.
			audioService.playerType = 0;
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED replace the playlist, NOT_LOADED falls
	 * back to an expand, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided from the old list before it is replaced: true when the service has no
				// list or is on a list with the same id as ours.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				// Modes are read before the swap, from preferences first, so the user's shuffle
				// and repeat settings carry over onto the list that was just loaded.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list arrives through the manager's static holder rather than in the
				// intent.
				Playlist newPlaylist = Audio622056_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is saved back so the manager holds the same object
					// the screen now shows.
					savePlaylist(); // let the service playlist manager know about this playlist
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// A paused service playing this playlist gets the blinking time
							// display back after the reload.
							if (titleBlinker != null) titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays; the
				// spinner starts and the EXPANDED reply finishes the work.
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replacement steps as LOADED, but nothing is saved here because the expand
				// request already asks the manager to save afterwards. The spinner stops even when
				// no list came back.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio622056_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR_EXPANDING status has an effect, which is stopping the refresh
				// spinner; other statuses are ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
					}
				}
			}
		}
	}

	/**
	 * Mirrors playback broadcasts from AudioService into the control bar and the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds a playlist with this playlist's
			// id, so playback started from another screen leaves this UI untouched.
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				String audioState = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(audioState)) {
					// Preparing shows the pause button right away and resets the seek bar and time
					// to zero before the track has a duration.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop drops the seek bar reference, so it is looked up again here
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A real title is blanked on stop, but the no_track text is kept as it is.
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updatePlaybackUi sets the bar's range and the total time and starts the
						// one-second progress loop.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// A pause starts the blinking of the current time; Preparing, Stopped and
						// Playing stop it.
						if (titleBlinker != null) titleBlinker.start();
						break;
					default:
				}
				// The rows are redrawn after every state change so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in milliseconds; for example, 65000 becomes the seek bar
					// progress and is formatted as the time text.
					int seekPos = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(formatTime(seekPos));
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, a new text replaces
				// a real title with "" instead. For example, with the title "Song" and the service
				// stopped, an update to "Other" leaves the title blank.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				// Errors reuse the title line; a missing message leaves the title unchanged.
				String errorText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Runs for the bind made in onStart or in playTrack and reconciles the activity's playlist
	 * with the service's.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// we've bound to AudioService, cast the binder and get service reference
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) titleBlinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// Adopting the service's copy makes the activity and the service share one
					// playlist object, so position and shuffle changes are seen by both sides.
					if (playlist.hasSameId(serviceList)) { // the service is playing our playlist - use the service's copy
						playlist = serviceList;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				} else {
					// service doesn't have a playlist yet - initialize it
					audioService.setPlaylist(playlist);
					// A service whose list is null or empty is given this screen's playlist.
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				// Automatic play is allowed only when the service is stopped, or paused on a
				// different playlist. A track of this playlist that is playing or paused is never
				// interrupted.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				// An explicit track beats the generic start at row 0. Both requests are cleared
				// even when canAutoPlay was false, so neither is retried later.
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

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared here; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	// blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		// Each tick flips the current-time text between visible and invisible; stopTitleBlink
		// stops the timer and makes the text visible again.
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		public void run() {
			// Reschedules itself every 1000 ms through the seek bar while the service is playing.
			// The loop ends once playback stops or onStop has cleared the seek bar.
			if (audioService == null) return;
			if (seekBar != null) {
				// Update play progress
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(formatTime(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
	 * Null or empty messages show nothing.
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
	 * The seek bar is looked up again on every call because onStop drops the reference.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service is on this playlist; otherwise everything
			// resets to 0:00 and no_track.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// set seek bar range and current position
					seekBar.setMax(audioService.getDuration());
					// The service's text is used only when no title is shown yet or the title is
					// no_track, so an error message stays in place.
					if (titleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(formatTime(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Listener allowing manual seeking
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user drags seek the player, and only when the service plays this
					// playlist. The time label follows the drag in both cases.
					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean isUser) {
						if (isUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar sb) { /* not interested */ }

					@Override
					public void onStopTrackingTouch(SeekBar sb) { /* not interested */ }
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when audio is playing and the
	 * service is on this playlist, so another screen's playback still shows Play here.
	 */
	private void updatePlayPauseButtons(boolean audioPlaying) {
		boolean isPlaying = audioPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing until the current-time view has been looked up, and then it also leaves the
	 * text visible.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * loadShuffleMode defaults to SEQUENTIAL, so the stored preference decides whenever
	 * preferences exist. The playlist, the service and the SEQUENTIAL default are used only when
	 * getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShuffleMode();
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
	 * Our list is reshuffled when shuffle is turned on. The service's list gets its own shuffle
	 * only when it is a different object, so a shared list is not shuffled twice. The choice is
	 * then written to preferences with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsUpdate = true;
				if (playlist != null) needsUpdate = !servicePlaylist.isSameInstance(playlist);
				if (needsUpdate) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps the current drawable; the other modes also reset the
	 * icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		int color;
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					color = activeColor;
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the final default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatMode();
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
	 * The service receives the mode through its setter rather than through our playlist object,
	 * because the service may hold a different list.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK swaps in a separate icon, while OFF and ALL_TRACKS share one icon and differ only
	 * by tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		int color;
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeColor;
					repeatButton.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The text is stored even when the view is missing, so the saved state and the title checks
	 * elsewhere still see it.
	 */
	private void setTrackTitle(String title) {
		trackTitle = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Views are found lazily on first use and cached; onStop clears titleView and seekBar so they
	 * are found again later.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Runs when the cache service bind made in onStart completes, and wires that service into the
	 * rows.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected before this screen's own cache file is merged into
			// it. A LOADED broadcast later triggers another sync.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio622056_cache.dat");
			// the rows show the tracks' cache state
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
			}
			// The sync runs now that cacheService is set, because without it the task skips all
			// cache checks.
			startCacheSync();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
			playlistLoadTask = null;
		}
	};

	// context menu support
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id carries the row position, which
		// onContextItemSelected reads back. This menu adds groups 1, 2, 3, 4 and 6.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that have a phone type.
			if (showRingtoneItem && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE hides the entry.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false; // no standard calling method - ringtones are useless
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this playlist before starting, so Play always plays
					// this screen's list from its current index, or from 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					startService(intent);
					String eventName = getAnalyticsEventName();
					String activityName = getActivityTitleForAnalytics();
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
				if (isPlayingCurrentPlaylist()) {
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
				if (isPlayingCurrentPlaylist()) {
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
				// Shuffle toggles between two modes, while repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, with a toast naming each new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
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
	}

	/**
	 * The item id is the playlist row, and -1 goes straight to the superclass. Handled groups
	 * return true even when a guard stops the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (showRingtoneItem) {
						// On API 23 and later the write-settings grant is obtained first, then the
						// storage permission, and only then is the sound set.
						if (canWriteSettings()) {
							requestRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (showNotificationItem) {
						if (canWriteSettings()) {
							requestRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (showAlarmItem) {
						if (canWriteSettings()) {
							requestRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					if (showShareItem) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								// An empty share text falls back to listening_to with the name
								// from StationNames for stationIndex.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(Audio622056.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio622056.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The row is parked in pendingItem; onPrepareDialog for the progress
							// dialog then starts the fetch matching the track type.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Downloads the track and plays it when done. The play PendingIntent targets
				// AudioService with the row, the playlist id, the manager prefix, the title and a
				// PendingIntent that reloads the playlist file. Live streams and uncacheable items
				// are skipped.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622056_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
							}
							Intent loadIntent = Audio622056_PlaylistManager.buildLoadIntent(this, "Audio622056_playlist.json");
							// Fresh request codes from RequestCodes.next() keep these
							// PendingIntents from matching earlier ones, which with flags 0 would
							// hand back the older extras.
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// The bound cache service is used directly when available;
								// otherwise the same request is sent by starting AudioCacheService
								// with a DOWNLOAD intent carrying the autoplay extras.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								String eventName = getAnalyticsEventName();
								String activityName = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							// Queues a download without autoplay, either through the bound service
							// or through a DOWNLOAD intent with AUTOPLAY set to false.
							if (cacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								cacheService.queueDownload(audioItem.uri);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem clickedItem = playlist.getItem(index);
						if (clickedItem != null) {
							cacheService.cancelDownload(clickedItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					String eventName = getAnalyticsEventName();
					String activityName = getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// Rewinds to the start. The playing track is seeked to 0, and its stored
						// cache position is reset as well. Another row resets only its stored
						// position, which requires the cache service.
						if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) cacheService.setPlaybackPosition(playlist.getUri(index), 0);
							changed = true;
						} else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem clickedItem = playlist.getItem(index);
						if (clickedItem != null) {
							if (cacheService == null) {
								// Deleting works without a bound service by starting
								// AudioCacheService with a DELETE intent for the row's uri.
								Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", clickedItem.uri);
								startService(intent);
							} else {
								cacheService.deleteCachedFile(clickedItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the share text: the title, then album, artist and year in brackets, with only the
	 * parts present. For title "Song", album "LP" and artist "Band" the result is "Song (LP,
	 * Band)". Web links get a space and the URL appended. Without a title the URL alone is used. A
	 * non-empty result is wrapped in the listening_to string, and an empty one is returned as "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Other examples: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A
		// title with no other fields stays "Song", and an item without a title uses its uri.
		String audioTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String extra = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasExtra = extra != null && extra.length() > 0;
				String nowPlaying;
				if (hasAlbum || hasArtist || hasExtra) {
					nowPlaying = title + " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) nowPlaying += ", " + artist;
						if (hasExtra) nowPlaying += ", " + extra;
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasExtra) nowPlaying += ", " + extra;
					} else if (hasExtra) {
						nowPlaying += extra;
					}
					nowPlaying += ")";
					audioTitle = nowPlaying;
				} else {
					audioTitle = title;
				}
				// Remote items also carry their uri, separated by a space, so whoever receives the
				// share gets a playable link.
				if (item.isRemote()) {
					if (audioTitle.length() > 0) audioTitle = audioTitle + " ";
					audioTitle = audioTitle + item.uri;
				}
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					audioTitle = item.uri;
				}
			}
		}
		return audioTitle.length() > 0 ? getString(R.string.listening_to, audioTitle) : "";
	}

	// audio
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; otherwise the click plays that row.
		if (position < 0) return; // just in case
		playTrack(position);
		String eventName = getAnalyticsEventName();
		String activityName = getActivityTitleForAnalytics();
	}


	/**
	 * The template playlist built here has no tracks; the manager fills it from the four resource
	 * arrays whose ids travel in the intent, then saves it and replies EXPANDED or ERROR. The
	 * spinner runs until that reply.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622056_PlaylistManager.class);
		// Expand the items in the playlist and save to the playlist file
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.templateName = "Audio622056/playlist_78";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio622056_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622056_track_files);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622056_track_titles);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622056_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622056_track_types);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622056_playlist.json");
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	private void refreshAdapter() {
		// The adapter is created once and later only has its playlist swapped, which keeps the
		// RecyclerView's adapter instance stable.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			// link the adapter to the recyclerView
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622056));
		} else {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
		// The new list is re-checked against the cache, and the saved scroll row is restored.
		startCacheSync();
		restoreScrollPosition();
		// Same automatic-play rule as onServiceConnected. Because && binds tighter than ||, the
		// condition reads as stopped, or paused on another playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsPlaying = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playlistIsPlaying = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Matches by playlist id, not by object, so a reloaded copy of the same playlist still counts.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * The playlist's cursor moves even without a service, but playback needs both an adapter item
	 * at the position and a bound service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = (adapter != null) ? (PlaylistAdapter) adapter : null;
		AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				// have the AudioService play this track
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Only the track index travels in the intent; the service already holds this
				// playlist through setPlaylist.
				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping titleView forces the next setTrackTitle to find the view again.
				titleView = null;
				if (!serviceBound) {
					// bind to the service as well
					serviceBinding = true;
					// Binding with the play intent also delivers the service connection, which
					// then refreshes the UI.
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file of that name inside the
	 * cache directory.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Runs on an AsyncTask worker thread, reading the activity's fields through the activity
	 * reference and correcting cache records through cacheService setters. onPostExecute redraws
	 * the rows only when some record changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio622056 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// check the cache state of each item in the playlist and update where needed
			boolean playlistChanged = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null) {
				// With isCacheEnabled false, fileExists below is always false, so every downloaded
				// record is marked not completed.
				boolean wifiOnly = CacheSettings.isCacheEnabled();
				boolean prefetchOk = CacheSettings.isDownloaderEnabled();
				AudioService playerService = activity.audioService;
				if (playerService != null) {
					boolean playlistIsPlaying = currentPlaylist.hasSameId(playerService.getPlaylist());
					// When the service is on another playlist, the comparison target is
					// AudioItem.empty() and no row counts as the playing one.
					AudioItem playingItem = playlistIsPlaying ? playerService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count; i++) {
						// The cancel flag is checked before each item, so cancel(true) from
						// startCacheSync or onStop ends the loop early. Changes made so far stay
						// applied, and onPostExecute is not called.
						if (isCancelled()) break;
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							boolean itemStateChanged = false;
							String itemUrl = audioItem.uri;
							boolean isPlayingItem = audioItem.isSameTrack(playingItem);
							if (activity.cacheService.containsItem(itemUrl)) {
								CacheItem item = activity.cacheService.getCacheItem(itemUrl);
								if (item.downloaded) {
									boolean fileExists = wifiOnly && activity.cachedFileExists(item.fileName);

									if (!fileExists) {
										// offline copy is not usable
										activity.cacheService.setCompleted(itemUrl, false);
										// A record flagged as downloaded whose file is missing
										// loses its completed flag.
										itemStateChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// file has been downloaded (maybe), now check whether it can be played offline
									boolean fileExists = wifiOnly && activity.cachedFileExists(item.fileName);
									// A DOWNLOADED record that is not yet flagged is marked
									// completed if its file exists, and is reset to NONE
									// otherwise.
									if (fileExists) {
										// enable offline streaming
										activity.cacheService.setCompleted(itemUrl, true);
									} else {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									itemStateChanged = true;
								}
								CacheItem.CacheState itemState = item.state;
								// Queued records are queued again when the downloader is enabled,
								// except for live streams and uncacheable items.
								if (prefetchOk && itemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on any row other than the
									// service's current track becomes STOPPED.
									if (!playlistIsPlaying || !isPlayingItem) {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
										itemStateChanged = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// record as it is.
							if (playlistIsPlaying && isPlayingItem) {
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
									}
									itemStateChanged = true;
								} else if (playerService.isPaused()) {
									activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									itemStateChanged = true;
								}
							}
							if (itemStateChanged) {
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; the queue and
					// playing-state corrections need the service.
					int count = currentPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							boolean itemStateChanged = false;
							String itemUrl = audioItem.uri;
							if (activity.cacheService.containsItem(itemUrl)) {
								CacheItem item = activity.cacheService.getCacheItem(itemUrl);
								if (item.downloaded) {
									boolean fileExists = wifiOnly && activity.cachedFileExists(item.fileName);

									if (!fileExists) {
										// offline copy is not usable
										activity.cacheService.setCompleted(itemUrl, false);
										itemStateChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// file has been downloaded (maybe), now check whether it can be played offline
									boolean fileExists = wifiOnly && activity.cachedFileExists(item.fileName);

									if (fileExists) {
										// enable offline streaming
										activity.cacheService.setCompleted(itemUrl, true);
									} else {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									itemStateChanged = true;
								}
							}
							if (itemStateChanged) {
								playlistChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return playlistChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistChanged = (Boolean) result;
			if (!isCancelled() && playlistChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

    /*
    audio helpers
     */

	private static boolean isExternalStorageMounted() {
		// Ringtone files need external storage; setAsRingtone checks this first.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Callers pass only the three RingtoneManager types, and any other value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Checks run in this order: storage, playlist, a valid row, not a live stream, and a phone for
	 * ringtones. Each failure shows a toast, and success starts SetRingtoneService with the item,
	 * the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// start SetRingtoneService to set the file as the ringtone
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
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
	 * Current phase of the time blink; the blink runnable toggles it on every tick.
	 */
	private boolean blinkOn = false;

	// preferences persistence
	private SharedPreferences getPrefs() {
		// Mode preferences live in this named file, while the scroll row and track number go to
		// getPreferences, which is a separate per-activity file.
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when no row is fully visible, together with
			// the playlist's player state and current track.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_CURRENT_LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PREF_CURRENT_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK_NUMBER, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the saved row, defaulting to the top when none was saved.
			int listIndex = prefs.getInt(PREF_CURRENT_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name is parsed with valueOf; an absent key gives the SEQUENTIAL default.
			result = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the controls stub is inflated before the buttons are looked up, and
		// the RecyclerView and layout manager exist before any playlist is shown.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622056_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared inside the inflated music_controls layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			shuffleModeButton.setOnClickListener(this);
		}
		ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null) {
			repeatModeButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean showTrackInfo = false;
		// Restores the dialog and spinner state. A saved pendingItem means a track-info fetch was
		// in flight, and that counts as showing track info for the load age below.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO, false);
			showingTrackInfo = showTrackInfo;
			lastFetchedUrl = savedInstanceState.getString(SAVED_STATE_STATION_DATA);
			pendingItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			if (pendingItem != null) showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLLY, 0);
			trackTitle = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
			if (trackTitle != null) {
				setTrackTitle(trackTitle);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, false);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION, false);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, false);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A recreated activity or a launch from a notification must not start playback on its own.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will arrive. A fresh start recomputes expandability, and an expand in progress shows the
		// spinner.
		if ((Audio622056_PlaylistManager.isLoadingOrExpanding(this))) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622056_track_types, R.array.Audio622056_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio622056_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622056_track_types, R.array.Audio622056_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved playlist up to 86400000 ms (one day) old is accepted. With the
				// track-info dialog showing, 0 is passed instead.
				long maxAge = 0;
				if (!showingTrackInfo && !showTrackInfo) {
					maxAge = 86400000L;
				}
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// A non-expandable list is built synchronously from the resource arrays, without
				// the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.templateName = "Audio622056/playlist_78";
				expander = expander.fromResources(this, R.array.Audio622056_track_files, R.array.Audio622056_track_titles, R.array.Audio622056_track_descriptions, R.array.Audio622056_track_types);
				expander.source = Playlist.Source.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load ad(s)
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// determine the current display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// A null display leaves displayRotation at -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// no swatch yet - take the colours from the toolbar theme
		applyToolbarColors(-1);
	}

	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// The scroll row is saved every time the screen leaves the foreground.
		super.onPause();
		saveScrollPosition();
		configRetained = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio622056_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(SAVED_STATE_STATION_DATA, lastFetchedUrl);
		savedInstanceState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(SAVED_STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVED_STATE_STATUS_TEXT, trackTitle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding it. Then the sync task
	 * is cancelled, the services unbound and all four receivers unregistered; onStart registers
	 * them again. Cached view references are dropped, so later lookups find fresh views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio622056_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from playback service
		if (serviceBound || serviceBinding) {
			// Unbinding also covers a bind that has not connected yet, which is why serviceBinding
			// is checked too.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					result = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					result = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					result = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String activityName = getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.stop:
				result = false;
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share:
				String shareContent = "";
				// With a prepared service the share text comes from its now-playing text plus the
				// uri for remote items. Otherwise it comes from the playlist's current item, and
				// as a last resort from the station name.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						shareContent = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareContent.length() > 0) shareContent += " ";
						shareContent += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareContent = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareContent.length() == 0) {
					shareContent = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
				startActivity(sendIntent);
				result = true;
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflate a menu to be displayed in the toolbar
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleOffItem = shuffleSubMenu.findItem(resId);
				if (shuffleOffItem != null) {
					shuffleOffItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(resId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound) {
			if (!serviceBinding) {
				// bind to service
				serviceBinding = true;
				// This bind uses a START action; a later play request goes through startService.
				Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622056.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// bind to the cache service
		if (!cacheBound) {
			// bindService's return value is kept, so a failed bind leaves cacheBound false and
			// onStop skips the unbind.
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
		// Runs last, so the UI reflects whatever service is already bound after the registrations
		// above.
		updatePlaybackUi();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// reload ad(s)
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Track whose info is being fetched; it is kept in the saved state so a restore can show the
	 * dialog again.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * Last live-stream uri whose fetch returned no info; isNewUrl compares against it so that
	 * stream is not fetched again. It is volatile because it is read and written from different
	 * callbacks.
	 */
	volatile String lastFetchedUrl;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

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
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				return super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each of the five sections, artist, album, year, stream status and description,
				// shows its heading, divider and text only when its value is non-empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null) {
							artist.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null) {
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (album != null) {
							album.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null) {
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (year != null) {
							year.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null) {
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null) {
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting defers the scroll until the dialog has laid out, so the
								// restored offset applies.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingItem != null) {
					if (pendingItem.trackType.isLiveStream()) {
						// A live stream is queried through ShoutcastInfoTask unless its uri equals
						// lastFetchedUrl, in which case empty info is shown straight away.
						if (isNewUrl(pendingItem.uri)) {
							final AudioItem itemToQuery = pendingItem;
							TrackInfoListener listener = new TrackInfoListener() {
								@Override
								public void onTrackInfoUpdated(StreamMetadata result) {
									showTrackInfo(itemToQuery, result);
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							currentTask = task;
							task.execute(pendingItem.uri);
						} else {
							showTrackInfo(pendingItem, StreamMetadata.empty());
						}
					} else {
						final AudioItem itemToQuery = pendingItem;
						TrackInfoListener audioListener = new TrackInfoListener() {
							@Override
							public void onTrackInfoUpdated(StreamMetadata result) {
								showTrackInfo(itemToQuery, result);
							}
						};
						// Assets are opened as file descriptors for AssetInfoTask; other tracks go
						// to StreamInfoTask by uri.
						if (itemToQuery.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(audioListener);
							currentTask = task;
							try {
								String fileName = itemToQuery.uri;
								String fileUrl = fileName;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder. For example,
								// "audio" and "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals(folder)) {
									// Asset paths are relative to the playlist folder; an empty or
									// null folder opens the bare file name.
									fileUrl = folder + "/" + fileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileUrl);
								task.execute(afd);
							} catch (IOException ex) {
								ex.printStackTrace();
								currentTask = null;
								if (pendingItem != null) pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(
											new Runnable() {
												public void run() {
													removeDialog(DIALOG_GETTING_TRACK_INFO);
													showTrackInfo(itemToQuery, StreamMetadata.empty());
												}
											}
									);
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(audioListener);
							currentTask = task;
							task.execute(pendingItem.uri);
						}
					}
				} else {
					// Without a pending item, for example after a restore that kept none, the
					// progress dialog is simply removed.
					if (uiHandler != null) {
						uiHandler.post(
								new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								}
						);
					}
				}
				break;
		}
	}

	/**
	 * A null uri never counts as new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastFetchedUrl);
	}

	/**
	 * Task callbacks call this. The task and pending item are cleared at once, and the dialog work
	 * is posted to uiHandler, which was created with the activity.
	 */
	final void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		currentTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String station = item.title;
					String shoutcast = "";
					// Empty info is recognised by identity with StreamMetadata.empty(). In that case
					// only the title and description are shown; a file's info gives its tags.
					boolean hasInfo = info != null && info != StreamMetadata.empty();
					if (hasInfo && item.trackType.isLiveStream()) {
						// A live stream with info gets its song title below a blank line, plus
						// five lines: the online or offline state, current and unique listeners,
						// peak, maximum and bitrate.
						String crlf = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							station += crlf + crlf + info.getSongTitle();
						}
						StringBuilder builder = new StringBuilder();
						String state = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						builder.append(state).append(crlf);
						builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(crlf);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(crlf);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(crlf);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcast = builder.toString();
					}
					trackInfoTitle = station;
					trackInfoArtist = hasInfo ? info.artist : "";
					trackInfoAlbum = hasInfo ? info.album : "";
					trackInfoYear = hasInfo ? info.year : "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that returned empty info is remembered, so the next request
					// for it skips the network fetch.
					if (!hasInfo && item.trackType.isLiveStream()) {
						lastFetchedUrl = item.uri;
					}
				}
			});
		}
	}

	// TrackInfoTask support
	private final Handler uiHandler = new Handler();

	// audio helpers

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate.
	 */
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_STATION_DATA = "LastBad7Html";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
	private static final String SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * The first two keys go to the named mode preferences, and the last three go to the
	 * per-activity preferences used for the scroll position.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_CURRENT_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK_NUMBER = "currentTrack";

	/**
	 * The spinner is shown through the refresh item's action view. Before the menu exists, the
	 * request is remembered in startProgressWhenReady.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		// Clearing the flag first stops a deferred request from starting the spinner after it was
		// meant to end.
		startProgressWhenReady = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
	}


	/**
	 * A sampled colour of -1 means none was found, so the bottom bar keeps its background. The
	 * tints are recomputed in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int sampledColor, int swatchTitleTextColor) {
		if (sampledColor != -1) {
			// set the bottom bar colour to the sampled colour
			toolbarColor = sampledColor;
			LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (bottomLayout != null) {
				bottomLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchTitleTextColor);
	}

	private int toolbarColor;

	/**
	 * With -1 the active colour comes from the toolbar theme's control colour; otherwise it is the
	 * swatch title colour. The inactive colour is derived from the active one through the theme,
	 * and it stays equal to the active one when there is no toolbar theme.
	 */
	private void applyToolbarColors(int swatchTitleTextColor) {
		if (swatchTitleTextColor == -1) {
			int themeResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeResId));
			}
		} else {
			activeColor = swatchTitleTextColor;
		}
		inactiveColor = activeColor;
		int themeResId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeResId), activeColor);
		}

		// keep the play control bar colour and control tints in sync with the top bar changes
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		// Both indicators get the inactive tint here; the indicator update methods give the active
		// tint back for the modes that are on.
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView durationText = (TextView) findViewById(R.id.time_total);
		if (durationText != null) {
			durationText.setTextColor(activeColor);
		}
	}
}
