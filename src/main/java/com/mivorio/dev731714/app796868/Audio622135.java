/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives a bound
 * AudioService, while local broadcasts from that service update the play and pause buttons, seek
 * bar, times and title. A bound AudioCacheService keeps download records, which CacheUpdateTask
 * checks against files on disk and the playing track before redrawing rows. A playlist manager
 * service loads, expands and saves expandable playlists and answers by broadcast. Context actions
 * set a track as ringtone, notification or alarm sound after settings and storage permission
 * steps, share it, download or rewind it, or fetch its info. Bindings and receivers live between
 * onStart and onStop.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

public class Audio622135 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Holds the URL of the last live stream whose info lookup gave no metadata. isNewUrl compares
	 * against it, so asking for that same stream's info again skips the lookup and shows empty
	 * statistics at once. It is kept across recreation through the saved instance state, and
	 * volatile makes a write visible to other threads without locking.
	 */
	volatile String lastFailedUrl;
	/**
	 * Passed to StationNames.getName to build the fallback share text when a track gives none;
	 * nothing in this class moves it off -1.
	 */
	int appTitleIndex = -1;
	/**
	 * With pendingArgument, carries a pending set-as-sound request across permission dialogs, the
	 * system settings screen and the permission result. This field holds the kind (1 ringtone, 2
	 * notification sound, 3 alarm) and pendingArgument holds the track's playlist index. Both go
	 * back to -1 once the request is carried out, refused or cancelled, and -1 in either one means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingArgument = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Ids for the managed dialogs opened with showDialog: the track info dialog and the
	 * indeterminate progress dialog shown while info is fetched. onCreateDialog builds them and
	 * onPrepareDialog fills or starts them by these ids.
	 */
	private final static int TRACK_INFO_DIALOG_ID = 2;
	private final static int GETTING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Created lazily by showToast and reused with only its text changed, so repeated shuffle and
	 * repeat announcements go through one toast object.
	 */
	private Toast toast = null;
	/**
	 * Tints for the playback controls: primaryColor marks active controls and secondaryColor
	 * inactive ones such as shuffle off. applyThemeColor recomputes both from the toolbar theme or
	 * a toolbar swatch colour, and the indicator updaters choose between them.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Background colour of the music controls bar, set from a toolbar swatch in
	 * onToolbarSwatchReady when that colour is not -1.
	 */
	private int accentColor;

	private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" check.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	private static boolean enabled = true;

	/**
	 * Local broadcast receivers, each created and registered in onStart only while its field is
	 * null, then unregistered and set back to null in onStop, so a null field means that receiver
	 * is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound playback service, set when audioConnection connects. Binding finishes asynchronously
     * after onStart, which is why the control paths check it for null; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * audioBound is set once the connection arrives; bindRequested is set as soon as bindService
     * is called, so onStart does not issue a second bind while the first is pending, and onStop
     * unbinds when either flag is set.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;

	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
    private boolean showShareAction = true;

	/**
	 * Set true when the activity hands over a non-configuration instance, as happens on a
	 * configuration change, and reset to false in onPause.
	 */
	private boolean configChanging;

	/**
	 * True when the track list comes from the playlist manager service, loaded from the saved JSON
	 * file or expanded from resource arrays, instead of being built directly in onCreate. It
	 * decides whether onStop saves the playlist and whether onRestart reloads it, seeds
	 * refreshNeeded on a fresh start, and survives recreation in the saved state.
	 */
	private boolean playlistExpandable;

	/**
	 * Autoplay request from the launching intent: autoPlayTrack is the index from the
	 * AutoPlayTrack extra (-1 for none) and autoPlayPending asks for the first track. They are
	 * consumed only once both the playlist and the bound service exist, by refreshAdapter or
	 * audioConnection, whichever first sees both, and then cleared so a later rebind does not
	 * start playback again.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem is the toolbar refresh action, null before the menu is built or after the action
	 * is removed. refreshAnimating records that an expansion began before the menu existed, so
	 * onCreateOptionsMenu starts the animation later, and refreshNeeded decides whether the
	 * refresh action stays in the menu. Both flags are saved and restored with the instance state.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;

	/**
	 * Playlist shown in the list. It can be replaced by the service's own instance when both share
	 * an id, by a playlist the manager loaded or expanded, or by one built from resources in
	 * onCreate.
	 */
	private Playlist playlist;

	// Views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored so the title survives recreation, and compared with the no_track string to decide
     * when the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * audioCacheService is the bound download cache service, set on connect and null after
     * disconnect; cacheServiceBound holds the bindService result so onStop knows to unbind.
     * cacheTask is the one CacheUpdateTask started most recently, replaced by startCacheSync and
     * cancelled in onStop.
     */
    private AudioCacheService audioCacheService;
    private CacheUpdateTask cacheTask;
    private boolean cacheServiceBound;
    private PlaylistLoadTask cacheSession;

	/**
	 * Seek bar of the controls; refreshPlaybackUi looks it up again each time and onStop drops it,
	 * so the receivers only move it between onStart and onStop.
	 */
	private SeekBar seekBar;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; the track
	 * info callbacks use it to open and close dialogs from task results.
	 */
	private final Handler handler = new Handler();

	private boolean blinkVisible = false;

    /**
     * Each run flips the current time label between visible and invisible, so the time blinks
     * while playback is paused. The Paused broadcast, the service connection and a loaded playlist
     * start it; stopBlinking stops it and leaves the label visible. The null check covers runs
     * before the label has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Last step before setting a track as ringtone, notification or alarm sound: tag picks the
	 * kind (1, 2 or 3) and type carries the track's playlist index, which setAsRingtone receives
	 * as its index. Both are stored first so the asynchronous permission paths can finish the job.
	 * Without storage write permission it either asks directly or, when the platform wants a
	 * rationale, shows a confirm dialog first; with permission it calls setAsRingtone at once and
	 * clears the pending pair.
	 */
	private void requestPermissionForType(int tag, int type) {
		this.pendingRequestCode = tag;
		this.pendingArgument = type;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 // Only the positive button asks for the permission; the default label
						 // shares the negative branch, so any other button result drops the
						 // pending request.
						 switch(which) {
							 case Dialog.BUTTON_POSITIVE:
								 // The request code is the kind (1, 2 or 3), which
								 // onRequestPermissionsResult maps back to a RingtoneManager type;
								 // the track index travels in pendingArgument.
								 ActivityCompat.requestPermissions(Audio622135.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										 pendingRequestCode);
								 break;
							 default:
							 case Dialog.BUTTON_NEGATIVE:
								 pendingRequestCode = -1;
								 pendingArgument = -1;
								 break;
						 }
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingArgument = -1;
					}
				});
			}
			else {
				// No rationale is needed, so the system permission prompt opens directly with the
				// kind as its request code.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						tag);
			}
		}
		else {
			// Permission is already held: map the kind to a RingtoneManager type and set the sound
			// now. A tag other than 1, 2 or 3 does nothing here but still clears the pending pair.
			switch(tag) {
				case 1:
					// Set ringtone
					setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					// Set notification sound
					setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// Set alarm sound
					setAsRingtone(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingArgument = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMilliSecs
	 * on as the age limit. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver, where NOT_LOADED falls back to expandPlaylist. Callers
	 * pass 86400000 ms, 24 hours, or 0 from onCreate when a track info dialog is being restored.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.action.LOAD", null, this,
				Audio622135_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622135_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Receives the result of a live stream info lookup and shows it. The task fields are cleared
	 * first so a later cancel does not reach a finished task, and the dialog work is posted to the
	 * main thread handler. With metadata the title gains the current song and a statistics block
	 * lists status, listeners, peak, maximum and bitrate; without it only the item title is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        metadataTask = null;
        gettingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					// StreamMetadata.empty() is compared by identity, so only that exact instance
					// counts as no data.
					if(info != null && info != StreamMetadata.empty()) {
						// Example: item title "Station" and song "Song" give "Station", a blank
						// line, then "Song"; an empty song title leaves "Station" alone. A status
						// of 0 reads as offline and any other value as online.
						final String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep +
                                info.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, info.bitrate);

					}
					else {
						trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
					}
                    // Stream metadata has no artist, album or year, so these are emptied to keep
                    // values from an earlier dialog out of this one; onPrepareDialog hides empty
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly opened dialog starts at the top; only a restored dialog keeps a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					// Remembers a live stream that gave no metadata, so isNewUrl returns false for
					// it and the next info request skips the lookup.
					if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
						lastFailedUrl = item.uri;
					}
				}
			});
		}
	}

	// Fills the track info fields from a track's own data and shows the track info dialog.
	private void showItemTrackInfo(AudioItem item, String title, String album, String artist, String year) {
		// Runs on the main thread through handler posts from onPrepareDialog. A null or empty tag
		// title falls back to the item's own title, while album, artist and year are shown as
		// given, so empty strings hide their sections. The stream statistics are cleared because a
		// file has none.
		removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
		trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
		trackInfoAlbum = album;
		trackInfoArtist = artist;
		trackInfoYear = year;
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(TRACK_INFO_DIALOG_ID);
	}

    /**
     * True while the track info dialog is meant to be visible: set just before showDialog and
     * cleared by the dialog's OK button or by cancelling it. It is saved in the instance state,
     * and while it is set onCreate passes a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;

	/**
	 * A negative index is ignored, so a tap the adapter could not resolve to a position does not
	 * change the current track.
	 */
	@Override
	public final void onItemClick(final int index) {
		if(index >= 0) {
			playTrack(index);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

    /**
     * Contents of the track info dialog. They are filled before showDialog and read by
     * onPrepareDialog, and all are saved in and restored from the instance state so a recreated
     * dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	/**
	 * Builds the long-press menu for one row. Each entry stores the row index as its item id and
	 * the action as its group id, which onContextItemSelected decodes: Menu.FIRST for ringtone, +1
	 * notification, +2 alarm, +3 share and +5 track info. Track info and the item title header
	 * appear only when the index resolves to an item; an invalid index or no playlist gives an
	 * empty menu.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index) {
		if(playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            // The ringtone entry also needs telephony, since setAsRingtone refuses a ringtone on a
            // device whose phone type is none.
            if(showRingtoneOption && hasTelephony()) {
                menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
            }
			if(showNotificationOption) {
				menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(showAlarmOption) {
				menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(showShareOption) {
				menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the entries built in onCreateContextMenu: the item id is the playlist index and the
	 * group id picks the action. Groups 11 to 19 cover download and play, download, marking a
	 * download incomplete, play, pause, stop, rewind and deleting a download. An item id of -1 and
	 * any unknown group go to the superclass; every handled group returns true even when its guard
	 * skips the work.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		if(index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent serviceIntent;
		switch(item.getGroupId()) {
            case Menu.FIRST:
                // Sound changes need the system write-settings permission before storage
                // permission; without it the settings screen is offered and onActivityResult
                // resumes the request.
                if(showRingtoneOption) {
                    if(canWriteSettings()) {
                        requestPermissionForType(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
			case Menu.FIRST + 1:
				if(showNotificationOption) {
					if(canWriteSettings()) {
						requestPermissionForType(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case Menu.FIRST + 2:
				if(showAlarmOption) {
					if(canWriteSettings()) {
						requestPermissionForType(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case Menu.FIRST + 3:
				if(showShareOption) {
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							// getListeningToText returns "" only when the item has neither a title
							// nor a uri; the share text then names the station instead.
							String listeningToText = getListeningToText(audioItem);
							if(listeningToText.length() == 0) {
								listeningToText = getString(R.string.listening_to, StationNames.getName(this, appTitleIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
            case Menu.FIRST + 5:
                // Only records the item and opens the progress dialog; onPrepareDialog for that
                // dialog starts the actual lookup.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
			case 11:
				// Download and play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes, so the
						// two built here differ by request code as well as by intent.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						serviceIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this,
								AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
						if(playlist != null) {
							serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
						}
						serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
								Audio622135_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
						}
						Intent loadIntent = Audio622135_PlaylistManager.buildLoadIntent(this, "Audio622135_playlist.json");
						serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if(pendingIntent != null) {
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						if(audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Marks the track's cache record as not completed; this needs the bound service,
				// as no start intent is used here.
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null) {
						audioCacheService.setCompleted(audioItem.uri, false);
					}
				}
				break;
            // Both groups play the row's track just as a tap would.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
			case 16:
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track; otherwise the entry does nothing.
				if(audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case 18:
				// Rewind to the start
				if(audioService != null && playlist != null) {
					boolean changed = false;
					if(playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if(audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
						changed = true;
					}
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete download
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null) {
						if(audioCacheService == null) {
							Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	private volatile boolean refreshNeededWhenFinished;

	/**
	 * Running track info lookup, cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and cleared once a result is delivered.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Track whose info is being fetched, set before the progress dialog opens and read by
	 * onPrepareDialog. It is saved as a Parcelable, and a restored value makes onCreate treat a
	 * track info dialog as pending.
	 */
	AudioItem gettingTrackInfoItem;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Playback service connection. On connect it takes the service from the binder, marks the
	 * binding live, refreshes the controls and restarts the blink if this playlist is paused. It
	 * then reconciles playlists, runs any pending autoplay and refreshes the mode indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
            audioBound = true;
            refreshPlaybackUi();
            if(audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }
			// When the service holds a non-empty list with the same id, this screen adopts the
			// service's instance so both share one current index and state, and the adapter
			// switches to it. When the service has no list or an empty one it gets ours. A
			// non-empty list with another id is left alone.
			if(playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if(serviceList != null && serviceList.size() != 0) {
					boolean same = playlist.hasSameId(serviceList);
					if(same) {
						playlist = serviceList;
						// Reset audio service
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
                }
                // Autoplay may start only when the service is stopped, or paused on a different
                // playlist. Example: autoPlayTrack 3 with the service stopped plays track 3; with
                // the service playing anything nothing starts, yet both requests are still
                // cleared.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                if(autoPlayTrack >= 0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
			}
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioBound = false;
		}
	};

    /**
     * Cache service connection. On connect it selects audio_cache.dat, then calls loadAndMerge
     * with this screen's cache file, gives the adapter the service so rows can show download
     * state, and starts a cache sync; on disconnect the references are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622135_cache.dat");

            // the rows show the tracks' cache state
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
            cacheSession = null;
        }
    };

	/**
	 * Sets up the controls and list, restores saved state, reads autoplay extras from the intent,
	 * and obtains a playlist either through the playlist manager service or directly from resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622135_activity_title);

        // The music controls layout is inflated into the stub; NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
		// The play and pause buttons are cached in fields so updatePlayPauseButtons can swap them;
		// the other control buttons are only wired to onClick.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton butt = (ImageButton) findViewById(R.id.prev);
		if(butt != null) {
			butt.setOnClickListener(this);
		}
		butt = (ImageButton) findViewById(R.id.next);
		if(butt != null) {
			butt.setOnClickListener(this);
		}
		butt = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(butt != null) {
			butt.setOnClickListener(this);
		}
		butt = (ImageButton) findViewById(R.id.indicator_repeat);
		if(butt != null) {
			butt.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending = false;
		// After recreation, the dialog text, the failed stream URL, the title text and the refresh
		// and expandable flags come back from the bundle.
		if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress at save time also counts as a pending dialog, which makes the
			// load below use a max age of 0.
			if(gettingTrackInfoItem != null) {
				trackInfoPending = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null) {
			// Autoplay is read only on a fresh start; after recreation both requests stay off. A
			// launch from the notification does not ask for the first track. Example: a start with
			// no extras and no flag leaves autoPlayTrack -1 and autoPlayPending true, so track 0
			// plays once the service connects, if it is stopped.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading: an expandable playlist is loaded from the saved
		// file with a one-day max age, or 0 when a track info dialog is shown or pending;
		// otherwise the playlist is built here from the resource arrays and shown at once.
		if(!Audio622135_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622135_track_types, R.array.Audio622135_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio622135.this);
				expander.templateName = "Audio622135/playlist_120";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio622135_track_files, R.array.Audio622135_track_titles,
						R.array.Audio622135_track_descriptions, R.array.Audio622135_track_types);
				tracks.source = Playlist.Source.AUTOMATIC;
				tracks.shuffleMode = getEffectiveShuffleMode();
				tracks.repeatMode = getEffectiveRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		}
		else {
			// The manager is already loading, so its broadcast will deliver the playlist. The
			// expandable flag is recomputed only on a fresh start, since a restored one came from
			// the bundle, and the refresh animation resumes if an expansion is running.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622135_track_types, R.array.Audio622135_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Audio622135_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
        // -1 makes applyThemeColor take the control colour from the toolbar theme.
        applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adLayout);
	}

	/**
	 * Shows the current playlist: creates the adapter on first use or swaps its list, hands it the
	 * cache service (null until bound), restarts the cache sync and restores the saved scroll
	 * position. With both playlist and service present it then handles autoplay under the same
	 * rule as audioConnection; without them the requests stay for later.
	 */
	private void refreshAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio622135));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		startCacheSync();
		restoreListPosition();
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean playingThisList = playlist.hasSameId(audioService.getPlaylist());
				if(audioService.isStopped()) {
					playTrack(autoPlayTrack);
				}
				else if(audioService.isPaused() && !playingThisList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(autoPlayPending) {
				boolean playingThisList = playlist.hasSameId(audioService.getPlaylist());
				if(audioService.isStopped()) {
					playTrack(0);
				}
				else if(audioService.isPaused() && !playingThisList) {
					playTrack(0);
				}
			}
			else {
				// Nothing was requested, so there is no flag to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Selects and plays a track. The index is set on this screen's playlist first, so the
	 * selection moves even without a service. Playback needs an adapter item at that index and a
	 * service: the playlist goes to the service and a play intent carries the index. When the
	 * service is not bound yet, the same intent is used to bind and the controls are refreshed
	 * later by the connection callback instead of here.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if(adapter != null && adapter.getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if(!audioBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Private preference file holding the repeat and shuffle modes; the list position goes to the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		String name="com.mivorio.dev731714.app796868.AudioActivity";
		int modeFlags=Context.MODE_PRIVATE;
		return getSharedPreferences(name, modeFlags);
	}

	/**
	 * Saved preference first, then the playlist, then the service, then OFF. getSavedRepeatMode
	 * supplies OFF for a missing key, so the later fallbacks apply only when getPrefs returns
	 * null. Example: nothing saved and a playlist set to ALL_TRACKS still gives OFF.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			}
			else if(audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as for repeat: saved value, playlist, service, then SEQUENTIAL, with SEQUENTIAL
	 * also returned for a missing key.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * False for null and for the stream that last gave no metadata. Example: with lastFailedUrl
	 * "u", isNewUrl("u") is false and the dialog opens with empty stream info; any other non-null
	 * URL is true and gets fetched.
	 */
	private boolean isNewUrl(final String url) {

		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; dismissing the
	 * dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending kind and track index, then offers to open the system screen where this
	 * app can be allowed to change system settings; the result returns to onActivityResult under
	 * request code 50. Declining or cancelling drops the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int argument) {
		this.pendingRequestCode = type;
		this.pendingArgument = argument;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case Dialog.BUTTON_POSITIVE:
						Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						i.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
						startActivityForResult(i, 50);
						break;
					default:
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingArgument = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingArgument = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingArgument != -1) {
					requestPermissionForType(pendingRequestCode, pendingArgument);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingArgument = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Completes a storage permission prompt: request codes 1, 2 and 3 become ringtone,
	 * notification and alarm types for the track index in pendingArgument. A denial or an empty
	 * result array sets nothing. The pending pair is cleared afterwards for every request code,
	 * including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingArgument, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingArgument, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingArgument, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingArgument = -1;
	}

	/**
	 * Null and empty messages are ignored.
	 */
	private void showToast(final String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * Recomputes both control tints and applies them. A themeColor of -1 takes the control colour
     * of the toolbar theme, and if that theme attribute is missing primaryColor keeps its previous
     * value. secondaryColor becomes the inactive shade of primaryColor when the theme exists.
     * Play, pause, previous, next and the time and title texts get primaryColor; shuffle and
     * repeat start at secondaryColor until their indicators are updated.
     */
    private void applyThemeColor(int themeColor) {
        if(themeColor == -1) {
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                themeColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                primaryColor = themeColor;
            }
        }
        else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), primaryColor);
        }
        ImageView butt = (ImageView) findViewById(R.id.play);
        if(butt != null) {
            butt.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        butt = (ImageView) findViewById(R.id.pause);
        if(butt != null) {
            butt.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if(timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        butt = (ImageView) findViewById(R.id.prev);
        if(butt != null) {
            butt.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        butt = (ImageView) findViewById(R.id.next);
        if(butt != null) {
            butt.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        butt = (ImageView) findViewById(R.id.indicator_shuffle);
        if(butt != null) {
            butt.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        butt = (ImageView) findViewById(R.id.indicator_repeat);
        if(butt != null) {
            butt.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // A swatch colour of -1 leaves the bar background untouched; the title colour becomes the
        // primary tint, and -1 there again means the theme colour.
        if(swatchColor != -1) {
            accentColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(accentColor);
            }
        }
        applyThemeColor(swatchTitleColor);
    }

	private static String getAnalyticsEvent() {
		// Example: "Audio" lowercased plus "_event" gives "audio_event".
		return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, given its
	 * playlist index and a RingtoneManager type. It requires mounted external storage, a playlist,
	 * a valid index, a track that is not a live stream and, for ringtones, telephony; each failed
	 * check shows a toast instead.
	 */
	private void setAsRingtone(int index, int type) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if(item != null) {
					if(item.trackType.isLiveStream()) {
						// Don't allow set ringtone/notification/alarm for streams
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch(type) {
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	/**
	 * The time and title views are looked up lazily and the lookup is retried while a view is
	 * missing, so calls before the controls exist only store nothing or the title text.
	 */
	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String text) {
		// Recorded before the view check so the text can be saved and restored even without a
		// view.
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Starts a full rebuild of the playlist: a playlist carrying the current modes and activity
	 * class is handed to the manager, which is then asked to expand from the resource arrays and
	 * save the result to the playlist file, answering with PLAYLIST_EXPANDED or ERROR. The refresh
	 * animation runs until one of those broadcasts stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio622135_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.templateName = "Audio622135/playlist_120";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio622135_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622135_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622135_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622135_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622135_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622135_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Example: title "Song", artist "Band", year "1999", album "LP" and a URL give "Song (Band,
	 * 1999, LP)", then a space and the uri. With no title, the uri alone is used. A non-empty
	 * result is wrapped in the listening_to string, and an empty one is returned as "".
	 */
	private String getListeningToText(AudioItem item) {
		String result = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String year = item.year;
				String album = item.album;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				// Example: title "Song" with only year "1999" and album "LP" gives "Song (1999,
				// LP)"; with none of the three the title stays bare.
				if(hasArtist || hasYear || hasAlbum) {
					title += " (";
					if(hasArtist) {
						title += artist;
						if(hasYear) {
							title += ", " + year;
						}
						if(hasAlbum) {
							title += ", " + album;
						}
					}
					else if(hasYear) {
						title += year;
						if(hasAlbum) {
							title += ", " + album;
						}
					}
					else if(hasAlbum) {
						title += album;
					}
					title += ")";

				}
				// Only remote items get their uri appended; local files are shared by title alone.
				if(item.isRemote()) {
					if(title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				result = title;
			}
			else {
				String url = item.uri;
				if(url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * SHUFFLE tints the button with primaryColor and keeps its drawable; SEQUENTIAL and any other
	 * mode restore the shuffle drawable with secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButt = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButt != null) {
			switch(mode) {
				case SEQUENTIAL:
					shuffleButt.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButt.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButt.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButt.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButt.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and
	 * differ by tint, secondaryColor for OFF and primaryColor for ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButt = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatButt != null) {
			switch(mode) {
				case OFF:
					repeatButt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButt.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButt.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButt.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
					repeatButt.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButt.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButt.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a repeat mode everywhere it is read: the service, this playlist, the indicator and
	 * the REPEAT_MODE preference, which getEffectiveRepeatMode reads first. commit writes
	 * synchronously. A null or empty announcement shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String annoucement) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if(prefsEd != null) {
				prefsEd.putString("REPEAT_MODE", mode.name());
				prefsEd.commit();
			}
		}
		if(annoucement != null) {
			if(annoucement.length() > 0) {
				showToast(annoucement);
			}
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			// Enum.valueOf throws for a stored name that is not a RepeatMode constant.
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's playlist, shuffling when
	 * SHUFFLE is chosen. When isSameInstance says the service holds this very playlist, it is not
	 * shuffled a second time. The mode is stored under PLAYLIST_MODE and the indicator updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String annoucement) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ?
				audioService.getPlaylist() :
				null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameOrder = playlist != null && servicePlaylist.isSameInstance(playlist);
				if(!sameOrder) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if(prefsEd != null) {
				prefsEd.putString("PLAYLIST_MODE", mode.name());
				prefsEd.commit();
			}
		}
		if(annoucement != null) {
			if(annoucement.length() > 0) {
				showToast(annoucement);
			}
		}

	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			// valueOf likewise throws for an unknown stored name.
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the dialog state and flags that onCreate restores. The track info scroll offset is
		// read from the live view only while the dialog is showing; otherwise it is not written
		// and restores as 0.
		super.onSaveInstanceState(outState);
		if(gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
        outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if(scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For a manager-built playlist the saved status decides what happens on return: EXPANDED
		// expands again, SAVED reloads the file with a one-day max age, and any other status
		// leaves the list as it is.
		if(playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio622135_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any info lookup and stops the blinker; unbinding and receivers are handled
		// earlier, in onStop.
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs. The track info dialog wraps trackInfoView, and its OK
		// button and cancel clear showingTrackInfo. Cancelling the progress dialog cancels a
		// running lookup and removes the dialog, so the next showDialog builds a new one; with no
		// task running, cancelling does nothing more.
		Dialog dialog;
		switch(id) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if(metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a managed dialog is shown. For track info, each section (artist, album,
		// year, stream statistics, description) is shown with its heading and divider only when
		// its text is non-empty. For the progress dialog it starts the lookup that suits
		// gettingTrackInfoItem.
		super.onPrepareDialog(id, dialog);
		if(id == TRACK_INFO_DIALOG_ID) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					// A null or empty title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position once the dialog is laid out
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == GETTING_TRACK_INFO_DIALOG_ID) {
			// A live stream uses the stream info task unless its URL last failed; an asset opens
			// its file descriptor for AssetInfoTask; anything else goes to StreamInfoTask with the
			// uri. Each result reaches the track info dialog through a handler post.
			final AudioItem trackItem = gettingTrackInfoItem;
			if(trackItem != null) {
				if(trackItem.trackType.isLiveStream()) {
					if(isNewUrl(trackItem.uri)) {
						gettingTrackInfoItem = trackItem;
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoListener() {
							@Override
							public void onTrackInfoUpdated(StreamMetadata info) {
								showTrackInfo(trackItem, info);
							}
						});
						metadataTask = streamTask;
						streamTask.execute(trackItem.uri);
						return;
					}
					// A stream that gave no metadata before skips the network and shows the dialog
					// with empty statistics at once.
					showTrackInfo(trackItem, StreamMetadata.empty());
					return;
				}
				gettingTrackInfoItem = trackItem;
				TrackInfoListener listener = new TrackInfoListener() {
					// A file's tags give its title, album, artist and year.
					@Override
					public void onTrackInfoUpdated(StreamMetadata info) {
						// Empty metadata passes a null title, so showItemTrackInfo falls back to
						// the item's own title, with empty album, artist and year.
						if(info == null || info == StreamMetadata.empty()) {
							onTrackInfo(null, "", "", "");
						}
						else {
							onTrackInfo(info.title, info.album, info.artist, info.year);
						}
					}

					public void onTrackInfo(final String title, final String album, final String artist, final String year) {
						metadataTask = null;
						gettingTrackInfoItem = null;
						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showItemTrackInfo(trackItem, title, album, artist, year);
								}
							});
						}
					}
				};
				if(trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					metadataTask = assetTask;
					try {
						String uri = trackItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(getAssets().openFd(path));
						return;
					}
					catch(IOException e) {
						e.printStackTrace();
						metadataTask = null;
						gettingTrackInfoItem = null;
						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showItemTrackInfo(trackItem, null, "", "", "");
								}
							});
						}
						return;
					}
				}
				StreamInfoTask urlTask = new StreamInfoTask(listener);
				metadataTask = urlTask;
				urlTask.execute(trackItem.uri);
				return;
			}
			// No item to look up: the progress dialog removal is posted to run after this callback
			// returns.
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is pinned to the toolbar or removed; the refresh action is kept only
		// when refreshNeeded, and an animation requested before the menu existed starts now that
		// the item is known.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if(refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Toolbar actions. Refresh saves the scroll position and rebuilds the playlist. Repeat
		// entries need a playlist and report unhandled without one. Share prefers the service's
		// now-playing text, then the playlist's current item, then the station name. The shuffle
		// entries apply their mode yet report unhandled, so the superclass also sees them.
		boolean handled;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				String listeningToText = "";
				// Example: now-playing text "Song" for a remote item with uri u gives the
				// listening_to text for "Song", a space and u; the no_track text itself is never
				// shared.
				if(audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						listeningToText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(listeningToText.length() > 0) {
							listeningToText += " ";
						}
						listeningToText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					listeningToText = getListeningToText(playlist.getCurrentItem());
				}
				if(listeningToText.length() == 0) {
					listeningToText = getString(R.string.listening_to, StationNames.getName(this, appTitleIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622135_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * True whenever the service holds a playlist with this screen's id, whatever its playback
	 * state.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

    /**
     * Before API 23 the permission is granted at install time, so the check passes; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, start once the options menu is created
		refreshAnimating = refreshItem == null;
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Collapses the refresh action view if it exists and clears any deferred start.
	 */
	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Registered in onStart for cache status change, download, delete and load broadcasts.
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
	 * Starts a new CacheUpdateTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheUpdateTask();
		// The task reads this activity's playlist and services from its worker thread.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Playback broadcasts from the service. All of them are ignored unless the service holds this
	 * playlist, so playback of another playlist does not drive these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isShowingNotification = isPlayingThisPlaylist();
			if(!isShowingNotification) {
				return;
			}
			if("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                // The state name must match an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                String playerState = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(playerState)) {
                    // Preparing shows the pause button and resets position and time; Stopped
                    // resets them and blanks the title unless it reads no_track; Paused shows play
                    // and blinks the time; Playing refreshes the whole control bar.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
				// Rows are redrawn after each state change so their playing state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped while the seek bar has not been looked up.
				if(seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, any other text blanks
                // the title unless it already reads no_track.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
			}
			else if("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Polls the service position once a second while it plays. It reposts itself only while
	 * isPlaying is true, so polling ends at pause or stop; a position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService == null) {
				return;
			}
			if(seekBar != null) {
				final int progress = audioService.getCurrentPosition();
				if(progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Does nothing until the time label has been looked up; afterwards the label ends visible
	 * whichever phase the blink was in.
	 */
	private void stopBlinking() {
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's current track
	 * selected. If the service list differs from this screen's current playlist and also has
	 * another id than the new one, the service is on something else and is left alone. Otherwise
	 * the new list takes over the service's playback state and becomes the service's playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null) {
				// This must run before isEqualTo and hasSameId are used below.
				Playlist.verify();
				if(!serviceList.isEqualTo(playlist)) {
					if(!serviceList.hasSameId(newPlaylist)) {
						return;
					}
					// Keep the track the service is on selected in the new playlist
					int currentIndex = serviceList.getCurrentIndex();
					// Example: the service list has current index 2. If its item at 2 is the
					// service's current item, 2 is kept; otherwise that item is looked up in the
					// new list, first with indexOf and then by uri, and a hit at 4 makes 4
					// current. An index not valid in the new list leaves its current index alone.
					if(currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null) {
							currentIndex = newPlaylist.indexOf(serviceItem);
							if(currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Playlist manager results. LOADED and EXPANDED adopt the delivered playlist with the saved
	 * modes, sync the service and redraw; LOADED also saves the playlist and refreshes the
	 * controls, while EXPANDED stops the refresh animation. NOT_LOADED falls back to expanding
	 * from resources, and an ERROR during expansion stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            boolean shouldUpdateService;
			if("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so the service follows the new list
                // only when it had none or held the one shown before.
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist))) {
                    shouldUpdateService = true;
                }
                else {
                    shouldUpdateService = false;
                }
                // The modes are read before the replacement so the new list keeps the saved, or
                // previous, modes.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio622135_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
					refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    savePlaylist();
                    if(shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
				}
			}
			else if("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist))) {
                    shouldUpdateService = true;
                }
                else {
                    shouldUpdateService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio622135_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
					refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if(shouldUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
				}
				stopRefreshAnimation();
			}
			else if("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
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

	@Override
	public void onClick(View view) {
		if(view == null) {
			return;
		}
		switch(view.getId()) {
			case R.id.play:
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
                    getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.prev:
				if(isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if(isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				switch(mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service holds this playlist; then pause is visible and play
        // gone, otherwise the reverse. Example: the service playing a different playlist leaves
        // play visible here.
        playing &= isPlayingThisPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brings the control bar in line with the service. When the service holds this playlist:
	 * enable the seek bar, set its range to the track duration, fill the title if none is shown,
	 * show current and total times and schedule polling while playing. Otherwise everything resets
	 * to 0:00, the title reads no_track and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar == null) {
			return;
		}
		if(audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if(audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
                // The service text replaces the title only when none is set or it reads no_track,
                // so an error message or broadcast text is not overwritten here.
                if(trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
				int progress = audioService.getCurrentPosition();
				String time;
				if(progress != -1) {
					seekBar.setProgress(progress);
					time = TimeFormatter.format(progress);
				}
				else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);
				int duration = audioService.getDuration();
				if(duration != -1) {
					time = TimeFormatter.format(duration);
				}
				else {
					time = "0:00";
				}
				setTotalTime(time);
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Drags by the user seek the service only while it holds this playlist; the
					// time label follows the thumb either way.
					if(fromUser && audioService != null) {
						if(isPlayingThisPlaylist()) {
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
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}

		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.action.SAVE",
				null, this, Audio622135_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622135_playlist.json");
		// The playlist is handed to the manager through setLoadedPlaylist before the SAVE intent
		// starts.
		Audio622135_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		if(!audioBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, Audio622135.this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622135.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// bind to the cache service
		if (!cacheServiceBound) {
			// cacheServiceBound holds the bindService result, so a failed bind is tried again on
			// the next onStart.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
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
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Keeps the scroll position for restoreListPosition and clears the configuration change
		// mark.
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Stores the first fully visible row (0 when none is) and, with a playlist, its player state
	 * and current index in the activity's own preferences.
	 */
	private void saveListPosition() {
		if(layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEd = prefs.edit();
				if(prefsEd != null) {
					prefsEd.putInt("listIndex", position);
					if(playlist != null) {
						prefsEd.putString("playerState", playlist.playerState.name());
						prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEd.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, or to 0 when none was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem shuffleOption = shuffleMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(mode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem shuffleOption = shuffleMenu.findItem(itemId);
                if(shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onStop() {
		super.onStop();
		if(playlistExpandable && !Audio622135_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		// bindRequested also covers a bind still waiting for its connection.
		if(audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Background pass that reconciles the cache service's record for each playlist item with the
	 * files on disk and with what the service is playing. It returns true when any record changed,
	 * and onPostExecute then redraws the rows unless the task was cancelled. The loops stop early
	 * once the task is cancelled.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio622135 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean result = false;
			Playlist currentPlaylist = activity.playlist;
			if(currentPlaylist != null && activity.audioCacheService != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                // With autoCache off no file check is made, so exists stays false and downloaded
                // records are marked incomplete or reset to NONE.
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean allowDownload = CacheSettings.isDownloaderEnabled();
                boolean inService = false;
                boolean isCurrent = false;
                boolean serviceIsPlaying = false;
                AudioService audioService = activity.audioService;
				if(audioService != null) {
					serviceIsPlaying = currentPlaylist.hasSameId(audioService.getPlaylist());
                    // When the service plays another list, an empty placeholder item is compared
                    // instead of its current item.
                    AudioItem currentItem = serviceIsPlaying ?
                            audioService.getCurrentItem()
                            :
                            AudioItem.empty();
					int count = currentPlaylist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if(item != null) {
							String fileUrl = item.uri;
							isCurrent = item.isSameTrack(currentItem);
							inService = cacheService.containsItem(fileUrl);
							// For an item with a cache record: a downloaded flag whose file is
							// gone is cleared; a record in DOWNLOADED state without that flag is
							// confirmed as completed when its file exists and reset to NONE
							// otherwise. Example: a downloaded record whose fileName is missing
							// from the cache directory gives setCompleted(uri, false).
							if(inService) {
								CacheItem cacheItem = cacheService.getCacheItem(fileUrl);
								if(cacheItem.downloaded) {
									boolean exists = false;
									if(autoCache) {
										if(cacheService != null) {
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String absFilePath = new File(cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
												File file = new File(absFilePath);
												if(file.exists()) {
													exists = true;
												}
											}
										}
									}
									if(!exists) {
										cacheService.setCompleted(fileUrl, false);
										result = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if(autoCache) {
										if(cacheService != null) {
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String absFilePath = new File(cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
												File file = new File(absFilePath);
												if(file.exists()) {
													exists = true;
												}
											}
										}
									}
									if(exists) {
										cacheService.setCompleted(fileUrl, true);
									}
									else {
										cacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued records are queued for download when the downloader is
								// enabled and the item is cacheable and not a live stream; PLAYING
								// or STREAMING records for anything but the service's current
								// track become STOPPED.
								if(allowDownload && state == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable()) {
										if(!item.trackType.isLiveStream()) {
											cacheService.queueDownload(item.uri);
										}
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if(!serviceIsPlaying || !isCurrent) {
										cacheService.setStatus(fileUrl, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; in any other state the item is
							// skipped without marking a change.
							if(serviceIsPlaying && isCurrent) {
								// Update status
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										cacheService.setStatus(fileUrl, CacheItem.CacheState.STREAMING);
									}
									else {
										cacheService.setStatus(fileUrl, CacheItem.CacheState.PLAYING);
									}
								}
								else if(audioService.isPaused()) {
									cacheService.setStatus(fileUrl, CacheItem.CacheState.PAUSED);
								}
								else {
									continue;
								}
								result = true;
							}
						}
					}
				}
				else {
					// Without a playback service only the file checks run; a downloaded record
					// whose file exists is skipped unchanged.
					int count = currentPlaylist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if(item != null) {
							String fileUrl = item.uri;
							inService = cacheService.containsItem(fileUrl);
							if(inService) {
								CacheItem cacheItem = cacheService.getCacheItem(fileUrl);
								if(cacheItem.downloaded) {
									boolean exists = false;
									if(autoCache) {
										if(cacheService != null) {
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String absFilePath = new File(cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
												File file = new File(absFilePath);
												if(file.exists()) {
													exists = true;
												}
											}
										}
									}
									if(exists) {
										continue;
									}
									else {
										cacheService.setCompleted(fileUrl, false);
									}
									result = true;
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if(autoCache) {
										if(cacheService != null) {
											if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												String absFilePath = new File(cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
												File file = new File(absFilePath);
												if(file.exists()) {
													exists = true;
												}
											}
										}
									}
									if(exists) {
										cacheService.setCompleted(fileUrl, true);
									}
									else {
										cacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return result;
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// Redraw only for a pass that finished uncancelled and changed something.
			if(!isCancelled() && updated) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

}
