package com.mivorio.dev731714.app796868;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity is its own listener for the control buttons, for row taps and for row context
 * menus, so onClick, onItemClick and onCreateContextMenu all dispatch through this one object and
 * read the same playlist field.
 */
public class Audio622101 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Actions the playlist manager broadcasts back after a load, save, expand or failure; onStart
	 * registers them with PlaylistManagerReceiver and onStop unregisters it, so results that
	 * arrive while the activity is stopped are not seen.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796868.Audio622101.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796868.Audio622101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796868.Audio622101.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796868.Audio622101.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev731714.app796868.Audio622101.PlaylistManager.broadcast.ERROR";

	/**
	 * The same file name goes with every load, save and expand request, so all three operations
	 * work on one stored playlist.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_FILENAME = "Audio622101_playlist.json";
	/**
	 * Used as the template name of every playlist this activity builds, both in onCreate and in
	 * startPlaylistExpand.
	 */
	private static final String PLAYLIST_ID = "Audio622101/playlist_99";

	/**
	 * Extras put on the play intents sent to AudioService: the track index to start and the player
	 * type, which this activity always sets to 0.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev731714.app796868.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE";

	private static final String ACTION_PLAY = "com.mivorio.dev731714.app796868.audio.action.PLAY";
	private static final String ACTION_START = "com.mivorio.dev731714.app796868.audio.action.START";

	/**
	 * Actions AudioService broadcasts; AudioServiceReceiver handles them, and only while the
	 * service holds this activity's playlist.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796868.broadcast.ERROR";

	/**
	 * Results of SetRingtoneService, which setAsSound starts.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR";

	/**
	 * Used only when the cache service is not bound: the request is then sent as a started-service
	 * intent carrying the track uri and the autoplay flag.
	 */
	private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.mivorio.dev731714.app796868.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev731714.app796868.extra.FROM_URI";
	private static final String EXTRA_AUTO_PLAY = "com.mivorio.dev731714.app796868.extra.AUTOPLAY";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000), sent as the maximum age with each
	 * normal load request.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected and refreshPlaylistView runs with both a playlist and a service consumes
	 * it and resets it to -1, whether or not it played.
	 */
	private int autoPlayTrack = -1;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Yields "audio_event": the lower-cased word "Audio" followed by "_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * At most one sync task is referenced here; startCacheSync cancels the previous one before
	 * replacing it, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Request code of the system write-settings screen, matched in onActivityResult so the pending
	 * sound request can resume.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Holds 1, 2 or 3 (ringtone, notification, alarm) while a permission step is open, and -1
	 * otherwise; it doubles as the runtime-permission request code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the chosen row, taken from the menu item id, which setAsSound
	 * later reads as its position; -1 when nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Passed to StationNames.getName to build the fallback share text when a track yields no text
	 * of its own.
	 */
	int iconIndex = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * Reconciles the cache records of every playlist track with the files on disk and, when a
	 * player is bound, with its playing state. doInBackground returns true when any record
	 * changed, and onPostExecute then redraws the rows. It reads the activity's fields from the
	 * background thread, so activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio622101 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean result = false;

			final Playlist syncPlaylist = activity.playlist;
			// With no playlist or no bound cache service nothing is checked and the result stays
			// false, so no redraw follows.
			if ((syncPlaylist != null) && (activity.audioCacheService != null))
			{
				// Both settings are read once per run and apply to every track in this pass.
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean queueEnabled = CacheSettings.isDownloaderEnabled();
				final AudioService playerService = activity.audioService;
				// Without a player only the on-disk check runs; with one, queued downloads are
				// also re-queued and playing states are corrected below.
				if (playerService == null)
				{
					final int count = syncPlaylist.size();
					// The loop checks isCancelled on each step, so a newer sync started by
					// startCacheSync stops this one between tracks.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = syncPlaylist.getItem(i);
						if (audioItem != null)
						{
							final String fromUri = audioItem.uri;
							// Tracks the cache has no record for are skipped.
							if (activity.audioCacheService.containsItem(fromUri))
							{
								CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
								// A record flagged downloaded whose file is gone is marked not
								// completed. fileExists is also false whenever caching is
								// disabled, so with caching off every downloaded record is reset
								// this way.
								if (item.downloaded)
								{
									final boolean fileExists = (cacheEnabled && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists()));
									if (!fileExists)
									{
										activity.audioCacheService.setCompleted(fromUri, false);
										result = true;
									}
								}
								else	if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A record in DOWNLOADED state that is not flagged downloaded
									// is settled by the disk: completed if the file exists,
									// otherwise reset to NONE; either outcome counts as a change.
									final boolean fileExists = (cacheEnabled && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists()));
									if (fileExists) activity.audioCacheService.setCompleted(fromUri, true);
									else
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Playing states only mean anything for the service's own playlist; for any
					// other playlist the now-playing item is AudioItem.empty(), and the checks
					// below also require currentPlaylist.
					final boolean currentPlaylist = syncPlaylist.hasSameId(playerService.getPlaylist());
					final AudioItem nowPlayingItem = (currentPlaylist) ? playerService.getCurrentItem() : AudioItem.empty();
					final int count = syncPlaylist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = syncPlaylist.getItem(i);
						if (audioItem != null)
						{
							final String fromUri = audioItem.uri;
							final boolean nowPlaying = audioItem.isSameTrack(nowPlayingItem);
							if (activity.audioCacheService.containsItem(fromUri))
							{
								CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
								if (item.downloaded)
								{
									// Same on-disk check as the branch without a player.
									final boolean fileExists = (cacheEnabled && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists()));
									if (!fileExists)
									{
										activity.audioCacheService.setCompleted(fromUri, false);
										result = true;
									}
								}
								else	if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									final boolean fileExists = (cacheEnabled && (activity.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) && (new File(activity.audioCacheService.getCacheDirectory(), item.fileName).exists()));
									if (fileExists) activity.audioCacheService.setCompleted(fromUri, true);
									else
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									result = true;
								}
								// The state is read from the record fetched above.
								final CacheItem.CacheState state = item.state;
								// A queued record is sent back to the downloader only when
								// downloading is enabled and the track can be cached and is not a
								// live stream.
								if (queueEnabled && (state == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isCacheable() && !(audioItem.trackType.isLiveStream()))
									{
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								}
								else	if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A record still shown as playing or streaming for a track the
									// service is not playing now is set to STOPPED, so a stale
									// indicator is cleared.
									if (!currentPlaylist || !nowPlaying)
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The now-playing track's record follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other player
							// state continue skips setting result, so the record is left as it
							// was.
							if (currentPlaylist && nowPlaying)
							{
								if (playerService.isPlaying())
								{
									if (playerService.isStreaming())
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else
									{
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
								}
								else	if (playerService.isPaused())
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								} else
									continue;
								result = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// The boolean is boxed to a Boolean and read back in onPostExecute.
			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Object result from doInBackground is unboxed here; the row redraw below happens
			// only for a run that was not cancelled and reported a change.
			final Boolean updateNeeded = (Boolean)result;
			if (!isCancelled() && updateNeeded && (activity.playlistView != null))
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Whether the options menu keeps its refresh item; set when the playlist comes through the
	 * manager and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	private static boolean enabled = true;
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isParentReachable() { return reachabilityChecker.check(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected void onUserLeaveHint() { }
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio622101_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	private TextView currentTimeView;
	/**
	 * The track-info fields are filled by showTrackInfo, read by onPrepareDialog to fill the
	 * dialog, and saved and restored across recreation so an open dialog reappears with the same
	 * text.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view, read in onSaveInstanceState and applied again
	 * after the restored dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched. The Track Info menu entry sets it and onPrepareDialog
	 * starts the fetch from it; it is saved in instance state so the fetch starts again after
	 * recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Null until cacheServiceConnection connects and again after it disconnects; the menu actions
	 * fall back to started-service intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Uri of the last live stream whose metadata fetch came back as StreamMetadata.empty(); a
	 * later request for the same uri skips the fetch and shows empty info. It is volatile because
	 * the fetch callback may write it off the UI thread.
	 */
	volatile String lastBadHtml;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * While playback of this playlist is paused, each tick flips the current-time view between
	 * visible and invisible; stopTitleBlink stops it and leaves the view visible.
	 */
	private BlinkTimer repeatingTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most actions do nothing
	 * or fall back while it is null.
	 */
	private AudioService audioService;
	private boolean shouldAutoPlay;
	/**
	 * True when the playlist comes through the playlist manager (load or expand) instead of being
	 * built in onCreate; it decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	private boolean blinkVisible = false;
	private PlaylistLoadTask cacheLoader;
	private int displayRotation = -1;
	/**
	 * The activity's playlist; onServiceConnected may replace it with the service's own instance
	 * when both share an id, so later changes reach both.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is compared
	 * with the no_track string to decide whether a title may be replaced, and saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Both colors are replaced by applyColorTheme, which onCreate calls before any indicator is
	 * drawn.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * bindRequested stops a second bindService while the first connection is still pending; onStop
	 * unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean retainingConfig;
	/**
	 * These flags gate the context-menu entries, the matching menu actions and the share action
	 * item; all start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Created when the activity is constructed, so posted work runs on the thread that created the
	 * activity; showTrackInfo uses it to move dialog work there from fetch callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Builds the share text for a track. It starts with the title, adds artist, album and year in
	 * parentheses while skipping empty parts, and appends the uri when it is shareable. Example:
	 * title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)"; with only a
	 * year it is "Song (1999)". Without a title only the uri is used, and a null item gives empty
	 * text. A non-empty result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				final boolean hasArtist = !((artist == null) || (artist.length() == 0));
				final boolean hasAlbum = !((album == null) || (album.length() == 0));
				final boolean hasYear = !((year == null) || (year.length() == 0));
				text = item.title;
				// The parenthesised part is added only when at least one of artist, album or year
				// is present; a title with none of them stays as it is, for example "Song".
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
							if (hasYear)
							{
								text += ", " + year;
							}
						} else
						{ //Has artist but no album
							if (hasYear)
							{
								text += ", " + year;
							}
						}
					} else
					{ //No artist
						if (hasAlbum)
						{
							text += album;
							if (hasYear)
							{
								text += ", " + year;
							}
						}
						else
						{ //No artist, No album
							if (hasYear)
							{
								text += year;
							}
						}
					}
					text += ")";
				}
				if (item.isRemote())
				{
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			}
			else
			{
				if ((item.uri != null) && (item.uri.length() > 0)) text = item.uri;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	/**
	 * True only for the fully mounted state; read-only media, for example, makes setAsSound refuse
	 * with a toast.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A private preferences file of its own holds the shuffle and repeat modes; the list position
	 * goes through getPreferences instead.
	 */
	private SharedPreferences getPrefs() { return this.getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE); }

	/**
	 * The saved preference comes first. Because getSavedRepeatMode defaults to OFF when the key is
	 * absent, the playlist, service and OFF fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		final SharedPreferences prefs = getPrefs();
		// Enum valueOf throws IllegalArgumentException if the stored string is not the name of a
		// RepeatMode constant.
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		final SharedPreferences prefs = getPrefs();
		// Defaults to SEQUENTIAL when nothing was saved; valueOf throws for a stored name that is
		// no ShuffleMode constant.
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * audioType 1, 2 or 3 picks ringtone, notification or alarm, and ringtoneType carries the row
	 * position. Both are stored first so that onRequestPermissionsResult, or the dialog's OK
	 * button, can finish the request once storage permission is granted.
	 */
	private void setSoundWithPermission(final int audioType, final int ringtoneType)
	{
		pendingRequestCode = audioType;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier refusal an explanation dialog comes first; OK requests the
			// permission with pendingRequestCode as the request code, so the result switch sees 1,
			// 2 or 3, and Cancel or dismissal clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// showConfirmDialog wires this listener to both buttons, so every
								// choice other than OK, including Cancel, lands in default and
								// drops the request.
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio622101.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else
			{
				// The request code is the sound type, for example 2 for a notification sound,
				// which onRequestPermissionsResult maps back to RingtoneManager.TYPE_NOTIFICATION.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, audioType);
			}
		}
		else
		{
			//Permission already granted.
			switch (audioType)
			{
			case 1:
				setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}
	/**
	 * Starts the manager's LOAD action; the outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter leads to a fresh expand.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent i = new Intent("com.mivorio.dev731714.app796868.Audio622101.PlaylistManager.action.LOAD", null, this, Audio622101_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(i);
	}
	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler so the fields and
	 * dialogs are only touched on the activity's thread, whichever thread the fetch callback ran
	 * on.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		final Handler handler = this.handler;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing the progress dialog discards it, so the next showDialog creates it
					// again through onCreateDialog instead of reusing the old one.
					removeDialog(DIALOG_GETTING_INFO);
					final String nl = System.getProperty("line.separator");
					String stats = "";
					// Without stream info only the item title is shown. The stats stay empty,
					// which hides that section. A file's info is its tags.
					final boolean hasInfo = (info != null) && (info != StreamMetadata.empty());
					if (!hasInfo || !item.trackType.isLiveStream())
					{
						trackInfoTitle = item.title;
					} else
					{
						trackInfoTitle = (info.getSongTitle().length() > 0)
								? item.title + nl + nl + info.getSongTitle()
								: item.title;
						// Each stats line ends with the system line separator; a nonzero status
						// reads as online. The bitrate line comes last without a separator.
						stats = getString(((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) + nl;
						stats += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
						stats += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
						stats += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
						stats += getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = stats;
					// A file's artist, album and year come from its tags; left empty, those
					// sections are hidden.
					trackInfoArtist = hasInfo ? info.artist : "";
					trackInfoAlbum = hasInfo ? info.album : "";
					trackInfoYear = hasInfo ? info.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}
	/**
	 * SEQUENTIAL resets the shuffle icon and uses the inactive tint, SHUFFLE keeps the current
	 * icon with the active tint, and any other mode resets the icon with the inactive tint and
	 * returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The new mode goes to the activity's playlist and to the service's playlist, each shuffled
	 * once when the mode is SHUFFLE; the mode is then shown, saved under PLAYLIST_MODE and
	 * announced when toastText is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is reshuffled only when it is another object than this
				// activity's playlist.
				final boolean equalHash = (playlist != null) && audioServicePlaylist.isSameInstance(playlist);
				if (!equalHash) audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference synchronously before returning, so the next
				// getSavedShuffleMode reads the new mode.
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}
	/**
	 * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
	 * the active tint, ALL_TRACKS the plain icon with the active tint; an unknown mode resets the
	 * icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			switch (mode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The mode is given to the service first, then to the activity's playlist, then shown on the
	 * indicator and saved under REPEAT_MODE, so getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}
	/**
	 * The same click listener is used for OK and Cancel, so callers tell them apart with
	 * DialogInterface.BUTTON_POSITIVE; the cancel listener covers back-press and outside-touch
	 * dismissal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onPositiveClickListener)
				.setNegativeButton(android.R.string.cancel, onPositiveClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	/**
	 * Exactly one of the two buttons is visible: pause only while playing and the service holds
	 * this playlist's id, play otherwise. For example, while the service plays another playlist
	 * this screen shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		final boolean playingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Callers pass a track uri; null yields false, and any uri other than the last failed one
	 * yields true.
	 */
	private boolean isDifferentFromLastBad(String html)
	{
		return (html != null) && !(html.equals(lastBadHtml));
	}
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Checks whether this app is allowed to modify system settings.
	 * @return True if the permission is present, otherwise false.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		} else
			return true;
	}
	//Returns true if the device has a telephony radio, such as CDMA, GSM, etc., or if the telephony service is unavailable.
	private boolean isPhoneIdle()
	{
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * Stores the pending request and asks for confirmation; OK opens the system write-settings
	 * screen for this package, and onActivityResult resumes the request through
	 * setSoundWithPermission once the permission is there.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Empty or null text is ignored; otherwise the shared toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String toastText)
	{
		if ((toastText != null) && (toastText.length() > 0))
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up lazily and then cached; onStop does not clear it.
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeText);
	}
	/**
	 * -1 means the color comes from the toolbar theme's control color; if that theme attribute is
	 * missing, activeColor keeps its previous value. The inactive color is derived from the active
	 * one, the shuffle and repeat indicators get the inactive tint and every other control the
	 * active tint.
	 */
	private void applyColorTheme(int newColor)
	{
		if (newColor == -1)
		{
			int ttid = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (ttid != 0)
			{
				final Context tc = ColorInfo.getThemedContext(this, ttid);
				newColor = ColorInfo.getControlColor(tc);
				activeColor = newColor;
			}
		}
		else activeColor = newColor;
		inactiveColor = activeColor;
		final int textColor = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (textColor != 0) inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, textColor), activeColor);
		ImageView iconView = null;

		iconView = (ImageView)findViewById(R.id.play);
		if (iconView != null) iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		iconView = (ImageView)findViewById(R.id.pause);
		if (iconView != null) iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);

		iconView = (ImageView)findViewById(R.id.prev);
		if (iconView != null) iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		iconView = (ImageView)findViewById(R.id.next);
		if (iconView != null) iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		iconView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iconView != null) iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		iconView = (ImageView)findViewById(R.id.indicator_repeat);
		if (iconView != null) iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}
	/**
	 * Validates in order: external storage mounted, a playlist exists, the position is valid, the
	 * track is no live stream, and for ringtones isPhoneIdle. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the RingtoneManager type; each failed check
	 * shows its own toast instead.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem audioItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.trackType.isLiveStream())
					{
						// The toast names the sound type through getSoundTypeName, for example the
						// alarm sound string for TYPE_ALARM.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneIdle() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// Reached only for ringtones when isPhoneIdle is false, that is, when a
						// telephony service exists but reports PHONE_TYPE_NONE.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}
	/**
	 * The index is set on the playlist first so that the playlist handed to the service already
	 * points at the chosen track. playlistView is dereferenced without a check, so this needs
	 * onCreate to have set it. titleView is cleared so setTrackTitle looks the view up again.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if ((trackItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			titleView = null;
			// Before the service is bound, the same play intent is used to bind, and
			// onServiceConnected refreshes the screen; once bound, the screen is refreshed at
			// once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerState();
			}
		}
	}
	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	/**
	 * statusText is stored even if the view is missing, so the text survives in the saved state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		final int id = view.getId();
		if (id == R.id.play)
		{
			// Play hands the activity's playlist to the service and starts its current index, or
			// index 0 when there is no playlist; without a bound service the button does nothing.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// While the service holds this playlist, previous is a service command; otherwise only
			// the activity playlist's current index moves back and the rows redraw, and without a
			// playlist a toast says so.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			// Next mirrors previous; outside playback the move counts as a manual advance on the
			// activity's playlist.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, each with
			// its toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
			switch (getRepeatMode())
			{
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

	/**
	 * Hands the given playlist to the audio service, keeping the now-playing track selected when the service already plays an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.verify();
				// If the service's playlist has a different id from the new one, nothing is handed
				// over. If the ids match, the service's index is kept when it still points at the
				// now-playing item; otherwise that item is looked up in the new playlist by item,
				// then by uri. For example, if index 3 now holds another track and the playing one
				// sits at 5, index 5 becomes current; a result of -1 leaves the current index
				// unchanged.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.hasSameId(newPlaylist)) return;
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if ((serviceIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null)
						{
							serviceIndex = newPlaylist.indexOf(nowPlayingItem);
							if (serviceIndex == -1)
								serviceIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
						}
						else
						{
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex))
						newPlaylist.setCurrentIndex(serviceIndex);
				}
				// The new playlist takes over the service's playback state so rows can show what
				// is playing.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a missing one triggers an expand, and an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				// Computed before the field is replaced: the service counts as following this
				// screen when it has no playlist or one with the old playlist's id, and only then
				// is the new playlist pushed to it below.
				final boolean oldPlaylistIsActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
				// The modes are read before the swap and applied to the loaded playlist, so the
				// saved shuffle and repeat choices win over whatever the file held.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio622101_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The newly loaded playlist is saved back through the manager.
					savePlaylist();
					if (oldPlaylistIsActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlayerState();
					// If this playlist is paused in the service, the time starts blinking again.
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
						if (repeatingTask != null) repeatingTask.start();
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// Nothing usable was stored, so the playlist is rebuilt from the resource arrays.
				startPlaylistExpand();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				final boolean oldPlaylistIsActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameId(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio622101_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					//The expand operation also saves the playlist.
					if (oldPlaylistIsActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The refresh animation stops whether or not a playlist came back.
				stopRefreshAnimation();
			}
			else if (BROADCAST_PLAYLIST_SAVED.equals(action))
			{
			}
			else if (BROADCAST_PLAYLIST_ERROR.equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// PlaylistStatus.valueOf throws for a status string that is no constant name;
					// only ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (BROADCAST_RINGTONE_SET.equals(action))
			{
			} else if (BROADCAST_RINGTONE_ERROR.equals(action))
			{
			}
		}
	}

	/**
	 * Connects the bound player to this screen, refreshes the controls and indicators, and applies
	 * any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder carries a reference to the service object, which is read here directly.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			serviceBound = true;
			updatePlayerState();
			// A paused playback of this playlist resumes the blinking time display.
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
				if (repeatingTask != null) repeatingTask.start();
			//A newly bound service takes over the loaded playlist unless it already holds the same one.
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A non-empty service playlist with the same id replaces the activity's own,
					// so both point at one object and the adapter is switched to it; an empty or
					// missing one is replaced by the activity's playlist instead.
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						if (playlist.hasSameId(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
							if (adapter != null) adapter.setPlaylist(servicePlaylist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						audioService.setAutoResume(false);
					}
					// Autoplay may only start when the service is stopped, or paused on another
					// playlist. This is judged after the hand-off above, so a service just given
					// this playlist while paused does not autoplay.
					boolean canAutoPlay = audioService.isStopped()
							|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
					// An explicit track index wins over the general start-at-track-0 request; both
					// requests are used up here even when canAutoPlay is false.
					if (autoPlayTrack >= 0)
					{
						if (canAutoPlay)
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						shouldAutoPlay = false;
					}
					else
					{
						if (shouldAutoPlay)
						{
							if (canAutoPlay)
								playTrack(0);
							shouldAutoPlay = false;
						}
					}
				}
			}
			// The indicators are refreshed even when no playlist exists yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};
	/**
	 * Takes the cache service from its binder, marks it bound, gives it the adapter and starts a
	 * sync so the rows show the current cache state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected before this activity's own cache file is merged
			// into it.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio622101_cache.dat");

			// the rows show the tracks' cache state
			if ((playlistView != null) && (playlistView.getAdapter() != null))
			{
				((PlaylistAdapter) playlistView.getAdapter()).setCacheService(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// With the service gone, menu actions fall back to started-service intents; cacheBound
			// stays set, so onStop still unbinds.
			audioCacheService = null;
			cacheLoader = null;
		}
	};

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
	 * ringtone entry also needs isPhoneIdle.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			final boolean trackInfoSupported = (item != null);
			if (trackInfoSupported)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6 /*GroupId*/, position /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneIdle())
				menu.add(1 /*GroupId*/, position /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2 /*GroupId*/, position /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3 /*GroupId*/, position /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4 /*GroupId*/, position /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_share);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		// Item id -1 carries no row position, so the base class handles it.
		if (itemId == -1) return super.onContextItemSelected(item);
		final int groupId = item.getGroupId();
		switch (groupId)
		{
		// Setting a sound needs the system write-settings permission first; without it the request
		// waits for the system screen, with it the storage permission step follows.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(1, itemId);
				} else
				{
					requestWriteSettingsPermission(1, itemId);
				}
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(2, itemId);
				} else
				{
					requestWriteSettingsPermission(2, itemId);
				}
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(3, itemId);
				} else
				{
					requestWriteSettingsPermission(3, itemId);
				}
			}
			break;
		// The share text comes from getNowPlayingText; when that is empty, the station name from
		// StationNames is wrapped in the listening_to string instead.
		case 4: //Sharing
			if (shareEnabled)
			{
				Intent sendIntent = null;
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						String stationName = getNowPlayingText(selectedItem);
						if (stationName.length() == 0)
							stationName = this.getString(R.string.listening_to, StationNames.getName(this, iconIndex));

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, stationName);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (sendIntent != null) startActivity(sendIntent);
			}
			break;
		// Only stores the track and shows the progress dialog; onPrepareDialog starts the actual
		// fetch.
		case 6://Track Info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			break;
		// Downloads the track, then plays it: the finished download fires a PendingIntent that
		// starts AudioService on this row with the playlist id, the manager prefix, the title and
		// a second PendingIntent that reloads the playlist. Each PendingIntent gets its own code
		// from RequestCodes.next, because extras are not compared when PendingIntents are matched,
		// so a shared code with flags 0 could hand back an older one with stale extras.
		case 11://Stream to Cache
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if ((audioItem != null) && audioItem.isCacheable() && !(audioItem.trackType.isLiveStream()))
				{
					final int requestCode = RequestCodes.next();
					final Playlist sourcePlaylist = playlist;
					final String title = audioItem.title;
					PendingIntent doneIntent = null;
					final Intent remotePlaylistIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
					remotePlaylistIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
					remotePlaylistIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					if (sourcePlaylist != null) remotePlaylistIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", sourcePlaylist.id);
					remotePlaylistIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622101_PlaylistManager.getActionPrefix());
					if ((title != null) && !(title.isEmpty()))
						remotePlaylistIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
					final Intent loadPlaylistIntent = Audio622101_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					//Bundle the playlist load Intent with the play request.
					remotePlaylistIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
					doneIntent = PendingIntent.getService(this, requestCode, remotePlaylistIntent, 0);
					if (doneIntent != null)
					{
						// A bound cache service gets the PendingIntent directly; otherwise a
						// DOWNLOAD intent with autoplay on carries it to the service.
						if (audioCacheService != null)
							audioCacheService.download(audioItem.uri, false, true, doneIntent);
						else
						{
							Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							downloadIntent.putExtra(EXTRA_AUTO_PLAY, true);
							downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", doneIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// Cacheable tracks that are no live streams are queued through the bound service, or
		// through a DOWNLOAD intent with autoplay off.
		case 12://Queue Download
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if ((selectedItem != null) && selectedItem.isCacheable() && !(selectedItem.trackType.isLiveStream()))
				{
					if (audioCacheService == null)
					{
						Intent i = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
						i.putExtra(EXTRA_FROM_URI, selectedItem.uri);
						i.putExtra(EXTRA_AUTO_PLAY, false);
						startService(i);
					}
					else
					{
						audioCacheService.queueDownload(selectedItem.uri);
					}
				}
			}
			break;
		// Cancelling needs the bound service; without it nothing happens.
		case 13://Cancel Download
			if ((playlist != null) && (audioCacheService != null))
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null)
					audioCacheService.cancelDownload(selectedItem.uri);
			}
			break;
		// Both entries play the row through the normal playTrack path.
		case 14://Play Local
		case 15://Play File
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16://Pause
			// Pause and stop act only on the current row of a playlist the service holds; any
			// other row does nothing.
			if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId))
			{
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(startServiceIntent);
			}
			break;
		case 17://Stop
			if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId))
			{
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startServiceIntent);
			}
			break;
		// On the row the service is playing, playback seeks to 0 and the stored position is reset;
		// on any other row only the stored position is reset, and only with a bound cache service.
		// The rows redraw only when something was reset.
		case 18://Mark Not Started
			if (audioService != null && playlist != null)
			{
				boolean success = false;
				if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId))
				{
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
					success = true;
				} else if (audioCacheService != null)
				{
					audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
					success = true;
				}
				if (success)
				{
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		// Deletes through the bound service, or through a DELETE intent when it is not bound.
		case 19://Delete Cached File
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null)
				{
					if (audioCacheService == null)
					{
						Intent i = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
						i.putExtra(EXTRA_FROM_URI, selectedItem.uri);
						startService(i);
					}
					else
					{
						audioCacheService.deleteCachedFile(selectedItem.uri);
					}
				}
			}
			break;
		default: return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its checks stopped it from acting.
		return true;
	}
	/**
	 * Inflates the controls, wires the buttons, restores the saved state, reads the autoplay
	 * request, then either builds the playlist here or leaves it to the playlist manager, and
	 * finally applies the colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622101_activity_title);

		// The controls layout is put into the stub; with NO_ID the inflated view keeps its own
		// ids, so findViewById finds play, pause and the rest afterwards.
		ViewStub sv = (ViewStub)findViewById(R.id.music_controls);
		if (sv != null)
		{
			sv.setLayoutResource(R.layout.music_controls);
			sv.setInflatedId(View.NO_ID);
			final View inflatedView = sv.inflate();
			if (inflatedView == null) sv.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) b.setOnClickListener(this);
		b = (ImageButton)findViewById(R.id.next);
		if (b != null) b.setOnClickListener(this);
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) b.setOnClickListener(this);
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) b.setOnClickListener(this);

		// The layout is expected to contain the recycler; it is used unchecked here and in later
		// methods.
		playlistView = (RecyclerView)findViewById(R.id.recycler);

		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_PREFS_SHOWING_TRACK_INFO_KEY);
			// A dialog that was showing, or a fetch that was pending, counts as getting track
			// info; this changes the maximum age of the load request below.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(SAVED_STATE_PREFS_LAST_BAD_7_HTML_KEY);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO_KEY);
			if (pendingTrackItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT_KEY);
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE_KEY);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// The autoplay index is read only on a fresh start, so rotating the screen does not
			// restart a track; a start from the notification never autoplays track 0.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

		// While the manager is still loading, no second request is sent; its broadcast delivers
		// the playlist.
		final boolean playlistManagerIsLoading = Audio622101_PlaylistManager.isLoading(this);
		if (!playlistManagerIsLoading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622101_track_types, R.array.Audio622101_track_files);
			if (playlistExpandable)
			{
				// The normal one-day maximum age is used unless track info was being shown or
				// fetched, in which case 0 is sent.
				final long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? PLAYLIST_MAX_AGE_MILLIS : 0L;
				needRefreshAction = true;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built here from the four resource arrays with the
				// saved modes and shown at once, without the manager.
				Playlist.PlaylistExpander plx = new Playlist.PlaylistExpander(this);
				plx.templateName = PLAYLIST_ID;
				plx = plx.fromResources(
						this,
						R.array.Audio622101_track_files,
						R.array.Audio622101_track_titles,
						R.array.Audio622101_track_descriptions,
						R.array.Audio622101_track_types);
				plx.source = Playlist.Source.AUTOMATIC;
				plx.shuffleMode = getShuffleMode();
				plx.repeatMode = getRepeatMode();
				plx.activityClassName = getClass().getName();
				playlist = plx.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A fresh start still needs to know whether the refresh action applies; a running
			// expand shows the refresh animation, which waits for the menu if needed.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio622101_track_types, R.array.Audio622101_track_files);
			if (Audio622101_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 asks applyColorTheme for the toolbar theme's colors.
		applyColorTheme(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;
		switch (id)
		{
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it; OK and cancel
		// both clear showingTrackInfo so it is not restored later.
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			d = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_INFO:
			final ProgressDialog dlg = new ProgressDialog(this);
			d = dlg;
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			// Cancelling the progress dialog while a fetch runs cancels the task, drops the
			// pending item and discards the dialog so showTrackInfo never opens for it.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_INFO);
					}
				}
			});
			break;
		default:
			return super.onCreateDialog(id);
		}
		return d;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			// Each section is shown with its heading and divider only when its text is not empty;
			// otherwise all three are hidden. A missing title shows the track_has_no_title string.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					String titleText = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(titleText);
				}
				TextView view;
				View heading, divider;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (view != null)
					{
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
						{
							sv.post(new Runnable()
							{ //Required to wait for the height to be calculated
								@Override
								public void run() { sv.scrollTo(0, trackInfoScrollY); }
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (view != null) view.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_INFO:
			// Starts the fetch for the pending track. Live streams use ShoutcastInfoTask, unless
			// the uri is the last one that failed, in which case empty info is shown at once;
			// asset tracks use AssetInfoTask on an opened file descriptor; other tracks use
			// StreamInfoTask. Every path ends in showTrackInfo.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					if (isDifferentFromLastBad(item.uri))
					{
						pendingTrackItem = item;
						TrackInfoListener callback = new TrackInfoListener()
						{
							@Override
							public void onTrackInfoUpdated(StreamMetadata info)
							{
								final boolean success = (info != null) && (info != StreamMetadata.empty());
								trackInfoTask = null;
								pendingTrackItem = null;
								showTrackInfo(item, success ? info : StreamMetadata.empty());
								// For non-empty results the uri is not recorded as bad.
								if (!success)
								{
									// Only a failure reported as StreamMetadata.empty() marks the uri
									// as bad.
									if (info == StreamMetadata.empty()) lastBadHtml = item.uri;
								}
							}
						};
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfoUpdated(StreamMetadata info)
						{
							final boolean success = (info != null) && (info != StreamMetadata.empty());
							trackInfoTask = null;
							pendingTrackItem = null;
							showTrackInfo(item, success ? info : StreamMetadata.empty());
						}
					};
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String assetFile = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is put in front of the asset name: folder
							// "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
							// leaves the uri unchanged.
							if ((folder != null) && !("").equals(folder)) assetFile = folder + "/" + assetFile;
							AssetFileDescriptor afd = getAssets().openFd(assetFile);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException x)
						{
							x.printStackTrace();
							trackInfoTask = null;
							// If the asset cannot be opened, the dialog still appears, with empty
							// info, posted to the handler.
							final AudioItem pendingItem = pendingTrackItem;
							pendingTrackItem = null;
							if (handler != null) handler.post(new Runnable() { @Override public void run() { showTrackInfo(pendingItem, StreamMetadata.empty()); } });
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else
			{
				// With no pending item, for example after the fetch was cancelled, the progress
				// dialog is removed on the next pass of the message loop.
				if (handler != null) handler.post(new Runnable() { @Override public void run()
				{
					removeDialog(DIALOG_GETTING_INFO);
				} });
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The playlist is published through setLoadedPlaylist before the SAVE action starts, so the
	 * manager finds it when it handles the request.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev731714.app796868.Audio622101.PlaylistManager.action.SAVE", null, this, Audio622101_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		Audio622101_PlaylistManager.setLoadedPlaylist(playlist);
		startService(i);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// A running fetch is cancelled so its callback does not try to show a dialog for a
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		repeatingTask.stop();
		super.onDestroy();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// The list position and the playlist's state are saved each time the screen leaves the
		// foreground.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For manager-backed playlists the last stored status decides: EXPANDED expands again,
		// SAVED reloads with the one-day maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio622101_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True as soon as the service holds a playlist with this id, whether playing, paused or
		// stopped.
		return (audioService != null) && (playlist != null) && playlist.hasSameId(audioService.getPlaylist());
	}
	private void refreshPlaylistView()
	{
		// The first call creates the adapter, later calls give it the new playlist; in both cases
		// the cache service, which may still be null, is attached, a sync starts and the scroll
		// position is restored.
		if (playlistView == null) return;
		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622101);
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		((PlaylistAdapter) playlistView.getAdapter()).setCacheService(audioCacheService);
		startCacheSync();
		restoreListPosition();
		// The autoplay rules match onServiceConnected: an explicit index plays when the service is
		// stopped or paused on another playlist; otherwise track 0 plays under the same rule when
		// shouldAutoPlay is set. Without a service both requests stay pending for
		// onServiceConnected.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				final boolean sameHash = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameHash))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Nothing to autoplay: return without clearing shouldAutoPlay, which is already
				// false here.
				if (!shouldAutoPlay) return;
				final boolean sameHash = playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameHash))
				{
					playTrack(0);
				}
			}
			shouldAutoPlay = false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		// The request codes are the sound types set in setSoundWithPermission; pendingRingtoneType
		// holds the row position. A refusal sets nothing, and the pending values are cleared after
		// any request code.
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Restores the user's scrolling position in the list view for the active playlist.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The position defaults to 0, the top of the list, when none was saved.
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(firstVisiblePosition);
		}
	}
	/**
	 * Saves the user's scrolling position in the list view for the active playlist.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, or 0 when none is fully visible; the
			// playlist's player state and current index go into the same preferences file.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause clears the flag
		// again.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A pending fetch is saved only while one exists; onCreate treats its presence as a
		// request to fetch again.
		if (pendingTrackItem != null) outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO_KEY, pendingTrackItem);
		outState.putString(SAVED_STATE_PREFS_LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SAVED_STATE_PREFS_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the open dialog only while it is showing; otherwise the
		// last stored offset is saved.
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_STATE_TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(SAVED_STATE_STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchText)
	{
		// A swatch of -1 leaves the controls' background as it is; the text swatch goes to
		// applyColorTheme, where -1 again means theme-derived colors.
		if (swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null) playerControls.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(swatchText);
	}
	@Override
	public void onStart()
	{
		super.onStart();
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		// Binding starts only once; onServiceConnected completes it, and onStop undoes it.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startServiceIntent = new Intent(ACTION_START, null, this, AudioService.class);
			startServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only if onStop has cleared it, so repeated
		// starts do not register it twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceIntentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_POSITION_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_TRACK_CHANGED);
			audioServiceIntentFilter.addAction(BROADCAST_ERROR);
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
			intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
			intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			intentFilter.addAction(BROADCAST_PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		// bind to the cache service
		if (!cacheBound)
		{
			// cacheBound holds the result of bindService, so when binding fails onStop does not
			// try to unbind.
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
				null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Runs even before the service connects; with no service the controls show the zero,
		// no_track state.
		updatePlayerState();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// A manager-backed playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !(Audio622101_PlaylistManager.isSaving(this))) savePlaylist();
		// The sync is cancelled before the cache service is unbound, so it stops looping over the
		// playlist after the service is gone.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Views are dropped so the next updatePlayerState and setTrackTitle look them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * Updates the seek bar, time texts, track title and play/pause buttons from the audio service.
	 */
	private void updatePlayerState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With no service or another playlist, the seek bar is disabled at 0, both times read
			// 0:00, the title reads no_track and the blinking stops.
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached, no title was set, or the no_track text is shown; any other text
					// stays.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					final String timeText;
					int position = audioService.getCurrentPosition();
					// A position of -1 is shown as 0 and 0:00; the total time is treated the same
					// way.
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					position = audioService.getDuration();
					final String totalTimeText = (position != -1) ? TimeFormatter.format(position) : "0:00";
					setTotalTimeText(totalTimeText);
					// Progress polling starts only while the service plays; progressRunnable keeps
					// posting itself each second until playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is set again on every refresh; only user drags seek, and only on
				// this playlist, while the time text follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							final String timeText = TimeFormatter.format(progress);
							setCurrentTimeText(timeText);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Reschedules itself every 1000 ms while the service plays; once onStop clears
			// seekBar, the chain ends.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * With no refresh item yet, only the flag is set, and onCreateOptionsMenu starts the animation
	 * when it finds the item.
	 */
	private void startRefreshAnimation()
	{
		//If the refresh item does not exist yet, start the animation once it gets created.
		if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
		startProgressWhenReady = (refreshMenuItem == null);
	}
	private void stopRefreshAnimation()
	{
		// Clearing the flag keeps a later menu creation from starting a stale animation.
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	/**
	 * Publishes an empty template playlist with the current modes and name, then starts the EXPAND
	 * action with the four resource array ids and a request to save afterwards. The result arrives
	 * as PLAYLIST_EXPANDED or as an error broadcast, and the refresh animation runs until then.
	 */
	private void startPlaylistExpand()
	{
		Intent i = new Intent("com.mivorio.dev731714.app796868.Audio622101.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622101_PlaylistManager.class);

		Playlist.PlaylistExpander plx = new Playlist.PlaylistExpander(this);
		plx.templateName = PLAYLIST_ID;
		plx.source = Playlist.Source.AUTOMATIC;
		plx.shuffleMode = getShuffleMode();
		plx.repeatMode = getRepeatMode();
		plx.activityClassName = getClass().getName();
		Audio622101_PlaylistManager.setLoadedPlaylist(plx.build());

		i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622101_track_files);
		i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622101_track_titles);
		i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622101_track_descriptions);
		i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622101_track_types);
		i.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		i.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final Playlist.ShuffleMode shuffleMode;
		final Playlist.RepeatMode repeatMode;
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.share:
			String nowPlayingText = "";
			// While the service has a prepared track, its now-playing text is shared, unless it is
			// empty or the no_track text, with the uri added for remote tracks; otherwise the
			// activity playlist's current track is described by getNowPlayingText.
			if ((audioService != null) && audioService.isPrepared())
			{
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) && !(trackTitle.equals(getString(R.string.no_track))))
					nowPlayingText = getString(R.string.listening_to, trackTitle);
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isRemote())
				{
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
				}
			}
			else
			{
				int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : -1;
				if (currentTrack != -1)
				{
					AudioItem currentItem = (playlist != null) ? playlist.getCurrentItem() : null;
					nowPlayingText = getNowPlayingText(currentItem);
				}
			}
			// With no text from either source, the station name from StationNames is shared.
			if (nowPlayingText.length() == 0)
				nowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, iconIndex));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(sendIntent);
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The list position is saved before the refresh replaces the playlist.
			saveListPosition();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			// Shuffle items set the mode but report unhandled, so the base class also sees the
			// item.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat items need a playlist; without one they are passed to the base class and the
			// mode does not change.
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else handled = false;
			break;
		case R.id.stop:
			if (this.audioService != null)
			{
				Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startServiceIntent);
			}
			break;
		default:
			handled = false;
		}
		// Unhandled items go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item always shows in the action bar with the share
		// icon; otherwise it is removed.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when the playlist comes through the manager; a pending
		// animation request starts on it now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The submenus check the entries for the current shuffle and repeat modes, so the menu
		// matches changes made through the indicator buttons.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subMenuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) subMenuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	private void stopTitleBlink()
	{
		// Nothing happens before the time view is known; afterwards the timer stops and the view
		// is made visible, so it is never left hidden mid-blink.
		if ((repeatingTask != null) && (currentTimeView != null))
		{
			repeatingTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Maps a player state to the controls: Playing refreshes everything and stops blinking, Paused
	 * shows play and starts blinking, Stopped resets the time and clears the title unless it reads
	 * no_track, and Preparing shows the service's now-playing text with the time at 0:00. The rows
	 * redraw for every state.
	 */
	private void updateMainUi(AudioService.PlaybackState playerState)
	{
		switch (playerState)
		{
		case Playing:
			updatePlayerState();
			updatePlayPauseButtons(true);
			stopTitleBlink();
			break;
		case Paused:
			updatePlayPauseButtons(false);
			if (repeatingTask != null) repeatingTask.start();
			break;
		case Stopped:
			if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
			if (seekBar != null) seekBar.setProgress(0);
			setCurrentTimeText("0:00");
			updatePlayPauseButtons(false);
			stopTitleBlink();
			if ((statusText != null) && !statusText.equals(this.getString(R.string.no_track)))
				setTrackTitle("");
			break;
		case Preparing:
			if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
			// Pause is shown during preparation, though updatePlayPauseButtons shows it only for
			// this activity's playlist.
			updatePlayPauseButtons(true);
			stopTitleBlink();
			if (seekBar != null) seekBar.setProgress(0);
			setCurrentTimeText("0:00");
			break;
		default:
			break;
		}
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
			// Back from the system write-settings screen: if the permission is now granted and a
			// request is pending, it continues with the storage permission step; otherwise the
			// request is dropped.
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
					setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
			} else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVED_STATE_PREFS_LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String SAVED_STATE_PREFS_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String SAVED_STATE_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SAVED_STATE_START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String SAVED_STATE_STATUS_TEXT_KEY = "StatusText";

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A loaded cache file's records are checked against the files on disk; any other
			// change redraws the rows' cache state.
			if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
			else if ((playlistView != null) && (playlistView.getAdapter() != null))
				playlistView.getAdapter().notifyDataSetChanged();
		}
	}

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync()
	{
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The activity must be set before execute, because doInBackground reads its fields.
		cacheTask.activity = this;
		cacheTask.execute();
	}
	/* Receiver for service communications */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
			// Broadcasts are ignored unless the service holds a playlist with this activity's id,
			// so another playlist's playback never changes this screen.
			if (!isCurrentPlaylist) return;
			if (BROADCAST_STATE_CHANGED.equals(action))
			{
				final String stateString = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The STATE extra has to name a PlaybackState constant, since valueOf throws for
				// anything else.
				final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
				updateMainUi(playerState);
			}
			else if (BROADCAST_POSITION_CHANGED.equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra reads as 0.
					final int newPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			}
			else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string.
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else
				{
					//Keep the title cleared once playback has stopped.
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && !(statusText.equals(getString(R.string.no_track))))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if (BROADCAST_TRACK_CHANGED.equals(action))
			{
			}
			else if (BROADCAST_ERROR.equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
				// An error message replaces the track title; an error broadcast without a message
				// changes nothing.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}
}
