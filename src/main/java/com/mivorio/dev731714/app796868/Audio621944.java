/*
 * Shows a track list with player controls and drives playback and download caching through two
 * bound services, AudioService and AudioCacheService. The list is either built directly from
 * resource arrays or obtained from the Audio621944_PlaylistManager service, whose replies arrive
 * as local broadcasts. Receivers registered in onStart and removed in onStop feed those replies,
 * and the player and cache events, into the shared playlist field and the views. The playlist
 * field may be swapped for the player service's own instance, and isCurrentPlaylistPlaying decides
 * whether player state is shown. Context-menu actions cover sharing, a track info dialog filled by
 * background tasks, and a two-permission chain for setting sounds.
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * context-menu listener, so taps on the controls and on rows all come back to this instance.
 */
public class Audio621944 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
	 * actions and removed again in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A loaded cache file's records are checked against the files on disk; any other
			// change redraws the rows' cache state.
			if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
			else if (recyclerView != null && recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}

	}

	/**
	 * Non-null only between onStart and onStop; the null check in onStart keeps it from being
	 * registered twice.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Starts a new PlaylistCacheTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		// Cancelling with interrupt makes the old task's loop stop at its next isCancelled check,
		// and its onPostExecute then skips the redraw, so a stale run does not keep writing cache
		// states.
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new PlaylistCacheTask();
		// The task reads and writes the activity's fields directly, so this reference must be set
		// before execute runs doInBackground.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Applies the player service's state, position, now-playing text and error broadcasts to the
	 * controls. The first check drops every event while the service holds a list that hasSameId
	 * does not match, so another screen's playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			AudioService.PlaybackState state;
			String player, text;
			
			if (!isCurrentPlaylistPlaying())
				return;
			
			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				player = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException when the extra is not a PlaybackState
				// name and NullPointerException when the extra is missing.
				state = AudioService.PlaybackState.valueOf(player);
				switch(state) {
				// refreshPlayerUi rereads duration, position and title from the service, and it
				// also restarts the one-second progress updater while the track plays.
				case Playing:
					refreshPlayerUi();
					updatePlayControls(true);
					resetBlink();
					break;

				// The new title is shown and the bar and time are zeroed before the track has a
				// known duration.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayControls(true);
					resetBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				// Paused keeps the last position on screen and starts the time label blinking; the
				// other states call resetBlink to make it steady again.
				case Paused:
					updatePlayControls(false);

					if (blinkTimer != null)
						blinkTimer.start();
					break;

				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);
					
					setCurrentTime("0:00");
					updatePlayControls(false);
					resetBlink();
					// The title is cleared only when it is not already the no_track text, so that
					// placeholder stays on screen after a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				default:
					break;
				}
				// Rows show each track's play state, so each STATE_CHANGED broadcast redraws them
				// whatever the new state is.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until refreshPlayerUi or the Stopped case has found
				// the seek bar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the no_track string. While the service is stopped,
				// any other text becomes an empty title unless the no_track placeholder is already
				// showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}

	/**
	 * Registered in onStart for the two result actions of SetRingtoneService; neither branch
	 * changes anything on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No message is shown when the sound was set.
			} else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
				// Errors are ignored.
			}
		}

	}

	/**
	 * Reconciles the cache service's per-track records with the files on disk and with the
	 * player's current track off the main thread, then redraws the rows if any record was written.
	 * It works only through the activity field, which startCacheSync sets before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

		Audio621944 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Set whenever a record's state is written, so onPostExecute can skip the redraw when
			// nothing changed.
			boolean itemsChanged = false;

			Playlist currentPlaylist = activity.playlist;
			// Without a playlist or a bound cache service there is nothing to reconcile, and false
			// means no redraw.
			if (currentPlaylist == null || activity.audioCacheService == null) {
				if (currentPlaylist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				return false;
			}
				
			// The disk checks below run only when caching is enabled. With it disabled, each
			// record flagged downloaded is marked not completed and each record in the DOWNLOADED
			// state is reset to NONE, because no file lookup is made.
			boolean deleteTriggersOk = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isDownloaderEnabled();

			// Two loops follow. With the player service bound, the current track's playing state
			// is also written into its record; without it, only the downloaded records are checked
			// against the disk.
			AudioService service = activity.audioService;
			if (service != null) {
				boolean currentListPlaying = currentPlaylist.hasSameId(service.getPlaylist());
				// When another list is playing, AudioItem.empty() serves as the current track, and
				// currentListPlaying also guards the isCurrent checks further down.
				AudioItem currentTrack = currentListPlaying ? service.getCurrentItem() : AudioItem.empty();

				int trackCount = currentPlaylist.size();
				// Checking isCancelled on each pass lets startCacheSync or onStop cut a long list
				// short.
				for (int i = 0; i < trackCount && !isCancelled(); ++i) {
					AudioItem item = currentPlaylist.getItem(i);
					if (item == null)
						continue;

					String uri = item.uri;
					boolean isCurrent = item.isSameTrack(currentTrack);
					if (activity.audioCacheService.containsItem(uri)) {
						CacheItem newItem = activity.audioCacheService.getCacheItem(uri);

						// A record flagged downloaded whose file is not found has its completed
						// flag cleared. Example: fileName "a.mp3" missing from the cache directory
						// leaves deleted false, so setCompleted(uri, false) runs and the rows are
						// redrawn.
						if (newItem.downloaded) {
							boolean deleted = false;

							if (deleteTriggersOk) {
								if (activity.audioCacheService != null) {
									if (newItem.fileName != null && newItem.fileName.length() > 0) {
										File trackFile = new File(activity.audioCacheService.getCacheDirectory(), newItem.fileName);
										deleted = trackFile.exists();
									}
								}
							}

							if (!deleted) {
								activity.audioCacheService.setCompleted(uri, false);
								itemsChanged = true;
							}
						} else if (newItem.state == CacheItem.CacheState.DOWNLOADED) {
							// A record in the DOWNLOADED state but not flagged downloaded is
							// marked completed if its file exists and otherwise reset to NONE;
							// either outcome counts as a change.
							boolean stillExists = false;

							if (deleteTriggersOk) {
								if (activity.audioCacheService != null) {
									if (newItem.fileName != null && newItem.fileName.length() > 0) {
										File trackFile = new File(activity.audioCacheService.getCacheDirectory(), newItem.fileName);
										stillExists = trackFile.exists();
									}
								}
							}

							if (stillExists)
								activity.audioCacheService.setCompleted(uri, true);
							else
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

							itemsChanged = true;
						}

						// With auto-download on, queued records are handed to queueDownload, but
						// only for cacheable tracks that are not live streams.
						if (autoDownload && newItem.state == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && !item.trackType.isLiveStream()) {
								activity.audioCacheService
										.queueDownload(item.uri);
							}
						} else if (newItem.state == CacheItem.CacheState.PLAYING || newItem.state == CacheItem.CacheState.STREAMING) {
							// A record left PLAYING or STREAMING for a track the player is not on
							// is moved to STOPPED, so only one row shows as active.
							if (!currentListPlaying || !isCurrent) {
								activity.audioCacheService.setStatus(uri,
										CacheItem.CacheState.STOPPED);
								itemsChanged = true;
							}
						}
					}

					// The current track's record then mirrors the player: STREAMING or PLAYING
					// while playing, PAUSED while paused. A stopped player leaves the record as
					// the steps above set it.
					if (currentListPlaying && isCurrent) {
						if (service.isPlaying()) {
							if (service.isStreaming()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
							itemsChanged = true;
						} else if (service.isPaused()) {
							activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							itemsChanged = true;
						}
					}
				}
			} else {
				// Without the player service, no record is changed because of playing state;
				// saveCacheItem only decides whether a disk check counts as a change.
				int trackCount = currentPlaylist.size();
				for (int i = 0; i < trackCount && !isCancelled(); ++i) {
					AudioItem item = currentPlaylist.getItem(i);
					if (item == null)
						continue;

					String uri = item.uri;
					if (activity.audioCacheService.containsItem(uri)) {
						CacheItem newItem = activity.audioCacheService.getCacheItem(uri);

						boolean saveCacheItem = true;
						if (newItem.downloaded) {
							boolean deleted = false;

							if (deleteTriggersOk) {
								if (activity.audioCacheService != null) {
									if (newItem.fileName != null && newItem.fileName.length() > 0) {
										File trackFile = new File(activity.audioCacheService.getCacheDirectory(), newItem.fileName);
										deleted = trackFile.exists();
									}
								}
							}

							if (!deleted) {
								activity.audioCacheService.setCompleted(uri, false);
							} else {
								saveCacheItem = false;
							}
						} else if (newItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean stillExists = false;

							if (deleteTriggersOk) {
								if (activity.audioCacheService != null) {
									if (newItem.fileName != null && newItem.fileName.length() > 0) {
										File trackFile = new File(activity.audioCacheService.getCacheDirectory(), newItem.fileName);
										stillExists = trackFile.exists();
									}
								}
							}

							if (stillExists)
								activity.audioCacheService.setCompleted(uri, true);
							else
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
						} else {
							// Records that are neither flagged downloaded nor in the DOWNLOADED
							// state are left untouched and do not trigger a redraw.
							saveCacheItem = false;
						}

						if (saveCacheItem)
							itemsChanged = true;
					}
				}
			}

			return itemsChanged;
		}

		@Override
		protected final void onCancelled()
		{
			// Nothing to do.
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			// A cancelled task does not redraw, because a newer task from startCacheSync or onStop
			// has taken its place.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Handles the playlist manager's load, expand and error broadcasts. A loaded or expanded list
	 * replaces the playlist field, keeps the current shuffle and repeat modes, and is passed to
	 * the player service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		// Hands the playlist to the service, keeping the track that the service is on.
		private void moveToCurrent(Playlist newPlaylist) {
			if (audioService != null && newPlaylist != null) {
				Playlist playing = audioService.getPlaylist();
				if (playing != null) {
					Playlist.verify();
					// When the service already holds this very list, no index has to be mapped.
					// When it holds a list that hasSameId does not match, the method returns
					// without touching the service, which keeps its own list.
					if (!playing.isEqualTo(playlist)) {
						if (!playing.hasSameId(newPlaylist))
							return;

						// The service's own index is used only when its item at that index is
						// still the service's current item. Otherwise the current track is
						// searched for in the new list, first as the same item and then by URI.
						// Example: if index 2 no longer holds the current item and indexOf finds
						// it at 5, the new list is set to 5.
						int trackIndex = playing.getCurrentIndex();
						if (trackIndex == -1
								|| !AudioItem.areSame(playing.getItem(trackIndex), audioService.getCurrentItem())) {
							AudioItem track = audioService.getCurrentItem();
							if (track != null) {
								trackIndex = newPlaylist.indexOf(track);
								if (trackIndex == -1)
									trackIndex = newPlaylist.indexOfUri(track.uri);
							} else {
								trackIndex = -1;
							}
						}
						// An index that isValidIndex rejects, such as -1 when the track is not in
						// the new list, leaves the new list's own current index unchanged.
						if (newPlaylist.isValidIndex(trackIndex))
							newPlaylist.setCurrentIndex(trackIndex);
					}
					// The new list takes over the service's playback state, which
					// saveScrollPosition later stores under playerState.
					newPlaylist.playerState = audioService.getPlaybackState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 0;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist loaded;

			if ("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// startPlayback is decided before the playlist field is replaced, so it compares
				// the service's list with the old list.
				boolean startPlayback = false;

				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null) {
						startPlayback = true;
					} else if (serviceList.hasSameId(playlist)) {
						startPlayback = true;
					}
				}

				// The modes are read before the swap. getShuffleMode and getRepeatMode prefer the
				// saved preferences, so the loaded list takes the user's last choice rather than
				// the modes stored in the file.
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();

				loaded = Audio621944_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					
					moveToCurrent(playlist);
					
					refreshAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// Saving hands the merged list back to the manager, including the modes
					// applied just above.
					savePlaylist();
					
					// startPlayback is true only when the service had no list or a list matching
					// the old playlist, so a different list the service is playing is left in
					// place.
					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					
					refreshPlayerUi();

					// Bring the UI into sync with start-up state
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A list that could not be loaded is rebuilt from the resource arrays by
				// expandPlaylist.
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean startPlayback = false;
				
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null) {
						startPlayback = true;
					} else if (serviceList.hasSameId(playlist)) {
						startPlayback = true;
					}
				}
				
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();

				loaded = Audio621944_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					
					moveToCurrent(playlist);
					
					// No savePlaylist call follows here, because expandPlaylist already sent
					// SAVE_AFTER_EXPANDING with its request.
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// The spinner stops even when the manager returned no list.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist
					// started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * These are dialog ids for showDialog. Showing the progress dialog starts the info fetch in
	 * onPrepareDialog, and the track info dialog then displays the result.
	 */
	private static final int DIALOG_TYPE_TRACK_INFO = 2;

	private static final int DIALOG_TYPE_PROGRESS = 3;

	/**
	 * Permission request codes. The same value is kept in pendingRequestCode so the granted result
	 * can be mapped back to a ringtone, notification or alarm sound.
	 */
	private static final int FILE_SAVE_PERMISSION_REQUEST_RINGTONE = 1;

	private static final int FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;

	private static final int FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	private static final int RINGTONE_TYPE_RINGTONE = 1;

	private static final int RINGTONE_TYPE_NOTIFICATION = 2;

	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Context-menu group ids. The item id of each entry is the row position, which
	 * onContextItemSelected reads back.
	 */
	private static final int CONTEXT_RINGTONE = 1;

	private static final int CONTEXT_NOTIFICATION = 2;

	private static final int CONTEXT_ALARM = 3;

	private static final int CONTEXT_SHARE = 4;

	private static final int CONTEXT_TRACK_INFO = 6;

	private static final int CONTEXT_PLAY_WHEN_READY = 11;

	private static final int CONTEXT_DOWNLOAD = 12;

	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;

	private static final int CONTEXT_PLAY = 14;

	private static final int CONTEXT_JUST_PLAY = 15;

	private static final int CONTEXT_PAUSE_PLAYBACK = 16;

	private static final int CONTEXT_STOP_PLAYBACK = 17;

	private static final int CONTEXT_START_OVER = 18;

	private static final int CONTEXT_DELETE = 19;
	
	private static boolean firstRun = true;

	private static ParentChecker themeHelper = new ParentChecker();

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private SeekBar seekBar;

	private TextView titleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private AudioService audioService;

	private PlaylistLoadTask pendingTask;
	
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * pendingRequestCode and pendingRingtoneType hold a set-as-sound request across the permission
	 * dialogs and the settings screen; -1 in either field means no request is pending.
	 * pendingRingtoneType holds the track's row position, which setAsSound takes as its first
	 * argument.
	 */
	private int pendingRequestCode = -1;

	private int pendingRingtoneType = -1;

	/**
	 * Inflated once, when the info dialog is created, and refilled in onPrepareDialog each time
	 * the dialog is shown.
	 */
	private View trackInfoView;

	/**
	 * trackInfoScrollY and the track* strings hold the info dialog's content, so
	 * onSaveInstanceState can store it and onCreate can rebuild the dialog after recreation.
	 */
	int trackInfoScrollY;

	String trackTitle;
	
	String trackAlbum;
	
	String trackArtist;
	
	String trackYear;
	
	String trackShoutcast;
	
	String trackDescription;
	
	/**
	 * pendingItem is the track whose info is being fetched and activeTask is the running fetch.
	 * Both are dropped when the progress dialog is cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	
	TrackInfoTask activeTask;
	
	/**
	 * Holds the last live stream URI whose info fetch returned nothing. isNewMetadata compares
	 * against it, so asking again for the same stream shows the dialog at once without a new
	 * fetch. It is volatile because it is written from a posted runnable and saved in the bundle.
	 */
	volatile String lastHtml;

	private PlaybackMode playerType = PlaybackMode.STREAM;
	
	private Toast toast = null;
	
	/**
	 * True when the resource arrays describe a list the manager must expand. onRestart and onStop
	 * use it to reload or save the list through the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * Set on a fresh start that did not come from a notification. The first point where both a
	 * playlist and a bound service exist plays track 0 once, unless autoPlayTrack names another
	 * track.
	 */
	private boolean autoPlayPending;

	private Playlist playlist;
	
	private AudioCacheService audioCacheService;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * activeColor tints the play controls and time texts; inactiveColor tints the shuffle and
	 * repeat icons when they are off. applyToolbarColors derives both from the toolbar theme or
	 * swatch.
	 */
	private int activeColor = 0xDFFFFFFF;

	private int inactiveColor = 0xDFFFFFFF;
	
	private int toolbarColor;
	
	/**
	 * bindRequested is set as soon as bindService is called and serviceBound only once the
	 * connection arrives, so onStart does not bind twice and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	
	private boolean bindRequested = false;
	
	private boolean retainingConfig;
	
	private boolean ringtoneMenuEnabled = true;
	
	private boolean notificationMenuEnabled = true;
	
	private boolean alarmMenuEnabled = true;
	
	private boolean shareMenuEnabled = true;
	
	private boolean shareActionEnabled = true;

	/**
	 * Flips on each BlinkTimer tick: a tick shows the time label when the flag is true and hides
	 * it when the flag is false.
	 */
	private boolean blinkVisible = false;

	private MenuItem refreshItem;

	/**
	 * Records a spinner request made before the menu exists; onCreateOptionsMenu replays the
	 * request once refreshItem is found.
	 */
	private boolean refreshAnimating;

	/**
	 * Whether the refresh menu item is kept; only expandable lists get one.
	 */
	private boolean needRefreshAction;

	private boolean cacheBound;

	/**
	 * Created on the main thread together with the activity, so runnables posted from the info
	 * tasks' callbacks run the dialog code on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means no track. It is reset
	 * to -1 once one play attempt has been made.
	 */
	private int autoPlayTrack = -1;

	boolean showingTrackInfo;
	
	private PlaylistCacheTask cacheTask;

	/**
	 * Mirrors the text last passed to setTrackTitle, so the handlers can tell whether the no_track
	 * placeholder is showing. It is also saved across recreation.
	 */
	private String statusText;
	
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// When the service already holds a non-empty list that hasSameId matches, the
			// activity adopts the service's instance so both work on one object. A missing or
			// empty service list is replaced with this activity's list instead.
			if (playlist != null && audioService != null) {
				Playlist playing = audioService.getPlaylist();
				if (playing != null && playing.size() != 0) {
					if (playlist.hasSameId(playing)) {
						playlist = playing;
						audioService.playerType = 0;

						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playing);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play starts only when it will not cut into other playback: the service is
				// stopped, or paused on a different list. Example: while the service is paused on
				// this list's track 3, autoPlayTrack is cleared without playing anything.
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

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;

			// The shared cache file is selected first, and then the records stored under this
			// activity's own file name are merged in.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio621944_cache.dat");

			// the rows show the tracks' cache state
			if (recyclerView != null && recyclerView.getAdapter() != null)
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
			// A first sync runs as soon as the service is bound, and the cache receiver starts
			// another one when a LOADED broadcast arrives.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheService = null;
			pendingTask = null;
		}

	};

	/**
	 * Runs on each tick of the BlinkTimer. The Paused state starts the timer, and resetBlink stops
	 * it and leaves the time label visible.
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
	 * While the service is playing, it posts itself again through the seek bar one second later,
	 * so it ends on its own after a pause or stop. refreshPlayerUi starts it. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
					
					return;
				}
			}
		}

	};

	/**
	 * Passed to StationNames.getName to build the fallback share text when a track yields no text
	 * of its own.
	 */
	int defaultArtId = -1;

	/**
	 * Builds share text for a track. With title "Song", artist "A" and year "1999" it gives "Song
	 * (A, 1999)"; with only album "B" it gives "Song (B)". Remote tracks get a space and the URI
	 * appended. Without a title the URI alone is used. A non-empty result is wrapped in the
	 * listening_to string, and an empty one is returned as "".
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlaying = "";
		if (track != null) {
			String text = track.title;
			if (text != null && text.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean artistPresent = artist != null && artist.length() > 0;
				boolean albumPresent = album != null && album.length() > 0;
				boolean yearPresent = year != null && year.length() > 0;
				if (artistPresent || albumPresent || yearPresent)
					text += " (";
				if (artistPresent) {
					text += artist;
					if (albumPresent)
						text += ", " + album;
					if (yearPresent)
						text += ", " + year;
				} else {
					if (albumPresent) {
						text += album;
						if (yearPresent)
							text += ", " + year;
					} else {
						if (yearPresent)
							text += year;
					}
				}
				if (artistPresent || albumPresent || yearPresent)
					text += ")";

				if (track.isRemote()) {
					if (text.length() > 0)
						text += " ";

					text += track.uri;
				}

				nowPlaying = text;
			} else {
				text = track.uri;
				if (text != null && text.length() > 0)
					nowPlaying = text;
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * The storage step of the set-as-sound chain, reached once write-settings access is available.
	 * With storage write permission already granted it calls setAsSound at once. Otherwise it
	 * requests the permission, first through an explanation dialog when the platform says a
	 * rationale should be shown, and onRequestPermissionsResult finishes the request.
	 */
	private void setAudioWithPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(
						R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is pendingRequestCode, so
							// onRequestPermissionsResult knows which sound type was asked for.
							ActivityCompat.requestPermissions(Audio621944.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining clears the pending request so that a later result cannot
							// resume it.
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}

				};

				showPermissionDialog(message, onClickListener,
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// The row position travels in pendingRingtoneType. Both fields are cleared once
			// setAsSound has run.
			switch (pendingRequestCode) {
			case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
				setAsSound(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
				break;
				
			case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
				setAsSound(pendingRingtoneType,
						RINGTONE_TYPE_NOTIFICATION);
				break;
				
			case FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND:
				setAsSound(pendingRingtoneType,
						RINGTONE_TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON list; the receiver handles the
	 * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies. maxAgeMillisecs is passed through as an age
	 * limit, for example 24 * 60 * 60 * 1000 = 86,400,000 for one day.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.action.LOAD",
				null, this, Audio621944_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
				"Audio621944_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);

		startService(intent);
	}

	/**
	 * Called from the info tasks' callbacks. It clears the pending request at once and posts the
	 * dialog work to the handler created with the activity. A null or StreamMetadata.empty() result
	 * shows only the item's own title and description.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		activeTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(DIALOG_TYPE_PROGRESS);
					
					String stationInfo = "";
					// empty() is compared by reference, so only that exact instance counts as no
					// info. A live stream's info gives the status lines, a file's its tags.
					boolean hasInfo = info != null && info != StreamMetadata.empty();
					if (hasInfo && item.trackType.isLiveStream()) {
						String eol = System.getProperty("line.separator");

						// A non-empty song title goes under the station title with a blank line
						// between them, so "Radio" and "Song" give "Radio", an empty line, then
						// "Song".
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}

						// A status of 0 reads as offline and any other value as online. The five
						// lines are joined with the platform's line separator.
						String status = getString(info
								.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline);

						stationInfo = status
								+ eol
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ eol
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ eol
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ eol
								+ getString(R.string.metadata_bitrate,
										info.bitrate);
					} else {
						trackTitle = item.title;
					}

					trackShoutcast = stationInfo;
					trackArtist = hasInfo ? info.artist : "";
					trackAlbum = hasInfo ? info.album : "";
					trackYear = hasInfo ? info.year : "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TYPE_TRACK_INFO);
					// A live stream that yielded no info is remembered, so the next request for
					// the same stream skips the fetch.
					if (!hasInfo && item.trackType.isLiveStream()) {
						lastHtml = item.uri;
					}
				}

			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it active. SEQUENTIAL and any other mode
	 * reset the drawable and tint it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle;
		shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;

			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));

				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the activity's list and, when it is a separate object, to the service's
	 * list, shuffling each one once. It then updates the icon, stores the mode name under
	 * PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist playing = audioService != null ? audioService.getPlaylist()
				: null;
		if (playing != null) {
			playing.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// Skipped when isSameInstance reports that the service's list is the one
					// shuffled above.
					if (!playing.isSameInstance(playlist)) {
						playing.shuffle();
					}
				} else {
					playing.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		
		// The stored name takes precedence over any list's mode in getShuffleMode, so it is the
		// value that survives a restart.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}
	
	/**
	 * OFF and unknown modes show the plain icon tinted inactive, and ONE_TRACK swaps in the
	 * repeat-one icon. ALL_TRACKS first applies the theme's colorPrimary, but the SRC_IN filter
	 * after the switch replaces it with activeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat;
		repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color;

			switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));

				color = inactiveColor;
				break;

			case ONE_TRACK:
				repeat.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));

				color = activeColor;
				break;

			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));

		        color = ColorInfo.getAttrColor(this,
						R.attr.colorPrimary);

				repeat.setColorFilter(color);

				color = activeColor;
				break;

			default:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the mode reaches the service through setRepeatMode instead of an edit to its
	 * list. The stored REPEAT_MODE name then takes precedence over list modes in getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0)
			showToast(toastString);
	}

	// Check if we can save to external storage
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument. Dismissing
	 * the dialog with back or an outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, positiveListener)
		.setNegativeButton(android.R.string.cancel, positiveListener)
		.setOnCancelListener(cancelListener);
		
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * When both buttons exist, exactly one is visible: pause only when showStop is true and this
	 * activity's list is the one playing, play otherwise.
	 */
	private void updatePlayControls(boolean showStop) {
		boolean showingIt;
		
		if (showStop && isCurrentPlaylistPlaying())
			showingIt = true;
		else
			showingIt = false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (showingIt)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (showingIt)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null URI counts as not new, so no fetch is started for it.
	 */
	private boolean isNewMetadata(String html) {
		boolean result = false;
		
		if (html != null) {
			// True if the value differs from the last one seen
			if (!html.equals(lastHtml)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * First step of setting a sound when the app cannot write system settings. After the dialog's
	 * OK, the system settings screen opens for this package, and onActivityResult continues with
	 * setAudioWithPermission if access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
					startActivityForResult(intent,
							WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}

		};

		showPermissionDialog(message, onClickListener,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});

	}

	/**
	 * One Toast is reused, so quick repeated taps replace the message instead of queueing several
	 * toasts.
	 */
	private void showToast(String toastString) {
		if (toastString != null && toastString.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * An initialColor of -1 means no swatch is available: the control color comes from the toolbar
	 * theme, and if that theme is missing, activeColor keeps its previous value. inactiveColor
	 * starts equal to activeColor and is dimmed from the theme when one exists.
	 */
	private void applyToolbarColors(int initialColor) {
		int color;
		color = initialColor;
		
		if (color == -1) {
			int themeId = ColorInfo.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		
		int themeId = ColorInfo.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeId),
					activeColor);
		}

		// Play, pause, prev, next and the time texts take activeColor; the shuffle and repeat
		// icons take inactiveColor here, and their update methods retint them by mode.
		ImageView img;
		img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text;
		text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}
	
	/**
	 * Last step of the chain: it checks external storage, the row, live streams and, for
	 * ringtones, telephony, with a toast for each failure. Then it starts SetRingtoneService with
	 * the item, the list's folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					// Devices without a phone radio cannot take a ringtone, but notification and
					// alarm sounds still go through.
					if (!isPhoneCapable()
							&& ringtoneType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String string) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null) {
			currentTimeView.setText(string);
		}
	}
	
	/**
	 * Marks the index current on the list, hands the whole list to the service and sends the play
	 * action with the index. Without an adapter item at that index or without a service, nothing
	 * plays.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter;
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		AudioItem track;
		track = adapter != null ? (AudioItem) adapter.getItem(trackIndex)
				: null;
		
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
						trackIndex);
				
				startService(intent);
				// Cleared so that the next setTrackTitle looks the view up again.
				titleView = null;
				// When the service is not yet bound, binding with the same play intent lets
				// onServiceConnected refresh the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Returns "audio_event" every time.
	 */
	private static String getEventName() {
		return "" + "Audio".toLowerCase() + "_event";
	}

	/**
	 * Any type other than the three sound constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
		case RINGTONE_TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RINGTONE_TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RINGTONE_TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException(
					"Invalid type: "
							+ type);
		}

		return getString(resId);
	}
	
	/**
	 * statusText is updated even when the view is missing, so later checks against no_track see
	 * the intended text.
	 */
	private void setTrackTitle(String string) {
		statusText = string;
		
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(string);
		}
	}

	/**
	 * The list built from the template with the current modes is stored with the manager before
	 * the EXPAND request starts. The request names the four resource arrays and the JSON file
	 * name. The receiver stops the spinner on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio621944_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.templateName = "Audio621944" + "/"
				+ "playlist_9";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		
		Audio621944_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio621944_track_files);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio621944_track_titles);

		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio621944_track_descriptions);

		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio621944_track_types);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
				"Audio621944_playlist.json");

		intent.putExtra(
				"com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}
	
	/**
	 * Creates the adapter on first use and otherwise points it at the current list. It then
	 * reattaches the cache service, which may still be null until the cache connection sets it,
	 * restarts the cache sync and restores the saved scroll row. With the service bound, any
	 * pending auto-play is tried under the same rule as in onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621944));
		} else {
			PlaylistAdapter adapter;
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		startCacheSync();
		
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			boolean currentPlaylistPlaying = false;
			if (autoPlayTrack >= 0) {
				currentPlaylistPlaying = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				currentPlaylistPlaying = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
					playTrack(0);
				}
			} else {
				// Neither auto-play request is set, so there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named file. getPreferences, used for the scroll row
	 * and player state, is a separate file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * loadRepeatPref returns a mode whenever the preferences exist, defaulting to OFF, so the list
	 * and service fallbacks below matter only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatPref();
		
		if (result == null) {
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadShufflePref();
		
		if (result == null) {
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode result = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			result = Playlist.RepeatMode.valueOf(name);
		}

		return result;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode result = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}
		return result;
	}
	
	/**
	 * Scrolls to the first fully visible row stored by saveScrollPosition, or to row 0 when
	 * nothing was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}
	
	private void saveScrollPosition() {
		if (layoutManager == null)
			return;

		// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == -1)
			pos = 0;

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
	 * Decides whether the controls belong to this activity: the service must be bound and on a
	 * list that hasSameId matches.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so the method returns
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Without a TelephonyManager the device is treated as phone-capable; PHONE_TYPE_NONE means it
	 * has no voice radio.
	 */
	private boolean isPhoneCapable() {
		boolean result = true;
		
		TelephonyManager manager;
		manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		if (manager != null) {
			int type = manager.getPhoneType();
			result = type != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}
	
	/**
	 * If the menu is not built yet, refreshAnimating stays true so onCreateOptionsMenu can start
	 * the spinner later. Once the action view is expanded, the flag is cleared.
	 */
	private void startRefreshSpinner() {
		refreshAnimating = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}
	
	/**
	 * Rebuilds the control area from the service. When this activity's list is playing and
	 * prepared, it sets the bar's range to the duration, shows position and total time, fills in a
	 * missing or placeholder title, and restarts progress updates if the track is playing.
	 * Otherwise it disables the bar and shows zeros and no_track.
	 */
	private void refreshPlayerUi() {
		// The seek bar is always looked up again, because onStop clears the cached view.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		
		AudioService service = audioService;
		String text;
		if (service != null && isCurrentPlaylistPlaying()) {

			seekBar.setEnabled(true);

			int position;
			if (service.isPrepared()) {
				int max = service.getDuration();
				seekBar.setMax(max);

				// A real title already on screen is kept, so an error or status text set by a
				// broadcast is not overwritten.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					text = service.getNowPlayingText();
					setTrackTitle(text);
				}

				position = service.getCurrentPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				
				setCurrentTime(text);

				position = service.getDuration();
				if (position != -1) {
					text = TimeFormatter.format(position);
				} else {
					text = "0:00";
				}
				setTotalTime(text);
				
				if (service.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener is set on each refresh. Only user drags seek, and only while this
			// list is playing, but the time label follows the drag in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isCurrentPlaylistPlaying()) {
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
			
			updatePlayControls(service.isPlaying());
		} else {
			seekBar.setEnabled(false);

			seekBar.setProgress(0);
			updatePlayControls(false);
			
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The request names only the file; the list itself reaches the manager through
	 * setCurrentPlaylist just before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.action.SAVE", null,
				this, Audio621944_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
				"Audio621944_playlist.json");

		Audio621944_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
	
	/**
	 * Leaves the time label visible. Nothing happens until the label has been found once.
	 */
	private void resetBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0)
			return;

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position, read back in onContextItemSelected. The ringtone
	 * entry appears only on phone-capable devices; the other entries follow their enabled flags.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_TRACK_INFO, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled && isPhoneCapable()) {
				contextMenu.add(CONTEXT_RINGTONE, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				contextMenu.add(CONTEXT_NOTIFICATION, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				contextMenu.add(CONTEXT_ALARM, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				contextMenu.add(CONTEXT_SHARE, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio621944_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the return from the write-settings screen is handled. With access granted, the chain
	 * continues to the storage step; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
			if (canWriteSettings()) {
				// Write settings permission was granted; continue the pending request
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setAudioWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
			
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int viewId = view.getId();

		// Play resumes from the list's current index, or from 0 when there is no list.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				int trackIndex;

				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				else
					trackIndex = 0;

				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());

				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());

				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// When another list or no list is playing, prev and next only move this list's current
			// index and redraw the rows, without starting playback.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between its two modes; the repeat button cycles OFF,
			// ONE_TRACK, ALL_TRACKS and back to OFF.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

			default:
				break;
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateContextMenu, and the group id picks the
	 * action. Cases that need a service they cannot call directly build an intent, which is
	 * started after the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean broadcast = false;
		Intent intent = null;

		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		case CONTEXT_RINGTONE:
			if (!ringtoneMenuEnabled)
				break;

			// Setting a sound needs two grants in turn: system-settings write access first, then
			// storage write permission in setAudioWithPermission.
			if (!canWriteSettings()) {
				requestWriteSettingsPermission(
						FILE_SAVE_PERMISSION_REQUEST_RINGTONE, position);
			} else {
				setAudioWithPermission(
						FILE_SAVE_PERMISSION_REQUEST_RINGTONE, position);
			}
			break;
			
		case CONTEXT_NOTIFICATION:
			if (!notificationMenuEnabled)
				break;
			
			if (!canWriteSettings()) {
				requestWriteSettingsPermission(
						FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND,
						position);
			} else {
				setAudioWithPermission(
						FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND,
						position);
			}
			break;
			
		case CONTEXT_ALARM:
			if (!alarmMenuEnabled)
				break;
			
			if (!canWriteSettings()) {
				requestWriteSettingsPermission(
						FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND, position);
			} else {
				setAudioWithPermission(
						FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND, position);
			}
			break;
			
		case CONTEXT_SHARE:
			if (!shareMenuEnabled)
				break;
			
			Intent shareIntent = null;
			if (playlist != null) {
				AudioItem selectedItem;
				
				selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					// If the track gives no text, the share falls back to the station name for
					// defaultArtId.
					String nowPlaying = buildNowPlayingText(selectedItem);
					if (nowPlaying.length() == 0)
						nowPlaying = getString(R.string.listening_to,
								StationNames.getName(this,
										defaultArtId));
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			break;
			
		case CONTEXT_TRACK_INFO:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					// The fetch itself starts in onPrepareDialog for the progress dialog, which
					// reads pendingItem.
					pendingItem = selectedItem;
					showDialog(DIALOG_TYPE_PROGRESS);
				}
			}
			break;
			
		case CONTEXT_DELETE:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					// With the cache service bound, the file is deleted directly; otherwise a
					// DELETE intent for the cache service is started after the switch.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(selectedItem.uri);
					} else {
						intent = new Intent(
								"com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
								selectedItem.uri);
					}
				}
			}
			break;
			
		case CONTEXT_DOWNLOAD:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isCacheable()
						&& !selectedItem.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(selectedItem.uri);
					} else {
						intent = new Intent(
								"com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
								selectedItem.uri);
						intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
					}
				}
			}
			break;

		case CONTEXT_CANCEL_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
			
		case CONTEXT_PLAY_WHEN_READY:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null && selectedItem.isCacheable()
						&& !selectedItem.trackType.isLiveStream()) {
					// A play intent for this row is wrapped in a PendingIntent, together with a
					// PendingIntent that reloads the saved list. The download request, made to the
					// bound service or sent as a DOWNLOAD intent, carries piPlay as its autoplay
					// intent.
					int taskId = RequestCodes.next();
					final Playlist pl = playlist;
					final String title = selectedItem.title;
					Intent playIntent = new Intent(
							"com.mivorio.dev731714.app796868.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
							position);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE",
							0);
					if (pl != null)
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
								pl.id);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
							Audio621944_PlaylistManager.getActionPrefix());
					
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE",
								title);
					}
					
					Intent iLoadPlaylist;
					PendingIntent piLoadPlaylist;
					String playlistFilename = "Audio621944_playlist.json";
					iLoadPlaylist = Audio621944_PlaylistManager
							.createLoadIntent(this,
									playlistFilename);
					// Each PendingIntent gets its own RequestCodes.next value as its request code,
					// since PendingIntents with equal intents and request codes are shared.
					piLoadPlaylist = PendingIntent
							.getService(this,
									RequestCodes.next(), iLoadPlaylist, 0);
					playIntent
							.putExtra(
									"com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
									piLoadPlaylist);
					PendingIntent piPlay;
					piPlay = PendingIntent.getService(this,
							taskId, playIntent, 0);
					if (piPlay != null) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri, false, true,
									piPlay);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev731714.app796868.extra.FROM_URI",
									selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
									piPlay);
							startService(downloadIntent);
						}
						broadcast = true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		case CONTEXT_STOP_PLAYBACK:
			if (audioService != null && playlist != null) {
				// Stop and pause act only on the row the service is playing now; for any other row
				// no intent is built and nothing happens.
				if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
				}
			}
			break;
			
		case CONTEXT_PAUSE_PLAYBACK:
			if (audioService != null && playlist != null) {
				if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
				}
			}
			break;
			
		// For the row that is playing, start over rewinds the service and resets the cached resume
		// position. For other rows, only the cached position is reset, which needs the cache
		// service.
		case CONTEXT_START_OVER:
			if (audioService != null && playlist != null) {
				boolean startOver = false;
				
				if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(position),
								0);
					}
					startOver = true;
				} else if (audioCacheService != null) {
					audioCacheService.setPlaybackPosition(playlist.getUri(position),
							0);
					startOver = true;
				}
				if (startOver) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
			
		case CONTEXT_PLAY:
		case CONTEXT_JUST_PLAY:
			playTrack(position);
			broadcast = true;
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		
		// Intents built above for stop, pause, or delete and download without a bound cache
		// service are started here.
		if (intent != null) {
			startService(intent);
		}
		
		if (broadcast) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}
	
	/**
	 * Inflates the control stub, wires the buttons and restores dialog and menu state from a saved
	 * bundle, then gets the playlist. A static list is built at once from the resource arrays, and
	 * an expandable one is loaded from the manager's saved file. If the manager is already
	 * loading, only the flags and the spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(
				this);
		setToolbarTitle(R.string.Audio621944_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean lastAutoPlay = false;

		// lastAutoPlay is true when a track info fetch was under way; in that case, as when the
		// info dialog was open, the saved list is loaded with an age limit of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			lastAutoPlay = pendingItem != null;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			String status = savedInstanceState.getString("StatusText");
			if (status != null)
				setTrackTitle(status);

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		
		boolean startedFromNotification;
		startedFromNotification = false;
		
		if (intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start, not on recreation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh start that did not come from a notification also asks to play track 0 once the
		// list and the service are both ready.
		autoPlayPending = (savedInstanceState == null && !startedFromNotification) ? true : false; 
		
		if (!Audio621944_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio621944_track_types,
					R.array.Audio621944_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead after
				// recreation with the info dialog open or a fetch pending.
				long maxAgeSecs = (!showingTrackInfo && !lastAutoPlay) ? 24 * 60 * 60 * 1000
						: 0;
				loadPlaylist(maxAgeSecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.templateName = "Audio621944" + "/"
						+ "playlist_9";
				expander = expander.fromResources(
						this,
						R.array.Audio621944_track_files,
						R.array.Audio621944_track_titles,
						R.array.Audio621944_track_descriptions,
						R.array.Audio621944_track_types);
				
				expander.source = Playlist.Source.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio621944_track_types,
						R.array.Audio621944_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio621944_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyToolbarColors(-1);
	}

	/**
	 * The info dialog's view is inflated once and kept in trackInfoView for onPrepareDialog.
	 * Closing the dialog by OK or by cancelling clears showingTrackInfo, so it is not restored
	 * after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		LayoutInflater li;

		switch (id) {
		case DIALOG_TYPE_TRACK_INFO:
			li = LayoutInflater.from(this);

			trackInfoView = li.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}

			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}

			});

			result = builder.create();
			break;
			
		case DIALOG_TYPE_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			result = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			// Cancelling the progress dialog stops the fetch, and removeDialog drops the dialog so
			// the next request builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (activeTask != null) {
						activeTask.cancel(true);
						activeTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TYPE_PROGRESS);
					}
				}

			});
			break;
			
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	/**
	 * The share action is either pinned to the toolbar or removed. The refresh item is kept only
	 * for expandable lists, and a spinner requested earlier starts now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		MenuItem shareItem;
		if (shareActionEnabled) {
			shareItem = menu.findItem(R.id.share);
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
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshSpinner();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and stops the blink timer before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingItem = null;

		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * With a prepared service, the service's now-playing text is shared and a remote track's URI
	 * is appended. Otherwise the list's current item goes through buildNowPlayingText, and the
	 * station name is the last fallback.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.share:
			String shareText = "";
			
			if (audioService != null && audioService.isPrepared()) {
				String title;

				title = audioService.getNowPlayingText();
				// The no_track placeholder is not shared.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to,
							title);
				}
				
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += current.uri;
				}
				
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem current = playlist.getCurrentItem();

				shareText = buildNowPlayingText(current);
			}
			
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to,
						StationNames.getName(
								this, defaultArtId));

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		
		// The shuffle items leave handled false, so the superclass also receives the item.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		
		// The repeat items count as handled only when a list exists; without one, setRepeatMode is
		// skipped.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		if (handled)
			return handled;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saving the scroll row here lets refreshAdapter restore it after the list is rebuilt.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		
		retainingConfig = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills five sections and
	 * hides the heading, rule and text of any empty field. For the progress dialog it starts the
	 * fetch that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TYPE_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
					tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));

				View v;
				View headingView;
				View lineView;
				TextView bodyView;

				headingView = trackInfoView
						.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				bodyView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (bodyView != null) {
						bodyView.setText(trackArtist);
						bodyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (bodyView != null)
						bodyView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				bodyView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (bodyView != null) {
						bodyView.setText(trackAlbum);
						bodyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (bodyView != null)
						bodyView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				bodyView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (bodyView != null) {
						bodyView.setText(trackYear);
						bodyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (bodyView != null)
						bodyView.setVisibility(View.GONE);
				}

				headingView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				bodyView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (bodyView != null) {
						bodyView.setText(trackShoutcast);
						bodyView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (bodyView != null)
						bodyView.setVisibility(View.GONE);
				}

				headingView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView
						.findViewById(R.id.description_line);
				bodyView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackDescription != null && trackDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (bodyView != null) {
						bodyView.setText(trackDescription);
						bodyView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the restored offset
						// can be reached.
						v = trackInfoView.findViewById(R.id.scrollview);
						if (v != null) {
							final ScrollView finalView = (ScrollView) v;
							finalView.post(new Runnable() {

								@Override
								public void run() {
									finalView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (bodyView != null)
						bodyView.setVisibility(View.GONE);
				}
			}
			break;
			
		case DIALOG_TYPE_PROGRESS:
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams use ShoutcastInfoTask unless the same stream already returned
				// nothing. Asset tracks open a file descriptor, inside the list's folder when one
				// is set, for AssetInfoTask. All other tracks are fetched by URI with
				// StreamInfoTask.
				if (item.trackType.isLiveStream()) {
					final String url = item.uri;
					final boolean isNewMetadata = isNewMetadata(url);
					if (isNewMetadata) {
						pendingItem = item;
						TrackInfoListener callback;
						callback = new TrackInfoListener() {
							
							@Override
							public void onTrackInfoUpdated(StreamMetadata info) {
								showTrackInfo(item, info);
							}
						};
						
						ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(
								callback);

						activeTask = streamInfoTask;
						streamInfoTask.execute(new String[] { url });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					String url;
					TrackInfoListener callback = new TrackInfoListener() {

						@Override
						public void onTrackInfoUpdated(StreamMetadata info) {
							showTrackInfo(item, info);
						}
						
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(
								callback);

						activeTask = assetInfoTask;

						try {
							url = item.uri;

							String audioFolder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" give the asset path
							// "audio/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder))
								url = audioFolder + "/" + url;
							AssetFileDescriptor afd;
							afd = getAssets().openFd(url);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							activeTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(
								callback);

						activeTask = streamInfoTask;

						url = item.uri;
						streamInfoTask.execute(new String[] { url });
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed at once.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TYPE_PROGRESS);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Checks the submenu entry that matches the current modes; any shuffle mode other than
	 * SEQUENTIAL counts as on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				boolean isShuffled = mode != Playlist.ShuffleMode.SEQUENTIAL;
				int itemId = isShuffled ? R.id.shuffle_mode_on
						: R.id.shuffle_mode_off;
				MenuItem menuItem = submenu
						.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
					
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = submenu
						.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes the storage step: on a grant, the matching sound type is set for the stored row.
	 * Whether granted or not, the pending fields are cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case FILE_SAVE_PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
			}
			break;
			
		case FILE_SAVE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType,
						RINGTONE_TYPE_NOTIFICATION);
			}
			break;
			
		case FILE_SAVE_PERMISSION_REQUEST_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType,
						RINGTONE_TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * When the user returns to an expandable list, the manager's saved status decides the reload:
	 * EXPANDED expands again, and SAVED loads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			
			PlaylistStatus status = Audio621944_PlaylistManager.readStatus(
					this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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

	/**
	 * retainingConfig marks a configuration change until the next onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Stores the info dialog's content and scroll offset, the pending fetch item, the menu flags
	 * and the title text under the keys that onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog is showing; otherwise no offset is saved
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services unless they are already bound or a bind is pending, and
	 * registers each of the four local receivers once. It then refreshes the controls from
	 * whatever service state is already known. bindService's return value sets cacheBound, so a
	 * failed bind is not unbound in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackMode(
				this);

		// The START intent binds without asking for playback; playTrack sends the play action
		// separately.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to the cache service
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
					null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.Audio621944.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		refreshPlayerUi();
	}

	/**
	 * Undoes onStart. It saves an expandable list unless the manager is busy, cancels the cache
	 * sync, unbinds both services, unregisters the four receivers and drops the cached views so
	 * that onStart looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio621944_PlaylistManager.isBusy(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * A statusColor of -1 leaves the control bar's background as it is. The swatch color then
	 * tints the controls, and a swatch of -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusColor, int swatchColor) {
		if (statusColor != -1) {
			toolbarColor = statusColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
