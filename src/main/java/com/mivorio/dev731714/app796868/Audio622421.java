/*
 * Shows a list of audio tracks with play controls and hands playback to a bound AudioService. The
 * list is either built at once from resource arrays, or loaded, expanded and saved as a JSON file
 * by Audio622421_PlaylistManager, whose broadcasts install it and pass it to the service. onStart
 * binds the player and cache services and registers four local receivers, and onStop undoes all of
 * it. Commands go to the service as intents, and its state comes back as broadcasts that drive the
 * seek bar, title, buttons and rows. Per-track context actions chain permission steps before
 * SetRingtoneService, fetch track info in background tasks, or control the cache service.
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
 * The activity is its own click listener for the control buttons, and is also passed to
 * PlaylistAdapter as both the item-click and the context-menu listener when refreshPlaylistView
 * creates the adapter.
 */
public class Audio622421 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable uses it with the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved as "StatusText" so the title survives
	 * recreation. Several paths compare it with the no_track string to decide whether a new title
	 * may replace it.
	 */
	private String statusText;
	/**
	 * Taken from the binder in playerConnection and set to null in onDestroy. Every use checks for
	 * null because commands can arrive before the connection completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Holds the result of bindService in onStart; onStop unbinds the cache service only when this
	 * is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is tracked. startCacheSync cancels the previous one before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * trackInfoScrollY and the trackInfo strings below are filled by showTrackInfo and restored
	 * from the bundle in onCreate. onPrepareDialog reads them to fill dialog 2, so the dialog can
	 * be rebuilt after recreation without a new lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 shows. It is saved as
	 * "GettingTrackInfo", and onCreate uses its presence to load the playlist file with a zero max
	 * age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background lookup behind dialog 3. It is cancelled when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	TrackInfoTask pendingTrackTask;
	/**
	 * URL of the last live stream whose lookup gave empty metadata. When the same URL is asked for
	 * again, onPrepareDialog shows empty info at once instead of starting another network task.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays need expansion through the playlist manager. Such lists are
	 * saved to file in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh creation that did not come from a notification. It is consumed once, by
	 * refreshPlaylistView or onServiceConnected, whichever first has both a playlist and a
	 * service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress made before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the bundle and
	 * set when the playlist goes through the manager.
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;

	private Playlist playlist;

	private PlaylistLoadTask pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to StationNames.getName for the fallback share text when a track gives no
	 * description.
	 */
	int shareSourceId = -1;
	/**
	 * These carry the chosen sound type (1 ringtone, 2 notification, 3 alarm) and the list
	 * position across the confirm dialog, the system permission request and the write-settings
	 * screen. They are reset to -1 whenever the flow ends, is declined or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	/**
	 * Replaced in onStart with the stored playback mode from PodcastPreferences.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Placeholders until applyToolbarColors derives the real primary and accent colors from the
	 * theme or the toolbar swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a pending bind is neither repeated nor leaked.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, read only on a fresh creation; -1 means no
	 * specific track was requested.
	 */
	private int autoPlayTrack = -1;

	/*
	 * Makes the current time blink by toggling its visibility.
	 */
	private boolean titleVisible = false;
	/**
	 * Started while this playlist is paused and stopped by stopBlinking. Because the flag starts
	 * false, the first tick hides the current time, the second shows it, and so on. Each tick
	 * applies the flag and then flips it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE
						: View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Appends a share description and returns false when nothing was appended, which happens only
	 * for a null item or one with neither title nor uri. Example: title "Song", artist "A", year
	 * "1999", no album gives "Song (A, 1999)". A remote item then adds a space and its uri.
	 */
	private boolean describeTrack(StringBuilder sb, AudioItem item) {
		if (item == null) {
			return false;
		}
		String title = item.title;
		// Without a title, the URL alone is used, and isRemote is not checked.
		if (title == null || title.length() == 0) {
			String url = item.uri;
			if (url == null || url.length() == 0) {
				return false;
			}
			sb.append(item.uri);
			return true;
		}
		String artist = item.artist;
		String album = item.album;
		String year = item.year;
		boolean artistSet = artist != null && artist.length() > 0;
		boolean albumSet = album != null && album.length() > 0;
		boolean yearSet = year != null && year.length() > 0;
		// The parentheses appear only when at least one of artist, album or year is set. The
		// nested branches start with the first field present, so no leading comma is ever written.
		if (artistSet || albumSet || yearSet) {
			sb.append(title).append(" (");
			if (artistSet) {
				sb.append(artist);
				if (albumSet) {
					sb.append(", ").append(album);
				}
				if (yearSet) {
					sb.append(", ").append(year);
				}
			}
			else if (albumSet) {
				sb.append(album);
				if (yearSet) {
					sb.append(", ").append(year);
				}
			}
			else if (yearSet) {
				sb.append(year);
			}
			sb.append(")");
		}
		else {
			sb.append(title);
		}
		// Remote items carry their uri after the text so the shared message points at the stream.
		if (item.isRemote()) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(item.uri);
		}
		return true;
	}

	/**
	 * Provides text to describe the given item being listened to.
	 *
	 * @param item
	 *            The item being played, or <code>null</code> if no item is
	 *            playing.
	 * @return The description.
	 */
	private String describeTrack(AudioItem item) {
		// The result is wrapped in the listening_to string, or is "" when nothing was appended.
		StringBuilder sb = new StringBuilder();
		describeTrack(sb, item);

		String desc = sb.toString();
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}

	/**
	 * typeSet doubles as the permission request code, so onRequestPermissionsResult can map 1, 2
	 * and 3 back to ringtone, notification and alarm. The pending fields are stored first because
	 * the dialog and system request finish asynchronously. If the permission is already granted,
	 * the sound is set at once and the pending fields are cleared.
	 */
	private void requestStorageForSet(int typeSet, int pos) {
		pendingRequestCode = typeSet;
		pendingItemId = pos;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the user must first confirm. OK starts the system request
			// with the stored code, while Cancel, any other button or dismissal clears the pending
			// state.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio622421.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			}
			else {
				// The answer arrives in onRequestPermissionsResult, which performs the action and
				// clears the pending fields.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						typeSet);
			}
		}
		else {
			switch (typeSet) {
				case 1:
					setAsRingtoneOrSound(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(pos, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * maxAge is in milliseconds and travels with the LOAD action to the manager service. onCreate
	 * passes 0 when track info was showing or being fetched, and otherwise 86400000, which is 24
	 * hours. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
	 * broadcasts.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent loadIntent = new Intent(
				"com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.action.LOAD", null, this,
				Audio622421_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
				"Audio622421_playlist.json");
		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(loadIntent);
	}

	/**
	 * Fills only the trackInfo fields; the dialog reads them later in onPrepareDialog. For a live
	 * stream with metadata, the title becomes the item title, two line separators and the song
	 * title. A five-line block follows: status, current and unique listeners, peak, maximum and
	 * bitrate.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata info) {
		String shoutcast;
		// info is compared by reference with StreamMetadata.empty(). Any other instance has
		// metadata: a live stream's status and song, or a file's tags.
		boolean hasInfo = info != null && info != StreamMetadata.empty();
		if (hasInfo && item.trackType.isLiveStream()) {
			String sep = System.getProperty("line.separator");
			// An empty song title leaves just the item title, with no blank lines added.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep
					+ info.getSongTitle() : item.title;
			StringBuilder sb = new StringBuilder();
			// Any non-zero status counts as online.
			sb.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(sep);
			sb.append(getString(R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners)).append(sep);
			sb.append(getString(R.string.metadata_peak_listeners,
					info.peakListeners)).append(sep);
			sb.append(getString(R.string.metadata_max_listeners,
					info.maxListeners)).append(sep);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcast = sb.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year come from a file's tags; without them the info dialog hides
		// those rows.
		trackInfoArtist = hasInfo ? info.artist : "";
		trackInfoAlbum = hasInfo ? info.album : "";
		trackInfoYear = hasInfo ? info.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * The pending fields are cleared first so onSaveInstanceState no longer saves a finished
	 * lookup. The UI work is posted to the handler, which was created with the activity on the
	 * main thread, so this may be called from a task callback.
	 */
	void showTrackInfoAt(final AudioItem item, final StreamMetadata info) {
		pendingTrackTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the progress dialog, so the next showDialog(3) builds
					// it again through onCreateDialog. Then the fields are filled, the scroll is
					// reset, and showDialog(2) runs onPrepareDialog with the new values.
					removeDialog(3);
					showTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL and any
	 * other mode set the shuffle drawable and tint it with the accent color. Nothing happens if
	 * the indicator is not in the layout.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle == null) {
			return;
		}
		int color;
		switch (shuffleMode) {
			case SHUFFLE:
				color = primaryColor;
				break;
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			default:
				shuffle.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The mode goes to both the activity's list and the service's list. The service's list is
	 * shuffled separately only when it is another object than the activity's list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The mode is applied both locally and in the service. When both hold the same list
		// instance, that list is shuffled only once.
		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !pl.isSameInstance(playlist)) {
					pl.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored, and loadShuffleMode parses it with valueOf. A renamed
				// constant would make valueOf throw IllegalArgumentException on a stored old name.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable, while ALL_TRACKS, OFF and any other mode use the
	 * plain repeat drawable. ONE_TRACK and ALL_TRACKS end tinted with the primary color, and the
	 * others with the accent color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null) {
			return;
		}
		int color;
		switch (repeatMode) {
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int primColor = ColorInfo
						.getAttrColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(primColor);
				color = primaryColor;
				break;
			case OFF:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			default:
				imageView.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Pushes the mode to the service and the local list, updates the icon and stores the enum name
	 * under REPEAT_MODE. The options menu passes a null message, so only button clicks show a
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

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
	 * Both buttons share one listener, so callers tell them apart by the which argument. Dismissal
	 * goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Update the play and pause buttons' visibility
	 *
	 * @param playback
	 *            True if the device is presently playing audio, false
	 *            otherwise.
	 */
	private void updatePlayPauseButtons(boolean playback) {
		// Pause is shown instead of play only when the service is playing and its playlist has
		// this activity's playlist id.
		boolean act = playback && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (act) {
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
			if (act) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null URL and for the URL stored as the last bad one, so only new
	 * non-null URLs trigger a lookup.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * On OK, opens the system write-settings screen for this package with request code 50.
	 * onActivityResult resumes with the storage step if writing is then allowed.
	 */
	private void requestWriteSettingsPermission(int type, int pos) {
		pendingRequestCode = type;
		pendingItemId = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.mivorio.dev731714.app796868"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	/* Hands the loaded playlist to the service, keeping its current track */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null) {
			Playlist.verify();
			// newPlaylist is compared with the service's current list. If they differ and have
			// different ids, the service keeps its list. If the ids match, the current track is
			// carried over: the old index is kept if it still points at the service's current
			// item; otherwise the item is looked up, first as an object and then by uri. For
			// example, an item playing at old index 4 and found at index 2 becomes current index
			// 2.
			if (!oldPlaylist.isEqualTo(playlist)) {
				if (!oldPlaylist.hasSameId(newPlaylist)) {
					return;
				}
				int currentIndex = oldPlaylist.getCurrentIndex();
				if (currentIndex == -1 || !AudioItem.areSame(
						oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						currentIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(currentIndex)) {
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// The new list takes over the service's playback state so its rows show the right
			// state.
			newPlaylist.playerState = audioService.getPlaybackState();
		}
		// Reached when the service had no list, when the lists are equal, or when the ids match.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 0;
	}

	/**
	 * Empty or null text is ignored. One Toast object is created lazily and reused, and its text
	 * is replaced on each call.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * A swatch of -1 means the primary color comes from the toolbar theme's control color; if the
	 * theme attribute is missing, the previous primary color stays. The accent color is the
	 * theme's inactive variant of the primary, or the primary itself without a theme. Playback
	 * controls and times get the primary color, and the shuffle and repeat indicators get the
	 * accent.
	 */
	private void applyToolbarColors(int primarySwatch) {
		if (primarySwatch == -1) {
			int themeRes = ColorInfo
					.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				primaryColor = ColorInfo.getControlColor(
						ColorInfo.getThemedContext(this, themeRes));
			}
		}
		else {
			primaryColor = primarySwatch;
		}

		// The accent color is derived from the primary color
		int themeRes = ColorInfo
				.getAttrResourceId(this, R.attr.toolbar_theme);
		// Falls back to the primary color so the accent is never left at its placeholder once
		// colors are applied.
		accentColor = primaryColor;
		if (themeRes != 0) {
			accentColor = ColorInfo.getInactiveColor(
					ColorInfo.getThemedContext(this, themeRes), primaryColor);
		}

		// Apply colors
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, then the ringtone telephony check. Each failure shows a long toast and stops. On
	 * success, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type. getSoundTypeName throws for any other type, so callers pass only the three
	 * RingtoneManager constants.
	 */
	private void setAsRingtoneOrSound(int which, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(Audio622421.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(Audio622421.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = playlist.isValidIndex(which)
				? playlist.getItem(which) : null;
		if (audioItem == null) {
			Toast.makeText(Audio622421.this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.trackType.isLiveStream()) {
			Toast.makeText(Audio622421.this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		else if (!isTelephonyIdle() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(Audio622421.this,
					R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show();
			return;
		}

		// The service works from this intent alone, so the item, its folder and the type must all
		// be put here.
		Intent intent = new Intent(Audio622421.this,
				SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * setTotalTime and setCurrentTime look up their view on first use and cache it. The cached
	 * current-time view is the one the blinker and stopBlinking act on.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/* Play the track at the given position of the playlist */
	private void playTrackAt(int position) {
		if (playlist != null) {
			// The index is moved before the list is handed to the service, so the service sees the
			// chosen track as current. If the adapter has no item at that position, the index
			// stays moved but nothing is played.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (audioItem == null) {
			return;
		}
		// Without a bound service, nothing is sent and no bind is started here; the onStart
		// binding is the one that supplies the service.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio622421.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
			startService(intent);

			// the title view is looked up again when the title is set
			titleView = null;

			// and start binding to the service if it's not already
			if (!serviceBound) {
				// Binds with the play intent. serviceBinding stops onStart from binding a second
				// time while this connection is pending.
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				// Already bound, so onServiceConnected will not fire again; the controls are
				// refreshed directly.
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display strings and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	// Set the track title and remember it in case the widgets have to be
	// restored after a configuration change
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Installs an empty playlist built with the current modes as the manager's loaded playlist,
	 * then asks the manager to fill it from the four resource arrays and save it to the JSON file.
	 * The refresh progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio622421_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.templateName = "Audio622421/playlist_143";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio622421_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio622421_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio622421_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio622421_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio622421_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
				"Audio622421_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		expandRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It passes the cache
	 * service, which may still be null, starts a fresh cache sync and scrolls to the saved row. A
	 * requested autoPlayTrack takes precedence over autoPlayPending, which plays track 0, and
	 * either one is consumed here when both playlist and service exist.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio622421));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter)playlistView.getAdapter()).setCacheService(cacheService);
		// The sync restarts on each refresh because the list may now hold different items.
		startCacheSync();
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				// Playback starts here only if the service reports isStopped, or is paused on a
				// different playlist. A paused session of this same playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes. It is separate from getPreferences, which keeps the list
	 * position in the activity's own file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev731714.app796868.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode returns null only if getSharedPreferences does, because the stored value
	 * defaults to OFF. So the stored mode normally wins, and the playlist, the service and OFF are
	 * fallbacks in that order.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the stored mode, defaulting to SEQUENTIAL, then the playlist,
	 * then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
	 * name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			return repeatMode;
		}
		return null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
			return shuffleMode;
		}
		return null;
	}

	/**
	 * Scrolls to the stored row, or to row 0 when nothing was stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's player state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == RecyclerView.NO_POSITION) {
			pos = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", pos);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Compares playlist ids, not instances. It returns false while the service is unbound or there
	 * is no playlist, and most playback UI updates depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			return playlist.hasSameId(servicePlaylist);
		}
		return false;
	}

	/**
	 * Returns true when there is no TelephonyManager or when the phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isTelephonyIdle() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The runtime write-settings check exists only from Android M; on earlier versions writing is
	 * always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * If the menu item is not created yet, the request is kept in progressWhenReady for
	 * onCreateOptionsMenu to replay.
	 */
	private void expandRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also drops any deferred request, so a later menu creation does not show progress.
	 */
	private void collapseRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Leaves the time visible after stopping, since the blinker may have hidden it. Nothing
	 * happens before the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the list position as item id and the action as group id: 6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share. Invalid positions give no menu. The info entry appears
	 * only when the item exists, and the ringtone entry also needs isTelephonyIdle.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isTelephonyIdle()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Track menu items carry the list position as item id and the action as group id, as set
		// up in onCreateContextMenu. An item id of -1 is not a track item.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 4 and 6 match onCreateContextMenu. Groups 11 to 19 act on the row's cache
		// entry or on playback of that row.
		int itemId = item.getGroupId();
		Intent intent = null;
		switch (itemId) {
			// The sound actions first need write-settings access and then storage permission. Each
			// step resumes the chain through its own callback before setAsRingtoneOrSound runs.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageForSet(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageForSet(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageForSet(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (!shareEnabled) {
					break;
				}
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String desc = describeTrack(selectedItem);
						// describeTrack gives an empty text when the item has no title and no uri.
						if (desc.length() == 0) {
							desc = getString(R.string.listening_to,
									StationNames.getName(this, shareSourceId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, desc);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			case 6: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Showing dialog 3 runs onPrepareDialog, which starts the lookup for this
						// pending item.
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (playlist == null) {
					break;
				}
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem == null || !selectedItem.isRemote()
						|| selectedItem.trackType.isLiveStream()) {
					break;
				}
				// Downloads a remote, non-live track and has it played afterwards. The PLAY intent
				// carries the index, player type, playlist id, manager prefix and an optional
				// title. It also carries a PendingIntent that loads the playlist file. It is
				// wrapped in a PendingIntent handed to the cache service, or to a DOWNLOAD intent
				// when that service is not bound.
				int requestCode = RequestCodes.next();
				PendingIntent playIntent = null;
				Playlist currentPlaylist = playlist;
				String title = selectedItem.title;
				Intent playActionIntent = new Intent(
						"com.mivorio.dev731714.app796868.audio.action.PLAY",
						null, this, AudioService.class);
				playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
				playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
							currentPlaylist.id);
				}
				playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
						Audio622421_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
				}
				Intent managerIntent = Audio622421_PlaylistManager
						.createLoadIntent(this, "Audio622421_playlist.json");
				// Each PendingIntent here takes its own request code from RequestCodes.next().
				PendingIntent loadIntent = PendingIntent.getService(this,
						RequestCodes.next(), managerIntent, 0);
				playActionIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", loadIntent);
				playIntent = PendingIntent.getService(this, requestCode, playActionIntent, 0);
				if (playIntent != null) {
					if (cacheService != null) {
						cacheService.download(selectedItem.uri,
								false, true, playIntent);
					}
					else {
						intent = new Intent(
								"com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Queues the download without autoplay, either directly or through a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12: {
				if (playlist == null) {
					break;
				}
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem == null || !selectedItem.isRemote()
						|| selectedItem.trackType.isLiveStream()) {
					break;
				}
				if (cacheService != null) {
					cacheService.queueDownload(selectedItem.uri);
				}
				else {
					intent = new Intent(
							"com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13: {
				if (playlist == null || cacheService == null) {
					break;
				}
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
				break;
			}
			case 14:
			case 15: {
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16: {
				if (audioService == null || playlist == null) {
					break;
				}
				boolean current = playlist.hasSameId(audioService.getPlaylist());
				if (!current || !playlist.isCurrent(position)) {
					break;
				}
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getPauseAction(),
						null, Audio622421.this, audioService.getClass());
				startService(intent);
				break;
			}
			case 17: {
				if (audioService == null || playlist == null) {
					break;
				}
				boolean current = playlist.hasSameId(audioService.getPlaylist());
				if (!current || !playlist.isCurrent(position)) {
					break;
				}
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				intent = new Intent(audioService.getStopAction(),
						null, Audio622421.this, audioService.getClass());
				startService(intent);
				break;
			}
			// Rewinds the row to 0. For the playing row, the player seeks and the cached position
			// is reset. For any other row, only the cached position is reset, and only if the
			// cache service is bound. The rows are redrawn when something changed.
			case 18: {
				if (audioService == null || playlist == null) {
					break;
				}
				boolean needsRefresh = false;
				if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					needsRefresh = true;
					if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(position), 0);
					}
				}
				else if (cacheService != null) {
					cacheService.setPlaybackPosition(playlist.getUri(position), 0);
					needsRefresh = true;
				}
				if (needsRefresh) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletes the cached file through the bound service, or with a DELETE intent when
			// unbound.
			case 19: {
				if (playlist == null) {
					break;
				}
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem == null) {
					break;
				}
				if (cacheService == null) {
					intent = new Intent(
							"com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
					startService(intent);
				}
				else {
					cacheService.deleteCachedFile(selectedItem.uri);
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Handled groups return true even when a guard stopped the action early.
		return true;
	}

	/**
	 * Play sends the current index, or 0 without a playlist. Prev and next go to the service only
	 * while it plays this playlist; otherwise they move the local current index and redraw the
	 * rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				intent = new Intent(audioService.getPlayAction(),
						null, Audio622421.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(),
						null, Audio622421.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
						null, Audio622421.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(),
						null, Audio622421.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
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
				intent = new Intent(audioService.getNextAction(),
						null, Audio622421.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL is treated as on and switches to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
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

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps run in this order: the controls are wired, saved state is restored, auto-play
		// is decided, the playlist source is chosen, and the colors are applied last, after the
		// controls exist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622421_activity_title);
		// This local copy decides the max age below; the field is set separately when the bundle
		// is read.
		boolean showingTrackInfo = false;

		// With NO_ID as inflated id, the inflated controls keep their own root id, which
		// onToolbarSwatchReady looks up.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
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
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean forceReload = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh creation, so a recreated activity does not start the requested
			// track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			forceReload = intent.getBooleanExtra("fromNotification", false);
		}
		// An activity opened from a notification never auto-plays.
		autoPlayPending = savedInstanceState == null && !forceReload;

		// While the manager is already loading, no new request is made; the list arrives through
		// PlaylistManagerReceiver. expandable is computed only on a fresh creation and otherwise
		// comes from the bundle.
		if (Audio622421_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio622421_track_types, R.array.Audio622421_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio622421_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio622421_track_types, R.array.Audio622421_track_files);
			// A list that needs no expansion is built from the resource arrays synchronously and
			// shown at once, without the file or the refresh item.
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.templateName = "Audio622421/playlist_143";
				expander = expander.fromResources(this,
						R.array.Audio622421_track_files,
						R.array.Audio622421_track_titles,
						R.array.Audio622421_track_descriptions,
						R.array.Audio622421_track_types);
				expander.source = Playlist.Source.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
			else {
				needRefresh = true;
				// 0 when a track info dialog was showing or being fetched, otherwise 86400000 ms,
				// which is 24 hours.
				long maxAge = (showingTrackInfo || gettingTrackInfo)
						? 0L : 86400000L;
				loadPlaylistFile(maxAge);
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the theme colors until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 inflates the track info view and keeps it in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog whose cancel aborts the pending lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
									});
					dialog = alertDialogBuilder.create();
				}
				break;
			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (pendingTrackTask != null) {
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(3);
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
	 * Case 2 runs on every show. Each section (artist, album, year, stream status, description) is
	 * hidden when its field is null or empty, and the title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (this.showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						String text = null;
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							text = getString(R.string.track_has_no_title);
						}
						else {
							text = trackInfoTitle;
						}
						textView.setText(text);
					}
					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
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
					else {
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
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
					else {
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
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
					else {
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
					}
					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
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
					else {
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
					}
					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription == null
							|| trackInfoDescription.length() <= 0) {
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
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout. It sits in the
							// description branch, so the saved offset is restored only when a
							// description is shown.
							final ScrollView scrollView = (ScrollView)trackInfoView
									.findViewById(R.id.scrollview);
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
				}
				break;
			// Case 3 picks the lookup. A live stream uses ShoutcastInfoTask, unless its URL is the
			// last bad one, in which case empty info is shown at once. An asset uses
			// AssetInfoTask, and any other item uses StreamInfoTask. With no pending item, the
			// progress dialog is removed.
			case 3:
				if (pendingTrackItem != null) {
					if (pendingTrackItem.trackType.isLiveStream()) {
						final AudioItem item = pendingTrackItem;
						String url = item.uri;
						if (isNewBadUrl(url)) {
							pendingTrackItem = item;
							TrackInfoListener listener = new TrackInfoListener() {
								@Override
								public void onTrackInfoUpdated(StreamMetadata info) {
									// A failed lookup gives StreamMetadata.empty().
									if (info == StreamMetadata.empty()) {
										badUrl(item.uri);
										return;
									}
									showTrackInfoAt(item, info);
								}

								public void badUrl(String url) {
									lastBadUrl = url;
									showTrackInfoAt(item, StreamMetadata.empty());
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							pendingTrackTask = task;
							task.execute(new String[] {url});
						}
						else {
							showTrackInfoAt(pendingTrackItem, StreamMetadata.empty());
						}
					}
					else {
						final AudioItem item = pendingTrackItem;
						pendingTrackItem = item;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfoUpdated(StreamMetadata info) {
								showTrackInfoAt(item, info);
							}

							public void badUrl(String url) {
								showTrackInfoAt(item, StreamMetadata.empty());
							}
						};
						if (pendingTrackItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTrackTask = task;

							try {
								String url = pendingTrackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The playlist folder is prepended to the asset path, so folder
								// "tracks" and uri "a.mp3" open "tracks/a.mp3".
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								AssetFileDescriptor fd = getAssets().openFd(url);
								task.execute(new AssetFileDescriptor[] {fd});
							}
							catch (IOException ex) {
								ex.printStackTrace();
								pendingTrackTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Audio622421.this,
													R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else {
							TrackInfoTask task = new StreamInfoTask(listener);
							pendingTrackTask = task;
							task.execute(new String[] {pendingTrackItem.uri});
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * The share item is always shown as an action when enabled, and removed otherwise. The refresh
	 * item is kept only when needRefresh is set, and then any deferred progress is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				expandRefreshAction();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, contentAdLayout);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Only the stop, repeat (with a playlist), current-track, share and refresh branches set
	 * handled; any other id also reaches the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		Intent shareIntent;
		switch (id) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// When the service has a prepared track, its now-playing text is used unless it equals
			// no_track, and a remote item's uri is appended. Otherwise the playlist's current item
			// is described. An empty result falls back to the station name.
			case R.id.share:
				String desc = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						desc = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (desc.length() > 0) {
							desc += " ";
						}
						desc += currentItem.uri;
					}
				}
				else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem selectedItem = playlist.getCurrentItem();
						desc = describeTrack(selectedItem);
					}
				}
				if (desc.length() == 0) {
					desc = getString(R.string.listening_to,
							StationNames.getName(this, shareSourceId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(shareIntent);
				handled = true;
				break;
			// The list position is saved before expansion so restoreListPosition can return to it
			// when the new list is shown.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the radio entry for each current mode. An unlisted shuffle mode checks the on entry,
	 * and an unlisted repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				int id;
				switch (getShuffleMode()) {
					case SEQUENTIAL:
						id = R.id.shuffle_mode_off;
						break;
					default:
						id = R.id.shuffle_mode_on;
						break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				int id;
				switch (getRepeatMode()) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from requestStorageForSet and use the stored pendingItemId. If the grant
	 * array is empty or refused, nothing is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, so a stale position never carries into a later request.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Binding uses the START action and happens only when no bind is in progress. The cache
	 * service is bound only when not already bound. The receivers go through
	 * LocalBroadcastManager, so they get only broadcasts sent through it in this process. onStop
	 * nulls each receiver field so the next onStart registers it again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev731714.app796868.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(
					"com.mivorio.dev731714.app796868.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Sets the controls for the time before any service connection; onServiceConnected
		// refreshes them again.
		refreshPlaybackUi();
	}

	/**
	 * The seek bar is looked up again on each call and is enabled only while the service plays
	 * this playlist. With a prepared track, the bar's max is the duration, and a position of -1
	 * shows as 0:00. The progress updater is scheduled one second later while playing. Otherwise
	 * every control is reset and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean enabled = audioService != null && isPlayingThisPlaylist();
			if (enabled) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown or it is
					// no_track, so an error message set earlier is kept.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int time = audioService.getCurrentPosition();
					String formatted = (time != -1) ? TimeFormatter.format(time) : "0:00";
					if (time != -1) {
						seekBar.setProgress(time);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(formatted);
					time = audioService.getDuration();
					formatted = (time != -1) ? TimeFormatter.format(time) : "0:00";
					setTotalTime(formatted);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is playing; the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist()) {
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
				// The playback controls are reset because the service is absent or playing another
				// list.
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
	 * The current list is handed over through the manager's static loaded-playlist slot before the
	 * SAVE intent starts.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent(
				"com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.action.SAVE", null, this,
				Audio622421_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
				"Audio622421_playlist.json");
		Audio622421_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Expandable lists are saved unless a save is already running. The sync task is cancelled
	 * before the cache service is unbound. Cached view references are dropped because
	 * refreshPlaybackUi and setTrackTitle look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio622421_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		titleView = null;
		seekBar = null;
		collapseRefreshAction();
	}

	/**
	 * Stops any running info lookup and the blinker before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while it is showing; otherwise
	 * the stored field is saved as it is.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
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
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For expandable lists, the manager's stored status chooses the action: EXPANDED expands
	 * again, and SAVED reloads the file with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio622421_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	/**
	 * Saving here keeps the position for restoreListPosition.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The flag set here is cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A swatch of -1 leaves the control bar background as it is, but the colors are applied in
	 * either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int primarySwatch) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(primarySwatch);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622421_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Code 50 returns from the write-settings screen. Access is checked again instead of reading
	 * resultCode. If allowed and a request is pending, the storage step continues; otherwise the
	 * pending fields are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemId != -1) {
						requestStorageForSet(pendingRequestCode, pendingItemId);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources()
				.getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	/**
	 * Runs in the background and matches each playlist item's cache entry against the file on disk
	 * and the player's state. It returns whether any entry changed, and onPostExecute redraws the
	 * rows only if it did and was not cancelled. owner must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * All state is read through this reference to the starting activity.
		 */
		Audio622421 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			boolean enabled;
			String url;
			Playlist currentPlaylist = owner.playlist;
			if (currentPlaylist != null && owner.cacheService != null) {
				enabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloaderEnabled();
				AudioItem currentItem;
				AudioService playerService = owner.audioService;
				if (playerService != null) {
					boolean samePlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
					// When the service plays another list, an empty item is used so no row counts
					// as current.
					currentItem = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
					int numItems = currentPlaylist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						url = item.uri;
						boolean current = item.isSameTrack(currentItem);
						if (owner.cacheService.containsItem(url)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);
							// A downloaded entry whose file is missing, or any entry while caching
							// is disabled, is marked incomplete. An entry in the DOWNLOADED state
							// without the flag is completed if its file exists, or reset to NONE.
							if (cacheItem.downloaded) {
								boolean valid = false;
								if (enabled) {
									if (owner.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										File f = new File(owner.cacheService
												.getCacheDirectory(), cacheItem.fileName);
										if (f.exists()) {
											valid = true;
										}
									}
								}
								if (!valid) {
									owner.cacheService.setCompleted(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean valid = false;
								if (enabled) {
									if (owner.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										File f = new File(owner.cacheService
												.getCacheDirectory(), cacheItem.fileName);
										if (f.exists()) {
											valid = true;
										}
									}
								}
								if (valid) {
									owner.cacheService.setCompleted(url, true);
								}
								else {
									owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// With auto-download on, QUEUED remote non-live items are queued
							// again.
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.trackType.isLiveStream()) {
									owner.cacheService.queueDownload(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								// A row still marked PLAYING or STREAMING that is not the current
								// track becomes STOPPED.
								if (!current || !samePlaylist) {
									owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current row takes STREAMING, PLAYING or PAUSED from the player; any
						// other player state leaves it unchanged.
						if (current && samePlaylist) {
							if (playerService.isPlaying()) {
								owner.cacheService.setStatus(url,
										playerService.isStreaming()
												? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (playerService.isPaused()) {
								owner.cacheService.setStatus(url,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a player service, only the file checks run; no playback states are
					// touched.
					int numItems = currentPlaylist.size();
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						url = item.uri;
						if (owner.cacheService.containsItem(url)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								boolean valid = false;
								if (enabled) {
									if (owner.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										File f = new File(owner.cacheService
												.getCacheDirectory(), cacheItem.fileName);
										if (f.exists()) {
											valid = true;
										}
									}
								}
								if (!valid) {
									owner.cacheService.setCompleted(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean valid = false;
								if (enabled) {
									if (owner.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										File f = new File(owner.cacheService
												.getCacheDirectory(), cacheItem.fileName);
										if (f.exists()) {
											valid = true;
										}
									}
								}
								if (valid) {
									owner.cacheService.setCompleted(url, true);
								}
								else {
									owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return changed;
		}

		/**
		 * The result is the Boolean from doInBackground.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && owner.playlistView != null) {
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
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

	/**
	 * LOADED installs the manager's playlist, syncs it to the service, refreshes the rows and
	 * icons, saves it back to file, refreshes the controls, and blinks if this list is paused.
	 * NOT_LOADED falls back to expanding from resources. EXPANDED installs the list the same way
	 * without saving, then collapses the progress. An ERROR with ERROR_EXPANDING only collapses
	 * the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Checked before the swap: the service gets the new list only if it had none or
				// held a list with the same id as the old local one.
				boolean updateService = false;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null || oldPlaylist.hasSameId(playlist)) {
						updateService = true;
					}
				}
				// The modes are read before the swap so the loaded list takes the current modes.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist pl = Audio622421_PlaylistManager
						.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistFile();
					if (updateService) {
						// audioService is non-null here, because updateService can only be set
						// inside the null check.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = false;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					if (oldPlaylist == null || oldPlaylist.hasSameId(playlist)) {
						updateService = true;
					}
				}
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist pl = Audio622421_PlaylistManager
						.getLoadedPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				collapseRefreshAction();
			}
			else if ("com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.mivorio.dev731714.app796868.Audio622421.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String strStatus = intent.getStringExtra(
						"com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (strStatus != null) {
					// valueOf throws IllegalArgumentException if the status text is not a
					// PlaylistStatus name.
					PlaylistStatus eStatus = PlaylistStatus.valueOf(strStatus);
					switch (eStatus) {
						case ERROR_EXPANDING:
							collapseRefreshAction();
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
			// A loaded cache file is checked against the files on disk; any other change redraws
			// the rows' cache state.
			if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			}
			else if (playlistView != null && playlistView.getAdapter() != null) {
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
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// owner is set before execute because doInBackground reads all state through it.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist. After a state change, the
	 * rows are always redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				// Requires the STATE extra to hold a PlaybackState name; Enum.valueOf throws on
				// null or unknown text.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				switch (state) {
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
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// The seek bar may have been dropped in onStop, so it is looked up again
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already shows no_track.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while the seek bar is cached.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Any other text is replaced by a blank while the
				// service is stopped and a real title is showing.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Created with the activity on the main thread; dialog work from lookup callbacks is posted
	 * through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shows the service position and reschedules itself every 1000 ms while the service plays. It
	 * stops when playback ends or when the service or seek bar is null. A position of -1 shows as
	 * 0:00.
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
			int time = audioService.getCurrentPosition();
			if (time != -1) {
				seekBar.setProgress(time);
				setCurrentTime(TimeFormatter.format(time));
			}
			else {
				seekBar.setProgress(time);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * On connection, the controls are refreshed and blinking starts if this list is paused. An
	 * empty service list receives this playlist. A service list with the same id replaces the
	 * local one, so both share one instance and the adapter shows it. Pending auto-play is then
	 * consumed, and the mode icons are updated.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder. serviceReference.get() may still return null, and that
			// is checked below.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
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
				}
				else if (playlist.hasSameId(servicePlaylist)) {
					// From here on, local changes such as shuffling act directly on the service's
					// list.
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				// As in refreshPlaylistView, this path checks the service state first.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The cache service selects "audio_cache.dat" and then loads and merges
	 * "Audio622421_cache.dat", in that order. The adapter is given the service, and a sync is
	 * started.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio622421_cache.dat");
			// The rows show the tracks' cache state.
			if (playlistView != null && playlistView.getAdapter() != null) {
				((PlaylistAdapter)playlistView.getAdapter()).setCacheService(cacheService);
			}
			startCacheSync();
		}

		// Clearing cacheService makes the sync task and the cache menu actions fall back to their
		// unbound paths.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
			pendingLoader = null;
		}
	};
}
