/*
 * Lists the tracks of one playlist in a RecyclerView and drives their playback through a bound
 * AudioService, while a bound AudioCacheService keeps each row's download state. Playlists are
 * loaded, expanded from resource arrays or saved by Audio622401_PlaylistManager, which hands
 * results back through a static playlist slot and local broadcasts. Receivers registered in
 * onStart and removed in onStop react to player, cache, playlist and ringtone broadcasts, and most
 * actions do nothing while m_audioService or m_currentPlaylist is still null. Shuffle and repeat
 * modes are persisted in shared preferences and pushed into both this activity's playlist and the
 * service's. Context menu actions set sounds after write-settings and storage permission steps,
 * start cache downloads, or open a track info dialog filled by background tasks.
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
 * Activity that lists and plays the tracks of the Audio622401 playlist.
 */

public class Audio622401 extends MivorioActivity 
					   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent and keeps
	 * the answer out of per-instance state.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; the progress
	 * dialog is shown first and replaced by the info dialog when the lookup ends.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * resuming a pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/** Toolbar color reported by the theme swatch. */
	private int m_toolbarColor;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
	 * "StatusText" and compared with the no_track string to decide whether a new title may
	 * overwrite it.
	 */
	private String m_statusText;

	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so nearly every
	 * caller checks it for null before use.
	 */
	private AudioService m_audioService;
	private AudioServiceReceiver m_audioServiceReceiver;
	/**
	 * Set from bindService's return in onStart and again on connection; onStop unbinds only while
	 * it is true.
	 */
	private boolean m_cacheBound;
	private AudioCacheService m_cacheService;
	private SetRingtoneReceiver m_ringtoneReceiver;
	private PlaylistManagerReceiver m_playlistReceiver;
	private AudioCacheServiceReceiver m_cacheReceiver;
	private LocalBroadcastManager m_serviceBroadcastManager;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task and onStop cancels
	 * the current one.
	 */
	private CacheSyncTask m_cacheSyncTask;

	/**
	 * Inflated once per dialog creation in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View m_trackInfoView;
	/**
	 * Vertical scroll of the description, saved across restarts and reset to 0 each time new track
	 * info is shown.
	 */
	int m_trackInfoScrollY;
	String m_trackInfoTitle;
	String m_trackInfoAlbum;
	String m_trackInfoArtist;
	String m_trackInfoYear;
	String m_trackInfoShoutcast;
	String m_trackInfoDescription;
	/**
	 * Item whose info is being looked up; a non-null value restored in onCreate marks the lookup
	 * as restarting, and showTrackInfo, the progress dialog's cancel and onDestroy clear it.
	 */
	AudioItem m_trackInfoItem;
	TrackInfoTask m_trackInfoTask;
	/**
	 * Uri of the last live stream whose lookup returned no metadata; isNewHtml compares against it
	 * so that stream is not queried again and shows empty info straight away.
	 */
	volatile String m_lastBad7Html;
	/** Track whether we will be re-expanding the playlist when restarting. */
	private boolean m_playlistExpandable;
	/** True if the playlist should start playing when it becomes available. */
	private boolean m_autoStartPending;
	/** Set while the activity is retained for a configuration change. */
	private boolean m_configChanging;
	/** Reference to playlist view for this activity's playlist. */
	protected RecyclerView m_listView;
	/** Manager for playlist list. */
	protected LinearLayoutManager m_layoutManager;
	/** Refresh menu item. */
	private MenuItem m_customMenu;
	/** Start running the menu item's animation as soon as its action view is ready. */
	private boolean m_startProgressWhenActionReady;
	/** The refresh menu item is needed. */
	private boolean m_refreshActionReady;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
	 * fills the fields only while it is set.
	 */
	boolean m_showingTrackInfo;

	private Playlist m_currentPlaylist;
	private PlaylistLoadTask m_playlistTask;
	private SeekBar m_seekBar;
	private TextView m_currentTimeView;
	private TextView m_totalTimeView;
	private TextView m_trackTitleView;
	private ImageButton m_playButton;
	private ImageButton m_pauseButton;
	/**
	 * Only read here, as the index given to StationNames.getName when no share text can be built
	 * from the service or the playlist.
	 */
	int m_nowPlayingIndex = -1;
	/**
	 * Code 1, 2 or 3 for ringtone, notification or alarm, or -1 when nothing waits; it doubles as
	 * the requestPermissions code so onRequestPermissionsResult can tell which sound type to set.
	 */
	private int m_pendingPermissionRequest = -1;
	// Playlist index of the item waiting for the pending permission request.
	private int m_pendingPermissionType = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode m_playerType = PlaybackMode.STREAM;
	
	/**
	 * One toast reused by showToast, so a new shuffle or repeat message replaces the text of the
	 * toast already showing instead of stacking another.
	 */
	private Toast m_customToast = null;
	
	/**
	 * Both start at the same value and are replaced by applyThemeColors; m_iconColor marks active
	 * controls and m_dimIconColor the inactive shuffle and repeat indicators.
	 */
	private int m_iconColor = 0xDFFFFFFF;
	private int m_dimIconColor = 0xDFFFFFFF;

	/**
	 * Together with serviceBinding this stops onStart and playTrack from binding twice; onStop
	 * unbinds when either flag is set.
	 */
	private boolean m_serviceBound = false;
	/** Indicate we are currently binding a service. */
	private boolean serviceBinding = false;
	
	// Track whether ringtone-setting features are available.
	private boolean m_ringtoneEnabled = true;
	// Track whether notification-sound-setting features are available.
	private boolean m_notificationEnabled = true;
	// Track whether alarm-sound-setting features are available.
	private boolean m_alarmEnabled = true;
	// Track whether sharing options are enabled for list items.
	private boolean m_shareEnabled = true;
	// Track whether to show share button in toolbar.
	private boolean m_shareMenuEnabled = true;

	/**
	 * Flipped by each blink tick; the tick shows the time when it is true and hides it when false.
	 */
	private boolean m_blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, and used to run dialog changes from task
	 * callbacks on that thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int m_lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra; whichever of onServiceConnected or
	 * refreshPlaylistView first sees both a playlist and the service consumes it and resets it to
	 * -1.
	 */
	private int m_autoPlayTrack = -1;

	/**
	 * Reconciles this activity's playlist with the service's once bound, then runs any pending
	 * auto-play.
	 */
	private ServiceConnection m_connection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service arrives through the binder's serviceReference, and the result may be
			// null, which the checks below allow for.
			ServiceBinder sb = (ServiceBinder)binder;
			m_audioService = (AudioService)sb.serviceReference.get();
			m_serviceBound = true;
			updatePlayerControls();
			// A paused service holding this playlist starts the time-blink right away, since no
			// STATE_CHANGED broadcast arrives for a state reached before binding.
			if (m_audioService != null && isPlaylistPlaying() && m_audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (m_currentPlaylist != null && m_audioService != null) {
				Playlist servicePlaylist = m_audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Same id means the service already plays this list, so the activity adopts
					// the service's instance and keeps its current track and order instead of
					// replacing them.
					if (m_currentPlaylist.hasSameId(servicePlaylist)) {
						m_currentPlaylist = servicePlaylist;
						m_audioService.playerType = 0;
						m_audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)m_listView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				} else {
					// A service with no playlist or an empty one is given this activity's list.
					m_audioService.setPlaylist(m_currentPlaylist);
					m_audioService.playerType = 0;
					m_audioService.setAutoResume(false);
				}
				// Auto-play may only take over a stopped service or one paused on another
				// playlist; for example, a service paused on this same playlist keeps its position
				// and no track is started.
				boolean canAutoPlay = m_audioService.isStopped()
						|| (m_audioService.isPaused() && !m_currentPlaylist.hasSameId(m_audioService.getPlaylist()));
				// An explicit track from the intent wins over the generic start at track 0, and
				// both pending flags are cleared even when playback was not allowed.
				if (m_autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(m_autoPlayTrack);
					m_autoPlayTrack = -1;
					m_autoStartPending = false;
				} else if (m_autoStartPending) {
					if (canAutoPlay)
						playTrack(0);
					m_autoStartPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; m_audioService keeps its last reference until onDestroy.
			m_serviceBound = false;			
		}
	};

	/**
	 * Once the cache service is bound, loads this playlist's cache records and starts reconciling
	 * them with the files on disk.
	 */
	private ServiceConnection m_cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder sb = (ServiceBinder)binder;
			m_cacheService = (AudioCacheService)sb.serviceReference.get();
			m_cacheBound = true;
			// The shared cache file is selected before this playlist's own records are merged into
			// it.
			m_cacheService.selectFile("audio_cache.dat");
			m_cacheService.loadAndMerge("Audio622401_cache.dat");
			// The rows show the tracks' cache state.
			if (m_listView != null && m_listView.getAdapter() != null)
				((PlaylistAdapter)m_listView.getAdapter()).setCacheService(m_cacheService);
			// Runs the first sync now that containsItem and getCacheItem can be answered.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// m_cacheBound is left set, so onStop still calls unbindService for this connection.
			m_cacheService = null;
			m_playlistTask = null;
		}
	};

	/**
	 * Timer used to blink the current time while paused.
	 */
	private BlinkTimer m_blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			// Each tick toggles the current time's visibility, giving a one-step-per-tick blink
			// while paused.
			if (m_currentTimeView != null) {
				m_currentTimeView.setVisibility(m_blinkVisible ? View.VISIBLE : View.INVISIBLE);
				m_blinkVisible = !m_blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second for the playback position and stops rescheduling itself when
	 * the service is not playing.
	 */
	private Runnable m_seekUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (m_audioService != null) {
				if (m_seekBar != null) {
					int pos = m_audioService.getCurrentPosition();
					// A position of -1 means none is known yet, so the label falls back to "0:00".
					if (pos != -1) {
						m_seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						m_seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					// Re-posting only while playing ends the loop on pause or stop;
					// updatePlayerControls starts it again.
					if (m_audioService.isPlaying())
						m_seekBar.postDelayed(m_seekUpdater, 1000L);
				}
			}
		}
	};
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622401_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Builds the toolbar menu: share is forced into the toolbar or removed, and refresh exists
	 * only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (m_shareMenuEnabled) {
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
		// If expandPlaylist asked for the refresh animation before the menu existed, it is started
		// here now that the item can be found.
		if (m_refreshActionReady) {
			m_customMenu = menu.findItem(R.id.refresh);
			if (m_startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			m_customMenu = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Shuffle items and repeat items chosen without a playlist fall through to the superclass as
	 * unprocessed, even after the mode was changed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so the reloaded list can scroll
				// back to it in refreshPlaylistView.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.repeat_mode_off:
				if (m_currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (m_currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (m_currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;
			case R.id.share:
				// The share text is taken from the service's now-playing text plus the remote uri,
				// else from the playlist's current item, and else from the station name for
				// m_nowPlayingIndex.
				String message = "";
				if (m_audioService != null && m_audioService.isPrepared()) {
					String title = m_audioService.getNowPlayingText();
					// The no_track placeholder is not treated as a title, so a placeholder is
					// never shared as what is playing.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = m_audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (m_currentPlaylist != null && m_currentPlaylist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(m_currentPlaylist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(this, m_nowPlayingIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				break;
			case R.id.stop:
				if (m_audioService != null) {
					// Stopping goes through startService with the service's own stop action rather
					// than a direct call.
					startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
				}
				break;
			default:
                processed = false;
		}
		
		return processed ? true : super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the share text for an item. The title is followed by album, artist and year in
	 * parentheses, listing only those that are non-empty. For example "Song", album "A" and year
	 * "1999" give "Song (A, 1999)", and "Song" with only artist "B" gives "Song (B)". Items flagged
	 * as connecting streams also get their file appended after a space. An item with no title falls
	 * back to its file. A non-empty text is wrapped in the listening_to string, and an empty one is
	 * returned as "".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if (item.isRemote()) {
					int len = title.length();
					if (len > 0) {
						title += " ";
					}
					title += item.uri;
				}
				
				nowPlaying = title;
			} else {
				String station = item.uri;
				if (station != null && station.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}
	
	/**
	 * Request WRITE_EXTERNAL_STORAGE, or start setting the user-selected "save
	 * ringtone" option if the permission is already granted.
	 * 
	 * @param requestCode is the permission type constant
	 * @param currentIndex is used to lookup the selected playlist item
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int currentIndex)
	{
		// Both values are stored first so the dialog callback and onRequestPermissionsResult can
		// find the request and the playlist index later.
		m_pendingPermissionRequest = requestCode;
		m_pendingPermissionType = currentIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case 1:
				startRingtoneService(currentIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startRingtoneService(currentIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startRingtoneService(currentIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
			}
			// Cleared once the sound was set directly, since no permission answer will come.
			m_pendingPermissionRequest = -1;
			m_pendingPermissionType = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale should be shown, the user confirms first; the positive button
				// then asks for the permission with the stored request code.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio622401.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									m_pendingPermissionRequest);
							break;
						default:
							m_pendingPermissionRequest = -1;
							m_pendingPermissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						m_pendingPermissionRequest = -1;
						m_pendingPermissionType = -1;
					}
				});
			} else {
				// Without a rationale the system prompt is shown at once, and the answer arrives
				// in onRequestPermissionsResult under requestCode 1, 2 or 3.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument;
		// dismissing the dialog goes to cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent starts,
	 * so the service reads it when it handles the intent.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.action.SAVE", null,
				this, Audio622401_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622401_playlist.json");
		Audio622401_PlaylistManager.setCurrentPlaylist(m_currentPlaylist);
		startService(serviceIntent);
	}

	/**
	 * The manager loads the same JSON file that savePlaylist and expandPlaylist write; maxAge is
	 * in milliseconds and answers arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.action.LOAD", null,
				this, Audio622401_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622401_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio622401_PlaylistManager.class);
		// The builder produces a template playlist carrying the current modes and this activity's
		// class; the manager fills it from the resource arrays, saves it and answers with
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.templateName = "Audio622401/playlist_135";
		playlistBuilder.source = Playlist.Source.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Audio622401_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio622401_track_files);
		serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio622401_track_titles);
		serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio622401_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio622401_track_types);
		serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622401_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
		// it.
		startRefreshAnimation();
	}
	
	/**
	 * Puts m_currentPlaylist into the list, creating the adapter on first use and swapping the
	 * playlist afterwards, then restores scroll and runs any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (m_listView == null)
			return;

		if (m_listView.getAdapter() == null) {
			m_listView.setAdapter(new PlaylistAdapter(this, this, this, m_currentPlaylist, R.layout.audio_list_row_audio622401));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)m_listView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(m_currentPlaylist);
		}
		((PlaylistAdapter)m_listView.getAdapter()).setCacheService(m_cacheService);
		// The cache state is resynced for the new list, since its items may differ from the ones
		// last checked.
		startCacheSync();
		restoreListScroll();
		// Start play if the service is stopped, or paused on a different playlist.
		if (m_currentPlaylist != null && m_audioService != null) {
			// Same auto-play rule as in onServiceConnected: a stopped service, or one paused on
			// another playlist, may be taken over.
			if (m_autoPlayTrack >= 0) {
				boolean currentPlaylist = m_currentPlaylist.hasSameId(m_audioService.getPlaylist());
				if (m_audioService.isStopped() || (m_audioService.isPaused() && !currentPlaylist)) {
					playTrack(m_autoPlayTrack);
				}
				m_autoPlayTrack = -1;
			} else if (m_autoStartPending) {
				boolean currentPlaylist = m_currentPlaylist.hasSameId(m_audioService.getPlaylist());
				if (m_audioService.isStopped() || (m_audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
			}
			// The start request is dropped once both playlist and service were present, whether or
			// not playback began.
			m_autoStartPending = false;
		}
	}
	
	/**
	 * Returns preferences used to remember player state, such as repeat and
	 * shuffle modes.
	 * @return shared preferences
	 */
	private SharedPreferences getPlayerPrefs()
	{
		String name = "com.mivorio.dev731714.app796868.AudioActivity";
		return getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The fallbacks to the playlist, the service or SEQUENTIAL apply only when getPlayerPrefs
	 * returns null, because the stored value itself defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (m_currentPlaylist != null) {
				shuffleMode = m_currentPlaylist.shuffleMode;
			} else if (m_audioService != null) {
				shuffleMode = m_audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Sets the mode on this activity's playlist and on the service's, shuffles each when turning
	 * shuffle on, shows the icon, persists the mode and optionally toasts.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (m_currentPlaylist != null) {
			m_currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				m_currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (m_audioService != null) {
			servicePlaylist = m_audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When both references are one object it was already shuffled above, so it is not
				// shuffled a second time.
				boolean sameList = m_currentPlaylist != null
						? servicePlaylist.isSameInstance(m_currentPlaylist)
						: false;
				if (!sameList) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {	
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so a following getShuffleMode reads the new value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode savedMode = null;
		
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String shuffleIdentifier = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
			// constant.
			savedMode = Playlist.ShuffleMode.valueOf(shuffleIdentifier);
		}
		
		return savedMode;
	}
	
	/**
	 * Shuffle on keeps the current drawable and tints it with the active color; sequential resets
	 * the plain shuffle icon with the dim color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) 
	{
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(m_iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(m_dimIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * As with shuffle, the saved value defaults to OFF, so the playlist, service and OFF fallbacks
	 * apply only without preferences.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (m_currentPlaylist != null) {
				repeatMode = m_currentPlaylist.repeatMode;
			} else if (m_audioService != null) {
				repeatMode = m_audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * The service is updated before the local playlist, and the mode is stored under "REPEAT_MODE"
	 * for the next start.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (m_audioService != null) {
			m_audioService.setRepeatMode(repeatMode);
		}
		
		if (m_currentPlaylist != null) {
			m_currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPrefs();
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
	
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode savedMode = null;
		
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			String repeatIdentifier = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			savedMode = Playlist.RepeatMode.valueOf(repeatIdentifier);
		}
		
		return savedMode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) 
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK uses the repeat-one icon; ALL_TRACKS keeps the plain repeat icon but
			// active color, which is what tells it apart from OFF.
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(m_dimIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(m_iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(m_iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(m_dimIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * True when the service holds a playlist with this playlist's id, whether or not audio is
	 * actually playing.
	 */
	private boolean isPlaylistPlaying()
	{
		return m_audioService != null && m_currentPlaylist != null
				&& m_currentPlaylist.hasSameId(m_audioService.getPlaylist());
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when the playlists match.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if (m_audioService != null && playlist != null) {
			Playlist servicePlaylist = m_audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// Callers pass m_currentPlaylist, so this compares the service's list with the
				// incoming one; a different id stops here without giving the service anything.
				if (!servicePlaylist.isEqualTo(m_currentPlaylist)) {
					if (!servicePlaylist.hasSameId(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index no longer points at the item it plays, the item is
					// searched in the new list by identity and then by uri; for example, an item
					// at index 5 that moved to 2 gives index 2.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), m_audioService.getCurrentItem())) {
						AudioItem current = m_audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1) {
								index = playlist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves the playlist's own current index
					// as it was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The playlist takes the service's playback state so saveListState stores the live
				// state.
				playlist.playerState = m_audioService.getPlaybackState();
			}
			m_audioService.setPlaylist(playlist);
			m_audioService.playerType = 0;
		}
	}
	
	@Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegated to the shared checker with the "material" key.
		return parentChecker.check(this, "material");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        m_serviceBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622401_activity_title);
		// The controls layout is inflated into the stub; with nothing inflated the stub is hidden
		// so it takes no space.
		ViewStub footer = (ViewStub) findViewById(R.id.music_controls);
		if (footer != null) {
			footer.setLayoutResource(R.layout.music_controls);
			footer.setInflatedId(View.NO_ID);

			View footerView = footer.inflate();
			if (footerView == null)
				footer.setVisibility(View.GONE);
		}
		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility often; the other controls only need their click listener.
		if (m_playButton == null) {
			m_playButton = (ImageButton) findViewById(R.id.play);
		}
		if (m_playButton != null) {
			m_playButton.setOnClickListener(this);
		}
		if (m_pauseButton == null) {
			m_pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (m_pauseButton != null) {
			m_pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		m_listView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize lets the list skip re-measuring itself when the adapter's items change.
		m_listView.setHasFixedSize(true);
		m_layoutManager = new LinearLayoutManager(this);
		m_listView.setLayoutManager(m_layoutManager);

		boolean restartingTrackInfo = false;
		// Restores track-info dialog state, status text and refresh-menu flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			m_showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// An info dialog that was open, or a lookup still running, counts as restarting track
			// info.
			restartingTrackInfo = m_showingTrackInfo;
			m_lastBad7Html = savedInstanceState.getString("LastBad7Html");
			m_trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (m_trackInfoItem != null) {
				restartingTrackInfo = true;
			}
			m_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			m_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			m_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			m_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			m_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			m_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			m_trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			m_statusText = savedInstanceState.getString("StatusText");
			if (m_statusText != null) {
				setTrackTitle(m_statusText);
			}
			m_startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			m_refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
			m_playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean isNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing means no specific track is queued.
			m_autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			isNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Start play on first start with no saved state, except when started
		// from the notification.
		m_autoStartPending = savedInstanceState == null && !isNotification;

		// A save still in progress makes loading pointless now, so only the expandability and any
		// running expand animation are restored.
		if (!Audio622401_PlaylistManager.isSaving(this)) {
			m_playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio622401_track_types,
					R.array.Audio622401_track_files);
			if (m_playlistExpandable) {
				m_refreshActionReady = true;
				// With no track info being restored, the saved playlist is loaded if younger than
				// the 24 hour limit; otherwise 0 is passed as the age limit.
				boolean expired = !m_showingTrackInfo && !restartingTrackInfo;
				// Reload the saved playlist if it is older than 24 hours.
				loadPlaylist(expired ? 86400000L : 0L);
			} else {
				// A playlist that cannot be expanded is built straight from the resource arrays
				// without going through the manager.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.templateName = "Audio622401/playlist_135";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio622401_track_files,
						R.array.Audio622401_track_titles,
						R.array.Audio622401_track_descriptions,
						R.array.Audio622401_track_types);
				playlistBuilder.source = Playlist.Source.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.activityClassName = getClass().getName();
				m_currentPlaylist = playlistBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				m_refreshActionReady = m_playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio622401_track_types,
						R.array.Audio622401_track_files);
			}
			if (Audio622401_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adContainer);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			m_lastRotation = display.getRotation();
		// -1 makes the controls take the toolbar theme's color until the swatch callback provides
		// one.
		applyThemeColors(-1);
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
			int textColor)
	{
		// A toolbar color of -1 means none was reported, so the controls' background is left
		// unchanged.
		if (toolbarColor != -1) {
			m_toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(m_toolbarColor);
			}
		}
		
		applyThemeColors(textColor);
	}

	/**
	 * Applies the icon and text color to the player controls. A color of -1
	 * takes the text color of the toolbar theme.
	 */
	private void applyThemeColors(int color)
	{
		// With -1 the color comes from the toolbar theme; if the theme attribute is missing,
		// m_iconColor keeps its previous value.
		if (color == -1) {
			int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, theme));
				m_iconColor = color;
			}
		} else {
			m_iconColor = color;
		}
		// The dim color equals the active color unless the toolbar theme supplies an inactive
		// variant.
		m_dimIconColor = m_iconColor;
		int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			m_dimIconColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, theme), m_iconColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(m_iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(m_iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(m_iconColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(m_iconColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(m_iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(m_iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(m_dimIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(m_dimIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(m_iconColor);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
    	m_playerType = PodcastPreferences.getPlaybackMode(this);
		// serviceBinding marks a bind already requested, so a second onStart before the connection
		// arrives does not bind again.
		if (!m_serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later and
			// does the playlist reconciliation.
			bindService(intent, m_connection, Context.BIND_AUTO_CREATE);
		}
		if (!m_cacheBound) {
			m_cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
					m_cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls it, so start and stop stay paired.
		if (m_audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			m_audioServiceReceiver = new AudioServiceReceiver();
			if (m_audioServiceReceiver != null)
				m_serviceBroadcastManager.registerReceiver(m_audioServiceReceiver, audioFilter);
		}
		if (m_ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			m_ringtoneReceiver = new SetRingtoneReceiver();
			if (m_ringtoneReceiver != null)
                m_serviceBroadcastManager.registerReceiver(m_ringtoneReceiver, ringtoneFilter);
		}
		if (m_playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			m_playlistReceiver = new PlaylistManagerReceiver();
			if (m_playlistReceiver != null)
                m_serviceBroadcastManager.registerReceiver(m_playlistReceiver, playlistFilter);
		}
		if (m_cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			m_cacheReceiver = new AudioCacheServiceReceiver();
			m_serviceBroadcastManager.registerReceiver(m_cacheReceiver, cacheFilter);
		}
		
		// Controls are refreshed here as well as on connection, since the service may already be
		// bound from an earlier start.
		updatePlayerControls();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// The playlist is saved on leaving the screen unless a load is still running, since both
		// use the same file name.
		if (m_playlistExpandable
		&& !Audio622401_PlaylistManager.isLoading(this)) {
			savePlaylist();
		}
		if (m_cacheSyncTask != null) {
			m_cacheSyncTask.cancel(true);
			m_cacheSyncTask = null;
		}
		// A requested bind that has not connected yet still has to be unbound to release the
		// connection.
		if (m_serviceBound || serviceBinding) {
			unbindService(m_connection);
			m_serviceBound = false;
			serviceBinding = false;
		}
		if (m_cacheBound) {
			unbindService(m_cacheConnection);
			m_cacheBound = false;
		}
		if (m_audioServiceReceiver != null) {
            m_serviceBroadcastManager.unregisterReceiver(m_audioServiceReceiver);
			m_audioServiceReceiver = null;
		}
		if (m_ringtoneReceiver != null) {
            m_serviceBroadcastManager.unregisterReceiver(m_ringtoneReceiver);
			m_ringtoneReceiver = null;
		}
		if (m_playlistReceiver != null) {
            m_serviceBroadcastManager.unregisterReceiver(m_playlistReceiver);
			m_playlistReceiver = null;
		}
		if (m_cacheReceiver != null) {
			m_serviceBroadcastManager.unregisterReceiver(m_cacheReceiver);
			m_cacheReceiver = null;
		}
		
		// Cached views are dropped so the next updates look them up again.
		m_trackTitleView = null;
		m_seekBar = null;
		stopRefreshAnimation();
	}
	
	/**
	 * Updates seek bar, time labels, title and buttons from the service when it holds this
	 * playlist, and resets them to an idle look otherwise.
	 */
	private void updatePlayerControls()
	{
		m_seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (m_seekBar != null) {
			if (m_audioService != null && isPlaylistPlaying()) {
				m_seekBar.setEnabled(true);
				if (m_audioService.isPrepared()) {
					m_seekBar.setMax(m_audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// text is stored, or the text is the no_track placeholder.
					if (m_trackTitleView == null || m_statusText == null || m_statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(m_audioService.getNowPlayingText());
					}
					int pos = m_audioService.getCurrentPosition();
					String posText;
					if (pos != -1) {
						m_seekBar.setProgress(pos);
						posText = TimeFormatter.format(pos);
					} else {
						m_seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTime(posText);
					int total = m_audioService.getDuration();
					// A duration of -1 shows "0:00" as the total time.
					setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
					if (m_audioService.isPlaying())
						m_seekBar.postDelayed(m_seekUpdater, 1000L);
				} else
					m_seekBar.setProgress(0);
				// The time label follows the user's drag even when seeking is not sent, because
				// only a service holding this playlist is asked to seek.
				m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && m_audioService != null) {
							if (isPlaylistPlaying()) {
								m_audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(m_audioService.isPlaying());
			} else {
				m_seekBar.setEnabled(false);
				m_seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Rows are redrawn so none still shows a playing state.
				RecyclerView.Adapter adapter = m_listView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetSeekBar()
	{
		// Looked up again because onStop drops the cached seek bar.
		if (m_seekBar == null) {
			m_seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (m_seekBar != null) {
			m_seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is stored on every pause so restoreListScroll can return to it.
		saveListState();
		m_configChanging = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept for a configuration change; onPause resets it.
		m_configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (m_trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", m_trackInfoItem);
		}
		outState.putString("LastBad7Html", m_lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", m_showingTrackInfo);
		// The description scroll offset can only be read while the info dialog's view exists,
		// otherwise the last stored value is kept.
		if (m_showingTrackInfo && m_trackInfoView != null) {
			View scrollView = m_trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				m_trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", m_trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", m_trackInfoTitle);
		outState.putString("TrackInfoAlbum", m_trackInfoAlbum);
		outState.putString("TrackInfoArtist", m_trackInfoArtist);
		outState.putString("TrackInfoYear", m_trackInfoYear);
		outState.putString("TrackInfoShoutcast", m_trackInfoShoutcast);
		outState.putString("TrackInfoDescription", m_trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", m_startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", m_refreshActionReady);
		outState.putBoolean("PlaylistIsExpandable", m_playlistExpandable);
		outState.putString("StatusText", m_statusText);
	}
	
	/**
	 * Stores the first fully visible row, the playlist's player state and its current track in
	 * this activity's own preferences.
	 */
	private void saveListState() {
		if (m_layoutManager != null) {
			int lastIndex = m_layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no row fully visible, NO_POSITION is stored as 0 so the restore scrolls to the
			// top.
			if (lastIndex == RecyclerView.NO_POSITION) {
				lastIndex = 0;
			}
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastIndex);
					if (m_currentPlaylist != null) {
						editor.putString("playerState", m_currentPlaylist.playerState.name());
						editor.putInt("currentTrack", m_currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int index = state.getInt("listIndex", 0);
			if (m_layoutManager != null) {
				m_layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * If the refresh item is not created yet, the request is kept and onCreateOptionsMenu starts
	 * the animation later.
	 */
	private void startRefreshAnimation() {
		if (m_customMenu != null) {
			MenuItemCompat.expandActionView(m_customMenu);
			m_startProgressWhenActionReady = false;
		} else {
			m_startProgressWhenActionReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (m_customMenu != null) {
			MenuItemCompat.collapseActionView(m_customMenu);
		}
		m_startProgressWhenActionReady = false;
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy()
	{
        // The info lookup is cancelled so its callback does not try to show a dialog on a
        // destroyed activity.
        if (m_trackInfoTask != null) {
            m_trackInfoTask.cancel(true);
            m_trackInfoTask = null;
        }
        m_trackInfoItem = null;

		m_audioService = null;
		// The blink timer is stopped so it stops toggling the time view after destruction.
		m_blinkTimer.stop();
		super.onDestroy();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (m_playlistExpandable) {
			AdManager.reset();
			// An expanded playlist is expanded again on return, and a saved one is reloaded when
			// it is within the 24 hour limit.
			PlaylistStatus status = Audio622401_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is older than 24 hours.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Checks the submenu entries matching the current shuffle and repeat modes, each time the
		// menu is about to show.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(shuffleId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					repeatId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subMenuItem = subMenu.findItem(repeatId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative positions come from rows without a valid adapter position and are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		// Each item's id is the playlist index and its group the action, which
		// onContextItemSelected decodes; the ringtone entry needs a phone radio.
		if (m_currentPlaylist != null && m_currentPlaylist.isValidIndex(index)) {
			AudioItem item = m_currentPlaylist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (m_ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (m_notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);				
			}
			if (m_alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);				
			}
			if (m_shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist index chosen in onCreateContextMenu; -1 is not one of
		// ours and goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		Intent intent;
		switch (group) {
		case 1:
			if (m_ringtoneEnabled) {
				// When settings cannot be written, the write-settings screen is requested first;
				// onActivityResult then continues into the storage permission step.
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (m_notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(2, index);
				} else {
					requestWriteSettingsPermission(2, index);					
				}
			}
			break;
		case 3:
			if (m_alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(3, index);
				} else {
					requestWriteSettingsPermission(3, index);					
				}
			}
			break;
		case 4:
			if (m_shareEnabled) {
				intent = null;
				if (m_currentPlaylist != null) {
					AudioItem selectedItem = m_currentPlaylist.getItem(index);
					if (selectedItem != null) {
						// An item with no text to share falls back to the station name, as in the
						// toolbar share.
						String nowPlaying = buildNowPlayingText(selectedItem);						
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, StationNames.getName(this, m_nowPlayingIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
		case 6:
			if (m_currentPlaylist != null) {
				AudioItem selectedItem = m_currentPlaylist.getItem(index);
				if (selectedItem != null) {
					// The item is stored before showing the progress dialog because
					// onPrepareDialog reads m_trackInfoItem to start the lookup.
					m_trackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 11:
			// Download the track to the cache, then play it.
			if (m_currentPlaylist != null) {
				AudioItem selectedItem = m_currentPlaylist.getItem(index);
				// Downloads are offered only for remote files that are not live streams.
				if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
					// Separate request codes keep each PendingIntent distinct, since
					// PendingIntents with equal intents and equal codes would be merged and keep
					// the older extras.
					int requestCode = RequestCodes.next();
					Playlist activePlaylist = m_currentPlaylist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					if (activePlaylist != null)
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", activePlaylist.id);
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622401_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
					// The play intent also carries a pending load of the saved playlist, so the
					// track can be played once its download finishes.
					Intent managerIntent = Audio622401_PlaylistManager.createLoadIntent(this, "Audio622401_playlist.json");
					playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0));
					PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlayIntent != null) {
						// A bound cache service downloads directly; otherwise the DOWNLOAD action
						// starts the service with the same play intent.
						if (m_cacheService != null) {
							m_cacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
							serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download the track to the cache without playing it.
			if (m_currentPlaylist != null) {
				AudioItem selectedItem = m_currentPlaylist.getItem(index);
				if (selectedItem != null && selectedItem.isRemote() && !selectedItem.trackType.isLiveStream()) {
					// Without a bound cache service the download goes through a DOWNLOAD intent
					// with autoplay off.
					if (m_cacheService == null) {
						Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
						serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
						startService(serviceIntent);
					} else {
						m_cacheService.queueDownload(selectedItem.uri);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without one nothing is done.
			if (m_currentPlaylist != null && m_cacheService != null) {
				AudioItem selectedItem = m_currentPlaylist.getItem(index);
				if (selectedItem != null) {
					m_cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause only applies when the chosen row is the current track of the playlist the
			// service is playing.
			if (m_audioService != null && m_currentPlaylist != null
					&& m_currentPlaylist.hasSameId(m_audioService.getPlaylist()) && m_currentPlaylist.isCurrent(index)) {
				m_audioService.playerType = 0;
				m_audioService.setAutoResume(false);
				intent = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
				startService(intent);
			}
			break;
		case 17:
			if (m_audioService != null && m_currentPlaylist != null
					&& m_currentPlaylist.hasSameId(m_audioService.getPlaylist()) && m_currentPlaylist.isCurrent(index)) {
				m_audioService.playerType = 0;
				m_audioService.setAutoResume(false);
				intent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
				startService(intent);
			}
			break;
		case 18:
			// Rewind the track to its start.
			if (m_audioService != null && m_currentPlaylist != null) {
				boolean refreshPlaylist = false;
				if (m_currentPlaylist.hasSameId(m_audioService.getPlaylist()) && m_currentPlaylist.isCurrent(index)) {
					m_audioService.playerType = 0;
					m_audioService.setAutoResume(false);
					m_audioService.seekTo(0);
					// The player and the cached playback position are both reset to 0. For a
					// track that is not playing, only the cached position is reset, and only when
					// the cache service is bound.
					if (m_cacheService != null) {
						m_cacheService.setPlaybackPosition(m_currentPlaylist.getUri(index), 0);
					}
					refreshPlaylist = true;
				} else if (m_cacheService != null) {
					m_cacheService.setPlaybackPosition(m_currentPlaylist.getUri(index), 0);
					refreshPlaylist = true;
				}
				if (refreshPlaylist) {
					RecyclerView.Adapter adapter = m_listView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			// Delete the cached copy of the track.
			if (m_currentPlaylist != null) {
				AudioItem selectedItem = m_currentPlaylist.getItem(index);
				if (selectedItem != null) {
					if (m_cacheService == null) {
						Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
						startService(serviceIntent);
					} else {
						m_cacheService.deleteCachedFile(selectedItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Event name for this type of activity.
	 */
	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (m_audioService != null) {
					// Play hands the playlist to the service and starts its current track, or
					// track 0 when there is no playlist.
					m_audioService.setPlaylist(m_currentPlaylist);
					m_audioService.playerType = 0;
					Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
					int index = m_currentPlaylist != null ? m_currentPlaylist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (m_audioService != null) {
					Intent intent = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (m_audioService != null) {
					Intent intent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist it moves tracks; otherwise only the local
				// cursor moves and the rows redraw.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(m_audioService.getPreviousAction(), null, this, m_audioService.getClass());
					startService(intent);
				} else if (m_currentPlaylist != null) {
					m_currentPlaylist.previous();
					RecyclerView.Adapter adapter = m_listView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(m_audioService.getNextAction(), null, this, m_audioService.getClass());
					startService(intent);
				} else if (m_currentPlaylist != null) {
					m_currentPlaylist.next(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = m_listView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The shuffle indicator toggles between sequential and shuffle, with a toast
				// naming the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));					
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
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
	 * Selects the track and asks the service to play it; nothing is sent when the adapter has no
	 * item at the index or the service is not connected.
	 */
	private void playTrack(int index)
	{
		if (m_currentPlaylist != null) {
			m_currentPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)m_listView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && m_audioService != null) {
			m_audioService.setPlaylist(m_currentPlaylist);
			m_audioService.playerType = 0;
			m_audioService.setAutoResume(false);
			Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updatePlayerControls take the new track's title
			// from the service.
			m_trackTitleView = null;
			// If not bound, the play intent is also used to bind and the method returns;
			// onServiceConnected then updates the controls.
			if (!m_serviceBound) {
				serviceBinding = true;
				bindService(intent, m_connection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and a phone
	 * radio for ringtones; each failed check shows a toast instead of starting SetRingtoneService.
	 */
	private void startRingtoneService(int index, int type)
	{
		boolean mounted = isExternalStorageMounted();
		String message;
		if (mounted) {
			AudioItem item = null;
			if (m_currentPlaylist != null) {
				if (m_currentPlaylist.isValidIndex(index)) {
					item = m_currentPlaylist.getItem(index);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						message = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", m_currentPlaylist.folder);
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
			message = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)); 
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns the label for the specified ringtone type.
	 * @param type is a ringtone type constant from {@code RingtoneManager}
	 * @return UI text representing the specified ringtone type
	 */
	private String getRingtoneLabel(int type)
	{
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			default:
				// Only the three RingtoneManager types used in this class have labels.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(labelId);
	}
	
	private void setTrackTitle(String title)
	{
		// The text is kept even when the view is missing, so it can be saved and shown later.
		m_statusText = title;
		if (m_trackTitleView == null) {
			m_trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (m_trackTitleView != null) {
			m_trackTitleView.setText(title);
		}
	}
	
	/**
	 * Sets the displayed current playback time.
	 * @param time is the formatted current playback time
	 */
	private void setCurrentTime(String time)
	{
		if (m_currentTimeView == null) {
			m_currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (m_currentTimeView != null) {
			m_currentTimeView.setText(time);
		}
	}
	
	/**
	 * Sets the displayed track length.
	 * @param time is the formatted track length
	 */
	private void setTotalTime(String time)
	{
		if (m_totalTimeView == null) {
			m_totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (m_totalTimeView != null) {
			m_totalTimeView.setText(time);
		}
	}

	private void startBlinking()
	{
		if (m_blinkTimer != null) {
			m_blinkTimer.start();
		}
	}
	
	/**
	 * Stops the blink only when the time view has been looked up, and leaves it visible.
	 */
	private void stopBlinking()
	{
		// Stop the timer and leave the current time visible.
		if (m_blinkTimer != null && m_currentTimeView != null) {
			m_blinkTimer.stop();
			m_currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (m_customToast == null) {
				// Created once with empty text and reused afterwards.
				m_customToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (m_customToast != null) {
				m_customToast.setText(message);
				m_customToast.show();
			}
		}
	}
	
	/**
	 * Shows the pause button while this activity's playlist is playing, and
	 * the play button otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when playing and the service holds this playlist; otherwise play is
		// shown.
		boolean samePlaylist = playing && isPlaylistPlaying();
		if (m_playButton == null) {
			m_playButton = (ImageButton)findViewById(R.id.play);
		}
		if (m_playButton != null) {
			m_playButton.setVisibility(samePlaylist ? View.GONE : View.VISIBLE);
		}
		if (m_pauseButton == null) {
			m_pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (m_pauseButton != null) {
			m_pauseButton.setVisibility(samePlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns true unless the device reports that it has no phone radio.
	 *
	 * @return false if the device has no phone radio.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone radio.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Returns true if the calling component may write system settings.
	 *
	 * @return true if the calling component may write system settings.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;

		// Before Android M no special permission is needed to write system settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int currentIndex)
	{
		m_pendingPermissionRequest = requestCode;
		m_pendingPermissionType = currentIndex;
		// Confirming opens the system write-settings screen for this package; the result returns
		// to onActivityResult under REQUEST_WRITE_SETTINGS.
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					m_pendingPermissionRequest = -1;
					m_pendingPermissionType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				m_pendingPermissionRequest = -1;
				m_pendingPermissionType = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent Data)
	{
		// Retry request if permission was granted to write settings.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both pending values must still be set, as any cancel path clears them.
				if (m_pendingPermissionRequest != -1 && m_pendingPermissionType != -1) {
					requestStoragePermissionThenSet(m_pendingPermissionRequest, m_pendingPermissionType);
				}
			} else {
				m_pendingPermissionRequest = -1;
				m_pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, Data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 set the ringtone, notification or alarm for the stored playlist index when
		// granted; the pending values are cleared for every code afterwards.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(m_pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(m_pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startRingtoneService(m_pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		m_pendingPermissionRequest = -1;
		m_pendingPermissionType = -1;
	}

	/**
	 * Creates the track info dialog and the progress dialog shown while the
	 * track info is read.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO:
	        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
	        // can read its scroll offset.
	        m_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null); 
	        dialog = new AlertDialog.Builder(this)
		        .setTitle(R.string.track_info_dialog_title)
	        	.setView(m_trackInfoView)
	        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                    	m_showingTrackInfo = false;
                    }
                })
	        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						m_showingTrackInfo = false;
					}
				})
				.create();
            break;
        case DIALOG_GETTING_TRACK_INFO: 
        		ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				        @Override
    					public final void onCancel(DialogInterface dlg) {
		                        // Cancelling the progress dialog also stops its task and removes
		                        // the dialog so the next request creates a fresh one.
		                        if (m_trackInfoTask != null) {
		                                m_trackInfoTask.cancel(true);
		                                m_trackInfoTask = null;
		                                m_trackInfoItem = null;
		                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    		super.onPrepareDialog(id, dialog);
    		if (id == DIALOG_TRACK_INFO) {
                        // Each field row's heading, divider and text are hidden when the value is
                        // empty; a missing title shows track_has_no_title instead.
                        if (m_showingTrackInfo && m_trackInfoView != null) {
                                TextView tv = (TextView)m_trackInfoView.findViewById(R.id.title_text);
                                if (tv != null) {
                                        if (m_trackInfoTitle != null && m_trackInfoTitle.length() > 0) {
                                                tv.setText(m_trackInfoTitle);
                                        } else {
                                                tv.setText(getString(R.string.track_has_no_title));
                                        }
                                }
                                View labelView = m_trackInfoView.findViewById(R.id.artist_heading);
                                View lineView = m_trackInfoView.findViewById(R.id.artist_line);
                                tv = (TextView)m_trackInfoView.findViewById(R.id.artist_text);
                                if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0) {
                                        if (labelView != null) {
                                                labelView.setVisibility(View.VISIBLE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.VISIBLE);
                                        }
                                        if (tv != null) {
                                                tv.setText(m_trackInfoArtist);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (labelView != null) {
                                                labelView.setVisibility(View.GONE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.GONE);
                                        }
                                        if (tv != null) {
                                                tv.setVisibility(View.GONE);
                                        }
                                }
                                labelView = m_trackInfoView.findViewById(R.id.album_heading);
                                lineView = m_trackInfoView.findViewById(R.id.album_line);
                                tv = (TextView)m_trackInfoView.findViewById(R.id.album_text);
                                if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0) {
                                        if (labelView != null) {
                                                labelView.setVisibility(View.VISIBLE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.VISIBLE);
                                        }
                                        if (tv != null) {
                                                tv.setText(m_trackInfoAlbum);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (labelView != null) {
                                                labelView.setVisibility(View.GONE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.GONE);
                                        }
                                        if (tv != null) {
                                                tv.setVisibility(View.GONE);
                                        }
                                }
                                labelView = m_trackInfoView.findViewById(R.id.year_heading);
                                lineView = m_trackInfoView.findViewById(R.id.year_line);
                                tv = (TextView)m_trackInfoView.findViewById(R.id.year_text);
                                if (m_trackInfoYear != null && m_trackInfoYear.length() > 0) {
                                        if (labelView != null) {
                                                labelView.setVisibility(View.VISIBLE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.VISIBLE);
                                        }
                                        if (tv != null) {
                                                tv.setText(m_trackInfoYear);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (labelView != null) {
                                                labelView.setVisibility(View.GONE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.GONE);
                                        }
                                        if (tv != null) {
                                                tv.setVisibility(View.GONE);
                                        }
                                }
                                labelView = m_trackInfoView.findViewById(R.id.shoutcast_heading);
                                lineView = m_trackInfoView.findViewById(R.id.shoutcast_line);
                                tv = (TextView)m_trackInfoView.findViewById(R.id.shoutcast_text);
                                if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0) {
                                        if (labelView != null) {
                                                labelView.setVisibility(View.VISIBLE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.VISIBLE);
                                        }
                                        if (tv != null) {
                                                tv.setText(m_trackInfoShoutcast);
                                                tv.setVisibility(View.VISIBLE);
                                        }
                                } else {
                                        if (labelView != null) {
                                                labelView.setVisibility(View.GONE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.GONE);
                                        }
                                        if (tv != null) {
                                                tv.setVisibility(View.GONE);
                                        }
                                }
                                labelView = m_trackInfoView.findViewById(R.id.description_heading);
                                lineView = m_trackInfoView.findViewById(R.id.description_line);
                                tv = (TextView)m_trackInfoView.findViewById(R.id.description_text);
                                if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0) {
                                        if (labelView != null) {
                                                labelView.setVisibility(View.VISIBLE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.VISIBLE);
                                        }
                                        if (tv != null) {
                                                tv.setText(m_trackInfoDescription);
                                                tv.setVisibility(View.VISIBLE);

                                                // Restore description view scroll position.
                                                final ScrollView scrollView = (ScrollView)m_trackInfoView.findViewById(R.id.scrollview);
                                                if (scrollView != null) {
                                                        // Scrolling is posted so it runs after the restored
                                                        // text is laid out.
                                                        scrollView.post(new Runnable() {
                                                                @Override
                                                                public final void run() {
                                                                        scrollView.scrollTo(0, m_trackInfoScrollY);
                                                                }
                                                        });
                                                }
                                        }
                                } else {
                                        if (labelView != null) {
                                                labelView.setVisibility(View.GONE);
                                        }
                                        if (lineView != null) {
                                                lineView.setVisibility(View.GONE);
                                        }
                                        if (tv != null) {
                                                tv.setVisibility(View.GONE);
                                        }
                                }
                        }
                } else if (id == DIALOG_GETTING_TRACK_INFO) {
                	// A live stream is queried with ShoutcastInfoTask only when its URL differs from
                	// m_lastBad7Html. Otherwise empty metadata is shown straight away. Assets
                	// are read through an asset file descriptor, and any other file goes through
                	// StreamInfoTask.
                	final AudioItem item = m_trackInfoItem;
            		if (item != null) {
            			if (item.trackType.isLiveStream()) {
            				if (isNewHtml(item.uri)) {
            					m_trackInfoItem = item;
            					TrackInfoListener listener = new TrackInfoListener() {
            						@Override
            						public void onTrackInfoUpdated(StreamMetadata info) {
            							showTrackInfo(item, info);
            						}
            					};
            					ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
            					m_trackInfoTask = task;
            					task.execute(new String[] { item.uri });
            					return;
            				}
            				showTrackInfo(item, StreamMetadata.empty());
            				return;
            			}
            			m_trackInfoItem = item;
            			TrackInfoListener listener = new TrackInfoListener() {
            				@Override
            				public void onTrackInfoUpdated(StreamMetadata info) {
            					showTrackInfo(item, info);
            				}
            			};
            			if (item.isAsset()) {
            				AssetInfoTask task = new AssetInfoTask(listener);
            				m_trackInfoTask = task;
            				try {
            					String path = item.uri;
            					String dir = m_currentPlaylist != null ? m_currentPlaylist.folder : null;
            					// The playlist folder prefixes the asset path; for example folder
            					// "music" and uri "a.mp3" open "music/a.mp3", while an empty
            					// folder opens "a.mp3".
            					if (dir != null && !"".equals(dir)) {
            						path = dir + "/" + path;
            					}
            					task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            				} catch (IOException e) {
            					// An unreadable asset still ends in the info dialog, with empty
            					// metadata posted to the handler.
            					e.printStackTrace();
            					m_trackInfoTask = null;
            					m_trackInfoItem = null;
            					if (uiHandler != null) {
            						uiHandler.post(new Runnable() {
            							@Override
            							public final void run() {
            								showTrackInfo(item, StreamMetadata.empty());
            							}
            						});
            					}
            				}
            				return;
            			}
            			StreamInfoTask task = new StreamInfoTask(listener);
            			m_trackInfoTask = task;
            			task.execute(new String[] { item.uri });
            			return;
            		}
            		// Without an item to look up, the progress dialog is removed.
            		if (uiHandler != null) {
            			uiHandler.post(new Runnable() {
            				@Override
            				public final void run() {
            					removeDialog(DIALOG_GETTING_TRACK_INFO);
            				}
            			});
            		}
                }
	}

	/**
	 * Clears the running lookup and, on the handler, replaces the progress dialog with the filled
	 * info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		m_trackInfoTask = null;
		m_trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					m_trackInfoScrollY = 0;
					m_showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A live stream with no metadata is remembered, so the next request for the
					// same uri shows empty info without querying.
					if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
						m_lastBad7Html = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Fills the track info dialog fields from the item and, for streams, the
	 * station status; for files, their tags.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata info)
	{
		// For a live stream with metadata the title gets two line breaks and the song title, and
		// the station status lists online state, listeners, peak, maximum and bitrate on separate
		// lines.
		String shoutcastStatus;
		// hasInfo is false for null and for the empty() value, and then artist, album and year are
		// set to "".
		boolean hasInfo = info != null && info != StreamMetadata.empty();
		if (hasInfo && item.trackType.isLiveStream()) {
			String lineBreak = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				m_trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
			} else {
				m_trackInfoTitle = item.title;
			}
			shoutcastStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineBreak
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ lineBreak
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ lineBreak
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ lineBreak
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			m_trackInfoTitle = item.title;
			shoutcastStatus = "";
		}
		m_trackInfoShoutcast = shoutcastStatus;
		m_trackInfoArtist = hasInfo ? info.artist : "";
		m_trackInfoAlbum = hasInfo ? info.album : "";
		m_trackInfoYear = hasInfo ? info.year : "";
		m_trackInfoDescription = item.description;
	}

	private boolean isNewHtml(String html)
	{
		// A null uri counts as not new, so no lookup is started for it.
		return html != null && !html.equals(m_lastBad7Html);
	}

	/**
	 * False when the cache service is unbound or the path is null or empty. Otherwise the file of
	 * that name in the cache directory is checked.
	 */
	private boolean isCachedFileExists(String path)
	{
		return m_cacheService != null && path != null && path.length() > 0
				&& new File(m_cacheService.getCacheDirectory(), path).exists();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// updateService is decided from the old playlist, before m_currentPlaylist is
			// replaced: it stays true when a service exists and holds no playlist or one with the
			// old id.
			if ("com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				if (m_audioService == null
						|| m_audioService.getPlaylist() != null && !m_audioService.getPlaylist().hasSameId(m_currentPlaylist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio622401_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					m_currentPlaylist = playlist;
					m_currentPlaylist.repeatMode = repeatMode;
					m_currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(m_currentPlaylist);
					refreshPlaylistView();
					updateModeIcons();
					// The loaded playlist is saved back once its modes and current track are
					// applied.
					savePlaylist();
					if (updateService) {
						m_audioService.setPlaylist(m_currentPlaylist);
						m_audioService.playerType = 0;
					}
					updatePlayerControls();
					if (m_audioService != null && isPlaylistPlaying()
							&& m_audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, it is built again from the resources.
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (m_audioService == null
						|| m_audioService.getPlaylist() != null && !m_audioService.getPlaylist().hasSameId(m_currentPlaylist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio622401_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					m_currentPlaylist = playlist;
					m_currentPlaylist.repeatMode = repeatMode;
					m_currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(m_currentPlaylist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService) {
						m_audioService.setPlaylist(m_currentPlaylist);
						m_audioService.playerType = 0;
					}
				}
				// The animation is stopped even when the manager supplied no playlist.
				stopRefreshAnimation();
				return;
			}
			if (!"com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev731714.app796868.Audio622401.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(status)) {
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// A loaded cache file's records are checked against the files on disk; any other
    		// change redraws the rows' cache state.
    		if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction()))
    			startCacheSync();
    		else if (m_listView != null && m_listView.getAdapter() != null)
    			m_listView.getAdapter().notifyDataSetChanged();
    	}
    }

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync()
	{
		// A still-running sync is cancelled so only the newest result redraws the rows.
		if (m_cacheSyncTask != null)
			m_cacheSyncTask.cancel(true);
		m_cacheSyncTask = new CacheSyncTask();
		m_cacheSyncTask.activity = this;
		m_cacheSyncTask.execute();
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service holds another playlist, so its state never
			// shows on these controls.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (m_audioService != null) {
						setTrackTitle(m_audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (m_seekBar != null) {
						m_seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is cleared unless it already shows the no_track
					// placeholder.
					if (m_statusText != null && !m_statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so their playing or paused marks
				// follow the service.
				RecyclerView.Adapter adapter = m_listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (m_seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					m_seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// New text while stopped is replaced by an empty title, unless the placeholder
					// is showing; empty text shows the no_track placeholder.
					if (m_audioService != null && m_audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& m_statusText != null && !m_statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
				// Only ERROR carries a message to show; TRACK_CHANGED leaves the controls
				// unchanged.
				String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached
	 * files and the state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio622401 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread and reads the activity's fields directly; the loop stops
			// at the next item once cancelled.
			Playlist playlist = activity.m_currentPlaylist;
			boolean changed = false;
			if (playlist != null && activity.m_cacheService != null) {
				boolean storageReadable = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isDownloaderEnabled();
				AudioService playerService = activity.m_audioService;
				if (playerService != null) {
					boolean samePlaylist = playlist.hasSameId(playerService.getPlaylist());
					// When the service plays another playlist, an empty item stands in so no row
					// counts as current.
					AudioItem currentSong = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String file = item.uri;
							boolean isCurrent = item.isSameTrack(currentSong);
							if (activity.m_cacheService.containsItem(file)) {
								CacheItem cacheItem = activity.m_cacheService.getCacheItem(file);
								if (cacheItem.downloaded) {
									// A record flagged downloaded whose file is missing, or whose
									// storage is unreadable, is marked incomplete.
									if (!(storageReadable && activity.isCachedFileExists(cacheItem.fileName))) {
										activity.m_cacheService.setCompleted(file, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.isCachedFileExists(cacheItem.fileName)) {
										activity.m_cacheService.setCompleted(file, true);
									} else {
										activity.m_cacheService.setStatus(file, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are queued again, but only for remote
								// non-stream items and when downloading is enabled.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream()) {
										activity.m_cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.m_cacheService.setStatus(file, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (playerService.isPlaying()) {
									if (playerService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// stored state.
									if (!playerService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.m_cacheService.setStatus(file, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only downloaded flags and files are reconciled; playing
					// states are not touched.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String file = item.uri;
							if (activity.m_cacheService.containsItem(file)) {
								CacheItem cacheItem = activity.m_cacheService.getCacheItem(file);
								if (cacheItem.downloaded) {
									if (storageReadable && activity.isCachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.m_cacheService.setCompleted(file, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.isCachedFileExists(cacheItem.fileName)) {
										activity.m_cacheService.setCompleted(file, true);
									} else {
										activity.m_cacheService.setStatus(file, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Rows are redrawn only when a state changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.m_listView != null) {
				RecyclerView.Adapter adapter = activity.m_listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
