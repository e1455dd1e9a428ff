/*
 * Activity that lists a playlist of audio tracks and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService, mirroring their state in a RecyclerView and a
 * control bar. onStart binds both services and registers four local broadcast receivers; onStop
 * saves the playlist, cancels the cache sync task, unbinds the services and unregisters the
 * receivers. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by the playlist manager service, whose broadcasts replace the shared playlist field
 * and hand it on to the audio service. Shuffle and repeat modes are stored in shared preferences
 * and copied onto both the activity's and the service's playlist. Context menu actions cover
 * downloads, playback control, a track info dialog, sharing, and setting ringtones through a
 * write-settings and storage-permission flow that carries pendingType and pendingIndex between
 * callbacks.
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
 * Acts as its own click, row-click and row context-menu listener, which is why updateList passes
 * this activity three times to the PlaylistAdapter constructor.
 */
public class Audio622391 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Lower-casing the literal makes this return "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Ids for the managed dialogs; showDialog, onCreateDialog and onPrepareDialog all switch on
	 * them, and removeDialog discards the progress dialog so it is rebuilt next time.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. Each menu item is added with one of these as its group and the row
	 * position as its item id, and onContextItemSelected decodes both.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Passed to StationNames as the fallback subject of share text when an item yields no text; -1
	 * is the initial value.
	 */
	int stationIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission or
	 * settings grant; -1 means nothing is pending, and every outcome path resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	private int toolbarColor;
	/**
	 * Control tints; applyThemeColors replaces both once the theme or toolbar swatch is known.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set before bindService and stays set after connecting, so onStart does not
	 * bind a second time; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Holds the result of bindService, so a failed bind is retried on the next onStart.
	 */
	private boolean cacheBound;
	private AudioService audioService;
	private AudioCacheService cacheService;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	private final Handler handler = new Handler();

	/**
	 * Callbacks for the playback service; on connect it adopts or supplies the playlist and may
	 * start the launch auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder; the reference it holds can yield null,
			// which is why the steps below check audioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs first so the seek bar, times and play/pause buttons reflect the service before
			// the playlist is reconciled.
			updateSeekBar();

			// A paused track on this playlist makes the current time blink, as the Paused
			// broadcast does.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// An empty service gets this activity's list; a service holding a list with the same
			// id keeps its copy, which replaces the local one and is pushed to the adapter so both
			// show one object. A list with another id is left with the service.
			if (playlist != null && audioService != null) {
				Playlist newList = audioService.getPlaylist();
				if (newList == null || newList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				} else {
					// Adopt the service's copy when it holds the same list.
					if (playlist.hasSameId(newList)) {
						playlist = newList;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newList);
						}
					}
				}

				// Auto-play only interrupts nothing: it runs when the service is stopped, or
				// paused on a different playlist. Example: service paused on this same playlist
				// gives false, so the paused track is not restarted.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				// The explicit launch track wins over the generic first-track auto-play; both are
				// consumed here whether or not they played, so a later reconnect cannot replay
				// them.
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

			// Indicators are redrawn once the service is known, since the mode getters can fall
			// back on the service's values.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			setShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			setRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag drops; audioService and serviceBinding are left as they are, so
			// onStart will not rebind until onStop clears both flags.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Same binder scheme as the playback service; the cache service reference is taken
			// from the ServiceBinder.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected before this activity's own cache file is merged
			// into it; startCacheSync then checks the merged records against the files on disk.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio622391_cache.dat");
			// The rows show the tracks' cache state.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Without the reference, the download and delete menu actions fall back to starting
			// the cache service by intent, while cancel does nothing.
			cacheService = null;
			playlistLoadTask = null;
		}
	};

	/**
	 * Polls the service once a second while it plays, moving the seek bar and current time; it
	 * stops rescheduling itself as soon as isPlaying is false, and updateSeekBar starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			int position = audioService.getCurrentPosition();
			// A position of -1 means the service has none, so the display is reset to the start.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);	/* Will be 0 */
				setCurrentTime("0:00");
			}
			boolean playing = audioService.isPlaying();
			if (playing) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * True when the track resource arrays need the playlist manager to expand them; saved across
	 * recreation so onRestart and onStop know whether the manager owns the list.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * At most one sync task is tracked; startCacheSync cancels the old one before replacing it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Set only on a fresh launch that did not come from a notification; the first of updateList or
	 * the service connection that sees a playlist and service consumes it.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation asked for before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh menu item is kept in the options menu.
	 */
	private boolean needRefresh;

	/**
	 * The list shown by the adapter; loader broadcasts replace it and the service may end up
	 * holding the same instance.
	 */
	private Playlist playlist;
	private PlaylistLoadTask playlistLoadTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Last text given to setTrackTitle, kept even when no title view exists so it survives
	 * recreation.
	 */
	private String statusText;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Row index from the "AutoPlayTrack" launch extra, read only on a fresh launch; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for an item. Example: title "Song", artist "Band", no album and year
	 * "1999" give "Song (Band, 1999)". A stream item then has its uri appended after a space.
	 * Without a title the uri alone is used, and a null item yields an empty text. A non-empty
	 * result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				text = title;
				// Present fields go inside one pair of parentheses in artist, album, year order,
				// comma separated. Example: no artist, album "Live" and year "2001" give "Song
				// (Live, 2001)"; with all three empty no parentheses are added.
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				}

				// Only remote items get their uri appended, so a shared stream can be opened by
				// the receiver.
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			} else {
				// Without a title the uri stands alone; a null or empty uri leaves the text empty,
				// which makes the method return "" instead of wrapping it.
				text = audioItem.uri;
				if (text == null || text.length() <= 0) {
					text = "";
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Second step of the ringtone flow, after write-settings access: it records the request, makes
	 * sure WRITE_EXTERNAL_STORAGE is granted, and only then calls setRingtone with the
	 * RingtoneManager type matching 1, 2 or 3.
	 */
	private void setWithPermission(int ringtoneType, int itemIndex) {
		// Stored first because a permission result or dialog button may arrive later and must find
		// the row.
		pendingType = ringtoneType;
		pendingIndex = itemIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionRationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener saveFilePermListener =
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							// Declining, or any other button, drops the pending request so a later
							// result cannot act on a stale row.
							case Dialog.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;

							case Dialog.BUTTON_POSITIVE:
								// The ringtone kind doubles as the request code, so
								// onRequestPermissionsResult cases 1 to 3 map straight back to the
								// type.
								ActivityCompat.requestPermissions(Audio622391.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									},
									pendingType);
								break;

							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					};
				DialogInterface.OnCancelListener saveFilePermCancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingIndex = -1;
						}
					};
				// The rationale is shown before asking again once the user has refused earlier.
				showMessageDialog(permissionRationale, saveFilePermListener, saveFilePermCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					ringtoneType);
			}
			// Returning leaves the pending values set; onRequestPermissionsResult resets them
			// after it acts.
			return;
		}
		// Permission held: 1, 2 and 3 map to ringtone, notification and alarm; any other value
		// does nothing.
		switch (ringtoneType) {
		case 1:
			setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting a file at most
	 * maxAge milliseconds old; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
			"com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.action.LOAD",
			null, this, Audio622391_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622391_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Text shown by the track info dialog, filled before showDialog and saved in
	 * onSaveInstanceState so the dialog survives recreation; gettingTrackInfo is the item whose
	 * info is still being fetched and trackInfoTask the running fetch.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;

	/**
	 * Fills the track info fields from the item and any stream info. StreamMetadata.empty() is
	 * compared by reference and treated like null. Artist, album and year are cleared because this
	 * path has only stream data.
	 */
	private void showTrackInfo(final AudioItem audioItem,
		/*@Nullable*/ final StreamMetadata trackInfo) {
		String title;
		String shoutcast;
		if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
			String lineSep = System.getProperty("line.separator");
			String extraTitle = trackInfo.getSongTitle();
			// A non-empty song title from the stream follows the item title after a blank line.
			if (extraTitle.length() > 0) {
				title = audioItem.title + lineSep + lineSep + extraTitle;
			} else {
				title = audioItem.title;
			}

			// Any non-zero status reads as online.
			String status = getString(trackInfo.status != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners,
				trackInfo.currentListeners, trackInfo.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners,
				trackInfo.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners,
				trackInfo.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate,
				trackInfo.bitrate);

			// The five server statistics become one text of five lines for the dialog's stream
			// section.
			shoutcast = status + lineSep +
				listeners + lineSep +
				peakListeners + lineSep +
				maxListeners + lineSep +
				bitrate;
		} else {
			title = audioItem.title;
			shoutcast = "";
		}
		trackInfoTitle = title;
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called from fetch callbacks; it clears the task and pending item at once and posts the
	 * dialog swap to the handler, which was created on the thread that built the activity, so the
	 * dialogs are touched there.
	 */
	void showTrackInfoLater(final AudioItem audioItem,
		/*@Nullable*/ final StreamMetadata trackInfo) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so it is rebuilt and a
					// new fetch starts the next time it is shown.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(audioItem, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(audioItem.uri);
				}
			});
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu: track info only when the row has an item, ringtone only on devices with
	 * a phone, plus notification, alarm and share when their flags are on; each item carries the
	 * row position as its id.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && isPhoneAvailable()) {
					menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareContextEnabled) {
					menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action; -1 is not a row, so it goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
			// Download and play: a PLAY intent for the audio service, plus a load intent so the
			// service can reload this playlist, are wrapped as PendingIntents that the cache
			// service fires after the download. Each gets a fresh request code because
			// PendingIntents equal apart from extras are otherwise reused with their old extras.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Live streams and items that cannot be cached are skipped with no message.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						int requestId = RequestCodes.next();
						Playlist currentList = playlist;
						String trackTitle = audioItem.title;
						Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null,
							this, AudioService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentList.id);
						}
						intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
							Audio622391_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio622391_PlaylistManager.createLoadIntent(this,
							"Audio622391_playlist.json");
						intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent =
							PendingIntent.getService(this, requestId, intent, 0);
						if (pendingIntent != null) {
							// A bound cache service downloads directly; otherwise the service is
							// started with a DOWNLOAD intent carrying the same autoplay
							// PendingIntent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true,
									pendingIntent);
							} else {
								Intent cacheIntent =
										new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Download only: queued on the bound service, or started by intent with autoplay off.
			case CONTEXT_MENU_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						if (cacheService == null) {
							Intent cacheIntent =
									new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							cacheService.queueDownload(audioItem.uri);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound service; without it nothing happens.
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_NOW:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service plays this playlist and the row is its
			// current track; auto-resume is switched off first.
			case CONTEXT_MENU_PAUSE: {
				if (audioService != null && playlist != null
						&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case CONTEXT_MENU_STOP: {
				if (audioService != null && playlist != null
						&& playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Restart: the current track seeks to 0 and its stored cache position is reset; any
			// other row only has its stored position reset, which needs the cache service. Rows
			// are redrawn after either change.
			case CONTEXT_MENU_RESTART: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(position), 0);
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
			}

			// Delete goes to the bound cache service, or starts it with a DELETE intent.
			case CONTEXT_MENU_DELETE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent cacheIntent =
									new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
										audioItem.uri);
							startService(cacheIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}

			// Setting a sound needs write-settings access first; without it the system settings
			// screen is offered and onActivityResult resumes with setWithPermission.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setWithPermission(1, position);
					} else {
						requestWriteSettingsAccess(1, position);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setWithPermission(2, position);
					} else {
						requestWriteSettingsAccess(2, position);
					}
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setWithPermission(3, position);
					} else {
						requestWriteSettingsAccess(3, position);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareContextEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = getNowPlayingText(audioItem);
							// An item that yields no text is shared as listening to the station
							// name instead.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Only the pending item is recorded here; onPrepareDialog for the progress dialog
			// starts the fetch.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						gettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			// Every handled group ends here reporting the selection as consumed.
			return true;
		}
	}

	/**
	 * SEQUENTIAL and unknown modes show the shuffle icon in the inactive color; SHUFFLE keeps the
	 * current icon and tints it with the active color.
	 */
	private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleView.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist, shuffling when turned
	 * on, then stores it and shows the message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist listCopy = null;
		if (audioService != null) {
			listCopy = audioService.getPlaylist();
		}

		if (listCopy != null) {
			listCopy.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// When the service holds the very same object it was already shuffled above,
					// so it is not shuffled a second time.
					if (!listCopy.isSameInstance(playlist)) {
						listCopy.shuffle();
					}
				} else {
					listCopy.shuffle();
				}
			}
		}
		setShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// The enum name is stored; loadShuffleMode parses it back with valueOf.
				edit.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
	 * color; OFF and unknown modes show the plain icon in the inactive color.
	 */
	private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ColorInfo.getAttrColor(this,
							R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, redraws the indicator, stores the enum
	 * name and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		setRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(KEY_REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * goes to the cancel listener.
	 */
	private void showMessageDialog(String message,
									DialogInterface.OnClickListener onClickListener,
									DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * true means show pause, but only while the service plays this playlist. Example: true while
	 * the service holds another playlist still shows play and hides pause.
	 */
	private void setPlayPauseVisibility(boolean visible) {
		if (visible) {
			visible = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Uri of the last live stream whose info fetch returned nothing; that stream is not fetched
	 * again until another fetch succeeds. Written from fetch callbacks and saved with the instance
	 * state.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the value is set and differs from the last value stored as bad.
	 */
	private boolean differsFromLastBad(String newValue) {
		return newValue != null && !newValue.equals(lastBadHtml);
	}

	/**
	 * True while the track info dialog is up; both of its close paths clear it, and onCreate uses
	 * it to skip the cached-playlist age limit.
	 */
	boolean showingTrackInfo;

	/**
	 * Records the pending request and explains why write-settings access is needed; OK opens the
	 * system screen for this package with request code 50, handled in onActivityResult.
	 */
	private void requestWriteSettingsAccess(int ringtoneType, int itemIndex) {
		pendingType = ringtoneType;
		pendingIndex = itemIndex;
		String permissionRationale = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener writeSettingsPermListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case Dialog.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;

					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			};
		DialogInterface.OnCancelListener writeSettingsPermCancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingIndex = -1;
				}
			};
		showMessageDialog(permissionRationale, writeSettingsPermListener, writeSettingsPermCancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Returning from the write-settings screen: access is checked again, and before Android M
		// writing is always allowed.
		case 50: {
			boolean settable;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				settable = Settings.System.canWrite(this);
			} else {
				settable = true;
			}
			if (settable) {
				if (pendingType != -1 && pendingIndex != -1) {
					// Access granted with a request pending continues with the storage permission
					// step.
					setWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * One toast is reused so quick mode changes replace its text instead of queuing several.
	 */
	private Toast toast = null;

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

	/** Applies the control colors; -1 takes the text color from the toolbar theme. */
	private void applyThemeColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int toolbarThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarThemeId));
			}
		} else {
			primaryColor = toolbarTextColor;
		}
		// The inactive color derives from the active one through the toolbar theme; without a
		// toolbar theme both are equal.
		secondaryColor = primaryColor;
		int toolbarThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarThemeId),
				primaryColor);
		}
		// Play, pause, title, times, previous and next use the active color; the shuffle and
		// repeat indicators start in the inactive one.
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			// Play hands the whole playlist to the service and starts its current index, or 0 when
			// there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else {
				// Previous and next go through the service when it plays this playlist; otherwise
				// only the local current index moves and the rows are redrawn.
				if (id == R.id.prev) {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.next) {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else {
					// The shuffle button toggles between SEQUENTIAL and SHUFFLE.
					if (id == R.id.indicator_shuffle) {
						Playlist.ShuffleMode shuffleMode = getShuffleMode();
						if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
							setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
									getString(R.string.audio_shuffle_is_on));
						} else {
							setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
									getString(R.string.audio_shuffle_is_off));
						}
					} else if (id == R.id.indicator_repeat) {
						Playlist.RepeatMode repeatMode = getRepeatMode();
						// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
						switch (repeatMode) {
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
					}
				}
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622391_activity_title);

		// The control bar is inflated into the stub; NO_ID lets the inflated view keep the id from
		// its layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			boolean inflated = stub.inflate() != null;
			if (!inflated) {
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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when a track info dialog or a pending fetch is being restored, which later sets the
		// cached playlist's maximum age to 0.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(KEY_REFRESH_PENDING, false);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH, false);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE, false);
		}

		Intent launchIntent = getIntent();
		boolean fromNotification = false;
		if (launchIntent != null) {
			// The launch extras are read only on a fresh launch, so a rotation does not replay
			// them.
			autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		// Generic auto-play is skipped when launched from the notification, since playback is
		// already under way.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// If the manager is idle, an expandable list is loaded from its saved file and anything
		// else is built at once from the resource arrays.
		if (!Audio622391_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio622391_track_types,
				R.array.Audio622391_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed while track info is
				// shown or pending.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxAge);
			} else {
				// Built synchronously from resource arrays with the stored modes, so the list
				// shows without a broadcast round trip.
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
				playlistExpander.templateName = "Audio622391/playlist_132";
				Playlist.PlaylistExpander prepared = playlistExpander.fromResources(
					this, R.array.Audio622391_track_files,
					R.array.Audio622391_track_titles,
					R.array.Audio622391_track_descriptions,
					R.array.Audio622391_track_types);
				prepared.source = Playlist.Source.AUTOMATIC;
				prepared.shuffleMode = getShuffleMode();
				prepared.repeatMode = getRepeatMode();
				prepared.activityClassName = getClass().getName();
				playlist = prepared.build();
				updateList();
			}
		} else {
			// The manager is already busy, so its broadcast delivers the list; the expandable
			// flags are only set here on a fresh launch, and the refresh spinner is shown while it
			// expands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622391_track_types,
					R.array.Audio622391_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio622391_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the control color from the toolbar theme until onToolbarSwatchReady supplies a
		// real one.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private int displayRotation = -1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Cancelling the progress dialog cancels the running fetch and removes the dialog, so the
		// next request builds a new one.
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		}

		case DIALOG_TRACK_INFO: {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).
				inflate(R.layout.audio_track_info, null);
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
					}).create();
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar when enabled and removed from the menu otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the list can be refreshed; a refresh requested before
		// the menu existed is replayed now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running track info fetch is cancelled so its callback does not post dialogs to a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// The shuffle entries report unhandled, so the superclass also sees the item after the
		// mode is set.
		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		// The repeat entries act only when a playlist exists; otherwise the item goes to the
		// superclass.
		case R.id.repeat_mode_single:
			handled = playlist != null;
			if (handled) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.repeat_mode_all:
			handled = playlist != null;
			if (handled) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;

		case R.id.repeat_mode_off:
			handled = playlist != null;
			if (handled) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;

		// Refresh saves the scroll position, then re-expands the playlist through the manager
		// service.
		case R.id.refresh: {
			handled = true;
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}

		case R.id.share: {
			handled = true;
			String shareText = "";
			// With a prepared service its now-playing text is used, minus the no-track
			// placeholder, and a remote item's uri is appended; otherwise the local current item
			// is described.
			if (audioService != null && audioService.isPrepared()) {
				shareText = audioService.getNowPlayingText();
				if (shareText == null || shareText.length() <= 0 ||
					shareText.equals(getString(R.string.no_track))) {
					shareText = "";
				} else {
					shareText = getString(R.string.listening_to, shareText);
				}
				AudioItem streamInfo = audioService.getCurrentItem();
				if (streamInfo != null && streamInfo.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += streamInfo.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = getNowPlayingText(audioItem);
				}
			}
			// Nothing to describe falls back to listening to the station name.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;
		}

		case R.id.stop: {
			handled = true;
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}

		default:
			handled = false;
			break;
		}
		// Unhandled items, including the shuffle entries, go on to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so it is fresh when updateList restores it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622391_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private View trackInfoView;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Each section's heading, line and text are shown only when its field is non-empty; an
		// empty title is replaced with a no-title message.
		case DIALOG_TRACK_INFO: {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
						getString(R.string.track_has_no_title) : trackInfoTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it happens after the ScrollView has laid out the
						// new description.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}

		// Preparing the progress dialog starts the fetch for gettingTrackInfo, so showing it is
		// what triggers the work.
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				// A live stream's server statistics are fetched unless its uri is the last one
				// that failed, in which case the dialog opens at once without them.
				if (audioItem.trackType.isLiveStream()) {
					if (differsFromLastBad(audioItem.uri)) {
						gettingTrackInfo = audioItem;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfoUpdated(StreamMetadata trackInfo) {
								// No info is the failure: the stream's url is recorded.
								if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
									lastBadHtml = audioItem.uri;
									showTrackInfoLater(audioItem, StreamMetadata.empty());
									return;
								}
								lastBadHtml = null;
								showTrackInfoLater(audioItem, trackInfo);
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(audioItem.uri);
					} else {
						showTrackInfoLater(audioItem, StreamMetadata.empty());
					}
				} else {
					gettingTrackInfo = audioItem;
					// Tag results for non-live items fill the dialog on the handler's thread,
					// falling back to the item's own title when the tag title is empty.
					TrackInfoListener metadataListener = new TrackInfoListener() {
						@Override
						public void onTrackInfoUpdated(StreamMetadata tags) {
							final String title = tags.title;
							final String artist = tags.artist;
							final String album = tags.album;
							final String year = tags.year;
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = title != null && title.length() > 0 ?
											title : audioItem.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(metadataListener);
						trackInfoTask = infoTask;
						try {
							String trackFile = audioItem.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// An asset inside a playlist folder gets the folder prefix. Example:
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder)) {
								trackFile = audioFolder + "/" + trackFile;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(trackFile);
							infoTask.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(audioItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(metadataListener);
						trackInfoTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
				// With no item to fetch the progress dialog is removed; the removal is posted
				// rather than run inside onPrepareDialog.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current shuffle and repeat modes; an unknown
		// repeat mode checks off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				shuffleItem = subMenu.findItem(modeId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		shuffleItem = menu.findItem(R.id.repeat_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId;
				switch (repeatMode) {
				case OFF:
				default:
					modeId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				}
				shuffleItem = subMenu.findItem(modeId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the ringtone kinds sent by setWithPermission; the sound is set
		// only when the first result is a grant.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the result.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list the manager's stored status decides: EXPANDED expands again,
		// SAVED reloads the file accepting one day of age.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio622391_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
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
		// Set when the activity is being recreated for a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
		}
		outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live dialog view only while it is showing;
		// otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_REFRESH_PENDING, refreshPending);
		outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		// Both bindings use BIND_AUTO_CREATE, so the services are created if needed; results
		// arrive in the two ServiceConnection callbacks.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
				null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, which onStop restores, so
		// repeated starts do not register twice.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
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
		updateSeekBar();
	}

	/**
	 * Reconciles cache records with the files on disk and with playback, row by row, on a
	 * background thread. A downloaded record with no file is marked incomplete; a DOWNLOADED state
	 * becomes complete or NONE by file presence; QUEUED rows are queued again when auto-download
	 * is on; stale PLAYING or STREAMING rows become STOPPED; and the current row takes the
	 * player's state. onPostExecute redraws the rows if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every field access goes through it.
         */
        Audio622391 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsUpdate = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
					boolean samePlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // Off this playlist, rows are compared against an empty item instead of the
                    // service's track.
                    AudioItem playingItem = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();

                    for (int count = 0; count < size; ++count) {
                        // Cancellation is checked before each row, so a replacing sync stops this
                        // one quickly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = currentPlaylist.getItem(count);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlaying = audioItem.isSameTrack(playingItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    // With caching disabled fileExists stays false. Example: a
                                    // downloaded record while caching is off is marked incomplete
                                    // and the rows are redrawn.
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
                                            String path = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCompleted(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
                                            String path = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED rows are queued again only when auto-download is on;
                                // otherwise a PLAYING or STREAMING row that is not the service's
                                // current track is set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !isPlaying) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            needsUpdate = true;
                                        }
                                    }
                                }
                            }

                            // The current row's state comes from the player last, overriding what
                            // the checks above set.
                            if (samePlaylist) {
                                if (isPlaying) {
                                    if (playerService.isPlaying()) {
                                        if (playerService.isStreaming()) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            needsUpdate = true;
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            needsUpdate = true;
                                        }
                                    } else if (playerService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No playback service: only the file checks run.
                    int size = currentPlaylist.size();

                    for (int count = 0; count < size; ++count) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = currentPlaylist.getItem(count);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
                                            String path = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setCompleted(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.cacheService != null &&
												cacheItem.fileName != null &&
												cacheItem.fileName.length() > 0) {
                                            String path = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).getPath();
                                            File file = new File(path);
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return needsUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            // A cancelled task redraws nothing, even if it changed records before stopping.
            if (!isCancelled()) {
                if (needsUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist file is written unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Audio622391_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is done when bound or still binding, and both flags are cleared so the next
		// onStart binds again.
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
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cached views are dropped so setTrackTitle and the seek bar look them up again after
		// restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	private void stopBlink() {
		// The time is made visible after stopping, so a blink is never left hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Hands the loaded playlist to the service, keeping its current track where possible. */
	private void syncServicePlaylist(Playlist loadedList) {
		if (audioService != null && loadedList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.verify();
				// When the service's list differs from the current one, only a list with the same
				// id is replaced; one with another id returns early and keeps playing.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.hasSameId(loadedList)) {
						return;
					}
					// The service's index is kept if it still points at its current item;
					// otherwise the item is looked up in the new list, first as an item, then by
					// uri.
					int listIndex = serviceList.getCurrentIndex();
					if (listIndex == -1 ||
							!AudioItem.areSame(
								serviceList.getItem(listIndex),
								audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							listIndex = loadedList.indexOf(serviceItem);
							if (listIndex == -1) {
								listIndex = loadedList.indexOfUri(serviceItem.uri);
							}
						} else {
							listIndex = -1;
						}
					}
					if (loadedList.isValidIndex(listIndex)) {
						loadedList.setCurrentIndex(listIndex);
					}
				}
				// The new list takes the service's playback state before replacing the service's
				// list.
				loadedList.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedList);
			audioService.playerType = 0;
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's list with the current modes and hand it to the
	 * service; LOADED also saves the file and restarts the pause blink. NOT_LOADED falls back to
	 * expansion, and ERROR with ERROR_EXPANDING hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old list.
				boolean serviceUsingList = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio622391_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					setShuffleIndicator(getShuffleMode());
					setRepeatIndicator(getRepeatMode());
					savePlaylistFile();
					if (serviceUsingList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
                    updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceUsingList = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio622391_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					setShuffleIndicator(getShuffleMode());
					setRepeatIndicator(getRepeatMode());
					if (serviceUsingList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Both ringtone actions are received but change nothing on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Broadcasts from the playback service update the control bar and rows, but only while the
	 * service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be a PlaybackState name, as valueOf requires.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
					intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				switch (state) {
				// Stopped resets the seek bar and time, shows play, stops the blink and blanks a
				// real title.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					setPlayPauseVisibility(false);
					stopBlink();
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Paused shows play and blinks the current time.
				case Paused:
					setPlayPauseVisibility(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				// Playing goes through updateSeekBar, which also restarts the one-second progress
				// polling.
				case Playing:
					updateSeekBar();
					setPlayPauseVisibility(true);
					stopBlink();
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisibility(true);
					stopBlink();
					/*
					** Reset seek bar and current time.
					*/
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				default:
					break;
				}
				// Rows are redrawn after every state change so the current row's marker follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder; while stopped, a real text is blanked
				// unless the placeholder is already shown.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							message = "";
						}
					}
				}
				setTrackTitle(message);
			} else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * A playlist built from the template is published as the manager's current list, then EXPAND
	 * is sent with the four resource array ids and a request to save afterwards; the result
	 * arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio622391_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander =
			new Playlist.PlaylistExpander(this);
		playlistExpander.templateName = "Audio622391/playlist_132";
		playlistExpander.source = Playlist.Source.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = getClass().getName();
		Audio622391_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio622391_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio622391_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio622391_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio622391_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
			"Audio622391_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		// -1 means no toolbar color, which leaves the control bar background unchanged.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolbarTextColor);
	}

	/**
	 * The list is published to the manager before starting it, since the SAVE intent itself
	 * carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(
			"com.mivorio.dev731714.app796868.Audio622391.PlaylistManager.action.SAVE", null, this,
			Audio622391_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
			"Audio622391_playlist.json");
		Audio622391_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Without the refresh menu item yet, the request is kept in refreshPending for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Re-finds the seek bar each call. While the service plays this playlist the bar is enabled
	 * and, once prepared, set from the service's duration and position, and polling starts if it
	 * is playing; otherwise the bar, times and title are reset.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or the
					// placeholder is.
					if (trackTitleView == null ||
							statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist's track; the time label
						// follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				setPlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Bundle keys for the instance state saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	protected static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	protected static final String KEY_REFRESH_PENDING = "StartProgressWhenActionReady";
	protected static final String KEY_NEED_REFRESH = "NeedRefreshAction";
	protected static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	protected static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Creates the adapter on first use or swaps its playlist, attaches the cache service, starts a
	 * cache sync and restores the scroll, then consumes any launch auto-play under the same
	 * stopped-or-paused-elsewhere rule as the service connection.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
				this, this, this, playlist,
				R.layout.audio_list_row_audio622391);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
		startCacheSync();
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist serviceList = audioService.getPlaylist();
				boolean playingThisList = playlist.hasSameId(serviceList);
				if (audioService.isStopped() ||
					(audioService.isPaused() &&
					!playingThisList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without generic auto-play pending this returns early and leaves the flag as it
				// is.
				if (!autoPlayPending) {
					return;
				}
				Playlist serviceList = audioService.getPlaylist();
				boolean playingThisList = playlist.hasSameId(serviceList);
				if (audioService.isStopped() ||
					(audioService.isPaused() &&
					!playingThisList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Moves the current index, hands the whole playlist to the service and starts the chosen
	 * track; if the service is not yet bound the same intent is used to bind it.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar treat the title as unset and take
			// the service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * A named preferences file for the modes, separate from the activity's own preferences that
	 * hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
	}

	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	private Playlist.RepeatMode getRepeatMode() {
		// The stored mode wins, defaulting to OFF; the playlist and service values are used only
		// when no preferences are returned.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored string must be a RepeatMode name, as setRepeatMode writes it.
			String mode = prefs.getString(KEY_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(mode);
		} else {
			return null;
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString(KEY_PLAYLIST_MODE,
				Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(mode);
		} else {
			return null;
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// The row saved by saveListPosition, 0 when none was saved.
			int listTop = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listTop);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row, or 0 when none is fully visible; the player state and
			// current index are stored alongside.
			int listTop = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listTop == -1) {
				listTop = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listTop);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Compares playlist ids, not instances, so a reloaded copy of the same list still counts.
		return audioService != null && playlist != null &&
			playlist.hasSameId(audioService.getPlaylist());
	}

	private TextView trackTitleView;

	/**
	 * Write-settings access needs a runtime grant only from Android M on.
	 */
	private boolean canWriteSettings() {
		boolean settable;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			settable = Settings.System.canWrite(this);
		} else {
			settable = true;
		}
		return settable;
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE rules it out.
		boolean phoneAvailable = telephonyManager == null ||
				telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
		return phoneAvailable;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks external storage, a valid row, that the track is not a live stream and, for
	 * ringtones, that the device has a phone; then SetRingtoneService gets the item, the playlist
	 * folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each tick flips the current time's visibility; started on pause and stopped by stopBlink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Names only the three RingtoneManager types used here; any other value throws.
	 */
	private String getTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * The view is looked up on first use and after onStop has cleared the cache.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is set even when no view is found, so the text is still saved and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

}
