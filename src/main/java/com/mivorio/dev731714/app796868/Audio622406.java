/*
 * Drives a playlist screen for audio tracks. It builds the playlist directly from resource arrays,
 * or has Audio622406_PlaylistManager load or expand it when the arrays allow expansion, shows it
 * in a RecyclerView, and sends play, pause, stop and skip requests to a bound AudioService.
 * onStart binds AudioService and AudioCacheService and registers four local broadcast receivers;
 * onStop saves an expandable playlist when needed, cancels the cache sync and undoes each binding
 * and registration. Service events come back as broadcasts that update the seek bar, times, title
 * and buttons, while CacheSyncTask reconciles cache records with the files on disk. Shuffle and
 * repeat modes persist in shared preferences, and row menus set ringtones after permission checks,
 * share tracks or show a track info dialog.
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so row taps arrive at onItemClick and row menus at
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio622406 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private int toolbarColor;
	private String statusText;
	/**
	 * True when the track arrays allow expansion through the playlist manager; the playlist is
	 * then loaded or expanded by that service and saved in onStop. Otherwise onCreate builds it
	 * directly. Kept across recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh start that was not opened from a notification; cleared by refreshPlaylistView
	 * or onServiceConnected, whichever first has both a playlist and a bound service, and then
	 * track 0 is played when playback is allowed.
	 */
	private boolean autoPlayPending;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh progress should appear once the options menu exists:
	 * showRefreshAction sets it while refreshMenuItem is still null, and onCreateOptionsMenu acts
	 * on it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for
	 * expandable playlists, and it survives recreation.
	 */
	private boolean needRefreshAction;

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
	 * Handles AudioService broadcasts. Every action is ignored unless the service holds a playlist
	 * with this screen's playlist id, so playback started from another playlist never touches
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException when the extra is not a PlaybackState
				// name, and NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Stopped rewinds the seek bar and time, shows the play button and ends any
					// blinking; the title is blanked unless it currently shows the no-track text,
					// which is kept.
					case Stopped:
						// onStop drops the seek bar reference, so it may need looking up again
						// before it is reset.
						if (null == seekBar) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetPlaybackUi();
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// While a track is preparing, the service's now-playing text and the pause
					// button are shown and the position starts again from 0:00.
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetPlaybackUi();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// updateProgressUi reloads duration, position and title from the service
						// and starts the once-per-second progress ticks.
						updateProgressUi();
						updatePlayPauseButtons(true);
						resetPlaybackUi();
						break;
					// Paused keeps the shown position and starts blinking the current time until
					// playback resumes or stops, where resetPlaybackUi ends it.
					case Paused:
						updatePlayPauseButtons(false);
						if (null != blinkTimer) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Every row is redrawn after any state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;

				if (null != seekBar) {
					// The position extra defaults to 0 when absent; the same value drives the seek
					// bar and the formatted current time.
					seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title;

				title = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. A non-empty text
				// arriving while the service is stopped is blanked, unless the current title is
				// null or already the no-track string, in which case the text is shown.
				if (null == title || 0 == title.length()) {
					title = getString(R.string.no_track);
				} else if (null != audioService && AudioService.PlaybackState.Stopped == audioService.getPlaybackState()) {
					if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				// An error replaces the title with the service's message; a broadcast without a
				// message changes nothing.
				String msg = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (null != msg) {
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the cache service's status-change, downloaded, deleted and loaded
	 * broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded cache file's records are checked against the files on disk; any other
			// change redraws the rows' cache state.
			if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			} else if (null != recyclerView && null != recyclerView.getAdapter()) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		if (null != asyncTask) {
			asyncTask.cancel(true);
		}
		asyncTask = new CacheSyncTask();
		// The task reads the playlist and both services through this reference from its background
		// thread.
		asyncTask.activity = this;
		asyncTask.execute();
	}

	/**
	 * Receives playlist manager results. Loaded and expanded playlists are taken from
	 * getLastPlaylist(), keep the shuffle and repeat modes in effect before the switch, and are
	 * pushed to the service and the list; a failed load falls back to expanding, and the end or
	 * failure of an expansion hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying;
				Playlist.RepeatMode oldRepeatMode;
				Playlist.ShuffleMode oldShuffleMode;

				// isPlaying is true when the service is bound and holds either no playlist or one
				// with this playlist's id; it is computed before the field is replaced, so the old
				// id is compared. Example: the service holds a playlist with another id, giving
				// false, so the direct hand-over below is skipped.
				isPlaying = !(null == audioService
						|| null != audioService.getPlaylist() && !audioService.getPlaylist().hasSameId(playlist));
				// Modes are read before the switch because getRepeatMode and getShuffleMode can
				// fall back to the current playlist's values.
				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio622406_PlaylistManager.getLastPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// The field already points at the loaded playlist here, which
					// syncServicePlaylist compares against the service's list.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back with its carried-over modes; the expanded
					// branch below does not save here, since expandPlaylist already sends
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateProgressUi();
					// If the service is paused on this playlist, the current time starts blinking
					// again, as in onServiceConnected.
					if (null != audioService && isPlayingThisPlaylist()) {
						if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
							if (null != blinkTimer) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the playlist is expanded anew, which
				// also shows the refresh progress.
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying;
				Playlist.RepeatMode oldRepeatMode;
				Playlist.ShuffleMode oldShuffleMode;

				isPlaying = !(null == audioService
						|| null != audioService.getPlaylist() && !audioService.getPlaylist().hasSameId(playlist));
				oldRepeatMode = getRepeatMode();
				oldShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio622406_PlaylistManager.getLastPlaylist();
				if (null != expandedPlaylist) {
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The expansion has finished, so the progress shown by expandPlaylist is collapsed
				// even when getLastPlaylist() returned null.
				hideRefreshAction();
			} else if ("com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (null != status) {
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus name; only ERROR_EXPANDING has a visible effect, hiding the
					// refresh progress.
					PlaylistStatus pd = PlaylistStatus.valueOf(status);
					switch (pd) {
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

	/**
	 * Brings each playlist track's cache record in line with the files on disk and, when the
	 * player is bound, with its playback state. It runs in the background and returns whether any
	 * record changed, so onPostExecute redraws the list only then. startCacheSync sets activity
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio622406 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			Boolean changed;

			changed = false;
			Playlist currentPlaylist = activity.playlist;
			// Nothing is checked until both the playlist and the cache service exist; the task
			// then returns false.
			if (null != currentPlaylist && null != activity.audioCacheService) {
				int i, n;
				AudioItem item, currentAudioItem;
				CacheItem cacheItem;
				String url;
				CacheItem.CacheState expectedState;
				boolean isFileCacheEnabled = CacheSettings.isCacheEnabled();
				boolean isAutoDownloadEnabled = CacheSettings.isDownloaderEnabled();

				AudioService playerService = activity.audioService;
				if (null != playerService) {
					// The current item only counts when the service plays this playlist; otherwise
					// AudioItem.empty() is compared against, so no row is treated as current.
					boolean isPlaying = currentPlaylist.hasSameId(playerService.getPlaylist());
					currentAudioItem = isPlaying ? playerService.getCurrentItem() : AudioItem.empty();
					n = currentPlaylist.size();
					// isCancelled is checked before each track, so a cancel from startCacheSync or
					// onStop stops the loop between tracks.
					for (i = 0; i < n && !isCancelled(); i++) {
						item = currentPlaylist.getItem(i);
						if (null != item) {
							url = item.uri;
							boolean isCurrent = item.isSameTrack(currentAudioItem);
							if (activity.audioCacheService.containsItem(url)) {
								cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record flagged downloaded whose file is gone, or with file
								// caching turned off, is marked incomplete. Example: downloaded,
								// caching on, file deleted from the cache directory gives
								// setCompleted(url, false) and changed = true.
								if (cacheItem.downloaded) {
									if (!(isFileCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setCompleted(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isFileCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCompleted(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								expectedState = cacheItem.state;
								// With automatic downloads on, a QUEUED track is handed to the
								// downloader again if it is cacheable and not a live stream; this
								// does not count as a change.
								if (isAutoDownloadEnabled && expectedState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((expectedState == CacheItem.CacheState.PLAYING || expectedState == CacheItem.CacheState.STREAMING)
										&& (!isPlaying || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track then takes its state from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused, and no change
							// otherwise. This runs even for tracks that have no cache record.
							if (isPlaying && isCurrent) {
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (playerService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run, and playback states are
					// left as they are.
					n = currentPlaylist.size();
					for (i = 0; i < n && !isCancelled(); i++) {
						item = currentPlaylist.getItem(i);
						if (null != item) {
							url = item.uri;
							if (activity.audioCacheService.containsItem(url)) {
								cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (!(isFileCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setCompleted(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isFileCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCompleted(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled task skips the redraw; a newer task has taken over or the activity has
			// stopped.
			if (!isCancelled()) {
				if (null != changed && changed && null != activity.recyclerView) {
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();
					if (null != a) {
						a.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * there; the track info callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();

	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private CacheSyncTask asyncTask;
	private PlaylistLoadTask cacheBinding;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Holds bindService's result from onStart and is set true again on connection; onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	/**
	 * Becomes true only when onServiceConnected runs; bindRequested below marks a bind already
	 * asked for, so onStart does not bind twice while the connection is pending, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	/** Internal ID for the track info dialog */
	private static final int DIALOG_TRACK_INFO = 2;

	/** Internal ID for the progress dialog shown while getting track info */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** Request code used when asking the user for the WRITE_SETTINGS permission */
	private static final int REQUEST_CODE_SET_RINGTONE = 50;

	private int accentColor = 0xDfffffff;
	private int secondaryColor = 0xDfffffff;

	/**
	 * -1 is passed to StationNames.getName for the fallback share text.
	 */
	int stationIndex = -1;

	/**
	 * Type (1 ringtone, 2 notification, 3 alarm) and track position of a set-sound request waiting
	 * for a permission; -1 means none. The type also serves as the permission request code.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode streamType = PlaybackMode.STREAM;

	private Toast toast = null;

	/**
	 * True while the track info dialog is up; trackInfoScrollY is its scroll offset, saved in
	 * onSaveInstanceState and reapplied in onPrepareDialog.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * pendingItem is the track whose info is being fetched and currentTask the running fetch; both
	 * are cleared when a result arrives, on cancel and in onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	View trackInfoView;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Text shown in the track info dialog, filled by setStreamTrackInfo or the file-tag listener
	 * and kept across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri of the live stream whose last info request returned nothing; isNewBadHtml skips a new
	 * fetch for that same uri.
	 */
	volatile String lastBadHtml;
	/**
	 * Current phase of the blink; flipped on each timer tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Track requested by the launching intent's AutoPlayTrack extra, read only on a fresh start;
	 * -1 means none. Consumed by refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayIndex = -1;

	/** Blinks the current time while playback is paused */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current time's visibility, so two ticks make one off-on blink;
			// nothing happens until setCurrentTime has looked the view up.
			if (null != currentTimeView) {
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
	 * Get text header displayed when explaining currently-playing track.
	 *
	 * @param item
	 *            AudioItem to use to create text header
	 *
	 * @return Text header displayed when explaining currently-playing track, a string such as "Listening to Fragile"
	 * or "Listening to Fragile (by Yes)"
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (null != item) {
			String titleText = "";
			String itemTitle = item.title;
			if (null != itemTitle && 0 < itemTitle.length()) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean okArtist = null != itemArtist && 0 < itemArtist.length();
				boolean okAlbum = null != itemAlbum && 0 < itemAlbum.length();
				boolean okYear = null != itemYear && 0 < itemYear.length();

				// Known fields go in parentheses in the order artist, album, year, separated by
				// commas. Example: title A, no artist, album B, year C gives A (B, C); title A
				// with none of them gives just A.
				if (okArtist || okAlbum || okYear) {
					titleText = itemTitle + " (";
					if (okArtist) {
						titleText += itemArtist;
						if (okAlbum) {
							titleText += ", " + itemAlbum;
						}
						if (okYear) {
							titleText += ", " + itemYear;
						}
					} else if (okAlbum) {
						titleText += itemAlbum;
						if (okYear) {
							titleText += ", " + itemYear;
						}
					} else if (okYear) {
						titleText += itemYear;
					}
					titleText += ")";
				} else {
					titleText = itemTitle;
				}
				// Remote items then get their uri after a space, for example A (B, C) followed by
				// the item's uri.
				if (item.isRemote()) {
					if (0 < titleText.length()) {
						titleText += " ";
					}
					titleText += item.uri;
				}
				title = titleText;
			} else {
				// Without a title the uri alone is used. With neither, "" is returned.
				String itemUri = item.uri;
				if (null != itemUri && 0 < itemUri.length()) {
					title = item.uri;
				}
			}
		}
		// Only non-empty text is wrapped in listening_to; callers treat "" as no text and
		// substitute the station name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	@Override
	public void onClick(View v) {
		if (null == v) {
			return;
		}
		switch (v.getId()) {
			// Play hands this playlist to the service and asks it to play the playlist's current
			// index, or 0 without a playlist.
			case R.id.play: {
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.prev:
				// Skipping goes through the service only when it plays this playlist; otherwise
				// only the list's current index moves and the rows redraw, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.previous();
					// Force adapter refresh
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (null != playlist) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
					// Force adapter refresh
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode oldShuffleMode;
				oldShuffleMode = getShuffleMode();
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat: {
				Playlist.RepeatMode oldRepeatMode;
				oldRepeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
				// toast.
				switch (oldRepeatMode) {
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
				break;
			}
		}
	}

	/**
	 * Copies the service position into the seek bar and current time, then reposts itself after
	 * 1000 ms for as long as the service is playing, so it stops on its own once playback ends. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (null == audioService) {
				return;
			}
			if (null != seekBar) {
				int position = audioService.getCurrentPosition();
				if (-1 != position) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Runs when the AudioService bind completes; the service object is taken from the binder's
	 * serviceReference, the controls are refreshed, and then the playlists are reconciled and any
	 * autoplay request is carried out.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sBinder;

			sBinder = (ServiceBinder) binder;
			audioService = (AudioService) sBinder.serviceReference.get();
			serviceBound = true;
			updateProgressUi();
			if (null != audioService && isPlayingThisPlaylist()) {
				if (AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
					if (null != blinkTimer) {
						blinkTimer.start();
					}
				}
			}
			if (null != playlist && null != audioService) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist with this id replaces ours, so both share one
				// object and the adapter shows it; with an empty or missing service playlist ours
				// is handed over. A service playlist with another id is left playing.
				if (null != servicePlaylist && 0 != servicePlaylist.size()) {
					if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				// Autoplay may start only when the service is stopped, or paused on a different
				// playlist. An explicit autoPlayIndex wins over the pending start at track 0, and
				// both requests are dropped here even when playback was not allowed.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				if (0 <= autoPlayIndex) {
					if (canAutoPlay)
						playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators are redrawn even without a playlist, using the fallbacks of
			// getShuffleMode and getRepeatMode.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sBinder;

			sBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) sBinder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio622406_cache.dat");
			// The rows show the tracks' cache state.
			if (null != recyclerView && null != recyclerView.getAdapter()) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
			}
			// A sync runs as soon as the cache service is bound, because syncs started earlier
			// return without checking anything while it is null.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheService = null;
			cacheBinding = null;
		}
	};

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (0 > position) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Helper method to save current list position and playlist item.
	 */
	private void saveListState() {
		// Stores the first fully visible row, the playlist's player state and its current track in
		// the activity's own preferences; restoreListPosition reads the row back.
		SharedPreferences preferences;

		if (null != layoutManager) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example with an empty list; 0 is stored then.
			if (-1 == index) {
				index = 0;
			}

			preferences = getPreferences(Context.MODE_PRIVATE);
			if (null != preferences) {
				SharedPreferences.Editor editor;

				editor = preferences.edit();
				if (null != editor) {
					editor.putInt("listIndex", index);
					if (null != playlist) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk when onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Runs a set-sound request once WRITE_EXTERNAL_STORAGE is held: type 1, 2 or 3 maps to
	 * ringtone, notification or alarm and the pending request is cleared. Without it the
	 * permission is requested with the type as request code, after an explanation dialog when the
	 * platform says one should be shown, and onRequestPermissionsResult finishes the request.
	 */
	private void setWithPermission(final int type, final int index) {
		this.pendingRequestType = type;
		this.pendingTrackIndex = index;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			) {
				showMessageDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
												Audio622406.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType
										);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(
						this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type
				);
			}
		} else {
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Keeps the request in the pending fields and asks the user to allow modifying system
	 * settings; OK opens the system screen for this package, and onActivityResult resumes the
	 * request on return, while Cancel or back drops it.
	 */
	private void requestWriteSettingsAndSet(final int requestType, final int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		showMessageDialog(
				getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Open the app's "modify system settings" page
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
								startActivityForResult(intent, REQUEST_CODE_SET_RINGTONE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Builds the row menu for one track: each item's id is the track position and its group id is
	 * the action that onContextItemSelected switches on, 6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share. Without a playlist or with an invalid position nothing is added.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (null == playlist) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);

		if (null != item) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a phone radio as well as the ringtoneEnabled flag.
		if (ringtoneEnabled) {
			if (hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id;

		id = item.getItemId();
		// An id of -1 is not a track position, so the item goes to the superclass.
		if (-1 == id) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		switch (item.getGroupId()) {
			case 1: // Set ringtone
			{
				// Without WRITE_SETTINGS the request waits for the system settings screen; with
				// it, setWithPermission checks storage access next. Groups 2 and 3 follow the same
				// path.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setWithPermission(1, id);
					} else {
						requestWriteSettingsAndSet(1, id);
					}
				}
				break;
			}

			case 2: // Set notification sound
			{
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setWithPermission(2, id);
					} else {
						requestWriteSettingsAndSet(2, id);
					}
				}
				break;
			}

			case 3: // Set alarm sound
			{
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setWithPermission(3, id);
					} else {
						requestWriteSettingsAndSet(3, id);
					}
				}
				break;
			}

			case 4: // Share track
			{
				if (shareEnabled) {
					// The share text is the track's now-playing text, or listening_to with the
					// station name when the item has neither title nor uri.
					intent = null;
					if (null != playlist) {
						String currentItemText;
						AudioItem currentItem = playlist.getItem(id);
						if (null != currentItem) {
							currentItemText = buildNowPlayingText(currentItem);
							if (0 == currentItemText.length()) {
								currentItemText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, currentItemText);
						}
					}
					if (null != intent) {
						startActivity(intent);
					} else {
						// The toast tells a missing playlist apart from a position without an
						// item.
						Toast.makeText(
								this, null != playlist ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist, Toast.LENGTH_LONG
						).show();
					}
				}
				break;
			}

			case 6: // Track info
			{
				if (null != playlist) {
					AudioItem selectedItem = playlist.getItem(id);
					if (null != selectedItem) {
						pendingItem = selectedItem;
						// showDialog calls onPrepareDialog, which starts the info fetch for
						// pendingItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case 11: // download to cache and start playing
			{
				if (null != playlist) {
					AudioItem selectedItem = playlist.getItem(id);
					// Live streams and items that are not cacheable are skipped.
					if (null != selectedItem && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						int requestCode;
						requestCode = RequestCodes.next();
						PendingIntent cachedCallback;
						Intent playIntent;
						Playlist currentPlaylist = this.playlist;
						String title = selectedItem.title;
						playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
						if (null != currentPlaylist) {
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622406_PlaylistManager.getActionPrefix());
						if (null != title && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
						}
						Intent loadIntent = Audio622406_PlaylistManager.getLoadIntent(
								this, "Audio622406_playlist.json"
						);
						playIntent.putExtra(
								"com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
								this, RequestCodes.next(), loadIntent, 0
						));

						// The play intent, carrying the track index, playlist id, manager prefix,
						// title and a PendingIntent that reloads the saved playlist, is wrapped
						// for the cache service to fire after the download; each PendingIntent has
						// its own RequestCodes.next() code so they stay distinct.
						cachedCallback = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (null != cachedCallback) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts it with the same callback and AUTOPLAY set.
							if (null != audioCacheService) {
								audioCacheService.download(selectedItem.uri, false, true, cachedCallback);
							} else {
								final Intent cacheIntent = new Intent(
										"com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
								);
								cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", cachedCallback);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: // download to cache
			{
				if (null != playlist) {
					AudioItem selectedItem = playlist.getItem(id);
					if (null != selectedItem && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						Intent downloadIntent;
						// Same split as above but without autoplay: an unbound cache service is
						// started with a DOWNLOAD intent, a bound one just queues the uri.
						if (null == audioCacheService) {
							downloadIntent = new Intent(
									"com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class
							);
							downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.queueDownload(selectedItem.uri);
						}
					}
				}
				break;
			}

			case 13: // cancel download
			{
				if (null != playlist) {
					// Cancelling needs the bound cache service; otherwise nothing happens.
					if (null != audioCacheService) {
						AudioItem selectedItem = playlist.getItem(id);
						if (null != selectedItem) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
				}
				break;
			}

			case 14:
			case 15: // play
			{
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: // pause
			{
				if (null != audioService && null != playlist) {
					// Pause acts only when the row is the current track of the playlist the
					// service holds; auto-resume is turned off first. Stop below follows the same
					// rule.
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17: // stop
			{
				if (null != audioService && null != playlist) {
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 18: // reset playback position
			{
				if (null != audioService && null != playlist) {
					boolean update;

					// For the current track both the player and the stored cache position go back
					// to 0; for any other track only the stored position is cleared, which needs
					// the cache service. The rows redraw only if something was reset.
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(id)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (null != audioCacheService) {
							audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
						}
						update = true;
					} else if (null != audioCacheService) {
						audioCacheService.setPlaybackPosition(playlist.getUri(id), 0);
						update = true;
					} else {
						update = false;
					}
					if (update) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: // delete cached item
			{
				if (null != playlist) {
					AudioItem selectedItem = playlist.getItem(id);
					if (null != selectedItem) {
						// Deletion goes through the bound service, or through a DELETE intent when
						// it is not bound.
						if (null != audioCacheService) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						} else {
							intent = new Intent(
									"com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class
							);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Every handled group consumes the event, even when a check above skipped the action.
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622406_activity_title);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up the controls and list, restores dialog and menu state, reads launch flags and starts
	 * getting the playlist; services are bound later in onStart, so no playback call can happen
	 * here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		boolean fromNotification;
		boolean trackInfoPending;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622406_activity_title);
		ViewStub stub;
		stub = (ViewStub) findViewById(R.id.music_controls);
		// setInflatedId(View.NO_ID) keeps the inflated layout's own id instead of giving it the
		// stub's.
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (null == stub.inflate()) {
				stub.setVisibility(View.GONE);
			}
		}

		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get saved state
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was showing, or an unfinished info fetch, marks track info as pending;
			// this later makes loadPlaylist get a maxAge of 0.
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingItem) {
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
			if (null != statusText) {
				// The restored title is shown before the service reports anything.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Get passed-in flags
		intent = getIntent();
		if (null != intent) {
			// AutoPlayTrack is read only on a fresh start; after recreation -1 keeps the track
			// from being started again.
			autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// A fresh start not opened from a notification asks for track 0 once the playlist and
		// service are ready, unless autoPlayIndex names another track.
		autoPlayPending = null == savedInstanceState && !fromNotification;

		// While the playlist manager is still working no new request is sent: expandability is
		// worked out only on a fresh start (a restored value is kept), and the refresh progress
		// shows if it is expanding.
		if (Audio622406_PlaylistManager.isLoading(this)) {
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio622406_track_types, R.array.Audio622406_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Audio622406_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622406_track_types, R.array.Audio622406_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// 86400000 ms is one day; 0 is passed while track info is showing or pending.
				maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				// A playlist that cannot be expanded is built synchronously from the four track
				// resource arrays with the stored modes and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.templateName = "Audio622406/playlist_138";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
						this, R.array.Audio622406_track_files, R.array.Audio622406_track_titles, R.array.Audio622406_track_descriptions, R.array.Audio622406_track_types
				);
				resourceBuilder.source = Playlist.Source.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout;
		adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adLayout);

		Display display;
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme take its colors from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * Returns audio_event: the fixed name lower-cased plus a suffix.
	 */
	private static String getEventName() {
		String name;
		name = "Audio";
		return name.toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// A background of -1 leaves the controls' background as it is; the foreground is passed on
		// either way, where -1 again means the theme colors.
		if (-1 != bgColor) {
			toolbarColor = bgColor;
			LinearLayout controls;
			controls = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controls) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(fgColor);
	}

	/**
	 * accentColor comes from baseColor or, for -1, from the toolbar theme's control color; if the
	 * theme attribute is missing it keeps its previous value. secondaryColor is the theme's
	 * inactive variant of it, or accentColor itself. Play, pause, skip and the texts use
	 * accentColor; shuffle and repeat use secondaryColor until their indicators are updated.
	 */
	private void applyToolbarTheme(int baseColor) {
		int toolbarTheme;
		ImageView imgView;
		TextView textView;

		if (-1 == baseColor) {
			toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (0 != toolbarTheme) {
				accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = baseColor;
		}
		secondaryColor = accentColor;
		toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (0 != toolbarTheme) {
			secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), accentColor);
		}

		imgView = (ImageView) findViewById(R.id.play);
		if (null != imgView) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.pause);
		if (null != imgView) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
		imgView = (ImageView) findViewById(R.id.prev);
		if (null != imgView) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.next);
		if (null != imgView) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imgView) {
			imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imgView) {
			imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		ProgressDialog progress;

		switch (id) {

			// The info view is inflated once with the dialog and kept in trackInfoView so
			// onPrepareDialog can fill it on every show; OK and cancel both clear
			// showingTrackInfo.
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater;

				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				result = new AlertDialog.Builder(this).setTitle(
						R.string.track_info_dialog_title
				).setView(
						trackInfoView
				).setPositiveButton(
						android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
				).create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Only the progress dialog is built here; the fetch itself starts in
				// onPrepareDialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops getting the track info
						if (null != currentTask) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With sharing enabled the share item always shows in the action bar with a share icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept so showRefreshAction can expand it later; a progress request
		// made before the menu existed is carried out now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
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
		LinearLayout adLayout;
		adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled and the blink timer stopped before the activity goes
		// away.
		if (null != currentTask) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode;

		// The stored preference comes first; the playlist's mode, then the service's, then OFF are
		// used only when loadRepeatMode returns null, which happens only if getPrefs returns null.
		// getShuffleMode below works the same way with SEQUENTIAL as the last default.
		mode = loadRepeatMode();
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			} else if (null != audioService) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;

		mode = loadShuffleMode();
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		Intent intent;

		switch (item.getItemId()) {
			// This item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// The list position is stored first so restoreListPosition can return to it once
				// the expanded playlist is shown.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.share: {
				String title, targetText;

				targetText = "";
				// Share text: with a prepared service, its now-playing text unless empty or the
				// no-track string, plus the uri of a remote current item; otherwise the playlist's
				// current item text; with nothing, the station name.
				if (null != audioService && audioService.isPrepared()) {
					title = audioService.getNowPlayingText();
					if (null != title && 0 < title.length() && !title.equals(getString(R.string.no_track))) {
						targetText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem && currentItem.isRemote()) {
						if (0 < targetText.length()) {
							targetText += " ";
						}
						targetText += currentItem.uri;
					}
				} else if (null != playlist && -1 != playlist.getCurrentIndex()) {
					targetText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (0 == targetText.length()) {
					targetText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, targetText);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// A false result lets the superclass also see the shuffle items.
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop: {
				if (null != audioService) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			default:
				result = false;
				break;
		}
		// Unhandled items, and handled ones that returned false, go on to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Matches by playlist id, not by instance, so a reloaded copy of the same playlist still
	 * counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return null != audioService && null != playlist && playlist.hasSameId(audioService.getPlaylist());
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so restoreListPosition can return to it.
		saveListState();
		retainingInstance = false;
	}

	private boolean canWriteSettings() {
		// WRITE_SETTINGS must be granted explicitly on Marshmallow and later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system settings screen: if writing is now allowed, the stored request
		// resumes through setWithPermission; otherwise it is dropped.
		if (REQUEST_CODE_SET_RINGTONE == requestCode) {
			if (canWriteSettings()) {
				if (-1 != pendingRequestType && -1 != pendingTrackIndex) {
					setWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

			case DIALOG_TRACK_INFO: {
				// Fills the dialog from the trackInfo fields. Each optional section's heading,
				// divider and text are shown for a non-empty value and hidden otherwise, so a
				// reused dialog never keeps an earlier track's sections; the title falls back to
				// the no-title string.
				if (showingTrackInfo && null != trackInfoView) {
					TextView label, text;
					View heading, div;

					label = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != label) {
						label.setText(
								null != trackInfoTitle && 0 < trackInfoTitle.length() ? trackInfoTitle : getString(R.string.track_has_no_title)
						);
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					div = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (null != trackInfoArtist && 0 < trackInfoArtist.length()) {
						if (null != heading) {
							heading.setVisibility(View.VISIBLE);
						}
						if (null != div) {
							div.setVisibility(View.VISIBLE);
						}
						if (null != text) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != heading) {
							heading.setVisibility(View.GONE);
						}
						if (null != div) {
							div.setVisibility(View.GONE);
						}
						if (null != text) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					div = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (null != trackInfoAlbum && 0 < trackInfoAlbum.length()) {
						if (null != heading) {
							heading.setVisibility(View.VISIBLE);
						}
						if (null != div) {
							div.setVisibility(View.VISIBLE);
						}
						if (null != text) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != heading) {
							heading.setVisibility(View.GONE);
						}
						if (null != div) {
							div.setVisibility(View.GONE);
						}
						if (null != text) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					div = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (null != trackInfoYear && 0 < trackInfoYear.length()) {
						if (null != heading) {
							heading.setVisibility(View.VISIBLE);
						}
						if (null != div) {
							div.setVisibility(View.VISIBLE);
						}
						if (null != text) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != heading) {
							heading.setVisibility(View.GONE);
						}
						if (null != div) {
							div.setVisibility(View.GONE);
						}
						if (null != text) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					div = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (null != trackInfoShoutcast && 0 < trackInfoShoutcast.length()) {
						if (null != heading) {
							heading.setVisibility(View.VISIBLE);
						}
						if (null != div) {
							div.setVisibility(View.VISIBLE);
						}
						if (null != text) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != heading) {
							heading.setVisibility(View.GONE);
						}
						if (null != div) {
							div.setVisibility(View.GONE);
						}
						if (null != text) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					div = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (null != trackInfoDescription && 0 < trackInfoDescription.length()) {
						if (null != heading) {
							heading.setVisibility(View.VISIBLE);
						}
						if (null != div) {
							div.setVisibility(View.VISIBLE);
						}
						if (null != text) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView) {
								// Restore the scroll position once the dialog has been laid out
								scrollView.post(
										new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					} else {
						if (null != heading) {
							heading.setVisibility(View.GONE);
						}
						if (null != div) {
							div.setVisibility(View.GONE);
						}
						if (null != text) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				// onPrepareDialog runs on every showDialog, so the fetch for pendingItem starts
				// here and reports through a listener.
				final AudioItem selectedItem = pendingItem;
				if (null != selectedItem) {
					// A live stream whose uri did not just fail is queried with the stream info
					// task; the uri held in lastBadHtml is shown at once with empty info, without
					// a second request.
					if (selectedItem.trackType.isLiveStream()) {
						if (isNewBadHtml(selectedItem.uri)) {
							pendingItem = selectedItem;
							ShoutcastInfoTask streamTask = new ShoutcastInfoTask(
									new TrackInfoListener() {
										@Override
										public void onTrackInfoUpdated(StreamMetadata trackInfo) {
											showTrackInfo(selectedItem, trackInfo);
										}
									}
							);
							currentTask = streamTask;
							streamTask.execute(new String[]{selectedItem.uri});
						} else {
							showTrackInfo(selectedItem, StreamMetadata.empty());
						}
						break;
					}
					pendingItem = selectedItem;
					// For files, a non-empty tag title wins over the item title, the description
					// comes from the item and the stream text is blanked; the dialog swap is
					// posted to handler so it happens on the main thread.
					TrackInfoListener fileInfoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfoUpdated(StreamMetadata tags) {
							String title = tags.title;
							String artist = tags.artist;
							String album = tags.album;
							String year = tags.year;
							currentTask = null;
							pendingItem = null;
							trackInfoTitle = null != title && 0 < title.length() ? title : selectedItem.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = selectedItem.description;
							if (null != handler) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Assets open relative to the playlist folder when set: folder music and uri
					// a.mp3 open music/a.mp3. An IOException shows the dialog with the item's own
					// title and description.
					if (selectedItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileInfoListener);
						currentTask = assetTask;
						try {
							String uri = selectedItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = null != folder && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (null != handler) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										setStreamTrackInfo(selectedItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
						break;
					}
					// Any other item is read by its uri with StreamInfoTask, using the same
					// listener.
					StreamInfoTask urlTask = new StreamInfoTask(fileInfoListener);
					currentTask = urlTask;
					urlTask.execute(new String[]{selectedItem.uri});
				} else {
					// With no pending item the progress dialog is just removed.
					if (null != handler) {
						handler.post(
								new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								}
						);
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu shuffle;
		MenuItem shuffle_item;
		MenuItem selectedMenuItem;
		SubMenu repeat_mode;
		Playlist.RepeatMode repeatMode;
		int repeatItemId;
		// Checks the submenu items matching the current modes each time the menu opens; any repeat
		// mode other than ONE_TRACK and ALL_TRACKS checks the off item.
		final MenuItem shuffle_menu = menu.findItem(R.id.shuffle_mode);
		if (null != shuffle_menu) {
			shuffle = shuffle_menu.getSubMenu();
			if (null != shuffle) {
				shuffle_item = shuffle.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if (null != shuffle_item) {
					shuffle_item.setChecked(true);
				}
			}
		}

		final MenuItem repeat_menu = menu.findItem(R.id.repeat_mode);
		if (null != repeat_menu) {
			repeat_mode = repeat_menu.getSubMenu();
			if (null != repeat_mode) {
				repeatMode = getRepeatMode();
				repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				selectedMenuItem = repeat_mode.findItem(repeatItemId);
				if (null != selectedMenuItem) {
					selectedMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults
	) {
		// Request codes 1 to 3 are the set-sound types from setWithPermission; the pending request
		// is cleared after any result, granted or not.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		PlaylistStatus playlistStatus;

		super.onRestart();
		// Back from a stop, an expandable screen re-reads the manager's status: EXPANDED expands
		// again, SAVED loads with a one-day maxAge, and other statuses send nothing.
		if (playlistExpandable) {
			AdManager.reset();
			playlistStatus = Audio622406_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != pendingItem) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog; when it is not showing no offset is
		// written and onCreate reads 0.
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Each key written here is read back in onCreate under the same name.
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The playback mode is re-read from preferences on every start.
		streamType = PodcastPreferences.getPlaybackMode(this);

		// The audio service is bound at most once per start, guarded by bindRequested while the
		// connection is pending; the bind intent carries the START action and player type 0.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent;
				intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			// bindService returns false if the cache service cannot be bound, leaving cacheBound
			// false so the next onStart tries again.
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter categoryFilter;

		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// all four, so every start registers each one once.
		if (null == audioServiceReceiver) {
			categoryFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			categoryFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(audioServiceReceiver, categoryFilter);
			}
		}

		if (null == setRingtoneReceiver) {
			categoryFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			categoryFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				broadcastManager.registerReceiver(setRingtoneReceiver, categoryFilter);
			}
		}

		if (null == playlistManagerReceiver) {
			categoryFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_LOADED");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_SAVED");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.broadcast.ERROR");
			categoryFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				broadcastManager.registerReceiver(playlistManagerReceiver, categoryFilter);
			}
		}

		if (null == audioCacheServiceReceiver) {
			categoryFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			categoryFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			categoryFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, categoryFilter);
		}
		// The controls are refreshed at once; while the service is not connected this shows the
		// stopped state until onServiceConnected refreshes them again.
		updateProgressUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Expandable playlists are saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio622406_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// A running sync is cancelled, so its onPostExecute skips the redraw.
		if (null != asyncTask) {
			asyncTask.cancel(true);
			asyncTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (null != audioCacheServiceReceiver) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The title view and seek bar references are dropped; setTrackTitle and updateProgressUi
		// look them up again.
		trackTitleView = null;
		seekBar = null;
		// hideRefreshAction also clears startProgressWhenReady, so an old request cannot expand
		// the refresh action after a restart.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Moves the playlist's current index first, then plays only if the adapter has an item at
	 * index and the service is bound; otherwise only the index changes. The title view is dropped
	 * so the next setTrackTitle looks it up again, and an unbound service is bound with the same
	 * play intent.
	 */
	private void playTrack(int index) {
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			Intent intent;
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given maxAge in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.action.LOAD", null, this, Audio622406_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622406_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.action.SAVE", null, this, Audio622406_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622406_playlist.json");
		// The playlist to save is handed over through setLastPlaylist, not in the intent, before
		// the SAVE request starts.
		Audio622406_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev731714.app796868.Audio622406.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622406_PlaylistManager.class
		);
		Playlist.PlaylistExpander builder;
		builder = new Playlist.PlaylistExpander(this);
		builder.templateName = "Audio622406/playlist_138";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		// A template playlist with the current modes goes to the manager through setLastPlaylist,
		// the track arrays go as resource ids, and SAVE_AFTER_EXPANDING asks for a save when done.
		// The refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		Audio622406_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622406_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622406_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622406_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622406_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622406_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/** Hands the given playlist to the audio service, carrying over the current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (null != audioService && null != newPlaylist) {
			Playlist existingPlaylist = audioService.getPlaylist();
			if (null != existingPlaylist) {
				Playlist.verify();
				// The comparison uses the field playlist, which callers have already set to
				// newPlaylist. When the service's list differs from it but shares its id, the
				// service's current track is located in newPlaylist: the old index is kept if it
				// still points at that item, otherwise the item is searched by identity and then
				// by uri. Example: the item moved from index 2 to 5, so indexOf gives 5.
				if (!existingPlaylist.isEqualTo(playlist)) {
					if (!existingPlaylist.hasSameId(newPlaylist)) {
						// A service playlist with a different id is left untouched and not
						// replaced.
						return;
					}
					int index = existingPlaylist.getCurrentIndex();
					if (-1 == index || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							index = newPlaylist.indexOf(currentItem);
							if (-1 == index) {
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
				// The player state is copied whenever the service has a playlist, even when the
				// two lists are equal.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/** Fills the track info fields from the item and, if available, its stream metadata. */
	private void setStreamTrackInfo(AudioItem item, StreamMetadata trackInfo) {
		String shoutcast;
		// StreamMetadata.empty() is compared by reference, so only that exact instance counts as
		// no info.
		if (null != trackInfo && trackInfo != StreamMetadata.empty()) {
			// With stream info, the title becomes the item title, a blank line and the song title
			// when that is non-empty, and the stream text lists online or offline (status 0 is
			// offline), listeners, peak, maximum and bitrate on separate lines. Artist, album and
			// year are always blanked.
			String separator = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + separator + separator + trackInfo.getSongTitle() : item.title;
			shoutcast = getString(0 != trackInfo.status ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ separator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))
					+ separator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))
					+ separator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))
					+ separator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the stream info listener: clears the fetch state at once and posts the dialog swap
	 * to handler. A live stream that returned no info has its uri stored in lastBadHtml, so the
	 * next request for it shows the dialog without fetching.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
		currentTask = null;
		pendingItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setStreamTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if (item.trackType.isLiveStream() && (trackInfo == null || trackInfo == StreamMetadata.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only with a bound cache service and a non-empty name whose file exists in the
		// service's cache directory.
		return null != audioCacheService && null != fileName && 0 < fileName.length()
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as having telephony; only
		// PHONE_TYPE_NONE counts as no phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks if external storage is available for read and write
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Save desired ringtone.
	 *
	 * @param ringtoneType
	 *            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM, or RingtoneManager.TYPE_RINGTONE
	 */
	private void setRingtone(int index, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid index with an
		// item, not a live stream, and for ringtones a phone radio; each failure shows a toast.
		// When all pass, SetRingtoneService gets the item, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			AudioItem originalItem = null;

			if (null != playlist) {
				if (playlist.isValidIndex(index)) {
					originalItem = playlist.getItem(index);
				}
				if (null != originalItem) {
					if (originalItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", originalItem);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		int typeId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used here are accepted; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeId);
	}

	/** Show the refresh action, or remember to show it once the menu has been created */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/** Hide the refresh action */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void setTrackTitle(String text) {
		// statusText follows the title even when no view exists, so other methods compare against
		// it and onSaveInstanceState keeps it.
		statusText = text;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean showPause) {
		boolean doShowPause;

		// The pause button shows only when asked for and the service holds this playlist; exactly
		// one of play and pause is visible.
		doShowPause = showPause && isPlayingThisPlaylist();

		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			int vis;
			vis = doShowPause ? View.GONE : View.VISIBLE;
			playButton.setVisibility(vis);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			int vis;
			vis = doShowPause ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(vis);
		}
	}

	private void updateProgressUi() {
		// The seek bar is always looked up again, since onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null == seekBar) {
			return;
		}
		// Bound to this playlist: the seek bar range is the track duration, the title is filled
		// only when unset or the no-track text so other messages stay, and progress ticks start
		// only while playing.
		if (null != audioService && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				if (null == trackTitleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				String time;
				if (-1 != position) {
					seekBar.setProgress(position);
					time = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);
				int duration = audioService.getDuration();
				setTotalTime(-1 != duration ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is replaced on each call; only user drags seek, and only while the
			// service plays this playlist, yet the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && null != audioService) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		// Otherwise the controls show a disabled stopped state with no track, and the rows redraw.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		resetPlaybackUi();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	/** Stops blinking the current time and makes it visible again */
	private void resetPlaybackUi() {
		// Does nothing until setCurrentTime has looked up the time view.
		if (null != blinkTimer && null != currentTimeView) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != v) {
			// SEQUENTIAL shows the shuffle icon tinted with secondaryColor; SHUFFLE keeps the
			// current icon and tints it with accentColor.
			switch (mode) {
				case SEQUENTIAL: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
				case SHUFFLE: {
					color = accentColor;
					break;
				}
				default: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != v) {
			// OFF shows the repeat icon with secondaryColor, ONE_TRACK the repeat-one icon with
			// accentColor, and ALL_TRACKS the repeat icon with accentColor; the SRC_IN filter
			// after the switch sets the final tint.
			switch (mode) {
				case OFF: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}
				case ONE_TRACK: {
					v.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
					);
					color = accentColor;
					break;
				}
				case ALL_TRACKS: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}
				default: {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void refreshPlaylistView() {
		if (null == recyclerView) {
			return;
		}

		// The adapter is created once and later only gets the new playlist; it is then bound to
		// the cache service, which may still be null, a cache sync restarts and the saved position
		// is restored.
		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622406)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		startCacheSync();
		restoreListPosition();

		// Without a playlist or a bound service the autoplay flags stay set, so onServiceConnected
		// can carry them out later.
		if (null == playlist || null == audioService) {
			return;
		}
		if (0 <= autoPlayIndex) {
			boolean loadedPlaylistMatchesCurrentPlaylist;
			loadedPlaylistMatchesCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
			// Same rule as onServiceConnected: play only when stopped, or paused on another
			// playlist. Example: service paused on this playlist's id, so nothing plays, yet
			// autoPlayIndex is still reset.
			if (audioService.isStopped() || audioService.isPaused() && !loadedPlaylistMatchesCurrentPlaylist) {
				playTrack(autoPlayIndex);
			}
			autoPlayIndex = -1;
		} else {
			if (!autoPlayPending) {
				return;
			}
			boolean loadedPlaylistMatchesCurrentPlaylist;
			loadedPlaylistMatchesCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !loadedPlaylistMatchesCurrentPlaylist) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}

	private void restoreListPosition() {
		SharedPreferences preferences;

		preferences = getPreferences(Context.MODE_PRIVATE);
		if (null != preferences) {
			// Scrolls to the position saved by saveListState, or 0 when none was saved.
			int index = preferences.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding the shuffle and repeat modes, separate from the
		// activity's own preferences used for the list position.
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode value = null;
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			// Defaults to SEQUENTIAL when nothing is stored; valueOf throws
			// IllegalArgumentException if the stored text is not a ShuffleMode name, and
			// loadRepeatMode below behaves the same with OFF.
			value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return value;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode value = null;
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return value;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the service, the playlist and the indicator, then stores it so
		// getRepeatMode returns it from now on; a null or empty message shows no toast.
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (null != message && 0 < message.length()) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
			// Turning shuffle on reorders this playlist at once.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist;
		if (null != audioService) {
			playlist = audioService.getPlaylist();
		} else {
			playlist = null;
		}
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled separately only when it is a different object
				// from this.playlist, so a shared instance is not shuffled twice.
				boolean shuffle = null != this.playlist ? !playlist.isSameInstance(this.playlist) : true;
				if (shuffle) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (null != message && 0 < message.length()) {
			showToast(message);
		}
	}

	private boolean isNewBadHtml(String html) {
		// True for any non-null uri other than the last stream that returned no info.
		return null != html && !html.equals(lastBadHtml);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private void showMessageDialog(String messageText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener that switches on the button constant; dismissing with
		// back goes to cancelListener.
		new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The shared static checker is asked with the material key.
		return parentHelper.check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private void showToast(String message) {
		if (null != message && 0 < message.length()) {
			// Empty messages are skipped; a single Toast is created on first use and reused, so
			// each message goes through the same object.
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
