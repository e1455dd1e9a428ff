/*
 * Shows one playlist of audio tracks with a play bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks which tracks are stored offline. The
 * playlist is either built at once from four resource arrays or, when Playlist.isExpandable says
 * so, loaded or expanded by Audio621949_PlaylistManager, whose result arrives as a local broadcast
 * and is handed over through that manager's static current playlist. onStart binds both services
 * and registers four receivers, and onStop saves the playlist, unbinds the services and
 * unregisters the receivers. The service connections fill audioService and cacheService, the
 * playlist receiver replaces playlist, and the play bar, the list rows and CacheSyncTask all read
 * those three fields. Track info, ringtone setting and downloads start from the row context menu
 * and pass through dialogs, permission requests and background tasks.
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
import android.graphics.drawable.Drawable;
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
 * Acts as click listener for the play bar buttons and as the PlaylistAdapter's row click and
 * context menu listener, so row taps and long presses come back into playTrack and the context
 * menu handlers below.
 */
public class Audio621949 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it with the fixed key "material".
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * Stays -1 in this class; it is only passed to StationNames.getName to build share text when
	 * no track text is available.
	 */
	int stationId = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a ringtone request
	 * that waits on a permission dialog or on the write-settings screen. -1 in both means nothing
	 * is pending, and each cancel, deny or finish path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingResult = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlaybackMode streamType = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * ARGB colors for active controls and for inactive indicators; applyToolbarTheme replaces both
	 * from the toolbar theme or from the palette swatch.
	 */
	private int iconColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * Gate the entries built by onCreateContextMenu and the matching cases of
	 * onContextItemSelected; the ringtone entry also needs telephony.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	private AudioServiceReceiver stateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Flipped by each blinkTimer tick, so the current time alternates between hidden and shown
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Holds the return value of bindService, so a failed bind leaves it false and the next onStart
	 * tries again; onStop clears it after unbinding.
	 */
	private boolean cacheBound;
	/**
	 * True from onServiceConnected until disconnect or onStop. bindRequested covers the gap
	 * between bindService and the connection so that onStart and playTrack do not bind a second
	 * time.
	 */
	private boolean serviceBound = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created along with the activity on the main thread, so runnables posted by showTrackInfo and
	 * the track info fallbacks run there.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It decides
	 * whether updatePlaybackUi and the state receiver replace the title, and it is saved across
	 * configuration changes.
	 */
	private String statusText;
	private CacheSyncTask cacheTask;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	/**
	 * Contents of the track info dialog (id 2): filled by showTrackInfo, put on screen by
	 * onPrepareDialog and saved in onSaveInstanceState, so a recreated activity can show the same
	 * dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set when the info entry is chosen, read by
	 * onPrepareDialog(3) to start the task, and cleared by showTrackInfo, a failed asset open, a
	 * cancel of the progress dialog or onDestroy.
	 */
	AudioItem pendingTrack;
	TrackInfoTask currentTask;
	/**
	 * URI of the last live stream that produced no metadata; hasNewHtml compares against it so the
	 * same stream is not queried again. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list is produced by the playlist manager rather than read straight from
	 * resources; it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Start request of a fresh launch: autoPlayPending plays track 0, autoPlayTrack (0 or more)
	 * plays that index and wins over it. Both are served once, by whichever of onServiceConnected
	 * or refreshList first finds both the playlist and the service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set before bindService and cleared in onStop, so a bind still waiting for its connection is
	 * not issued twice.
	 */
	private boolean bindRequested = false;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	private int autoPlayTrack = -1;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item and a flag recording that the spinner was asked for before the menu
	 * existed; onCreateOptionsMenu replays that request once the item is found.
	 */
	private MenuItem refreshItem;
	private boolean refreshInProgress;
	/**
	 * Whether the refresh item stays in the options menu; it follows playlistExpandable, so only
	 * manager-built playlists offer refresh.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is open; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoadTask serviceLink;

	/**
	 * Adopts the bound player, ties it to this activity's playlist and serves any pending start
	 * request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through a reference whose get() can return null, which
			// is why each later step checks audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// update status
			updatePlaybackUi();
			// A paused service that plays this playlist makes the current time blink right after
			// binding, so the paused state is visible without waiting for a state broadcast.
			if (audioService != null && isServicePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// restore playlist
			if (playlist != null && audioService != null) {
				// A non-empty service playlist with this id replaces ours, so index and player
				// state come from the service; a null or empty service playlist receives ours
				// instead. A service playlist with another id is left in place and ours is not
				// handed over.
				Playlist savedPlaylist = audioService.getPlaylist();
				if (savedPlaylist != null && savedPlaylist.size() != 0) {
					if (playlist.hasSameId(savedPlaylist)) {

						playlist = savedPlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(savedPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}

				// autoPlayTrack from the launch intent wins over autoPlayPending. Both are cleared
				// so the request is served once. refreshList does the same when the playlist
				// arrives after the connection, so whichever comes second starts playback. Like
				// refreshList, this path checks the service state.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {

					// play requested track
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {

					// start playing
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// show playlist mode
			updateShuffleIndicator(getShuffleMode());

			// show repeat mode
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is pointed at "audio_cache.dat" and then merges in this activity's own
			// cache file before the rows are linked to it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio621949_cache.dat");

			// the rows show the tracks' cache state
			if (playlistView != null && playlistView.getAdapter() != null) {
				((PlaylistAdapter) playlistView.getAdapter()).setCacheService(cacheService);
			}
			// Reconcile the cache records with the files on disk and with the player state, now
			// that the cache service can be read.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheBound is left as it is, so onStop still unbinds.
			cacheService = null;
			serviceLink = null;
		}
	};

	/**
	 * Each tick flips visibility: starting from false, the first tick hides the time, the next
	 * shows it, and so on. stopBlinking stops the timer and forces the time visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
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
	 * Updates the seek bar and current time from the service once, then reposts itself every 1000
	 * ms while the service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {

				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service knows no position; the bar is given -1 and the label
					// reads "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)", dropping empty parts and dropping the parentheses when
	 * all three are empty. Streams get their URL appended after a space. For example, title
	 * "Intro", artist "Band" and year "2001" give "Intro (Band, 2001)". With no title only the URL
	 * is used, and a null item, or one with neither, gives "". Any other text is wrapped in
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String artistAlbumYearText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {

				// append playlist item artist, album, and year
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Each present field follows the previous one after ", "; for example album "Live"
				// and year "1999" without an artist give "Intro (Live, 1999)", and only an artist
				// gives "Intro (Band)".
				if (hasArtist || hasAlbum || hasYear) {
					artistAlbumYearText = title + " (";
					if (hasArtist) {
						artistAlbumYearText += artist;
						if (hasAlbum) {
							artistAlbumYearText += ", " + album;
							if (hasYear) {
								artistAlbumYearText += ", " + year;
							}
						} else if (hasYear) {
							artistAlbumYearText += ", " + year;
						}
					} else if (hasAlbum) {
						artistAlbumYearText += album;
						if (hasYear) {
							artistAlbumYearText += ", " + year;
						}
					} else if (hasYear) {
						artistAlbumYearText += year;
					}
					artistAlbumYearText += ")";
				} else {
					artistAlbumYearText = title;
				}

				// append stream url after artist/album/year
				if (audioItem.isRemote()) {
					if (artistAlbumYearText.length() > 0) {
						artistAlbumYearText += " ";
					}
					artistAlbumYearText += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					artistAlbumYearText = audioItem.uri;
				}
			}
		}

		return artistAlbumYearText.length() > 0 ? getString(R.string.listening_to, artistAlbumYearText) : "";
	}

	/**
	 * Records the request so it survives the dialog and permission round trip, then takes one of
	 * three paths. Without WRITE_EXTERNAL_STORAGE and with a rationale due, a confirm dialog asks
	 * first; without it and no rationale, the permission is requested at once; with it,
	 * setRingtone runs now. The code 1, 2 or 3 doubles as the permission request code, which
	 * onRequestPermissionsResult maps back to a ringtone type.
	 */
	private void setRingtoneWithPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingResult = index;
		if (ContextCompat.checkSelfPermission(Audio621949.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio621949.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored code, which equals requestCode unless
										// another request replaced it while the dialog was open.
										ActivityCompat.requestPermissions(Audio621949.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingResult = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingResult = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio621949.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Maps the request code to a RingtoneManager type; codes other than 1, 2 and 3 do
			// nothing, and the pending request is cleared in every case.
			switch (requestCode) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingResult = -1;
		}
	}

	/**
	 * Asks the playlist manager to read the JSON playlist in the background; the outcome comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. maxAgeMillis
	 * bounds how old the saved file may be: callers pass 86400000, which is 24 × 60 × 60 × 1000 ms
	 * or one day, or 0 to force a fresh read.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		// load playlist asynchronously
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.action.LOAD", null, this, Audio621949_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621949_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called when a track info task finishes or is skipped. It clears the task and pending item at
	 * once, then fills the dialog fields and shows dialog 2 inside a runnable posted to the
	 * handler, so the UI work happens on the main thread.
	 */
	void showTrackInfo(final AudioItem playlistItem, final StreamMetadata metadata) {
		currentTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses the progress dialog (id 3) before the info dialog (id 2) is shown.
					// StreamMetadata.empty() is compared by identity below, so only that exact
					// instance counts as no metadata.
					removeDialog(3);

					// build dialog from metadata and playlist item info

					if (metadata == null || metadata == StreamMetadata.empty()) {

						// no stream metadata available; show playlist item info

						// title
						trackInfoTitle = playlistItem.title;

						// shoutcast
						trackInfoShoutcast = "";

						// artist
						trackInfoArtist = "";

						// album
						trackInfoAlbum = "";

						// year
						trackInfoYear = "";

						// description
						trackInfoDescription = playlistItem.description;
					} else {

						// stream metadata available

						String lineSeparator = System.getProperty("line.separator");

						// title
						String title = metadata.getSongTitle();
						// With metadata the title is the item title, two line separators and the
						// song title, for example "Station", an empty line, then "Song"; an empty
						// song title leaves just the item title.
						if (title.length() > 0) {
							trackInfoTitle = playlistItem.title + lineSeparator + lineSeparator + metadata
									.getSongTitle();
						} else {
							trackInfoTitle = playlistItem.title;
						}

						// shoutcast
						StringBuilder shoutcastSb = new StringBuilder();
						// A nonzero status counts as online; the block then lists current and
						// unique listeners, peak, maximum and bitrate, one per line.
						shoutcastSb.append(getString((metadata.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline));
						shoutcastSb.append(lineSeparator);
						shoutcastSb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
								metadata.uniqueListeners));
						shoutcastSb.append(lineSeparator);
						shoutcastSb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						shoutcastSb.append(lineSeparator);
						shoutcastSb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						shoutcastSb.append(lineSeparator);
						shoutcastSb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = shoutcastSb.toString();

						// artist
						trackInfoArtist = "";

						// album
						trackInfoAlbum = "";

						// year
						trackInfoYear = "";

						// description
						trackInfoDescription = playlistItem.description;
					}

					// A newly shown dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream that gave no metadata is remembered, so the next info request
					// for the same URI skips the network task and shows the item info at once.
					if (playlistItem.trackType.isLiveStream() && (metadata == null || metadata == StreamMetadata.empty())) {
						lastBadHtml = playlistItem.uri;
					}
				}
			});
		}
	}

	/**
	 * Sets the mode on this activity's playlist and on the service's, shuffling both when shuffle
	 * is turned on, then redraws the indicator, stores the mode name under "PLAYLIST_MODE" and
	 * shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		// update and save shuffle mode

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When both references point at the same object it was already shuffled above;
				// this check keeps it from being shuffled twice.
				if (playlist == null || !servicePlaylist.isSameInstance(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit blocks until the preferences are written, so getShuffleMode reads the new
				// value on the next call.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on keeps the current drawable and uses the active color; any other mode resets the
	 * drawable and uses the dimmed tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int shuffleColor;
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleColor = tintColor;
					@SuppressWarnings("deprecation")
					Drawable shuffleIconDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIndicator.setImageDrawable(shuffleIconDrawable);
					break;
				case SHUFFLE:
					shuffleColor =  iconColor;
					break;
				default:
					shuffleColor =  tintColor;
					@SuppressWarnings("deprecation")
					Drawable shuffleIconDrawable2 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIndicator.setImageDrawable(shuffleIconDrawable2);
					break;
			}
			shuffleIndicator.setColorFilter(shuffleColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// update and save repeat mode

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
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain icon with the dimmed tint, ONE_TRACK the repeat-one icon with the active
	 * color, ALL_TRACKS the plain icon with the active color. The SRC_IN filter set after the
	 * switch replaces any filter set inside it.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int repeatColor;
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatColor = tintColor;
					@SuppressWarnings("deprecation")
					Drawable repeatIconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(repeatIconDrawable);
					break;
				case ALL_TRACKS:
					@SuppressWarnings("deprecation")
					Drawable repeatAllIconDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(repeatAllIconDrawable);
					repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
					repeatColor = iconColor;
					break;
				case ONE_TRACK:
					repeatColor = iconColor;
					@SuppressWarnings("deprecation")
					Drawable repeatOneIconDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatIndicator.setImageDrawable(repeatOneIconDrawable);
					break;
				default:
					repeatColor =  tintColor;
					@SuppressWarnings("deprecation")
					Drawable repeatIconDrawable2 = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIndicator.setImageDrawable(repeatIconDrawable2);
					break;
			}
			repeatIndicator.setColorFilter(repeatColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or a
	 * touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when the service is playing this playlist, and play shows otherwise. Both
	 * buttons are looked up on first use and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean buttonState = playing && isServicePlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (buttonState) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (buttonState) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Static with an explicit activity so CacheSyncTask can call it during its background pass. It
	 * is false when the cache service is unbound or the name is null or empty; otherwise it checks
	 * for the file inside the service's cache directory.
	 */
	private static boolean fileExists(Audio621949 activity, String fileName) {
		return activity.cacheService != null && fileName != null &&
				fileName.length() > 0 &&
				new File(activity.cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * True for a non-null URI that differs from the last one that gave no metadata; null counts as
	 * not new.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the request like setRingtoneWithPermission, then asks whether to open the system
	 * write-settings screen for this package. Its result returns to onActivityResult with code 50,
	 * which retries the ringtone request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingResult = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingResult = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingResult = -1;
				}
			});
	}

	// hand the loaded playlist to the service, keeping its current track where possible
	private void syncWithService(Playlist loadedPlaylist) {
		// Nothing happens while the service is unbound or nothing was loaded.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();
			if (serviceCurrentPlaylist != null) {
				Playlist.verify();
				// If the service playlist is not the one this activity shows, it must be
				// the same as the loaded one. Otherwise the method returns without touching the
				// service, so playback of another playlist is kept.
				if (!serviceCurrentPlaylist.isEqualTo(playlist)) {
					if (!serviceCurrentPlaylist.hasSameId(loadedPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the item the service is
					// playing; otherwise that item is looked up in the loaded playlist, first by
					// equality and then by URI. Example: the service plays "a.mp3" at index 2
					// while the loaded list has it at index 4, giving 4. No playing item or no
					// match gives -1, and then the loaded playlist's own index stays.
					int currentIndex = serviceCurrentPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(
							serviceCurrentPlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(
										currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The loaded playlist takes over the player state, so rows and the saved file
				// reflect what the service is doing.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			// Reached when the service had no playlist, showed this activity's playlist, or had
			// the same id; the service then plays from the loaded object.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Null or empty messages are ignored; one Toast is created on first use and reused, with its
	 * text replaced on each call.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio621949.this,
						"", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no palette color: the active color then comes from the toolbar theme's control
	 * color when the theme attribute exists, and otherwise keeps its old value. The dimmed tint is
	 * derived from the active color through the toolbar theme, or equals it when the attribute is
	 * missing. Buttons, title and times get the active color; both indicators get the tint until
	 * updateShuffleIndicator or updateRepeatIndicator recolors them.
	 */
	private void applyToolbarTheme(int swatchColor) {
		if (swatchColor == -1) {
			int themeRes = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				int toolbarTextColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeRes));
				iconColor = toolbarTextColor;
			}
		} else {
			iconColor = swatchColor;
		}

		tintColor = iconColor;
		int themeRes = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {

			// change disabled icon tint color
			Context toolbarStyle = ColorInfo.getThemedContext(this, themeRes);
			tintColor = ColorInfo.getInactiveColor(toolbarStyle, iconColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(iconColor);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(iconColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(iconColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and for the ringtone type a device with telephony; each failure shows a toast
	 * and stops. On success SetRingtoneService gets the item, the playlist folder and the type,
	 * and reports back by broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {

		if (isExternalStorageMounted()) {

			// playlist and item exist and external storage mounted

			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {

					// short-circuit for live streams
					if (selectedItem.trackType.isLiveStream()) {
						Toast.makeText(Audio621949.this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// don't set ringtones on wifi-only devices
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio621949.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// pass audio item to background service along with playlist folder and ringtone type
					Intent intent = new Intent(Audio621949.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(Audio621949.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio621949.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio621949.this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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

	/**
	 * The playlist index is set even when nothing can be sent. The item is read from the adapter
	 * at the same index; with both an item and a service, the playlist goes to the service and a
	 * play intent carrying the index is started. If not yet bound, the same intent is used to
	 * bind, and onServiceConnected then refreshes the play bar.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem playlistItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (playlistItem != null && audioService != null) {

			// update playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);

			// play selected track
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the kept view makes updatePlaybackUi take the title from the service again.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by this class are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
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

	private void setTrackTitle(String track) {
		statusText = track;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(track);
		}
	}

	/**
	 * The playlist skeleton is handed over with setCurrentPlaylist before the service starts. The
	 * manager fills it from the four resource arrays and saves it to the same JSON file that
	 * loadPlaylist reads. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void expandPlaylist() {

		// prepare and save EXTERNAL playlist
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio621949_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder =
				new Playlist.PlaylistExpander(this);
		// onCreate uses the same templateName and activityClassName for the playlist it builds from
		// resources.
		playlistBuilder.templateName = "Audio621949/playlist_11";
		playlistBuilder.source = Playlist.Source.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Audio621949_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621949_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621949_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621949_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621949_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621949_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Points the list at the current playlist, creating the adapter on first use, links rows to
	 * the cache service, restarts the cache sync and scrolls back to the saved row. Then, with
	 * both playlist and service present, it serves a start request: autoPlayTrack first, else
	 * autoPlayPending. Playback starts only if the service is stopped, or paused on a playlist
	 * with another id. Example: autoPlayTrack 3 with a stopped service plays track 3; a service
	 * paused on this playlist plays nothing but the request is still cleared.
	 */
	private void refreshList() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, com.mivorio.dev731714.app796868.R.layout.audio_list_row_audio621949));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) playlistView.getAdapter()).setCacheService(cacheService);
		startCacheSync();

		restoreScrollPosition();

		// Without playlist or service the request stays pending for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {

				// play requested track
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				// start playing
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preference file for shuffle and repeat modes, separate from the activity's own
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved value wins; with preferences present it is the stored name or OFF, so the playlist
	 * and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the stored name or SEQUENTIAL, and the playlist or service only
	 * without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode setting = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			setting = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return setting;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode setting = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			setting = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return setting;
	}

	/**
	 * Reads "listIndex" from the activity's own preferences, default 0, and scrolls the list
	 * there.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {

			// restore scroll position
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
	 * playlist's player state name and current index.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {

			// save scroll position
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Compared by playlist id, not by instance, so a reloaded copy of the same playlist still
	 * counts.
	 */
	private boolean isServicePlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
	}

	/**
	 * Below VERSION_CODES.M writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {

		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as telephony, so only a device reporting PHONE_TYPE_NONE
	 * loses the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present the spinner shows now; otherwise the flag asks
	 * onCreateOptionsMenu to show it once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {

			// show spinner when action item is available
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Refreshes the whole play bar. When the service plays this playlist the bar is enabled; if
	 * prepared it gets duration, position, both times and, when no title is shown yet, the
	 * service's now-playing text, and playing starts the progress loop. Otherwise everything
	 * resets to "0:00" and R.string.no_track, blinking stops and rows are redrawn.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {

					// update track title
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the kept view was dropped,
					// no text was set yet, or the no-track text shows, so an error text set by the
					// receiver stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// update seekbar
					int currentPosition = audioService.getCurrentPosition();
					String currentPositionText;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentPositionText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentPositionText = "0:00";
					}
					setCurrentTime(currentPositionText);

					// update duration
					int duration = audioService.getDuration();
					String durationText;
					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					} else {
						durationText = "0:00";
					}
					setTotalTime(durationText);

					// keep seekbar moving while playing
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {

					// nothing is playing
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; progress set by the loop or by broadcasts
						// is ignored. The time label follows the drag even when the service plays
						// another playlist, but the service seeks only for this one.
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Play and pause follow the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {

				// service is not bound or we do not have playlist

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist goes through setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.action.SAVE", null, this,
				Audio621949_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621949_playlist.json");
		Audio621949_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The timer may stop while the time is hidden, so the view is made visible again; nothing
	 * happens before the view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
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
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Entries carry their action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and the list position in the item id, which onContextItemSelected reads back. Nothing
	 * is added for an invalid position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio621949_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		return activityHelper.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen: if writing is now allowed and a
	 * request is pending, it is retried, which may go on to ask for storage permission; otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingResult != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingResult);
					}
				} else {
					pendingRequestCode = -1;
					pendingResult = -1;
				}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the current index, or 0 without a playlist, with player type 0; pause and stop
	 * send their actions. Prev and next go to the service only when it plays this playlist and
	 * otherwise just move the local index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {

				// play button pressed

				if (audioService != null) {

					// resume playing current track
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {

				// pause button pressed

				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {

				// stop button pressed

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {

				// previous button pressed

				if (isServicePlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {

					// without service, playlist index needs to be adjusted here
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio621949.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {

				// next button pressed

				if (isServicePlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {

					// without service, playlist index needs to be adjusted here
					playlist.next(Playlist.AdvanceTrigger.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio621949.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {

				// shuffle indicator pressed

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {

				// repeat indicator pressed

				Playlist.RepeatMode repeatMode = getRepeatMode();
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
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position set by onCreateContextMenu. -1 is passed on to the
		// superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:

					// set ringtone

					if (showRingtoneMenu) {
						// Two permission steps: writing system settings first here, then external
						// storage inside setRingtoneWithPermission.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:

					// set notification

					if (showNotificationMenu) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:

					// set alarm

					if (showAlarmMenu) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 6:

					// show track info dialog

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// showDialog(3) puts up the progress dialog, and onPrepareDialog for
							// id 3 then starts the fetch for pendingTrack.
							pendingTrack = selectedItem;
							showDialog(3);
						}
					}
					break;

				case 11:

					// play audio item and queue it for download

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// Only cacheable, non-live items are downloaded. A PendingIntent that
							// plays this position is built with the playlist id, the manager's
							// preference name, the title and a second PendingIntent that reloads
							// the JSON playlist, and is handed to the download so playback can
							// start once it finishes. Each PendingIntent gets its own code from
							// RequestCodes.next().
							if (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
								int id = RequestCodes.next();
								Playlist downloadPlaylist = playlist;

								// main audio service intent
								String downloadUrl = selectedItem.uri;
								String title = selectedItem.title;
								Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this,
										AudioService.class);
								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
								if (downloadPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
											downloadPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
										Audio621949_PlaylistManager.getPreferencesName());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
								}

								// playlist load intent
								Intent loadIntent = Audio621949_PlaylistManager.createLoadIntent(this, "Audio621949_playlist.json");
								playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(),
												loadIntent, 0));

								// main pending intent
								PendingIntent playPendingIntent = PendingIntent.getService(this, id,
										playIntent, 0);
								if (playPendingIntent == null) {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								} else {
									// A bound cache service takes the download directly; otherwise
									// the cache service is started with a DOWNLOAD intent carrying
									// the URI, AUTOPLAY true and the play intent.
									if (cacheService != null) {
										cacheService.download(downloadUrl, false, true,
												playPendingIntent);
									} else {

										// start cache download service
										Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", downloadUrl);
										intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
					}
					break;
				case 12:

					// queue audio item for download

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// Queues without playing; an unbound cache service is started with
							// AUTOPLAY false.
							if (selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
								String downloadUrl = selectedItem.uri;
								if (cacheService != null) {
									cacheService.queueDownload(downloadUrl);
								} else {

									// start cache download service
									Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", downloadUrl);
									intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:

					// cancel download of audio item

					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;

				case 4:

					// share single track text

					if (showShareMenu) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								// An item with neither title nor URI gives "", and the station
								// name text is shared instead.
								String playText = buildNowPlayingText(selectedItem);
								String shareText = playText.length() != 0 ? playText
										: getString(R.string.listening_to,
												StationNames.getName(this, stationId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(Audio621949.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio621949.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 14:

					// play selected track

					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:

					// play selected track

					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause acts only when the service plays this playlist and this position is its
				// current track; stop below uses the same check.
				case 16:

					// pause audio service

					if (audioService != null && playlist != null &&
								playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;

				case 17:

					// stop audio service

					if (audioService != null && playlist != null &&
								playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;

				// Resets a track to its start. For the service's current track of this playlist it
				// also seeks to 0; in both cases a bound cache service stores position 0 for the
				// URI. Rows are redrawn only if something changed.
				case 18:

					// reset progress of track to 0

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
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Deletes the cached copy, through the bound service or by starting it with a
				// DELETE intent.
				case 19:

					// remove audio item from cache

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedItem.uri);
							} else {

								// start cache delete service
								Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
								startService(intent);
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

		// Every handled group returns true, even when its flag or a check made it do nothing.
		return true;
	}

	/**
	 * Order matters: the play bar is inflated before its buttons are looked up, the list and
	 * layout manager exist before refreshList runs, and saved state is read before the playlist
	 * setup because showingTrackInfo and a pending item choose the maximum file age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio621949_activity_title);

		// setup/restore required state

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// inflate returns the new view; the stub is hidden if nothing came back.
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean updating = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				// A fetch was running when the activity was torn down, so the playlist is reloaded
				// fresh below.
				updating = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The spinner and refresh flags are restored so the menu built later matches the state
			// before recreation.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check for local or remote play request on new run
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Only a fresh start reads AutoPlayTrack, so a recreated activity does not start the
			// track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch not opened from the notification asks for track 0 once both the playlist
		// and the service are ready.
		if (savedInstanceState == null && !fromNotification) {
			autoPlayPending = true;
		} else {
			autoPlayPending = false;
		}

		// setup playlist
		if (!Audio621949_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio621949_track_types,
					R.array.Audio621949_track_files);
			if (playlistExpandable) {

				needRefresh = true;

				// start loading playlist
				long maxAgeMillis = showingTrackInfo || updating ? 0 : 86400000L;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander playlistBuilder =
						new Playlist.PlaylistExpander(this);
				playlistBuilder.templateName = "Audio621949/playlist_11";
				Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio621949_track_files,
						R.array.Audio621949_track_titles, R.array.Audio621949_track_descriptions,
						R.array.Audio621949_track_types);
				resourceBuilder.source = Playlist.Source.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio621949_track_types,
						R.array.Audio621949_track_files);
				// On a fresh start the refresh item follows expandability; after recreation the
				// restored values are kept.
				needRefresh = playlistExpandable;
			}
			if (Audio621949_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// other UI wrap up tasks
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load content ad
		AdManager.setupAds(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		// save current screen orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			// Recorded only when a display is returned.
			lastRotation = display.getRotation();
		}

		// apply theme
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows track info in an inflated view kept in trackInfoView, so onPrepareDialog and
	 * onSaveInstanceState can reach it; dialog 3 is an indeterminate progress dialog whose cancel
	 * stops the running info task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:

				// show track info dialog

				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			case 3:

				// show "getting track info" dialog

				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Only a running task is cancelled and its state cleared.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share becomes an always-shown action or is removed; refresh stays only when needRefresh, and
	 * a spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Load content ad
		AdManager.setupAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops the info task, drops the service reference and stops blinking before the superclass
	 * teardown.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Returns true for handled items; the shuffle items leave handled false, so the superclass
	 * also receives them, and repeat items count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:

				//show current track

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:

				// refresh playlist

				saveScrollPosition();
				// The scroll position is saved first so refreshList can scroll back to it when the
				// expanded playlist arrives.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:

				// set shuffle mode on

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:

				// set shuffle mode off

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:

				// set repeat off

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:

				// set repeat all

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:

				// set repeat single

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:

				// share current track

				String shareText = "";

				// Share text prefers the service's now-playing text when it is prepared, appending
				// the URI for remote items; otherwise the playlist's current item is described; if
				// both give nothing, the station name text is used.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(audioItem);
				}
				String shareTextFinal = (shareText.length() != 0) ? shareText :
						getString(R.string.listening_to, StationNames.getName(this, stationId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareTextFinal);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:

				// stop audio service

				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on each pause, so a later refreshList restores the row even after the process
		// ends.
		saveScrollPosition();
		retainedInstance = false;
	}

	/**
	 * Dialog 2 fills each section from the trackInfo fields and hides heading, line and text of
	 * empty ones; dialog 3 starts the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:

				// update track info dialog for new track

				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or null title falls back to R.string.track_has_no_title.
						titleView.setText((trackInfoTitle != null &&
								trackInfoTitle.length() > 0) ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
									R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog lays out its
								// text, restoring the offset saved before recreation.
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
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:

				// start background track info task here

				if (pendingTrack != null) {
					AudioItem item = pendingTrack;
					// Live streams use ShoutcastInfoTask, unless hasNewHtml rejects the URL (null,
					// or equal to lastBadHtml); empty info is then shown at once. Other items read
					// asset files through AssetInfoTask or remote files through StreamInfoTask.
					if (item.trackType.isLiveStream()) {
						if (!hasNewHtml(item.uri)) {
							showTrackInfo(item, StreamMetadata.empty());
						} else {
							pendingTrack = item;
							Audio621949TrackInfoDownloadListener callback = new Audio621949TrackInfoDownloadListener(this, item);
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							this.currentTask = task;
							task.execute(item.uri);
						}
					} else {
						pendingTrack = item;
						Audio621949TrackInfoLoadedListener callback = new Audio621949TrackInfoLoadedListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							this.currentTask = task;
							try {
								String assetName = item.uri;
								// Asset paths are joined with a non-empty playlist folder, for
								// example folder "music" and uri "a.mp3" give "music/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								task.execute(Audio621949.this.getAssets().openFd(assetName));
							} catch (IOException e) {
								e.printStackTrace();
								this.currentTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Audio621949TrackInfoFallbackRunnable(this, item));
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							this.currentTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// Without a pending item the error runnable is posted.
					handler.post(new Audio621949TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries matching the current shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// check shuffle mode menu items
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem menuItem = shuffleModeSubmenu.findItem((shuffleMode ==
						Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// check repeat mode menu items
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				int menuItemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = repeatModeSubmenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setRingtoneWithPermission and the index from pendingResult; a
	 * denied permission does nothing. The pending request is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			case 1: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingResult, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingResult, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingResult, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingResult = -1;
	}

	/**
	 * For manager-built playlists, a finished expansion is run again and a saved file is reloaded
	 * if at most one day old; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio621949_PlaylistManager.getStatus(this);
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

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it shows. Every key written here
	 * must match the key read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save info to restore state after configuration change
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(
					R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * -1 means no swatch; the play bar keeps its color but the items are still re-themed from
	 * backgroundColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int backgroundColor) {

		// set new playbar color
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout playbar = (LinearLayout) findViewById(R.id.music_controls);
			if (playbar != null) {
				playbar.setBackgroundColor(toolbarColor);
			}
		}

		// apply new color to toolbar items
		applyToolbarTheme(backgroundColor);
	}

	/**
	 * Binds the player with a START intent unless bound or pending, binds the cache service, and
	 * registers the four receivers on the local broadcast manager, each only if not already
	 * registered; onStop undoes each step. The play bar is refreshed at once, before the player
	 * connects.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlaybackMode(this);

		// start audio service
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// bind cache service
		if (!this.cacheBound) {
			// false from bindService leaves cacheBound false so the next onStart tries again.
			this.cacheBound = this.bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register state receiver
		if (stateReceiver == null) {
			IntentFilter stateFilter =
					new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) {
				broadcastManager.registerReceiver(stateReceiver, stateFilter);
			}
		}

		// register ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// register playlist receiver
		if (playlistReceiver == null) {
			IntentFilter playlistFilter =
					new IntentFilter("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// register cache receiver
		if (cacheReceiver == null) {
			IntentFilter cacheFilter =
					new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// update UI
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist only when the manager is not already saving or expanding,
	 * cancels the cache task, unbinds both services, unregisters all four receivers and drops kept
	 * views so the next onStart begins clean.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// save playlist
		if (playlistExpandable && !Audio621949_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind audio service
		if (this.serviceBound || this.bindRequested) {
			// Unbinds when connected or when a bind is still pending. Clearing bindRequested lets
			// the next onStart bind again.
			this.unbindService(audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		// unbind cache service
		if (this.cacheBound) {
			this.unbindService(cacheConnection);
			this.cacheBound = false;
		}

		// unregister state receiver
		if (stateReceiver != null) {
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}

		// unregister ringtone receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// unregister playlist receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// unregister cache receiver
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// free state fields
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded cache file's records are checked against the files on disk; any other
			// change redraws the rows' cache state.
			if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			} else if (playlistView != null && playlistView.getAdapter() != null) {
				playlistView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart and set back to null in onStop.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads the activity's playlist and services through this field, so it is set
		// before execute.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Ignores each broadcast unless the service plays this playlist.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!Audio621949.this.isServicePlaylist()) {
				return;
			}

			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

				// Paused blinks the time, Preparing shows the service's text and resets the
				// position, Playing refreshes the whole bar, and Stopped resets the position and
				// clears the title unless the no-track text shows. Rows are redrawn after each
				// state.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(
								R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track text; while the service is stopped a real title is
				// cleared to "" instead, unless the no-track text already shows.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				// An error message replaces the title; a null message leaves it.
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, reapply the saved shuffle and repeat
	 * modes over the file's, sync it with the service and redraw the list; LOADED also saves it
	 * back and refreshes the play bar. NOT_LOADED starts an expansion instead, and an ERROR with
	 * status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares against the previously
				// shown playlist: true if the service has none or has one with that id.
				boolean autoPlay = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio621949_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithService(playlist);
					refreshList();

					// show shuffle and repeat icons
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Written back so the saved file carries the modes just applied.
					savePlaylist();

					// The service then plays from this new object.
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isServicePlaylist() && audioService.getPlaybackState() ==
							AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the manager rebuilds the playlist from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().hasSameId(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio621949_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithService(playlist);
					refreshList();

					// show shuffle and repeat icons
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.Audio621949.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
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

	/**
	 * Background pass over every playlist item that has a cache record: records claiming a
	 * download are checked against files on disk, queued items are queued again when the
	 * downloader is on, stale PLAYING or STREAMING records become STOPPED, and the service's
	 * current item gets its live state. It returns whether any record changed, and onPostExecute
	 * redraws rows only then. Without a player only the download checks run.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio621949 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			
			boolean updated = false;

			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null) {

				// When isCacheEnabled is false, fileExists is not consulted and each downloaded
				// record fails the check.
				boolean autoDownload = CacheSettings.isCacheEnabled();
				boolean autoPlayback = CacheSettings.isDownloaderEnabled();
				AudioService playerService = activity.audioService;
				if (playerService != null) {
					boolean samePlaylist = currentPlaylist.hasSameId(
							playerService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty().
					AudioItem playbackItem = samePlaylist ?
							playerService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						// fix up inconsistent items
						AudioItem playlistItem = currentPlaylist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							boolean playbackEqual = playlistItem.isSameTrack(playbackItem);
							if (!activity.cacheService.containsItem(url)) {
							} else {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// Marked downloaded but its file is missing, or checks are off:
								// the completed flag is cleared.
								if (cacheItem.downloaded) {
									boolean validationFailed = true;
									if (autoDownload && fileExists(activity,
											cacheItem.fileName)) {
										validationFailed = false;
									}
									if (validationFailed) {
										activity.cacheService.setCompleted(url, false);
										updated = true;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;
									// Not flagged but in state DOWNLOADED: a present file sets the
									// flag, otherwise the state drops to NONE; both count as a
									// change.
									if (status == CacheItem.CacheState.DOWNLOADED) {
										boolean validationFailed = true;
										if (autoDownload && fileExists(activity,
												cacheItem.fileName)) {
											validationFailed = false;
										}
										if (validationFailed) {
											activity.cacheService.setStatus(url,
													CacheItem.CacheState.NONE);
										} else {
											activity.cacheService.setCompleted(url, true);
										}
										updated = true;
									}
								}

								// download ready state items if allowed
								CacheItem.CacheState status = cacheItem.state;
								boolean downloadAllowed = autoPlayback;
								// QUEUED items are queued again when the downloader is enabled and
								// the item is cacheable and not live.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isCacheable() &&
											!playlistItem.trackType.isLiveStream()) {
										activity.cacheService.queueDownload(playlistItem.uri);
									}
								} else {

									// clear interrupted playback or buffering state
									if (status == CacheItem.CacheState.PLAYING ||
											status == CacheItem.CacheState.STREAMING) {
										if (!samePlaylist || !playbackEqual) {
											activity.cacheService.setStatus(url,
													CacheItem.CacheState.STOPPED);

											updated = true;
										}
									}
								}
							}

							// sync current playback state
							if (samePlaylist && playbackEqual) {
								if (playerService.isPlaying()) {
									CacheItem.CacheState state = playerService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setStatus(url, state);
									updated = true;
								} else if (playerService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					int count = currentPlaylist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem playlistItem = currentPlaylist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							if (!activity.cacheService.containsItem(url)) {
							} else {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									boolean validationFailed = true;
									if (autoDownload && fileExists(activity,
											cacheItem.fileName)) {
										validationFailed = false;
									}
									if (validationFailed) {
										activity.cacheService.setCompleted(url, false);
										updated = true;
									}
								} else {
									CacheItem.CacheState status = cacheItem.state;
									if (status == CacheItem.CacheState.DOWNLOADED) {
										boolean validationFailed = true;
										if (autoDownload && fileExists(activity,
												cacheItem.fileName)) {
											validationFailed = false;
										}
										if (validationFailed) {
											activity.cacheService.setStatus(url,
													CacheItem.CacheState.NONE);
										} else {
											activity.cacheService.setCompleted(url, true);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			Boolean updated = (Boolean)result;
			// No redraw when the task was cancelled, nothing changed, or the list view is gone.
			if (isCancelled() || !updated ||
					activity.playlistView == null) {
			} else {

				// update offline status icons in playlist
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
