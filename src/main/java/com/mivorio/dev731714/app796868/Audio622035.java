/*
 * Runs a music player screen that lists a playlist in a RecyclerView and steers a bound
 * AudioService with start intents, while a bound AudioCacheService tracks each track's download
 * and playback state. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Audio622035_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into seek
 * bar, time, title and play/pause updates, but it acts only while the service holds a playlist
 * with the same id as this screen's. Shuffle and repeat modes live in shared preferences and are
 * pushed into both this screen's playlist and the service's. Service bindings and receivers are
 * set up in onStart and released in onStop, so most methods check the service fields for null
 * before use.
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
import android.graphics.Color;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio622035 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether the
	 * "material" parent can be reached from this activity.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

	/**
	 * Lowercases the fixed type "Audio" and appends "_event", so the result is "audio_event"; its
	 * callers discard the value.
	 */
	private static String getEventName() {
		final String activityTypeLower = "Audio".toLowerCase();
		final String eventName = activityTypeLower + "_event";

		return eventName;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622035_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	/**
	 * Dialog ids for the managed dialogs: showDialog passes them to onCreateDialog once and to
	 * onPrepareDialog before every showing, until removeDialog drops the cached dialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int WAITING_FOR_TRACK_INFO_DIALOG = 3;

	private LocalBroadcastManager localBroadcastManager;
	private PlaylistLoadTask cacheHandle;
	private int toolbarColor;
	private boolean retainingInstance;		//	True if we are going to retain our config

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;		//	Receiver interested in changes to state of the service
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once
	 * onServiceConnected runs; onStop unbinds if either is set, so a bind that has not connected
	 * yet is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private Playlist playlist;
	private boolean cacheBound;
	private String statusText;
	private CacheSyncTask cacheTask;
	private boolean needRefreshAction;		//	True if we need to show the refresh action
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * True while the track info dialog is meant to be visible; it is saved in the instance state,
	 * and onCreate uses it to load the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched; non-null means the waiting dialog is up, and it is
	 * saved as a parcelable so a recreated activity knows a fetch was interrupted.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	private View trackInfoView;
	/**
	 * Url of the last live stream whose metadata came back empty; volatile because it is read and
	 * written from task callbacks, and hasNewHtml uses it to skip asking the same stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	private boolean playlistExpandable;		//	If the playlist may be expanded
	private boolean startPlayback;			//	Start playback after playlist has loaded 
	private MenuItem refreshItem;
	private boolean progressWhenReady;		//	Set if we want to show dummy progress ring
	private Toast toast = null;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Both colors start at the same translucent white and are replaced by applyThemeColor, which
	 * onCreate calls with Color.WHITE and onToolbarSwatchReady calls with the toolbar's color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Overwritten in onStart from PodcastPreferences on each start.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is read
	 * only on a fresh create and reset to -1 by whichever of refreshPlaylistView or
	 * onServiceConnected first sees both a playlist and a service.
	 */
	private int autoPlayTrack = -1;


	/**
	 * Visibility the next blink tick will apply to currentTimeView; each tick applies it and then
	 * flips it.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Each tick toggles currentTimeView between visible and invisible; the blinker is started when
	 * the service reports Paused for this playlist and stopped by stopTitleBlink.
	 */
	private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}

		}
	});

	/**
	 * After stopping the blinker the view is forced visible, because a stop during an invisible
	 * phase would otherwise leave the time hidden; nothing happens while currentTimeView has not
	 * been looked up.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null) {
			if (currentTimeView != null) {
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Created with the activity on its own thread, so runnables posted to it by showTrackInfo and
	 * the track info tasks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reschedules itself through seekBar.postDelayed once a second while the service reports
	 * playing, and simply stops posting once it is not; refreshPlaybackUi starts the chain.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			// Position is in milliseconds and matches the seek bar's range, which
			// refreshPlaybackUi sets to the service's duration.
			final int msPosition = audioService.getCurrentPosition();
			// A position of -1 means the service has none; ProgressBar clamps the -1 to its
			// minimum, and the label shows "0:00" instead of a formatted time.
			if (msPosition != -1) {
				seekBar.setProgress(msPosition);
				setCurrentTime(TimeFormatter.format(msPosition));
			} else {
				seekBar.setProgress(msPosition);
				setCurrentTime("0:00");
			}

			//	Keep going as long as we are playing.
			if (audioService.isPlaying()) {
				// No reschedule once playback pauses or stops, so the chain ends by itself and
				// needs no explicit cancel.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

	};

	/**
	 * Passed to StationNames.getName as the fallback name when share text would otherwise be
	 * empty.
	 */
	int defaultTitleRes = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the fixed key "material".
		return navigationChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * OK and Cancel both report to buttonClickListener, told apart by the which argument;
	 * dismissing by back or outside tap reaches cancelListener instead.
	 */
	private void showConfirmDialog(String confirmQuestion, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		//	We need to use a support dialogs here, because we are using Theme.AppCompat
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

		dialogBuilder.setMessage(confirmQuestion).
				setPositiveButton(android.R.string.ok, buttonClickListener).
				setNegativeButton(android.R.string.cancel, buttonClickListener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	/**
	 * Checked before asking SetRingtoneService to copy a track, since the copy needs mounted
	 * external storage.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * From Marshmallow on, changing system ringtones needs the user-granted write settings
	 * permission, checked with Settings.System.canWrite; earlier versions grant it at install
	 * time.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;	//	No settings before Marshmallow
	}

	/**
	 * Request code for the system write settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;	//	Our request to write settings
	private int pendingRequestCode = -1;						//	Request code for a pending operation, or -1
	private int pendingTrackIndex = -1;					//	Track for a pending operation, or -1

	/**
	 * These codes serve both as permission request codes and as selectors for the ringtone type: 1
	 * ringtone, 2 notification sound, 3 alarm sound.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	private static final int PERMISSION_REQUEST_RINGTONE = 1;

	/**
	 * Records the pending request before anything else, because the permission answer arrives
	 * later in onRequestPermissionsResult and needs to know which track and type to set.
	 */
	private void setAudioWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// With storage permission already granted the ringtone is set at once and the pending
		// fields are cleared; otherwise the request is deferred to the permission dialog.
		final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, the app's own confirm dialog comes first
			// and the system request runs only after the user presses OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the pending code stored above, so the result callback maps
								// it back to the same ringtone type.
								ActivityCompat.requestPermissions(Audio622035.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining the rationale abandons the request, so the pending
								// fields go back to -1.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Without a rationale the system dialog is shown directly and its answer lands in
				// onRequestPermissionsResult under this same request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// For example a request code of 2 (PERMISSION_REQUEST_NOTIFICATION_SOUND) sets the
			// track at trackIndex as the notification sound; any other code starts nothing.
			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_ALARM_SOUND:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared here because the request has been served, and onActivityResult treats -1 as
			// nothing pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Used when write settings is denied: after a confirm dialog it opens the system screen for
	 * this package, and onActivityResult retries the stored request through
	 * setAudioWithPermission, which may still ask for storage permission.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// ACTION_MANAGE_WRITE_SETTINGS opens the per-app toggle, and the package:
						// data scopes it to this app.
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				// Only the first result is checked because each request asks for the single
				// WRITE_EXTERNAL_STORAGE permission.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// A retry needs both a request code and a track; if the user still has not granted
				// write settings the pending request is dropped.
				if (canWriteSettings()) {
					//	Try our pending request again (if any)
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					//	We are still denied
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		// Every request code, this one included, is passed on to super afterwards.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks in order: storage mounted, a playlist present, a valid index, not a live stream, and
	 * telephony for the ringtone type; each failure shows a toast and returns without starting the
	 * service.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range index leaves audioItem null, which is reported as an unreadable
		// selection rather than thrown.
		AudioItem audioItem = null;
		if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}

		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// A live stream has no finite file to copy, so it cannot become a ringtone, notification
		// or alarm sound.
		if (audioItem.trackType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs a phone radio; notification and alarm sounds are still
		// allowed on devices without one.
		if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The service gets the item, the playlist's folder and the type; its outcome arrives as a
		// RINGTONE_SET or ERROR broadcast registered in onStart.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps the three RingtoneManager types to user-facing names for toast messages.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			default:
				// Callers pass only TYPE_ALARM, TYPE_RINGTONE or TYPE_NOTIFICATION, so any other
				// value is a programming error and throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameRes);
	}

	/**
	 * Event that is fired when a ringtone has been set with the RingtoneManager
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Reuses one Toast, so repeated calls such as quick shuffle or repeat toggles update the same
	 * toast's text; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// Created lazily with empty text on first use and kept for the life of the activity.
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
	 * Color.WHITE acts as a sentinel for no specific color; the active color then comes from the
	 * toolbar theme's control color, and any other value is used as given.
	 */
	private void applyThemeColor(int toolbarThemeColor) {
		// If the toolbar theme attribute does not resolve (id 0), activeColor keeps its previous
		// value.
		if (toolbarThemeColor == Color.WHITE) {
			int themeID = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeID != 0) {
				activeColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeID));
			}
		} else {
			activeColor = toolbarThemeColor;
		}

		// The inactive color starts equal to the active one and is dimmed by ColorInfo only when
		// the toolbar theme resolves.
		inactiveColor = activeColor;
		// The theme id is looked up again because the first lookup happens only in the WHITE
		// branch.
		int themeID = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeID != 0) {
			inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeID), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start in the inactive color; updateShuffleIcon and updateRepeatIcon later
		// recolor them by mode using these two fields, so this method must run before those for
		// the right colors.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys written by
	 * setRepeatMode and setShuffleMode.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Saved preference first, then the playlist's mode, then the service's, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// loadSavedRepeatMode returns null only when there are no preferences; a missing key
		// already yields OFF there, so the later fallbacks are reached only in that case.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// RepeatMode constant.
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			return null;
		}
	}


	/**
	 * Same lookup order as getRepeatMode with SEQUENTIAL as the last fallback; a missing
	 * preference key yields SEQUENTIAL, not the playlist's mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null) {
			// The key is "PLAYLIST_MODE", which setShuffleMode writes; valueOf throws if the
			// stored name is not a ShuffleMode constant.
			return Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			return null;
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
	 * persists the mode and shows the toast, in that order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
		// Turning shuffle on reshuffles the playlist at once; switching back to SEQUENTIAL only
		// sets the field here.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		// The service may hold a different playlist; it gets the same mode regardless.
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// When both references are the same instance, the playlist was already shuffled
				// above and a second shuffle would reorder it again.
				boolean needShuffle = true;

				if (playlist != null) {
					if (audioPlaylist.isSameInstance(playlist)) {
						needShuffle = false;
					}
				}

				if (needShuffle) {
					audioPlaylist.shuffle();
				}
			}
		}

		// The icon reflects the new mode even when neither playlist exists.
		updateShuffleIcon(newMode);

		//	Save the playlist mode as a preference
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit() writes synchronously, so getShuffleMode sees the new value right away.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Unlike setShuffleMode this goes through the service's setter, which keeps the service's own
	 * repeat handling in step.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		//	Save the repeat mode as a preference
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name so loadSavedRepeatMode can read it back with valueOf.
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode newMode) {
		final ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			// Throws NullPointerException if newMode is null, since switch on an enum dereferences
			// it.
			switch (newMode) {
				case OFF:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator_repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ColorInfo.getAttrColor(Audio622035.this, R.attr.colorPrimary);
					indicator_repeat.setColorFilter(color);
					indicator_repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator_repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset to the shuffle icon in the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
		final ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null) {
			switch (newMode) {
				case SEQUENTIAL:
					indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only recolors the indicator and keeps whatever drawable it already
				// shows.
				case SHUFFLE:
					indicator_shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator_shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * An async task to synchronize the current state of cached URIs with the current playlist
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
		 * service fields from the worker thread.
		 */
		Audio622035 activity;

		@Override
		protected void onPostExecute(Object haveChanged) {
			// A cancelled task goes to onCancelled, so this guard covers a cancel that arrives
			// after the worker has finished.
			if (isCancelled()) {
				return;
			}

			// The Object is the Boolean returned by doInBackground.
			if ((Boolean) haveChanged) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
			boolean haveChanged = false;

			// Fields are copied once so the loop sees one playlist and one service even if the
			// activity swaps them meanwhile.
			final Playlist list = activity.playlist;
			final AudioService service = activity.audioService;
			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// result is false.
			if ((list == null) || (activity.cacheService == null)) {
				if (list != null) {
					final AudioCacheService cache = activity.cacheService;
				}

				return haveChanged;
			}

			// Both settings are read once per run; with keep-cached off no file counts as
			// downloaded.
			final boolean isKeepCached = CacheSettings.isCacheEnabled();

			final boolean useAutoDownload = CacheSettings.isDownloaderEnabled();

			// The branch below decides between full reconciliation and file checks only.
			final boolean hasAudioService = (service != null);

			if (hasAudioService) {
				// Compared by id, so a reloaded copy of the same playlist still counts as the
				// service's.
				final boolean playlistsMatch = list.hasSameId(service.getPlaylist());
				// With another playlist in the service AudioItem.empty() stands in as the current
				// item, and no row below matches as playing.
				final AudioItem currentItem = (playlistsMatch) ? service.getCurrentItem() : AudioItem.empty();

				// size() is read once at the start of the loop.
				for (int i = 0, size = list.size(); i < size; ++i) {
					if (isCancelled()) {
						break;
					}

					final AudioItem audioItem = list.getItem(i);
					if (audioItem == null) {
						continue;
					}

					final String url = audioItem.uri;

					// Decides below whether a PLAYING or STREAMING record may stay.
					final boolean isPlayingItem = audioItem.isSameTrack(currentItem);
					boolean needUpdate = false;

					// Tracks with no cache record skip the file checks but can still get a
					// playback state below.
					if (activity.cacheService.containsItem(url)) {
						final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

						// A record flagged downloaded stays so only if keep-cached is on, its file
						// name is non-empty and that file exists in the cache directory; for
						// example an empty fileName makes the record incomplete again.
						if (cacheItem.downloaded) {
							//	Make sure there is really a completed file
							boolean isDownloaded = false;
							if (isKeepCached) {
								isDownloaded = ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists());
							}
							if (!isDownloaded) {
								activity.cacheService.setCompleted(url, false);
								needUpdate = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean isDownloaded = false;
							if (isKeepCached) {
								isDownloaded = ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists());
							}
							if (isDownloaded) {
								activity.cacheService.setCompleted(url, true);
							} else {
								activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
							needUpdate = true;
						}

						// Reads the state after the adjustments above.
						CacheItem.CacheState status = cacheItem.state;
						//	Any QUEUED items should be started
						if (useAutoDownload && (status == CacheItem.CacheState.QUEUED)) {
							// Queued downloads are restarted only with the downloader on, for
							// cacheable tracks that are not live streams.
							if (audioItem.isCacheable()) {
								if (!audioItem.trackType.isLiveStream()) {
									activity.cacheService.queueDownload(audioItem.uri);
								}
							}
						} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!playlistsMatch || !isPlayingItem)) {
							activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
							needUpdate = true;
						}
					}

					// The service's current track then takes its state from the player: STREAMING
					// or PLAYING while it plays, PAUSED while paused, and no change while stopped.
					if (playlistsMatch && isPlayingItem) {
						// isStreaming picks between the two playing states.
						if (service.isPlaying()) {
							//	Is the player playing the same item we are?
							if (service.isStreaming()) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								needUpdate = true;
							} else {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								needUpdate = true;
							}
						} else if (service.isPaused()) {
							activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							needUpdate = true;
						}
					}
					// One changed row is enough for onPostExecute to redraw the whole list.
					haveChanged |= needUpdate;
				}
			} else {
				// Without a service only the downloaded flags are checked against disk; playback
				// states are left as they are.
				for (int i = 0, size = list.size(); i < size; ++i) {
					if (isCancelled()) {
						break;
					}

					final AudioItem audioItem = list.getItem(i);
					if (audioItem == null) {
						continue;
					}

					final String url = audioItem.uri;

					// Tracks that have no cache record are skipped in this branch.
					if (activity.cacheService.containsItem(url)) {
						final CacheItem cacheItem = activity.cacheService.getCacheItem(url);

						boolean needUpdate = false;
						if (cacheItem.downloaded) {
							//	Make sure there is really a completed file
							boolean isDownloaded = false;
							if (isKeepCached) {
								isDownloaded = ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists());
							}
							if (!isDownloaded) {
								activity.cacheService.setCompleted(url, false);
								needUpdate = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean isDownloaded = false;
							if (isKeepCached) {
								isDownloaded = ((activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists());
							}
							if (isDownloaded) {
								activity.cacheService.setCompleted(url, true);
								needUpdate = true;
							} else {
								activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								needUpdate = true;
							}
						}
						haveChanged |= needUpdate;
					}
				}
			}

			// Boxed explicitly because the task is raw-typed and onPostExecute casts the Object
			// back to Boolean.
			return Boolean.valueOf(haveChanged);
		}
	}

	/**
	 * Looks the view up on first use and keeps it; does nothing if the layout has no such view.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Stores the text even when no view is found, so it is still saved in onSaveInstanceState and
	 * compared against R.string.no_track by the receiver and refreshPlaybackUi.
	 */
	private void setTrackTitle(String status) {
		// statusText is what the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare to decide
		// whether to blank the title.
		statusText = status;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	private void setTotalTime(String titleText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(titleText);
		}
	}

	private TextView titleView;
	/**
	 * Example: title "Song", artist "Band" and url "u" give "Song (Band) u", which is then wrapped
	 * in R.string.listening_to. Album, artist and year are joined by ", " in that order inside the
	 * brackets. Without a title only the url is used, and with neither the result is "".
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		// Starts empty, and stays empty for a null item or one with neither title nor url.
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;

				final boolean haveAlbum = (album != null) && (album.length() > 0);
				final boolean haveArtist = (artist != null) && (artist.length() > 0);
				final boolean haveYear = (year != null) && (year.length() > 0);

				if (haveAlbum || haveArtist || haveYear) {
					String tmp = title + " (";
					if (haveAlbum) {
						tmp += album;
						if (haveArtist) {
							tmp += ", " + artist;
						}
						if (haveYear) {
							tmp += ", " + year;
						}
					} else if (haveArtist) {
						tmp += artist;
						if (haveYear) {
							tmp += ", " + year;
						}
					} else if (haveYear) {
						tmp += year;
					}
					tmp += ")";
					title = tmp;
				}

				nowPlaying = title;

				// The url is added only for remote items, so a local track with the same fields
				// gives just "Song (Band)" before wrapping.
				if (audioItem.isRemote()) {
					final String url = audioItem.uri;
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += url;
				}
			} else {
				final String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		// An empty result is returned as-is rather than wrapped, so callers can swap in the
		// station name.
		nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

		return nowPlaying;
	}

	/**
	 * Registered in onStart for the cache STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
	 * broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			//	A loaded cache file's records are checked against the files on disk; any other
			//	change redraws the rows' cache state.
			if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				// LOADED means a cache file finished loading, so records need checking against
				// disk, not just a redraw.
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
		// Cancelling with interruption stops the old task at its next isCancelled check, and
		// AsyncTask then calls onCancelled instead of onPostExecute, so the stale result never
		// redraws the list.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// A fresh task each time, because an AsyncTask can be executed once only.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		// execute() uses AsyncTask's default serial executor, so the new task can wait for the
		// cancelled one to leave doInBackground.
		cacheTask.execute();
	}

	/**
	 * Event that is fired when a change occurs with the AudioService -- state of playback, for instance
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Registered in onStart for state, position, now-playing text, track and error broadcasts
		 * from the audio service.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Drops every broadcast while the service holds no playlist or one with another id, so
			// another screen's playback never changes this screen.
			boolean mine = isPlaylistPlaying();
			if (!mine) {
				//	Service is not playing our playlist, so ignore it
				return;
			}

			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				// The extra must name a PlaybackState constant; a null or unknown value makes
				// valueOf throw.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing a new track: take the service's now-playing text, show the pause
					// button, stop any blink and reset the time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);

						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// seekBar is null after onStop, so it is looked up again before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopTitleBlink();
						// The title is blanked unless it already shows no_track or was never set.
						if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
							//	Don't change
						} else {
							setTrackTitle("");
						}
						break;

					// refreshPlaybackUi sets the duration and restarts the once-per-second
					// progress chain for the new playback.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;

					// Pause keeps the position on screen and blinks the current time instead of
					// resetting it.
					case Paused:
						updatePlayButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
				}

				// Every state change redraws the rows so each row's playing indicator follows;
				// recyclerView is assumed set by onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					// The seek position is in milliseconds, the same unit as the seek bar's range.
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text means nothing is playing, shown as the no_track string.
				if ((status == null) || (status.length() == 0)) {
					status = getString(R.string.no_track);
				} else {
					// While stopped, new text blanks the title unless it currently shows no_track
					// or nothing, matching the Stopped branch.
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
							//	Don't change
						} else {
							status = "";
						}
					}
				}

				setTrackTitle(status);

			} else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				// A null message leaves the title as it was.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	/**
	 * Handles the playlist manager's load, not-loaded, expand and error broadcasts; PLAYLIST_SAVED
	 * is registered but has no branch here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when a service exists and either
				// holds no playlist or one with the same id as the current one, so a service
				// playing another playlist is left alone.
				boolean mine = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().hasSameId(playlist))));

				//	Maintain shuffle and repeat mode
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read before the new playlist is taken, so the user's saved
				// preference is carried onto the loaded playlist instead of whatever was stored
				// with it.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager holds the loaded playlist in a static slot; null means nothing
				// usable was loaded and the screen keeps its current list.
				final Playlist retrievedPlaylist = Audio622035_PlaylistManager.getCurrentPlaylist();
				if (retrievedPlaylist != null) {
					playlist = retrievedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// playlist is assigned before this call because syncServicePlaylist compares
					// the service's list against this.playlist.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back at once; the expand path skips this because
					// its intent already asked the manager to save after expanding.
					savePlaylist();

					// Hands the service the new object even when syncServicePlaylist already did,
					// so both hold the same instance.
					if (mine) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// The title blinker is started after the UI refresh, since refreshPlaybackUi
					// stops any blink when it resets.
					refreshPlaybackUi();

					if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist could not be loaded, for example because it is older than the
				// maximum age, so it is rebuilt from resources by the manager.
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same ownership test as the loaded branch, computed before the playlist is
				// swapped.
				boolean mine = !((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().hasSameId(playlist))));

				//	Maintain shuffle and repeat mode
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// Mode is preserved the same way as on load.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist retrievedPlaylist = Audio622035_PlaylistManager.getCurrentPlaylist();
				if (retrievedPlaylist != null) {
					playlist = retrievedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (mine) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// The refresh spinner stops whether or not a playlist was retrieved.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Keeps the service's position when the new playlist is the same list under an updated copy,
	 * then hands the new list to the service; does nothing without a service or a new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist audioPl = audioService.getPlaylist();
			if (audioPl != null) {
				Playlist.verify();

				// If the service's list already equals this screen's, no index work is needed and
				// only the player state is copied over.
				if (!audioPl.isEqualTo(playlist)) {
					//	The service keeps its own playlist unless the new one matches it
					if (!audioPl.hasSameId(newPlaylist)) {
						return;
					}

					//	Try to select the same item in the new playlist
					int audioIndex = audioPl.getCurrentIndex();
					boolean isMatch = false;
					if (audioIndex != -1) {
						final AudioItem oldAudioItem = audioPl.getItem(audioIndex);
						final AudioItem newAudioItem = audioService.getCurrentItem();
						isMatch = AudioItem.areSame(oldAudioItem, newAudioItem);
					}
					// If the item at the service's index is not its current item, the current item
					// is searched in the new list by item and then by uri; for example index -1
					// and the item found at 5 by uri make 5 the new current index.
					if (!isMatch) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							int foundIndex = newPlaylist.indexOf(audioItem);
							if (foundIndex == -1) {
								foundIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
							audioIndex = foundIndex;
						} else {
							audioIndex = -1;
						}
					}
					// A search that found nothing leaves -1, which fails isValidIndex, so the new
					// list keeps its own current index.
					if (newPlaylist.isValidIndex(audioIndex)) {
						newPlaylist.setCurrentIndex(audioIndex);
					}
				}
				// The new list records the service's playback state so later saves and row drawing
				// see it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void refreshPlaybackUi() {
		// Looked up on every call because onStop drops the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// When the service is absent or playing another playlist, every control is reset and
			// the title shows no_track.
			if ((audioService == null) || (!isPlaylistPlaying())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;

			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// A null titleView means the view has not been looked up yet, or playTrack or
					// onStop reset it, so the service's text is shown unconditionally; otherwise
					// only a blank or no_track title is replaced.
					if (titleView == null) {
						String status = audioService.getNowPlayingText();
						setTrackTitle(status);
					} else {
						if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
							String status = audioService.getNowPlayingText();
							setTrackTitle(status);
						}
					}

					final int msPosition = audioService.getCurrentPosition();
					String currentTime = "0:00";
					// -1 means no position, shown as 0 and "0:00".
					if (msPosition != -1) {
						seekBar.setProgress(msPosition);
						currentTime = TimeFormatter.format(msPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);

					final int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTime(totalTime);

					if (audioService.isPlaying()) {
						// Starts the once-per-second progressUpdater chain only while playing; a
						// paused track keeps a fixed position.
						seekBar.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is attached on each refresh and replaces any earlier one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Progress changes made in code, such as the updater's, are ignored so
						// they do not seek back into the player.
						if (!fromUser) {
							return;
						}
						if (audioService == null) {
							return;
						}

						// Dragging moves the label even when this playlist is not the service's,
						// but seeks the player only when it is.
						if (isPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

				});
			}
			// Reached only on the enabled branch, where audioService was checked non-null.
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Compares playlist ids only, so this is true whether the service is playing, paused or
	 * stopped on this screen's playlist.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService == null) {
			return false;
		}

		boolean sameList = false;
		if (playlist != null) {
			sameList = playlist.hasSameId(audioService.getPlaylist());
		}

		return sameList;
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			// The service is taken from the binder's serviceReference, so every method here
			// assumes the bind came from this app's own service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			//	If we are currently playing the same thing as the service, then start our title blinker
			if (audioService != null) {
				if ((isPlaylistPlaying()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			// The rest needs both a playlist and a service; a playlist not yet loaded leaves this
			// to refreshPlaylistView.
			if ((playlist != null) && (audioService != null)) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// An idle service with no or an empty playlist gets this screen's list, with
				// auto-resume turned off.
				if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				} else {
					// If the service already plays this list, the screen adopts the service's
					// instance so the current index and shuffle order stay shared.
					if (playlist.hasSameId(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// Auto play is allowed when the service is stopped, or paused on a different
				// playlist; a pause on this same playlist is left as is.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				// An explicit track from the intent wins over the default start at track 0; both
				// flags are cleared here so auto play happens at most once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlayback = false;
				} else if (startPlayback) {
					if (canAutoPlay) {
						playTrack(0);
					}
					startPlayback = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName classname, IBinder service) {
			// The cache service is reached through the same binder type as the audio service.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// selectFile is called before loadAndMerge, which merges this screen's own cache file
			// into the selected store.
			cacheService.selectFile("audio_cache.dat");

			cacheService.loadAndMerge("Audio622035_cache.dat");

			//	the rows show the tracks' cache state
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
			}
			// The sync runs right away so rows show cache state without waiting for the LOADED
			// broadcast.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			cacheService = null;

			cacheHandle = null;
		}
	};


	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE means no
	 * phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Exactly one of play and pause is made visible: pause only when playing and the service's
		// playlist is this screen's.
		if ((isPlaying) && isPlaylistPlaying()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The current index is set before the adapter lookup, so the list's current index
			// moves even when the adapter has no item at that position.
			playlist.setCurrentIndex(index);
		}

		// With no adapter or no item at that position the method returns before anything is sent
		// to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item == null) {
			return;
		}

		// Without a connected service nothing is started; the index change above still stands.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio622035.this, audioService.getClass());

			// The service receives the index as an extra and plays that entry of the playlist set
			// just before.
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
			startService(intent);

			//	Since the service is (or is about to be) playing this playlist, we'll refresh the UI
			titleView = null;
			// When not bound, the play intent is also used to bind, and onServiceConnected
			// refreshes the UI; when bound the refresh happens now with titleView cleared so the
			// title is rewritten.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		// Dispatches on the clicked view's id; ids with no case do nothing.
		switch (view.getId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio622035.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.prev: {
				// When the service plays this list it handles previous; otherwise only the local
				// index moves and the rows redraw, leaving the service untouched.
				if (isPlaylistPlaying()) {
					//	If we are playing this playlist, then tell the service to do the work
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, Audio622035.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					//	If someone is viewing the playlist but it is not currently playing, then just change the
					//	current playlist index without affecting the state of the service
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					//	No playlist = can't do previous
					Toast.makeText(Audio622035.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			}

			case R.id.play: {
				if (audioService != null) {
					// Play hands this screen's playlist to the service even if it was playing
					// another list, replacing it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio622035.this, audioService.getClass());

					// The track index falls back to 0 without a playlist, and otherwise comes from
					// the list's current index, which prev and next may have moved.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio622035.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.next: {
				if (isPlaylistPlaying()) {
					//	If we are playing this playlist, then tell the service to do the work
					Intent intent = new Intent(audioService.getNextAction(),
							null, Audio622035.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					//	If someone is viewing the playlist but it is not currently playing, then just change the
					//	current playlist index without affecting the state of the service
					playlist.next(Playlist.AdvanceTrigger.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					//	No playlist = can't do next
					Toast.makeText(Audio622035.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.indicator_shuffle: {
				// Two states only: SEQUENTIAL becomes SHUFFLE and anything else becomes
				// SEQUENTIAL.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist.ShuffleMode newMode;
				final String toastString;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					toastString = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastString = getString(R.string.audio_shuffle_is_off);
				}

				setShuffleMode(newMode, toastString);
				break;
			}

			case R.id.indicator_repeat: {
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
				}

				break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622035_activity_title);

		boolean openTrackInfo = false;

		// The controls sit in a ViewStub and must be inflated before the play and pause buttons
		// can be found; with NO_ID the inflated root keeps the id from its own layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();

			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Hook up click handlers
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recyclerView is assumed present; later code calls getAdapter on it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restores track info and title state saved by onSaveInstanceState, using the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means a track info fetch was under way when the activity was
			// destroyed.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				openTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// Auto play is read only on a fresh create, so recreating the activity after a
			// rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Examples: fresh launch gives true, fresh launch from the notification gives false, and
		// any recreation gives false.
		startPlayback = (savedInstanceState == null);
		if (startPlayback) {
			startPlayback = !fromNotification;
		}

		// If the manager is already loading, for instance from before a rotation, no second load
		// starts; its broadcast will deliver the playlist.
		if (!Audio622035_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622035_track_types, R.array.Audio622035_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Zero when track info is involved, otherwise one day (86,400,000 ms), passed to
				// the manager as the maximum age of the saved playlist file.
				long maxAge = (showingTrackInfo || openTrackInfo) ? 0 : (1 * DateUtils.DAY_IN_MILLIS);

				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from four resource arrays with
				// the current modes, so no manager round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.templateName = "Audio622035/playlist_68";
				Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio622035_track_files, R.array.Audio622035_track_titles,
						R.array.Audio622035_track_descriptions, R.array.Audio622035_track_types);
				filledExpander.source = Playlist.Source.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.activityClassName = getClass().getName();
				playlist = filledExpander.build();

				refreshPlaylistView();
			}
		} else {
			// A recreated activity already restored these flags from the saved bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio622035.this, R.array.Audio622035_track_types, R.array.Audio622035_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner again for an expansion still running in the manager.
			if (Audio622035_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//	Attach to our content ad (if we have one)
		LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
		// A null layout is passed through when the layout has no ad slot.
		AdManager.setupAds(this, adContent);

		//	Remember the display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		//	Start with the default theme colors
		applyThemeColor(Color.WHITE);
	}

	@Override
	protected void onToolbarSwatchReady(int colorFromUri, int toolbarThemeColor) {
		// Color.WHITE means no color was taken from the image, so the controls keep their
		// background; the theme color is applied either way.
		if (colorFromUri != Color.WHITE) {
			toolbarColor = colorFromUri;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(toolbarThemeColor);
	}

	private void expandPlaylist() {
		// Sent to the manager explicitly by class, so only that service handles it.
		Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio622035_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.templateName = "Audio622035/playlist_68";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		// A playlist built from the template with the current modes is stored in the manager
		// before the service starts, so the expansion starts from these settings.
		Audio622035_PlaylistManager.setCurrentPlaylist(expander.build());

		// The manager receives resource ids rather than arrays and reads the tracks itself.
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622035_track_files);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622035_track_titles);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622035_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622035_track_types);
		final String filename = "Audio622035_playlist.json";

		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);

		// The manager saves the expanded list itself, which is why the EXPANDED branch of the
		// receiver does not call savePlaylist.
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The result arrives later as PLAYLIST_EXPANDED or ERROR; the spinner runs until then.
		startService(expandIntent);

		startRefreshAnimation();
	}

	private void savePlaylist() {
		// The filename must match the one loadPlaylist asks for, or the saved list would never be
		// reloaded.
		Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.action.SAVE", null,
				this, Audio622035_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622035_playlist.json");

		// The list to save goes through the manager's static slot, so it must be set before the
		// service starts.
		Audio622035_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		PlaylistAdapter playlistAdapter = null;

		// The adapter is created once and afterwards only receives the new playlist, which keeps
		// scroll and view state.
		if (recyclerView.getAdapter() == null) {
			playlistAdapter = new PlaylistAdapter(this, this, Audio622035.this,
					playlist, R.layout.audio_list_row_audio622035);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
		// A new sync task cancels any running one, so the rows show the new list's cache state.
		startCacheSync();

		// The scroll position saved in onPause is reapplied after each playlist change.
		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				// Same auto play rules as onServiceConnected; whichever of the two first has both
				// playlist and service consumes the flags.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.hasSameId(audioService.getPlaylist());
					// && binds tighter than ||, so this reads: stopped, or paused on a different
					// playlist.
					if (audioService.isStopped() || audioService.isPaused() && (!sameList)) {
						//	Start the audio service playing this playlist
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlayback = false;
				} else if (startPlayback) {
					boolean sameList = playlist.hasSameId(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && (!sameList)) {
						//	Start the audio service playing this playlist
						playTrack(0);
					}
					startPlayback = false;
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reread on every start so a changed preference takes effect.
		playerType = PodcastPreferences.getPlaybackMode(this);

		//	Ensure that our audio service is running, and get a binding to it
		if (!serviceBound && !serviceBinding) {
			// Marked before bindService so a second onStart before connection does not bind twice.
			serviceBinding = true;

			// bindService does not deliver this action to onStartCommand; the service sees this
			// intent only in onBind.
			Intent startIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null,
					Audio622035.this, AudioService.class);

			startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		//	Listen for audio service events
		if (audioServiceReceiver == null) {
			// Receivers are registered only when null, and onStop nulls them after unregistering,
			// so each start registers once.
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

		//	Listen for ringtone setting events
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// The playlist broadcasts carry this screen's prefix, so another screen's manager
		// broadcasts do not reach this receiver.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		//	Bind to the cache service
		if (!cacheBound) {
			// cacheBound holds bindService's return value, so if the service cannot be bound
			// onStop does not try to unbind it.
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
					Audio622035.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		//	Listen for cache service events
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// audioService keeps its value from an earlier connection until onDestroy, so this can
		// show that state before the new binding connects.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on every stop unless the manager is already writing one.
		if (playlistExpandable) {
			if (!Audio622035_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		//	Stop synchronizing playlist and cache
		if (cacheTask != null) {
			// The sync task reads the services being unbound below, so it is cancelled first.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Stop listening for audio service events
		if (serviceBound || serviceBinding) {
			// Unbinding resets both flags so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Only unbinds when bindService reported success in onStart.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		stopTitleBlink();
		// Dropped so the next start looks up fresh views.
		titleView = null;
		seekBar = null;


		// The menu item's action view is collapsed and the pending spinner flag cleared, so a
		// restart does not show a stale spinner.
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists can have changed in the manager while the activity was stopped.
		if (playlistExpandable) {
			AdManager.reset();

			// EXPANDED expands again and SAVED reloads with a one-day maximum age; any other
			// status leaves the list as it is.
			PlaylistStatus status = Audio622035_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1 * DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void loadPlaylist(long maxAge) {
		// The answer arrives as PLAYLIST_LOADED with the list in the manager, or
		// PLAYLIST_NOT_LOADED, which triggers an expansion.
		Intent loadIntent = new Intent("com.mivorio.dev731714.app796868.Audio622035.PlaylistManager.action.LOAD", null,
				this, Audio622035_PlaylistManager.class);

		final String filename = "Audio622035_playlist.json";
		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", filename);
		// A file older than maxAge milliseconds counts as not loaded; 0 is passed by onCreate when
		// track info is involved.
		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is kept in progressWhenReady and replayed by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			//	Start the the animation when we get our menu
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// The flag is cleared even without a menu, so a late menu does not start the spinner.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is forced onto the toolbar with its own icon.
		if (shareActionEnabled) {
			// Locate the share action view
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

		// The refresh item exists only for expandable playlists; a removed item leaves refreshItem
		// null so spinner requests become flags.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			// With refreshItem now set, a deferred start expands the action view and clears the
			// flag.
			boolean started = progressWhenReady;
			if (started) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onPause() {
		// The list position is saved on every pause, not just on stop, so it survives the process
		// being killed.
		super.onPause();

		//	Remember the scroll position
		saveListPosition();
		// Reset here and set again by onRetainCustomNonConfigurationInstance during a
		// configuration change.
		retainingInstance = false;
	}

	private void restoreListPosition() {
		// Uses this activity's own preferences file, not the audio prefs; a missing value scrolls
		// to the top.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, for example when no row is fully visible, is stored as 0.
			final int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			final int listIndex = (firstVisibleItemPos != RecyclerView.NO_POSITION) ? firstVisibleItemPos : 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// The playback state and the current track index are stored next to the list
					// position.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = true;

		// done stays true for handled items; false passes the item to super.
		switch (item.getItemId()) {
			// The scroll position is saved before the expansion replaces the list, so
			// refreshPlaylistView can return to it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Prefers the service's now-playing text while it has a prepared track, else formats
			// the list's current item, else falls back to the station name.
			case R.id.share: {
				String nowPlaying = "";

				// Example: prepared with text "X" from a remote item gives listening_to("X")
				// followed by a space and the item's uri; text equal to no_track is skipped and
				// leaves only the uri.
				if ((audioService != null) && (audioService.isPrepared())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += audioItem.uri;
						}
					}
				} else {
					// A current index of -1 means there is no current item to format.
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlaying = formatNowPlaying(audioItem);
					}
				}

				// Empty text falls back to the station name from defaultTitleRes, so the share
				// never sends a blank message.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, defaultTitleRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(intent);
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio622035.this, audioService.getClass());
					startService(intent);
				}
				break;

			// Repeat items act only with a playlist; without one they fall through to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					done = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					done = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					done = false;
				}
				break;

			// Both shuffle items apply the mode and then still pass the item to super, since done
			// stays false.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				done = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				done = false;
				break;

			// This item only shows a toast.
			case R.id.goto_current_track:		//	gotoCurrent
				Toast.makeText(Audio622035.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				done = false;
				break;

		}

		if (!done) {
			done = super.onOptionsItemSelected(item);
		}

		return done;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the current shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				final int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleMenu.findItem(shuffleItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default if the mode matches no case.
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedItem = repeatMenu.findItem(repeatItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// No menu entries are added without a playlist or for an invalid position.
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			final String titleString = audioItem.title;
			menu.setHeaderTitle(titleString);

			// Each entry stores the row position as its item id and the action as its group id,
			// which onContextItemSelected splits back apart.
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices with a phone radio, matching the check in
		// startSetRingtone.
		if (ringtoneMenuEnabled) {
			if (hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationMenuEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Group ids that select the action in onContextItemSelected; the item id carries the row
	 * position.
	 */
	private final static int MENU_GROUP_RINGTONE = 1;
	private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private final static int MENU_GROUP_ALARM_SOUND = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_GROUP_DOWNLOAD = 12;
	private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private final static int MENU_GROUP_PLAY = 14;
	private final static int MENU_GROUP_PLAY_NOW = 15;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_RESET_PLAYBACK_POSITION = 18;
	private final static int MENU_GROUP_DELETE_DOWNLOAD = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position; -1 marks an entry not created here and goes to super.
		final int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}

		// Each case reads its action from the group id set in onCreateContextMenu.
		final int menuGroup = item.getGroupId();
		switch (menuGroup) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					// Write settings permission is checked first; storage permission is then asked
					// for by setAudioWithPermission.
					if (canWriteSettings()) {
						setAudioWithPermission(PERMISSION_REQUEST_RINGTONE, pos);
					} else {
						requestWriteSettingsAndSet(PERMISSION_REQUEST_RINGTONE, pos);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, pos);
					} else {
						requestWriteSettingsAndSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, pos);
					}
				}
				break;

			case MENU_GROUP_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(PERMISSION_REQUEST_ALARM_SOUND, pos);
					} else {
						requestWriteSettingsAndSet(PERMISSION_REQUEST_ALARM_SOUND, pos);
					}
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					// 0 means no error; otherwise it holds the string id of the toast to show.
					int errorMessage = 0;
					Intent share = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(pos);
						if (selectedItem != null) {
							String nowPlaying = formatNowPlaying(selectedItem);

							// An item with no title or url produces empty text, replaced by the
							// station name.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, StationNames.getName(Audio622035.this, defaultTitleRes));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");

							share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							errorMessage = R.string.error_could_not_get_selected_item;
						}
					} else {
						errorMessage = R.string.error_no_playlist;
					}
					if (errorMessage != 0) {
						Toast.makeText(Audio622035.this, errorMessage, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;

			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						// The fetch is started in onPrepareDialog for
						// WAITING_FOR_TRACK_INFO_DIALOG, which reads pendingItem, so it must be
						// set before showDialog.
						pendingItem = selectedItem;
						showDialog(WAITING_FOR_TRACK_INFO_DIALOG);
					}
				}
				break;

			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						// Only cacheable tracks that are not live streams can be downloaded and
						// played.
						if (selectedItem.isCacheable()) {
							if (!selectedItem.trackType.isLiveStream()) {
								// Distinct request codes from RequestCodes.next keep the two
								// PendingIntents apart, because PendingIntents with equal intents
								// and the same code would be treated as one and their extras
								// ignored.
								int requestCode = RequestCodes.next();

								final Playlist queuePlaylist = playlist;

								final String title = selectedItem.title;
								Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", pos);
								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

								if (queuePlaylist != null) {
									final String playlistId = queuePlaylist.id;
									playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlistId);
								}

								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622035_PlaylistManager.getPrefix());

								if ((title != null) && (!title.isEmpty())) {
									playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
								}

								// The reload intent lets the service restore this playlist from
								// its saved file when the download finishes.
								Intent playlistIntent = Audio622035_PlaylistManager.createLoadIntent(this, "Audio622035_playlist.json");

								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
										RequestCodes.next(), playlistIntent, 0));

								// The play intent is wrapped so the cache service can start
								// playback once the download completes.
								PendingIntent actionIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								// With a bound cache service the request is handed over directly;
								// otherwise the same PendingIntent travels in a DOWNLOAD intent.
								if (actionIntent != null) {
									//	If we have a persistent service, pass it the queue/download request now...
									if (cacheService != null) {
										cacheService.download(selectedItem.uri, false, true, actionIntent);
									} else {
										//	... or, if we don't, tell Android to deliver it later
										Intent download = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, Audio622035.this.getApplicationContext(), AudioCacheService.class);
										download.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
										download.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
										download.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", actionIntent);

										startService(download);
									}

									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}

				}
				break;

			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						if (selectedItem.isCacheable()) {
							if (!selectedItem.trackType.isLiveStream()) {
								// A bound cache service queues directly; otherwise a DOWNLOAD
								// intent with auto play off starts it.
								if (cacheService != null) {
									cacheService.queueDownload(selectedItem.uri);
								} else {
									Intent download = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, Audio622035.this.getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
									download.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);

									startService(download);
								}
							}
						}
					}

				}
				break;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; without one the entry does nothing.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			// Both play entries start the row's track the same way.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_NOW:
				playTrack(pos);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the row is the service's current track in this same
				// playlist.
				if ((audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(pos))) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio622035.this, audioService.getClass());

					startService(intent);
				}
				break;

			case MENU_GROUP_STOP:
				if ((audioService != null) && (playlist != null) && (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(pos))) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio622035.this, audioService.getClass());

					startService(intent);
				}
				break;

			case MENU_GROUP_RESET_PLAYBACK_POSITION:
				boolean updated = false;

				// Resetting the position needs the service bound; for the service's current track
				// it also seeks the player to 0.
				if ((audioService != null) && (playlist != null)) {
					if ((playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(pos))) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							final String url = playlist.getUri(pos);
							cacheService.setPlaybackPosition(url, 0);
						}

						updated = true;
					} else {
						// For other tracks only the cache record's saved position is reset, and
						// only when the cache service is bound.
						if (cacheService != null) {
							final String url = playlist.getUri(pos);
							cacheService.setPlaybackPosition(url, 0);

							updated = true;
						}
					}
					if (updated) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_GROUP_DELETE_DOWNLOAD:
				// Deletion goes through the bound cache service, or through a DELETE intent that
				// starts it.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent delete = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, Audio622035.this.getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);

							startService(delete);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog drops them.
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(Audio622035.this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Both OK and cancel clear showingTrackInfo, so a recreated activity does not
				// reopen the dialog.
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(Audio622035.this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

				return dialog;

			case WAITING_FOR_TRACK_INFO_DIALOG:
				// Indeterminate because the fetch reports no progress.
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the task, forgets the item and removes the dialog so the next
				// request builds a fresh one; without a running task nothing is cleared.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface progress) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
						}
					}

				});
				return progress;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DIALOG:
				// Fields are filled only while the dialog is meant to be showing.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							// An empty or null title is shown as the track_has_no_title string.
							String title = (trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
							titleTextView.setText(title);
						}

						final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						final View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Each field's heading, divider and text are shown or hidden together
						// depending on whether the value is non-empty.
						if ((trackArtist != null) && (trackArtist.length() > 0)) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}

						final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						final View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}

						final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						final View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackYear != null) && (trackYear.length() > 0)) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}

						final View shoutbyHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						final View shoutbyLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutbyTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
							if (shoutbyHeading != null) {
								shoutbyHeading.setVisibility(View.VISIBLE);
							}
							if (shoutbyLine != null) {
								shoutbyLine.setVisibility(View.VISIBLE);
							}
							if (shoutbyTextView != null) {
								shoutbyTextView.setText(trackShoutcast);
								shoutbyTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutbyHeading != null) {
								shoutbyHeading.setVisibility(View.GONE);
							}
							if (shoutbyLine != null) {
								shoutbyLine.setVisibility(View.GONE);
							}
							if (shoutbyTextView != null) {
								shoutbyTextView.setVisibility(View.GONE);
							}
						}

						final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackDescription != null) && (trackDescription.length() > 0)) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								// Only the description restores the scroll offset, since that is
								// the field that can grow past the dialog's height.
								final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									// Posted so the scroll happens after the new text has been
									// laid out.
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case WAITING_FOR_TRACK_INFO_DIALOG: {
				// Preparing this dialog starts the fetch chosen by track kind: live stream, asset,
				// or other stream.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						// A stream whose last fetch came back empty goes straight to showTrackInfo
						// with empty metadata instead of asking again.
						if (hasNewHtml(item.uri)) {
							pendingItem = item;

							final Audio622035TrackInfoDownloadListener streamInfoListener = new Audio622035TrackInfoDownloadListener(Audio622035.this, item);
							ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamInfoListener);
							infoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						// The item stays pending until a listener calls showTrackInfo.
						pendingItem = item;

						TrackInfoListener listener = new Audio622035TrackInfoLoadedListener(Audio622035.this, item);

						// Assets are opened locally and read from a file descriptor instead of
						// over the network.
						if (item.isAsset()) {
							AssetInfoTask tmp = new AssetInfoTask(listener);
							infoTask = tmp;
							try {
								String url = item.uri;
								// Example: folder "music" and uri "a.mp3" give the asset path
								// "music/a.mp3"; a null or empty folder leaves the uri unchanged.
								String dir = (playlist != null) ? playlist.folder : null;
								if ((dir != null) && (!"".equals(dir))) {
									url = dir + '/' + url;
								}
								AssetFileDescriptor afd = getAssets().openFd(url);
								tmp.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();

								infoTask = null;
								pendingItem = null;

								if (handler != null) {
									Runnable runnable = new Audio622035TrackInfoFallbackRunnable(Audio622035.this, item);
									handler.post(runnable);
								}
							}
						} else {
							StreamInfoTask tmp = new StreamInfoTask(listener);
							infoTask = tmp;
							tmp.execute(new String[]{item.uri});
						}
					}
				} else {
					// The dialog was shown without a pending item, so an error runnable is posted
					// to the UI thread.
					if (handler != null) {
						Runnable runnable = new Audio622035TrackInfoErrorRunnable(Audio622035.this);
						handler.post(runnable);
					}
				}
				break;
			}
		}
	}

	//	True if the url differs from the last url that gave a bad html result
	private boolean hasNewHtml(String url) {
		// A null url gives false, so no fetch is attempted.
		return (url != null) && (!url.equals(lastBadHtml));
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		// Task state is cleared immediately, so a cancel of the waiting dialog after this point
		// clears nothing.
		infoTask = null;
		pendingItem = null;

		// Dialog work is posted to the handler so it runs on the UI thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);

					// Missing metadata keeps only the item's title and leaves the stream status
					// blank, so that section is hidden.
					if ((info == null) || (info == StreamMetadata.empty())) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						final String nl = System.getProperty("line.separator");
						// Example: item title "Radio" and song "Tune" give "Radio", two line
						// separators, then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + nl + nl + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}

						// A status of 0 means offline; any other value means online.
						int statusResourceId = R.string.metadata_status_offline;
						if (info.status != 0) {
							statusResourceId = R.string.metadata_status_online;
						}
						// Listener counts and bitrate are joined with line separators into one
						// block shown in the shoutcast section.
						String status = getString(statusResourceId) + nl +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
								getString(R.string.metadata_bitrate, info.bitrate);

						trackShoutcast = status;
					}
					// These are blanked so their sections are hidden; only title, stream status
					// and description are shown.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					// The description comes from the playlist item, not from the fetched metadata.
					trackDescription = item.description;

					// A new track starts at the top of the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// A live stream with no metadata records its url so the next request skips the
					// fetch.
					if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
						lastBadHtml = item.uri;
					}

				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only an unfinished fetch is saved; onCreate reopens the waiting dialog path when it
		// finds one.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// The key must match the one read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise the key is
		// absent and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null) {
					trackInfoScrollY = scroll.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		// Null values are stored as null and read back as null.
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Restored in onCreate and shown again through setTrackTitle.
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	private int lastRotation = -1;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the system retains state across a configuration change; onPause resets it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		//	Attach to our content ad (if we have one)
		LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adContent);
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled so its listener does not post into a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		// Dropped so nothing keeps using the service reference after destruction.
		audioService = null;

		super.onDestroy();

	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		// The base class calls this to supply the layout, which must contain the controls stub,
		// the list and the ad slot.
		setContentView(R.layout.audio_main);
	}

}
