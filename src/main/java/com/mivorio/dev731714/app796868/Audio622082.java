/*
 * Shows one playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService and download state through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when expandable, loaded and expanded by the
 * Audio622082_PlaylistManager service. That service hands the list back through its static current
 * playlist and reports progress by local broadcast. onStart binds both services and registers four
 * local broadcast receivers; onStop undoes each of these, so service and broadcast callbacks only
 * arrive between the two. Shuffle and repeat modes are kept in shared preferences and copied onto
 * both the screen's list and the service's list. Row context menus offer ringtone, notification
 * and alarm sounds, sharing, track info and cache actions, with permission flows in between.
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

import com.mivorio.dev731714.app796868.AudioService.PlaybackState;
import com.mivorio.dev731714.app796868.CacheItem.CacheState;
import com.mivorio.dev731714.app796868.Playlist.AdvanceTrigger;
import com.mivorio.dev731714.app796868.Playlist.Source;
import com.mivorio.dev731714.app796868.Playlist.RepeatMode;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons, and as the row click and row context menu
 * listener that PlaylistAdapter receives in refreshList.
 */
public class Audio622082 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Obtained in onCreate; every receiver is registered on it in onStart and unregistered from it
	 * in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Managed dialog id; onCreateDialog builds this dialog once and onPrepareDialog fills it from
	 * the trackInfo fields each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Managed dialog id for the indeterminate progress dialog; onPrepareDialog starts the metadata
	 * fetch for pendingTrackInfoItem when it is shown.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Set from bindService's return value in onStart and again when the connection arrives; onStop
	 * unbinds only while it is true, so a repeated onStart does not bind twice.
	 */
	private boolean cacheBound;
	protected RecyclerView recyclerView;

	private boolean configRetained;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Lets a refresh spinner be requested before the options menu exists; onCreateOptionsMenu
	 * starts the spinner when this is set, and stopRefreshProgress clears it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the instance
	 * state so a recreated activity keeps the same menu.
	 */
	private boolean needRefreshAction;

	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before it replaces
	 * this, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * True while the track info dialog is meant to be up; the dialog's OK and cancel handlers
	 * clear it, and it survives recreation through the saved state.
	 */
	boolean showingTrackInfo;

	/**
	 * True when the track list comes from the playlist manager rather than straight from
	 * resources; onRestart and onStop act only in that case.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;

	private PlaylistLoadTask cacheServiceHolder;

	/**
	 * Set in onCreate for a fresh launch that is not from a notification, and consumed once by
	 * whichever of refreshList or onServiceConnected first has both a playlist and a service.
	 */
	private boolean autoPlayOnStart;

	private View trackInfoView;

	/**
	 * Vertical scroll of the description's ScrollView, saved while the dialog shows and reapplied
	 * by onPrepareDialog; showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose metadata is being fetched; it is saved as a Parcelable so a recreated activity
	 * treats the fetch as still pending.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The fetch task started in onPrepareDialog; it is cancelled by the progress dialog's cancel
	 * handler and by onDestroy, and showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last live stream whose fetch produced no metadata; hasNewHtml returns false for
	 * that URI, so the next info request shows empty info without fetching again.
	 */
	volatile String lastBadHtml;

	/**
	 * Filled by showTrackInfo, read by onPrepareDialog to fill the dialog's sections, and written
	 * to and read from the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;

	/**
	 * Passed to StationNames.getName to build the fallback share text when no track text is
	 * available.
	 */
	int iconResId = -1;

	/**
	 * Request code of the sound flow in progress (1 ringtone, 2 notification, 3 alarm), with -1
	 * meaning none is pending; it is carried through permission dialogs,
	 * onRequestPermissionsResult and onActivityResult.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist row waiting for a permission answer, -1 when none is pending; it is set and cleared
	 * together with permissionRequestCode.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode streamType = PlaybackMode.STREAM;

	/**
	 * Last text given to setTrackTitle, including when no title view exists; other code compares
	 * it with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	private static boolean enabled = true;

	/**
	 * A single Toast instance that showToast reuses, replacing its text for each new message.
	 */
	private Toast toast = null;

	/**
	 * Color for active controls and enabled indicators, recomputed by applyThemeColors from the
	 * toolbar swatch or the theme.
	 */
	private int selectedColor = 0xdfffffff;

	/**
	 * Color for disabled shuffle and repeat indicators, derived in applyThemeColors from
	 * selectedColor through ColorInfo.getInactiveColor.
	 */
	private int unselectedColor = 0xdfffffff;

	private int toolbarColor;

	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy; nearly every method
	 * checks it for null because playback commands are sent through it.
	 */
	private AudioService audioService;

	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind again while a connection is pending; onStop unbinds when either this or serviceBound is
	 * set.
	 */
	private boolean bindingRequested = false;

	/**
	 * Together with the three flags below, these gate which context menu entries are added and
	 * which context actions run; all four start out true.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the blinking time label; the blink runnable flips it on each run.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * Views are looked up lazily and cached; onStop and playTrack null trackTitleView, and onStop
	 * nulls seekBar, so the next use finds them again.
	 */
	private TextView trackTitleView;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Created with the activity on the main thread, so task callbacks post their UI work here.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra on a fresh create, -1 otherwise;
	 * it takes precedence over autoPlayOnStart and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each receiver is non-null only while it is registered; onStart creates and registers it only
	 * when it is null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Exactly one of the play and pause buttons is visible at a time, as chosen by
	 * updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Receives the AudioService binding started in onStart or playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder serviceBinder) {
			// The service is reached through a reference held by the binder, and the checks that
			// follow allow for that reference giving null.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			// A list that the service already has paused starts blinking at once, as it would on a
			// Paused broadcast.
			if (audioService != null && isPlaylistActive()) {
				final PlaybackState playbackState = audioService
						.getPlaybackState();
				if (playbackState == PlaybackState.Paused) {
					if (blinkRunner != null) {
						blinkRunner.start();
					}
				}
			}

			// When the service is already on a list with this id, the screen takes the service's
			// object so both show the same current index and state; when the service has another
			// list, that list is left alone.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Update the show to be whatever is playing if it's the
					// same one
					// we were just showing. Leave it alone if something
					// else is
					// playing.
					if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}

				// Example: a service that is stopped, or is paused on a list with another id,
				// gives true; a service playing anything, or paused on this same list, gives
				// false, so returning to the screen does not restart it.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				// Both autoplay flags are cleared whether or not playback started, so a later
				// connection never plays again.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay)
						playTrack(0);
					autoPlayOnStart = false;
				}
			}

			// The indicators are refreshed here because getPlaylistMode and getRepeatMode may now
			// read from the service's list.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;

	/**
	 * Runs in the background to reconcile each cache record for this list with the files on disk
	 * and, when a player exists, with the playback state. The boolean result tells onPostExecute
	 * whether the rows need redrawing. The activity field must be set before execute, as
	 * startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio622082 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean result = false;

			final Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isDownloaderEnabled();
				boolean needUpdate = false;

				boolean isActivePlaylist = false;
				// The empty item stands in when the list is not the one playing, so isSameTrack
				// can be called on every row without a null check.
				AudioItem serviceItem = AudioItem.empty();

				// With a player bound, the loop also corrects playing, streaming and paused marks;
				// without one, the second loop only checks files.
				final AudioService playerService = activity.audioService;
				if (playerService != null) {
					isActivePlaylist = currentPlaylist
							.hasSameId(playerService.getPlaylist());
					if (isActivePlaylist) {
						serviceItem = playerService.getCurrentItem();
					}

					final int size = currentPlaylist.size();
					// The loop checks isCancelled before each row, so cancel(true) in
					// startCacheSync or onStop ends it at the next row.
					for (int rotation = 0; rotation < size && !isCancelled(); ++rotation) {
						final AudioItem audioItem = currentPlaylist
								.getItem(rotation);
						if (audioItem != null) {
							final String url = audioItem.uri;
							final boolean currentTrack = audioItem
									.isSameTrack(serviceItem);

							if (activity.cacheService.containsItem(url)) {
								final CacheItem item = activity.cacheService
										.getCacheItem(url);

								// A record marked downloaded counts as found only when caching is
								// enabled and its named file exists in the cache directory;
								// otherwise it is marked incomplete. So with caching disabled
								// every downloaded record is reset.
								if (item.downloaded) {
									// Make sure files are really downloaded
									boolean found = false;
									if (cacheEnabled
											&& activity.cacheService != null) {
										if (item.fileName != null
												&& item.fileName.length() > 0) {
											File filePath = new File(activity.cacheService
													.getCacheDirectory(), item.fileName);
											if (filePath.exists()) {
												found = true;
											}
										}
									}
									if (!found) {
										activity.cacheService.setCompleted(
												url, false);
										needUpdate = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									// Make sure download is really complete
									boolean found = false;
									if (cacheEnabled
											&& activity.cacheService != null) {
										if (item.fileName != null
												&& item.fileName.length() > 0) {
											final File filePath = new File(activity.cacheService
													.getCacheDirectory(), item.fileName);
											if (filePath.exists()) {
												found = true;
											}
										}
									}
									if (found) {
										activity.cacheService.setCompleted(
												url, true);
									} else {
										activity.cacheService.setStatus(url,
												CacheState.NONE);
									}

									needUpdate = true;
								}

								final CacheState state = item.state;
								// Try to download queued files if auto
								// download
								// is
								// on
								if (autoDownload && state == CacheState.QUEUED) {
									if (audioItem.isCacheable()
											&& !audioItem.trackType.isLiveStream()) {
										activity.cacheService
												.queueDownload(audioItem.uri);
									}
								} else if ((state == CacheState.PLAYING
										|| state == CacheState.STREAMING)
										&& (!isActivePlaylist || !currentTrack)) {
									activity.cacheService.setStatus(url,
											CacheState.STOPPED);
									needUpdate = true;
								}
							}

							// The current track's status is set from the player whether or not it
							// has a cache record: streaming or playing while it plays, paused
							// while it is paused; a stopped player leaves it unchanged.
							if (isActivePlaylist && currentTrack) {
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										activity.cacheService.setStatus(url,
												CacheState.STREAMING);
										needUpdate = true;
									} else {
										activity.cacheService.setStatus(url,
												CacheState.PLAYING);
										needUpdate = true;
									}
								} else if (playerService.isPaused()) {
									activity.cacheService.setStatus(url,
											CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}

					result = needUpdate;
				} else {
					final int size = currentPlaylist.size();
					for (int rotation = 0; rotation < size && !isCancelled(); ++rotation) {
						final AudioItem audioItem = currentPlaylist
								.getItem(rotation);
						if (audioItem != null) {
							final String url = audioItem.uri;
							if (activity.cacheService.containsItem(url)) {
								final CacheItem item = activity.cacheService
										.getCacheItem(url);

								if (item.downloaded) {
									// Make sure files are really downloaded
									boolean found = false;
									if (cacheEnabled
											&& activity.cacheService != null) {
										if (item.fileName != null
												&& item.fileName.length() > 0) {
											File filePath = new File(activity.cacheService
													.getCacheDirectory(), item.fileName);
											if (filePath.exists()) {
												found = true;
											}
										}
									}
									if (!found) {
										activity.cacheService.setCompleted(
												url, false);
										needUpdate = true;
									}
								} else if (item.state == CacheState.DOWNLOADED) {
									// Make sure download is really complete
									boolean found = false;
									if (cacheEnabled
											&& activity.cacheService != null) {
										if (item.fileName != null
												&& item.fileName.length() > 0) {
											File filePath = new File(activity.cacheService
													.getCacheDirectory(), item.fileName);
											if (filePath.exists()) {
												found = true;
											}
										}
									}
									if (found) {
										activity.cacheService.setCompleted(
												url, true);
									} else {
										activity.cacheService.setStatus(url,
												CacheState.NONE);
									}

									needUpdate = true;
								}
							}
						}
					}

					result = needUpdate;
				}
			} else if (activity.playlist != null) {
				if (activity.cacheService != null) {
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean needUpdate = (Boolean) result;
			// A task cancelled after its work finished does not redraw; the cast relies on
			// doInBackground always returning a Boolean.
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(titleBlinkOn ? View.VISIBLE
								: View.INVISIBLE);
				// Flipping after each call makes successive runs alternate between hidden and
				// shown; stopBlink leaves the label visible.
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	// Connection to the cache service
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder serviceBinder) {
			// The binder's reference is used as given here; the code that follows calls methods on
			// it directly.
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;

			// selectFile is called before loadAndMerge, and only then are the adapter and the sync
			// given the service.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio622082_cache.dat");

			// the rows show the tracks' cache state
			if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
			}
			// A sync started earlier by refreshList saw no cache service and changed nothing, so
			// the check is run again now that the service exists.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// With cacheService null, the download, queue and delete actions fall back to sending
			// intents to AudioCacheService.
			cacheService = null;
			cacheServiceHolder = null;
		}
	};

	/**
	 * While the service reports playing, this reposts itself every 1000 ms and updates the seek
	 * bar and the time label; once playback is no longer playing it stops reposting.
	 * updatePlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/*
	 * **************************************************************************
	 * ** BROADCAST RECEIVERS FOR THE AUDIO SERVICE
	 * *************************************************************************
	 * *
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Returns "audio_event": "Audio" lowercased followed by "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Registered in onStart for the STATUS_CHANGE, DOWNLOADED, DELETED and LOADED cache
	 * broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A loaded cache file's records are checked against the files on disk; any other
			// change redraws the rows' cache state.
			if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheSync();
			} else if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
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
			// cancel(true) makes the old task stop at its next row, and a cancelled task does not
			// redraw the list.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// doInBackground reads playlist, cacheService and audioService through this field, so it
		// must be set before execute.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	// Handles broadcasts from the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing a list with this screen's id,
			// so playback from another list does not touch this screen.
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent
						.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState constant name; valueOf throws for a
				// missing or unknown one.
				switch (PlaybackState.valueOf(state)) {
				// While a track prepares, the pause button is shown, blinking stops and the
				// position is reset to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkRunner != null) {
						blinkRunner.start();
					}
					break;
				// The seek bar may have been nulled in onStop, so it is looked up again before it
				// is reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();

					// A null status or the no_track message is kept; any other title is blanked
					// once playback stops.
					if (statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
					} else {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// Every state change redraws the rows so their play state marks follow the
				// service; recyclerView is set in onCreate.
				final RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent
							.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent
						.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track message. Example: when the service is stopped
				// and the title shows an earlier track name, new text "Song" is replaced by "",
				// but if the title shows no_track, "Song" is shown.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == PlaybackState.Stopped) {
							if (statusText == null
									|| statusText
											.equals(getString(R.string.no_track))) {
							} else {
								newText = "";
							}
						}
					}
				}
				setTrackTitle(newText);
			} else {
				if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
					// An error message takes the title's place and so becomes statusText; a
					// broadcast without a message leaves the title as it is.
					final String errorMsg = intent
							.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	/**
	 * Builds share text such as "Song (Artist, Album, 1999)". Missing parts are dropped with their
	 * comma, e.g. "Song (1999)". Without any of them it is just "Song". A link URL is appended
	 * after a space. An item with no title uses its URL alone. A non-empty result is passed through
	 * the listening_to format string, and an empty one is returned as "".
	 */
	private String describeTrack(final AudioItem trackItem) {
		String trackTitle = "";
		if (trackItem != null) {
			final String title = trackItem.title;
			if (title != null && title.length() > 0) {
				final String artist = trackItem.artist;
				final String album = trackItem.album;
				final String year = trackItem.year;

				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					trackTitle = title;
					trackTitle += " (";
					if (haveArtist) {
						trackTitle += artist;
						if (haveAlbum) {
							trackTitle += ", " + album;
						}
						if (haveYear) {
							trackTitle += ", " + year;
						}
					} else if (haveAlbum) {
						trackTitle += album;
						if (haveYear) {
							trackTitle += ", " + year;
						}
					} else if (haveYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				} else {
					trackTitle = title;
				}

				// Add the link if there is one.
				if (trackItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += trackItem.uri;
				}
			} else {
				final String link = trackItem.uri;
				if (link != null && link.length() > 0) {
					trackTitle = trackItem.uri;
				}
			}
		}
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/*
	 * **************************************************************************
	 * ** BROADCAST RECEIVERS FOR PLAYLIST LOADS
	 * *************************************************************************
	 * *
	 */

	// Handle broadcasts from the playlist loader
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean needAutoPlay = true;

				// Because && binds tighter than ||, this reads: no service, or a service whose
				// list has another id. A service with no list keeps needAutoPlay true, so
				// audioService is non-null wherever needAutoPlay is used below.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().hasSameId(playlist)) {
					needAutoPlay = false;
				}

				// The modes are read before the field is replaced, so the loaded list takes the
				// screen's current modes instead of whatever it was saved with.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist = Audio622082_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current track and state are carried over to the new object
					// before the rows are redrawn with it.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// savePlaylist makes this list the manager's current one and starts a SAVE.
					savePlaylist();
					if (needAutoPlay) {
						audioService
								.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// Update the UI with the correct playback
					// state
					updatePlaybackUi();

					if (audioService != null && isPlaylistActive()) {
						final PlaybackState playbackState = audioService
								.getPlaybackState();
						if (playbackState == PlaybackState.Paused) {
							if (blinkRunner != null) {
								blinkRunner.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the manager reports that no list was loaded, an expansion is started
				// instead; it ends in PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like a load except that no save is started here, because expandPlaylist
				// already asked for a save after expanding, and the refresh spinner is stopped.
				boolean needAutoPlay = true;

				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().hasSameId(playlist)) {
					needAutoPlay = false;
				}

				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist = Audio622082_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (needAutoPlay) {
						audioService
								.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshProgress();
			} else if ("com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusStr = intent
						.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				// The status must be a PlaylistStatus constant name; only ERROR_EXPANDING stops
				// the spinner, and other errors change nothing.
				if (statusStr != null) {
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service, first carrying over the service's current track when the
	 * service holds a list with the same id. A service holding a different list by id is left
	 * alone. Callers pass the playlist field itself, which isEqualTo is compared against.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist aPlaylist = audioService.getPlaylist();
			if (aPlaylist != null) {
				Playlist.verify();
				if (!aPlaylist.isEqualTo(playlist)) {
					if (!aPlaylist.hasSameId(newPlaylist)) {
						return;
					}
					// It's the same playlist, see if the
					// same track is playing
					int rotation = aPlaylist
							.getCurrentIndex();
					if (rotation == -1
							|| !AudioItem
									.areSame(
											aPlaylist.getItem(rotation),
											audioService
													.getCurrentItem())) {
						final AudioItem audioItem = audioService
								.getCurrentItem();
						if (audioItem != null) {
							rotation = newPlaylist
									.indexOf(audioItem);
							if (rotation == -1) {
								rotation = newPlaylist
										.indexOfUri(audioItem.uri);
							}
						} else {
							rotation = -1;
						}
					}

					// Make sure that the track really
					// exists before setting it
					if (newPlaylist.isValidIndex(rotation)) {
						newPlaylist.setCurrentIndex(rotation);
					}
				}
				// The player state is copied even when the lists are equal, so the rows show the
				// service's state.
				newPlaylist.playerState = audioService
						.getPlaybackState();
			}

			audioService
					.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*
	 * **************************************************************************
	 * ** CLICK HANDLERS
	 * *************************************************************************
	 * *
	 */

	// Handles clicks on the music control buttons.
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			// The service gets this screen's list before the play action, with the list's current
			// index, or 0 when there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService
							.setPlaylist(playlist);
					audioService.playerType = 0;

					final Intent intent = new Intent(
							audioService
									.getPlayAction(), null, this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list the step goes to the service; otherwise only
				// the list's current index moves and the rows redraw, and nothing plays.
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceTrigger.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The button toggles between the two shuffle modes; setShuffleMode reshuffles when
				// turning it on.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF.
				final RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	}

	/**
	 * The item id carries the row position, as onCreateContextMenu adds it, and the group id picks
	 * the action. A known group returns true even when its action is disabled; an unknown group
	 * goes to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		if (position != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
			default:
				return super.onContextItemSelected(item);
			case 1:
				// Setting a sound first needs the system write settings ability; without it a
				// confirm dialog leads to the settings screen, and the storage permission is
				// checked later in startSetSoundFlow.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						startSetSoundFlow(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						startSetSoundFlow(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						startSetSoundFlow(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = describeTrack(audioItem);
							// When describeTrack gives nothing, the shared text names the station
							// from iconResId instead.
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										StationNames.getName(this, iconResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// The item is parked in pendingTrackInfoItem; showing the progress dialog makes
			// onPrepareDialog start the fetch.
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Downloads a cacheable non-live track and plays it afterwards. A PLAY intent with the
			// row index, playlist id, manager prefix, optional title and a PendingIntent to reload
			// the saved list is wrapped in its own PendingIntent. That is passed to the bound
			// cache service, or inside a DOWNLOAD intent when it is not bound.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()
								&& !audioItem.trackType.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next().
							final int rc = RequestCodes.next();
							final Intent intent = new Intent(
									"com.mivorio.dev731714.app796868.audio.action.PLAY", null, this,
									AudioService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
									position);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE",
									0);
							if (playlist != null) {
								intent.putExtra(
										"com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
										playlist.id);
							}
							intent.putExtra(
									"com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
									Audio622082_PlaylistManager.getActionPrefix());
							final String title = audioItem.title;
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE",
										title);
							}
							final Intent loadIntent = Audio622082_PlaylistManager
									.createLoadIntent(
											this,
											"Audio622082_playlist.json");
							intent.putExtra(
									"com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent
											.getService(this,
													RequestCodes.next(),
													loadIntent, 0));
							final PendingIntent autoPlayIntent = PendingIntent
									.getService(this, rc, intent, 0);
							if (autoPlayIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false,
											true, autoPlayIntent);
								} else {
									final Intent downloadIntent = new Intent(
											"com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra(
											"com.mivorio.dev731714.app796868.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra(
											"com.mivorio.dev731714.app796868.extra.AUTOPLAY",
											true);
									downloadIntent
											.putExtra(
													"com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
													autoPlayIntent);
									startService(downloadIntent);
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
				}
				break;
			// Queues a download for a cacheable non-live track, directly when the cache service is
			// bound, otherwise through a DOWNLOAD intent with autoplay off.
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()
								&& !audioItem.trackType.isLiveStream()) {
							final Intent intent;
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev731714.app796868.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra(
										"com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.queueDownload(audioItem.uri);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing is sent.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// The pause goes out only when the row is the current track of the list the service
			// holds; any other row does nothing.
			case 16: {
				boolean pause = false;
				if (audioService != null && playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist())) {
						if (playlist.isCurrent(position)) {
							pause = true;
						}
					}
				}
				if (pause) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				boolean stop = false;
				if (audioService != null && playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist())) {
						if (playlist.isCurrent(position))
							stop = true;
					}
				}

				if (stop) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Restarts a track from its beginning. On the service's current row the player seeks
			// to 0 and the stored position is cleared; on another row only the stored position is
			// cleared, and only when the cache service is bound. The rows are redrawn whenever
			// something changed.
			case 18: {
				boolean stop = false;
				if (audioService != null && playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist())) {
						if (playlist.isCurrent(position)) {
							stop = true;
						}
					}

					if (stop) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPlaybackPosition(
									playlist.getUri(position), 0);
						}
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(
								playlist.getUri(position), 0);
						stop = true;
					}

					if (stop) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file, directly through the bound service or through a DELETE
			// intent.
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						final Intent intent;
						if (cacheService == null) {
							intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/*
	 * **************************************************************************
	 * ** OVERRIDES
	 * *************************************************************************
	 * *
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622082_activity_title);

		// The control bar is inflated from its stub into the layout before the buttons below are
		// looked up.
		final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			controlStub.setInflatedId(View.NO_ID);
			final View inflated = controlStub.inflate();
			if (inflated == null) {
				controlStub.setVisibility(View.GONE);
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

		final ImageButton previous = (ImageButton) findViewById(R.id.prev);
		if (previous != null) {
			previous.setOnClickListener(this);
		}

		final ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Setup the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; this and many later methods use recyclerView
		// without a null check.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was under way, which makes the load below use a
			// maximum age of 0.
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		boolean isFromNotification = false;
		if (intent != null) {
			// The autoplay index is read only on a fresh create, so a rotation does not start the
			// track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			isFromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}

		autoPlayOnStart = (savedInstanceState == null && !isFromNotification);

		// While the manager is already loading, no second request is sent; the menu flags are set
		// only on a fresh create, and the spinner starts if an expansion is running.
		if (Audio622082_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(
						this,
						R.array.Audio622082_track_types,
						R.array.Audio622082_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Audio622082_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio622082_track_types,
					R.array.Audio622082_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// The saved list may be up to 86400000 ms (one day) old; when track info is
				// showing or being fetched, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// A list that is not expandable is built at once from the resource arrays with the
				// current modes and shown right away.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.templateName = "Audio622082/playlist_90";
				final Playlist.PlaylistExpander expander = builder.fromResources(
								this, R.array.Audio622082_track_files,
								R.array.Audio622082_track_titles,
								R.array.Audio622082_track_descriptions,
								R.array.Audio622082_track_types);
				expander.source = Source.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();

				playlist = expander.build();
				refreshList();
			}
		}

		// Volume keys control the music stream on this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// No toolbar swatch exists yet, so -1 makes applyThemeColors take the theme's colors.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
			// the dialog is shown.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(
								final DialogInterface dialog,
								final int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							// Cancelling aborts the fetch and removes the dialog, so the next
							// showDialog creates a new one and its prepare step starts a fresh
							// fetch.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for manager-loaded lists, and a spinner requested before
		// the menu existed starts here.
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
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The fetch is cancelled and audioService nulled so that callbacks arriving after
		// destruction find nothing to act on.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the expansion replaces the rows.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			String title = "";
			// A prepared service supplies its now playing text and, for a remote item, its URI.
			// Without one, the list's current row is described instead; an empty result falls back
			// to the station name.
			if (audioService != null && audioService.isPrepared()) {
				// Get the name of the current track
				final String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0) {
					if (!currentTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, currentTitle);
					}
				}
				// Get the current track's URL if it has one
				final AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			} else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					title = describeTrack(playlist.getCurrentItem());
				}
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, StationNames.getName(this, iconResId));
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			handled = true;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// The shuffle items leave handled false, so they are also passed on to super.
		case R.id.shuffle_mode_on:
			shuffleMode = ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list's scroll position, player state and current index are written on every pause.
		saveListPosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section's heading, line and text are shown together for a non-empty value and
			// hidden together otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				// Set the title
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Decide whether to display the artist
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Decide whether to display the album
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Decide whether to display the year
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set shoutcast stuff
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// And set the description
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it is applied after the description text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				// Live streams are fetched with ShoutcastInfoTask unless their URI is the one that
				// failed last time, which shows empty info at once.
				if (audioItem.trackType.isLiveStream()) {
					if (hasNewHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						final TrackInfoListener callback = new TrackInfoListener() {
							@Override
							public final void onTrackInfoUpdated(final StreamMetadata trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}
						};
						final ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					final String url = audioItem.uri;
					final TrackInfoListener convertCallback = new TrackInfoListener() {
						@Override
						public final void onTrackInfoUpdated(final StreamMetadata trackInfo2) {
							showTrackInfo(audioItem, trackInfo2);
						}
					};
					if (audioItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(convertCallback);
						trackInfoTask = assetInfoTask;
						try {
							String filename = url;
							// Asset paths are prefixed with the list's folder when it is
							// non-empty; for example, folder "music" and URI "a.mp3" open
							// "music/a.mp3".
							final String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(audioItem, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						final StreamInfoTask streamInfoTask = new StreamInfoTask(convertCallback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{url});
					}
				}
			} else {
				// With no pending item the progress dialog is removed, posted so the removal
				// happens after this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The sub-menu entry matching the current mode is checked each time the menu opens.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			final SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				final boolean sequential = getPlaylistMode() == ShuffleMode.SEQUENTIAL;
				menuItem = shuffleMenu
						.findItem(sequential ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			final SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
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
					break;
				}

				menuItem = repeatMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		// Codes 1 to 3 match the sound types passed to ActivityCompat.requestPermissions by
		// startSetSoundFlow; a grant applies the pending row.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}

		// The pending request is cleared after any result, granted or not.
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an expandable list is synced with the manager: an EXPANDED status starts
		// another expansion and a SAVED one reloads with a one-day age; any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.reset();

			final PlaylistStatus status = Audio622082_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is written only when present, so a missing key restores it as null.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog shows; otherwise the last
		// stored value is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = (View) trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlaybackMode(this);

		// The player service is bound with its START action and player type 0; the two flags stop
		// a second bind while one is pending or active.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			final Intent serviceIntent = new Intent(
					"com.mivorio.dev731714.app796868.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// bind to the cache service
		if (!cacheBound) {
			// bindService's return value records whether the bind was started.
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
				null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// The playback controls are refreshed even before the service connects, which shows the
		// disabled no-track state.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Save the list unless it is already being saved
			if (!Audio622082_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Including bindingRequested also undoes a bind whose connection has not arrived yet.
		if (serviceBound || bindingRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		stopBlink();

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
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The cached views are dropped so that later updates look them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int vibrantColor,
			final int lightVibrantColor) {
		// A vibrant color of -1 means none, and the control bar keeps its color; the light color
		// is passed on, where -1 selects the theme colors.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(lightVibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets selectedColor from the swatch, or from the toolbar theme's control color when -1 is
	 * given, then derives unselectedColor from it. Play, pause, previous, next and both time
	 * labels get the selected color, and the shuffle and repeat indicators the unselected one
	 * until their update methods recolor them.
	 */
	private void applyThemeColors(final int lightVibrantColor) {
		if (lightVibrantColor == -1) {
			final int themeRes = ColorInfo.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (themeRes != 0) {
				final Context themedContext = ColorInfo.getThemedContext(this,
						themeRes);
				selectedColor = ColorInfo.getControlColor(themedContext);
			}
		} else {
			selectedColor = lightVibrantColor;
		}

		unselectedColor = selectedColor;
		final int themeRes = ColorInfo.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (themeRes != 0) {
			final Context themedContext = ColorInfo.getThemedContext(this,
					themeRes);
			unselectedColor = ColorInfo.getInactiveColor(themedContext,
					selectedColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(selectedColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(selectedColor);
		}

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(selectedColor);
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no write settings check, so the ability is treated as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a device that reports no
		// phone radio returns false, which hides and refuses the ringtone option.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {
		// Code 50 is the write settings screen opened by requestWriteSettingsPermission. The
		// result code is ignored and the ability is checked again; when it is still missing, the
		// pending request is dropped.
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					startSetSoundFlow(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds an empty template list with the current modes, makes it the manager's current
	 * playlist, and sends EXPAND with the resource array ids, the JSON file name and a
	 * save-after-expanding flag. The outcome arrives as PLAYLIST_EXPANDED or ERROR, which stops
	 * the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent(
				"com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio622082_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.templateName = "Audio622082/playlist_90";
		expander.source = Source.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		Audio622082_PlaylistManager.setCurrentPlaylist(expander
				.build());
		expandIntent
				.putExtra(
						"com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio622082_track_files);
		expandIntent
				.putExtra(
						"com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio622082_track_titles);
		expandIntent
				.putExtra(
						"com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio622082_track_descriptions);
		expandIntent
				.putExtra(
						"com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio622082_track_types);
		expandIntent.putExtra(
				"com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
				"Audio622082_playlist.json");

		// Save after expanding
		expandIntent.putExtra(
				"com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * Asks the manager to load the saved JSON list no older than maxAgeMillis; the outcome arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent loadIntent = new Intent(
				"com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.action.LOAD", null,
				this, Audio622082_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
				"Audio622082_playlist.json");
		loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		// The saved mode comes first. Because the saved lookup defaults to OFF, a missing
		// preference gives OFF, and the list and service are consulted only when no preferences
		// object is returned.
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			// Take the current repeat mode from one of the places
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

	private ShuffleMode getPlaylistMode() {
		// Same order as getRepeatMode: a missing preference gives SEQUENTIAL before the list or
		// service are consulted.
		ShuffleMode shuffleMode = getSavedPlaylistMode();
		if (shuffleMode == null) {
			// Take the current shuffle mode from one of the places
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

	private RepeatMode getSavedRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String modeStr = prefs.getString(
					"REPEAT_MODE", RepeatMode.OFF.name());
			// A stored string that is not a RepeatMode name makes valueOf throw.
			return RepeatMode.valueOf(modeStr);
		}
		return null;
	}

	private ShuffleMode getSavedPlaylistMode() {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final String modeStr = prefs.getString(
					"PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			return ShuffleMode.valueOf(modeStr);
		}
		return null;
	}

	private boolean hasNewHtml(final String url) {
		// False for a null URI or for the URI that last produced no metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Lists are matched by id, not by object, so a reloaded copy of the same list still counts as
	 * active.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
				&& playlist != null
				&& playlist.hasSameId(audioService
						.getPlaylist());
	}

	/**
	 * Sets the list's current index, then starts the service's play action for that row. Nothing
	 * is sent when the adapter has no item there or no service is connected. When the service is
	 * not bound yet, the same intent is used to bind it.
	 */
	private void playTrack(final int rotation) {
		if (playlist != null) {
			playlist.setCurrentIndex(rotation);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(rotation)
				: null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", rotation);
				startService(intent);
				// The title view is dropped here, so the next title update looks it up again.
				trackTitleView = null;
				if (!serviceBound) {
					bindingRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or gives it the new list, attaches the cache service, which
	 * may still be null, and starts a sync. It then restores the scroll position and runs any
	 * pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// specify an adapter
			final PlaylistAdapter mAdapter = new PlaylistAdapter(this, this,
					this, playlist,
					R.layout.audio_list_row_audio622082);
			recyclerView.setAdapter(mAdapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
		startCacheSync();

		restoreListPosition();

		// Autoplay runs only when the service is stopped, or when it is paused on a different list.
		// The flags are cleared either way, so a later refresh never plays again.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean playlistMatches = playlist
						.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistMatches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;
			} else {
				if (autoPlayOnStart) {
					final boolean playlistMatches = playlist
							.hasSameId(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlistMatches)) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}
	}

	private void restoreListPosition() {
		// The activity's own preferences file holds the row index; 0 is used when nothing was
		// saved.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int lastTrackPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastTrackPosition);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, as on an empty list, is stored
			// as 0.
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null) {
						// The player state and current index are stored alongside the row index
						// whenever a list exists.
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		final Intent saveIntent = new Intent(
				"com.mivorio.dev731714.app796868.Audio622082.PlaylistManager.action.SAVE", null,
				this, Audio622082_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
				"Audio622082_playlist.json");
		// The manager saves its static current playlist, so this must be set before the SAVE
		// intent is started.
		Audio622082_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startRefreshProgress() {
		// Without a menu item yet, the request is deferred to onCreateOptionsMenu through
		// startProgressWhenReady.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	// Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
	private void startSetSoundFlow(final int rcode,
			final int positionInPlaylist) {
		permissionRequestCode = rcode;
		pendingTrackIndex = positionInPlaylist;
		// With the storage permission already granted, the sound is set at once and the pending
		// request is cleared. Otherwise the request stays pending for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									// -1 is DialogInterface.BUTTON_POSITIVE; the permission is
									// then requested with the stored code, and any other button
									// clears the request.
									case -1:
										ActivityCompat
												.requestPermissions(
														Audio622082.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														permissionRequestCode);
										break;
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case -2:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								rcode);

				return;
			}
		} else {
			switch (rcode) {
			case 1:
				setRingtone(positionInPlaylist, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(positionInPlaylist,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(positionInPlaylist, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the pending request and asks the user to open the system write settings screen;
	 * onActivityResult with code 50 continues the flow.
	 */
	private void requestWriteSettingsPermission(final int rcode, final int trackIndex) {
		permissionRequestCode = rcode;
		pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's package; returning
                                // early keeps the pending request for onActivityResult.
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the mode on this screen's list, reshuffling it when shuffle is turned on, and on the
	 * service's list, then updates the indicator and saves the mode. A toast appears only for a
	 * non-empty message, so the menu entries, which pass null, show none.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode,
			final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean differentPlaylists = true;
				// The service list is reshuffled only when it is another object than this
				// screen's list, which was shuffled above.
				if (playlist != null && servicePlaylist.isSameInstance(playlist)) {
					differentPlaylists = false;
				}

				if (differentPlaylists) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the list, updates the indicator and saves the mode for
	 * getSavedRepeatMode; a null message shows no toast.
	 */
	private void setRepeatMode(final RepeatMode repeatMode,
			final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the index is valid, the
	 * item is not a live stream, and, for a ringtone only, that telephony exists. Each failed
	 * check shows a toast. When all pass, the item, the list folder and the type go to
	 * SetRingtoneService. Example: a notification sound is allowed on a device without a phone
	 * radio, a ringtone is not.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		String error = "";
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (!audioItem.trackType.isLiveStream()) {
						if (hasTelephony()
								|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
							return;
						}

						error = getString(R.string.unable_to_set_ringtone_on_wifi);

						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						return;
					}

					error = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType));
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				} else {
					error = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			} else {
				error = getString(R.string.error_no_playlist);
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		} else {
			error = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(final String text) {
		// The text is recorded before the view lookup, so statusText stays current even when the
		// view is missing.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The same listener serves OK and Cancel, which callers tell apart by the which argument.
	 */
	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Called from task callbacks, so the UI work is posted to the handler, which was created on
	 * the main thread with the activity. With a non-empty stream name, the title is the item
	 * title, a blank line, then the name. Artist, album and year come from a file's tags, and are
	 * cleared otherwise.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata trackInfo) {
		// The task and pending item are cleared on the calling thread, before the posted UI work
		// runs.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String title = "";
					String stats = "";
					// hasInfo compares by reference, so only the object returned by
					// StreamMetadata.empty() counts as no info.
					final boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
					if (hasInfo && audioItem.trackType.isLiveStream()) {
						final String lineSep = System.getProperty("line.separator");
						title = trackInfo.getSongTitle();
						if (title.length() > 0) {
							title = audioItem.title + lineSep + lineSep + title;
						} else {
							title = audioItem.title;
						}

						// A non-zero status reads as online.
						final int messageId = trackInfo.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline;
                        stats = getString(messageId);
						stats += lineSep;
                        stats += getString(R.string.metadata_current_listeners, trackInfo.currentListeners,trackInfo.uniqueListeners);
                        stats += lineSep;
                        stats += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        stats += lineSep;
                        stats += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        stats += lineSep;
                        stats += getString(R.string.metadata_bitrate,trackInfo.bitrate);
					} else {
						title = audioItem.title;
					}

					trackInfoShoutcast = stats;
					trackInfoTitle = title;
					trackInfoArtist = hasInfo ? trackInfo.artist : "";
					trackInfoAlbum = hasInfo ? trackInfo.album : "";
					trackInfoYear = hasInfo ? trackInfo.year : "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream that produced no metadata is remembered, so hasNewHtml skips
					// fetching it the next time.
					if (!hasInfo && audioItem.trackType.isLiveStream()) {
						lastBadHtml = audioItem.uri;
					}
				}
			});
		}
	}

	private void showToast(final String message) {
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

	private void stopBlink() {
		// The blink is stopped only once the time view has been looked up, and the view is left
		// visible.
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			// Ensure currentTime is in the ON state.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// The seek bar is looked up again on each call, because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title view or status
					// exists yet, or the status is the no_track message.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTime;
					final int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						currentTime = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					final int duration = audioService.getDuration();
					String totalTime;
					// A duration of -1 is shown as "0:00".
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					} else {
						totalTime = "0:00";
					}
					setTotalTimeText(totalTime);

					// While playing, the one-second progress updater is started.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(
							final SeekBar seekBar, final int progress,
							final boolean fromUser) {
						// Only user drags seek, and only while the service plays this list; the
						// time label follows the drag either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive()) {
									audioService
											.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter
										.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(final boolean playing) {
		// showPlay is true only while playing this screen's list; it then hides the play button
		// and shows pause, and otherwise does the reverse.
		final boolean showPlay = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			// ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
			// the selected color; OFF shows the plain icon in the unselected color. The final
			// filter sets the color in every case.
			switch (repeatMode) {
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = selectedColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = selectedColor;
				final int theme = ColorInfo.getAttrColor(this, R.attr.colorPrimary);
				iv.setColorFilter(theme);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = unselectedColor;
				break;
			}

			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(
			final ShuffleMode shuffleMode) {
		final ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int color;
			switch (shuffleMode) {
			// SHUFFLE keeps the current drawable and only recolors it; the other modes reset the
			// icon and use the unselected color.
			case SHUFFLE:
				color = selectedColor;
				break;
			case SEQUENTIAL:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = unselectedColor;
				break;
			default:
				ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = unselectedColor;
				break;
			}

			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
		// Group ids 6, 1, 2, 3 and 4 here match the cases in onContextItemSelected, and each item
		// id is the row position. The ringtone entry also needs telephony, and track info needs a
		// non-null item.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem selectedAudioItem = playlist.getItem(position);
			if (selectedAudioItem != null) {
				contextMenu.setHeaderTitle(selectedAudioItem.title);
				contextMenu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu
						.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622082_activity_title);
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
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Only the ringtone, notification and alarm types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int ringtoneType) {
		int typeResId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(ringtoneType));
		}
		return getString(typeResId);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
}
