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
 * One instance receives the control-button clicks as well as the adapter's row clicks and
 * context-menu callbacks, so onClick, onItemClick and onCreateContextMenu all act on the same
 * playlist and service fields.
 */
public class Audio622116 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * A single checker is shared by every instance of this activity; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is tracked here: startCacheSync cancels the previous one before
	 * starting another, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set only from a non-white toolbar swatch and used as the music controls' background; a white
	 * swatch leaves the previous value in place.
	 */
	private int toolbarColor;

	/**
	 * Tint for the play, pause, previous and next icons, the time and title text, and indicators
	 * whose mode is on; recomputed by applyToolbarColors.
	 */
	private int activeTint = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off; starts equal to
	 * activeTint and is derived from it in applyToolbarColors.
	 */
	private int inactiveTint = 0xdfffffff;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlaybackMode streamType = PlaybackMode.STREAM;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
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
	protected void onToolbarSwatchReady(int background, int title) {
		if (background != Color.WHITE) {
			toolbarColor = background;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(title);
	}

	/**
	 * Derives activeTint from the given colour, or, when that colour is white, from the control
	 * colour of the toolbar theme; if the theme attribute resolves to 0 a white argument leaves
	 * activeTint unchanged. inactiveTint is then derived from activeTint through the same theme,
	 * and every music control found in the layout is tinted. Shuffle and repeat get inactiveTint
	 * here; updateShuffleIndicator and updateRepeatIndicator repaint them with activeTint when
	 * their mode is on.
	 */
	private void applyToolbarColors(int color) {
		if (color == Color.WHITE) {
			int resId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, resId));
				activeTint = color;
			}
		} else {
			activeTint = color;
		}
		// Without a toolbar theme attribute the inactive tint stays equal to the active one, so
		// the indicators look the same on and off.
		inactiveTint = activeTint;

		int resId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveTint = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, resId), activeTint);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackView = (TextView)findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(activeTint);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeTint);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeTint);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the controls and list, restores dialog, title and refresh state from
	 * savedInstanceState, reads the auto-play options from the launch intent, then either requests
	 * the saved playlist from the manager, builds it from resources, or, if the manager is already
	 * busy, only resumes the progress indicator.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622116_activity_title);

		// inflate the music controls, if used
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps its own layout id instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			// When inflation yields no view the stub is hidden so no empty area is left.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility later; the other controls only need this activity as listener.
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when a track-info fetch was running at save time; together with showingTrackInfo it
		// makes the load request pass a max age of 0 instead of one day.
		boolean showingInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys read here must match the ones written in onSaveInstanceState,
			// including this spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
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

			// Restored so onCreateOptionsMenu can start the refresh animation once the refresh
			// item exists again.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent currentIntent = getIntent();
		if (currentIntent != null) {
			// The intent's track index is honoured only on a fresh launch; after a recreation it
			// stays -1. Example: launched with AutoPlayTrack 3, the first creation stores 3; after
			// a rotation savedInstanceState is non-null and the value is -1, so playback is not
			// restarted.
			autoPlayTrackIndex = savedInstanceState == null ? currentIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = currentIntent.getBooleanExtra("fromNotification", false);
		}

		// Plain auto-play is wanted only on a fresh launch that did not come from the
		// notification; it is consumed once by refreshList or onServiceConnected.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When the manager is already loading, a request from an earlier instance is in flight and
		// its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will deliver the playlist, so no new
		// request is sent.
		if (!Audio622116_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622116_track_types, R.array.Audio622116_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				boolean ignoreAge = showingTrackInfo || showingInfo;
				// One day is 86,400 seconds, so the normal max age is 86,400,000 ms; with a dialog
				// to restore 0 is passed instead.
				long maxAge = ignoreAge ? 0 : SecondsPerDay * 1000L;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the saved shuffle and repeat modes and this class name, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.templateName = "Audio622116/playlist_107";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio622116_track_files, R.array.Audio622116_track_titles, R.array.Audio622116_track_descriptions, R.array.Audio622116_track_types);
				resourceBuilder.source = Playlist.Source.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			// On a recreation playlistExpandable and needRefresh were restored from the bundle;
			// only a fresh instance recomputes them while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622116_track_types, R.array.Audio622116_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio622116_PlaylistManager.isExpanding(this)) {
				// Before the menu exists this only records refreshInProgress; the animation itself
				// starts in onCreateOptionsMenu.
				startProgressAnimation();
			}
		}

		// set the volume control stream type to use hardware volume keys appropriately
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing white makes applyToolbarColors fall back to the theme's control colour until
		// onToolbarSwatchReady supplies a real title colour.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * The trackInfo fields hold the text shown by the track info dialog; setTrackInfo and the
	 * fetch listeners fill them and onSaveInstanceState keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Track whose info is being fetched; non-null only from the context menu choice until a fetch
	 * result, failure or cancel clears it, and saved so the fetch restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream for which no metadata came back; isNewHtml uses it to skip
	 * asking that stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is up; cleared by its OK button or cancel so a recreation does
	 * not reopen it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reset to 0 for each
	 * new fetch.
	 */
	int trackInfoScrollY;

	/**
	 * True when the track arrays need expanding by the playlist manager; the playlist is then
	 * loaded, saved and refreshed through the manager service instead of being built in place.
	 */
	private boolean playlistExpandable;

	private boolean autoPlayOnStart;

	private boolean retainingInstance;

	/**
	 * Places a skeleton playlist with the template name, current modes and this class name in the
	 * manager's shared slot before starting the service, then passes the four resource-array ids
	 * and asks for an expand-and-save to the JSON file. The result arrives as PLAYLIST_EXPANDED or
	 * ERROR in PlaylistManagerReceiver, which stops the progress animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio622116_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.templateName = "Audio622116/playlist_107";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio622116_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622116_track_files);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622116_track_titles);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622116_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622116_track_types);
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622116_playlist.json");
		expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startProgressAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps the current playlist into the existing one,
	 * attaches the cache service, restarts the cache sync and restores the scroll position. If the
	 * audio service is already bound it also settles pending auto-play; otherwise
	 * onServiceConnected makes the same decision.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622116);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
		// The sync may start while the cache service is still unbound; the task then reports no
		// change, and the cache connection starts another one when it arrives.
		startCacheSync();
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// An explicit track index from the launch intent takes precedence over plain
			// auto-play.
			if (autoPlayTrackIndex >= 0) {
				// An explicit track index from the launch intent takes precedence over plain
				// auto-play. Playback starts only if the service is stopped, or paused on a
				// different playlist, so a paused session of this same list is not restarted.
				boolean differentPlaylist = !playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayOnStart) {
				boolean differentPlaylist = !playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
					playTrack(0);
				}
			} else {
				// Neither auto-play option is pending, so there is nothing to consume.
				return;
			}

			// Cleared even when the service was busy and nothing started, so a later refresh, such
			// as another PLAYLIST_LOADED, does not start playback.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622116_activity_title);
	}

	/**
	 * Shuffle and repeat modes are stored in this named preferences file, apart from the
	 * activity's own preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of precedence: saved preference, local playlist, service, then OFF. Because
	 * getSavedRepeatMode supplies OFF as its default whenever preferences exist, the later
	 * fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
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

	/**
	 * Same precedence as getRepeatMode, ending in SEQUENTIAL; the saved preference defaults to
	 * SEQUENTIAL, so the playlist and service values are used only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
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

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException for text that is not a RepeatMode name;
			// setRepeatMode writes only name() values under this key.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The shuffle mode is stored under "PLAYLIST_MODE" by setShuffleMode; valueOf throws
			// for any other text.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Scrolls to the row index stored by saveListPosition in the activity's own preferences, or to
	 * row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int mainIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(mainIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index, in
	 * the activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int mainIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list, and is stored as row 0.
			if (mainIndex == -1) {
				mainIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", mainIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares playlist ids rather than instances, so a reloaded copy of the same list still
	 * counts as the one the service plays.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Pause is shown only while playing this activity's playlist; otherwise play is shown.
	 * Example: playing is true but the service plays another list, so play stays visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean currentPlaylist = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(currentPlaylist ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private int rotation = -1;

	/**
	 * True for a non-null URI other than lastBadHtml; a live stream that already returned no
	 * metadata is not queried again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Resolves the name against the cache service's directory; false while the service is unbound
	 * or for a null or empty name.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCacheDirectory(), path).exists();
	}

	/**
	 * Binds the audio service, guarded by serviceBound and bindRequested so a bind already in
	 * flight is not repeated, binds the cache service and registers the receivers that onStop
	 * removes, then paints the controls from whatever service state exists; before the bind
	 * completes updatePlaybackUi shows the idle state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
			// Player type 0 is the same value this class assigns to audioService.playerType before
			// every request.
			bindIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound with its START action.
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind is retried on the next
			// onStart and is not unbound in onStop.
			cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver field is non-null only while its receiver is registered; onStop sets them
		// back to null so the next onStart registers new ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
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

		updatePlaybackUi();
	}

	/**
	 * Only expandable playlists are refreshed on restart: EXPANDED status starts another
	 * expansion, and a SAVED playlist is reloaded with a one-day max age so the manager can decide
	 * whether it is stale.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio622116_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// check age on saved playlist to see if we need to expand it again
				loadPlaylist(SecondsPerDay * 1000L);
			}
		}
	}

	/**
	 * Asks the manager to load the JSON file with the given max age in milliseconds; the answer is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.action.LOAD", null, this, Audio622116_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622116_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds both services and unregisters all four receivers, then drops view references and
	 * stops the refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio622116_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that was requested but has not connected yet is unbound too, so the connection is
		// released either way.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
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

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// setTrackTitle and updatePlaybackUi look these views up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopProgressAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is stored on every pause so it survives leaving and returning to the
		// screen.
		saveListPosition();
		retainingInstance = false;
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keys written here must match the reads in onCreate. The info dialog's scroll offset is
	 * written only while the dialog is showing; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Present only while a fetch is running; its presence on restore makes onCreate treat the
		// info flow as active.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keeps the refresh item only when needRefresh is set, capturing it in refreshMenuItem so
	 * startProgressAnimation can expand it, and starts an animation that was requested before the
	 * menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareActionEnabled the share item is shown as a toolbar action with the share icon;
		// otherwise it is removed.
		if (shareActionEnabled) {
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
		// When refresh is removed refreshMenuItem becomes null, so later animation requests only
		// set refreshInProgress.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startProgressAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Ids for the deprecated showDialog API: the progress dialog runs the info fetch and is
	 * replaced by the track info dialog when the fetch ends.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_PROGRESS = 3;

	/**
	 * Each dialog is built once; its content is filled in onPrepareDialog every time it is shown.
	 * The info dialog keeps trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
	 * fields and scroll view.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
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
							})
							.create();
			break;

		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops a running fetch, forgets the pending item and removes the dialog so
			// the next request gets a fresh one; with no task running the dialog is just
			// dismissed.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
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
	 * For the info dialog, fills each field from the trackInfo values, hiding heading, divider and
	 * text of every empty field. For the progress dialog, starts the fetch for pendingItem: live
	 * streams use ShoutcastInfoTask unless their URI matches lastBadHtml, assets use AssetInfoTask
	 * on an opened file descriptor, other items StreamInfoTask. Each path ends by removing the
	 * progress dialog and showing the info dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText;

				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title string instead.
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						// The scroll is posted to the view's queue so it runs after this prepare
						// pass, once the new description text is in place.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
		} else if (id == DIALOG_PROGRESS) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.trackType.isLiveStream()) {
					// Example: a first request for stream X returns nothing, so showTrackInfo
					// stores X in lastBadHtml; the next request for X skips the network and shows
					// the info dialog with empty metadata.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new TrackInfoListener() {
							@Override
							public void onTrackInfoUpdated(StreamMetadata trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						});
						infoTask = streamTask;
						streamTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfoUpdated(final StreamMetadata urlInfo) {
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										setTrackInfo(item, null);
										if (urlInfo != null) {
											if (urlInfo.title != null && urlInfo.title.length() > 0) {
												trackInfoTitle = urlInfo.title;
											}
											trackInfoArtist = urlInfo.artist;
											trackInfoAlbum = urlInfo.album;
											trackInfoYear = urlInfo.year;
										}
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							// Asset names are relative to the playlist folder. Example: folder
							// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
							// opens "a.mp3".
							String fileName = item.uri;
							String prefix = playlist != null ? playlist.folder : null;
							if (prefix != null && !"".equals(prefix)) {
								fileName = prefix + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						StreamInfoTask urlTask = new StreamInfoTask(listener);
						infoTask = urlTask;
						urlTask.execute(item.uri);
					}
				}
			} else {
				// Without a pending item, as after a cancel, the dialog is removed on the next
				// turn of the message loop.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	/**
	 * Only the live-stream path passes real metadata; null or the shared empty() instance,
	 * compared by identity, leaves just the item title. With metadata the song title follows the
	 * item title after a blank line, for example "Radio A", blank line, "Song B", and a five-line
	 * summary of status, listeners, peak, maximum and bitrate fills the stream field. Artist,
	 * album and year are reset to empty in every case, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata info) {
		String shoutcastText;
		if (info != null && info != StreamMetadata.empty()) {
			String separator = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			StringBuilder sb = new StringBuilder();
			// Any nonzero status counts as online.
			sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(separator);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(separator);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcastText = sb.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once and posts the dialog swap to the main thread. When a live
	 * stream yields nothing its URI becomes lastBadHtml, so the next request for it skips the
	 * fetch.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Builds the text for sharing: the title, a parenthesised list of whichever of artist, album
	 * and year are non-empty, then the URI for remote items; without a title the URI alone is
	 * used. Example: title "T", no artist, album "B", year "1999", remote uri "u" gives "T (B,
	 * 1999) u", wrapped in listening_to. An empty result returns "" so callers can fall back.
	 */
	private String buildTrackLabel(AudioItem selected) {
		String value = "";
		if (selected != null) {
			boolean hasTitle = false;
			if (selected.title != null && selected.title.length() > 0) {
				hasTitle = true;
			}
			if (hasTitle) {
				value = selected.title;
				boolean hasArtist = false;
				if (selected.artist != null && selected.artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if (selected.album != null && selected.album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if (selected.year != null && selected.year.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					value += " (";
					if (hasArtist) {
						value += selected.artist;
						if (hasAlbum) {
							value += ", " + selected.album;
						}
						if (hasYear) {
							value += ", " + selected.year;
						}
					} else {
						if (hasAlbum) {
							value += selected.album;
							if (hasYear) {
								value += ", " + selected.year;
							}
						} else {
							if (hasYear) {
								value += selected.year;
							}
						}
					}
					value += ")";
				}

				// The URI is appended only when a title exists; without a title it is already the
				// whole value.
				if (selected.isRemote()) {
					if (value.length() > 0) {
						value += " ";
					}
					value += selected.uri;
				}
			} else {
				if (selected.uri != null && selected.uri.length() > 0) {
					value = selected.uri;
				}
			}
		}

		return value.length() > 0 ? getString(R.string.listening_to, value) : "";
	}

	/**
	 * From API 23 writing system settings needs a permission the user toggles in a settings
	 * screen; before that there is no runtime check, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
	 * device without it.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Switches for the context and options menu entries; all start true and this class does not
	 * change them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Not assigned in this class; passed to StationNames.getName when a share text would otherwise
	 * be empty.
	 */
	int lastSelectedTrack = -1;

	/**
	 * Park a ringtone request across the permission dialogs: 1 ringtone, 2 notification, 3 alarm,
	 * with the row position; -1 means none. The type doubles as the storage permission request
	 * code read in onRequestPermissionsResult.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Tells the actions apart by group id and stores the row position as the item id, which
	 * onContextItemSelected reads back. A missing playlist or invalid position adds nothing; the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem selected = playlist.getItem(position);
		if (selected != null) {
			menu.setHeaderTitle(selected.title);
			// Group Menu.FIRST + 5 is track info; the sound and share entries use Menu.FIRST to
			// Menu.FIRST + 3.
			menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the row position and the group id the action. With Menu.FIRST equal to
	 * 1, groups 1, 2 and 3 set ringtone, notification and alarm sound, 4 shares and 6 shows track
	 * info; groups 11 to 19 are download, queue, cancel, play, pause, stop, clear progress and
	 * delete. Handled groups return true; unknown groups and an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		if (position != -1) {
			Intent shareIntent;
			switch (item.getGroupId()) {
			case Menu.FIRST + 5:
				// track info
				if (playlist != null) {
					AudioItem selected = playlist.getItem(position);
					if (selected != null) {
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// fetch for pendingItem.
						pendingItem = selected;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;

			case Menu.FIRST:
				// ringtone
				if (ringtoneMenuEnabled) {
					// Without write-settings permission the request is parked and resumed from
					// onActivityResult; with it, setTypeForTrack continues to the storage
					// permission check.
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, position);
						break;
					}

					setTypeForTrack(1, position);
				}
				break;

			case Menu.FIRST + 1:
				// notification
				if (notificationMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, position);
						break;
					}

					setTypeForTrack(2, position);
				}
				break;

			case Menu.FIRST + 2:
				// alarm
				if (alarmMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, position);
						break;
					}

					setTypeForTrack(3, position);
				}
				break;

			case Menu.FIRST + 3:
				// share
				if (shareMenuEnabled) {
					shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String linkText = buildTrackLabel(selectedItem);
							// With no usable label the station name for lastSelectedTrack is
							// shared instead.
							if (linkText.length() == 0) {
								linkText = getString(R.string.listening_to, StationNames.getName(this, lastSelectedTrack));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Builds a PendingIntent that tells AudioService to play this row of this playlist,
			// carrying a second PendingIntent that reloads the playlist file, and hands it to the
			// cache service to run after the download. Each PendingIntent takes a fresh request
			// code from RequestCodes.next, so one created earlier for another track is not
			// returned with its old extras.
			case 11: {
				// download for offline playback, then play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = selectedItem.title;

						Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622116_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
						}

						Intent loadIntent = Audio622116_PlaylistManager.loadIntent(this, "Audio622116_playlist.json");
						int loadRequestCode = RequestCodes.next();
						PendingIntent loadAction = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", loadAction);

						PendingIntent autoPlayAction = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayAction != null) {
							// The bound cache service is called directly; while it is unbound the
							// same request goes out as a DOWNLOAD intent with AUTOPLAY set and the
							// play action attached.
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, autoPlayAction);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", autoPlayAction);
								startService(downloadIntent);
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

			case 12:
				// queue download
				Intent queueIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(selectedItem.uri);
						} else {
							queueIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
							queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
							startService(queueIntent);
						}
					}
				}
				break;

			case 13:
				// cancel download
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
				}
				break;

			// Both groups play the row through playTrack.
			case 14:
			case 15:
				// play the selected track
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// pause
				Intent pauseIntent = null;
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				if (pauseIntent != null) {
					startService(pauseIntent);
				}
				break;

			case 17:
				// stop
				Intent stopIntent = null;
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				if (stopIntent != null) {
					startService(stopIntent);
				}
				break;

			case 18:
				// clear progress
				boolean updateCache = false;
				if (audioService != null && playlist != null) {
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						updateCache = true;
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
							updateCache = true;
						}
					}

					if (updateCache) {
						// update adapter immediately to clear progress indicators
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// delete cached file
				Intent deleteIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						} else {
							deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Second permission step after write-settings: needs WRITE_EXTERNAL_STORAGE. Without it the
	 * request stays parked, a rationale dialog is shown or the permission is requested directly
	 * with the type as request code, and the method returns; onRequestPermissionsResult then
	 * finishes it with pendingTrackIndex. With the permission types 1, 2 and 3 map to the
	 * RingtoneManager types and the pending state is cleared.
	 */
	private void setTypeForTrack(int type, int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The rationale path requests with pendingPermissionType, which still
							// holds this call's type.
							ActivityCompat.requestPermissions(Audio622116.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}

		switch (type) {
		case 1:
			setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Parks the request and asks for confirmation; OK opens the system screen for this app's
	 * write-settings toggle with request code 50, which onActivityResult watches. Negative, any
	 * other button or dismissing the dialog forget the request.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionType = type;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package: URI names the app whose toggle the settings screen shows.
					Uri uri = Uri.parse("package:com.mivorio.dev731714.app796868");
					intent.setData(uri);
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; the permission is checked again directly, and a granted one
		// resumes the parked request through setTypeForTrack.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setTypeForTrack(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queuing several
	 * toasts; null or empty messages are ignored.
	 */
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

	/**
	 * Request codes 1 to 3 are the ringtone types from setTypeForTrack; on a grant the parked row
	 * is applied. The pending state is cleared on every path, granted or not, including codes
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Rejects, each with a toast naming the sound type, a missing external storage, a missing
	 * playlist or row, a live stream, and a ringtone on a device without telephony. Otherwise it
	 * hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			// An invalid index leaves item null and ends in the could-not-get-item toast.
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null) {
			if (item.trackType.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony()) {
				if (type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
	 * here.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shuffle entries do not set handled, so they also reach the superclass; repeat entries count
	 * as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is stored before the expansion replaces the list, so refreshList
			// can restore it.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// Prefers the service's now-playing text, skipping the no_track placeholder, followed by
		// the URI of a remote current item; without a prepared service it builds the label from
		// the playlist's current item; an empty result falls back to the station name.
		case R.id.share:
		{
			String linkText = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					linkText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (linkText.length() > 0) {
						linkText += " ";
					}
					linkText += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item2 = playlist.getCurrentItem();
				linkText = buildTrackLabel(item2);
			}
			if (linkText.length() == 0) {
				linkText = getString(R.string.listening_to, StationNames.getName(this, lastSelectedTrack));
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
			startActivity(shareIntent);
		}
		handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		// If we didn't handle it, let super handle it
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Cancels a running info fetch, drops the service reference and stops the blink timer before
	 * the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		blinkTimer.stop();
		super.onDestroy();
	}

	private int autoPlayTrackIndex = -1;

	@Override
	protected void onUserLeaveHint() {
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
	 * View references looked up lazily; onStop clears trackTitleView and seekBar so they are found
	 * again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Shared with AudioService and Audio622116_PlaylistManager through setPlaylist and
	 * setCurrentPlaylist; onServiceConnected may replace it with the service's instance of the
	 * same list.
	 */
	private Playlist playlist;

	/**
	 * Places the current playlist in the manager's shared slot and then asks the manager to write
	 * it to the JSON file; the PLAYLIST_SAVED answer needs no handling here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.action.SAVE", null, this, Audio622116_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622116_playlist.json");
		Audio622116_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * serviceBound is set on connection, bindRequested as soon as a bind is issued; onStop checks
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cls, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.hasSameId(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}

				// Computed after the playlist hand-over. Example: a service paused on another
				// non-empty list gives true; a service paused with an empty list has just received
				// this playlist, so only the stopped case gives true.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cls, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			String mainCache = "audio_cache.dat";
			audioCacheService.selectFile(mainCache);
			audioCacheService.loadAndMerge("Audio622116_cache.dat");
			// The rows show the tracks' cache state.
			if (recyclerView != null && recyclerView.getAdapter() != null) {
				((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With the service gone, the sync task reports no change and menu actions fall back to
			// intents or do nothing.
			audioCacheService = null;
			playlistLoader = null;
		}
	};

	private PlaylistLoadTask playlistLoader;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean needRefresh;
	private boolean refreshInProgress;
	private MenuItem refreshMenuItem;

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records
	 * refreshInProgress so onCreateOptionsMenu starts it later. The flag is saved across
	 * recreation.
	 */
	private void startProgressAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Called when an expansion ends or fails and in onStop.
	 */
	private void stopProgressAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, contentAdLayout);
	}

	/**
	 * Finds the seek bar again, then either resets every control to the idle state, with no
	 * service or a service playing another list, or copies duration, position, times and title
	 * from the service, schedules progressUpdater one second out while playing, and installs a
	 * seek listener. Without a seek bar in the layout nothing is updated.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (!audioService.isPrepared()) {
					seekBar.setProgress(0);
				} else {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when none is shown or it is the
					// no_track placeholder, so text set by a broadcast stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this list is playing; the time text
						// follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				};
				seekBar.setOnSeekBarChangeListener(listener);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The time view is looked up on first use and cached.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The total-time view is looked up on first use and cached.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// hands the service's playlist state over to a freshly loaded playlist
	private void syncServicePlaylist(Playlist playlist) {
		// With no service playlist the new one is simply handed over. When the service's list
		// differs from the new one but has its id, the service's current track is located in the
		// new list and marked current, and the new list takes the service's playback state; a
		// different id returns without any hand-over.
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.verify();

				if (!audioServicePlaylist.isEqualTo(this.playlist)) {
					if (!audioServicePlaylist.hasSameId(playlist)) {
						return;
					}
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service is
					// actually playing; otherwise that item is looked up in the new list, first as
					// an item and then by URI. Example: service index 4, but its current item sits
					// at index 2 of the new list, so index 2 is set.
					if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}

				playlist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * LOADED and EXPANDED both take the manager's shared playlist, reapply the saved modes, sync
	 * it with the service and redraw the list; LOADED also saves it back and refreshes the
	 * controls, EXPANDED stops the refresh animation. NOT_LOADED starts an expansion, and an
	 * ERROR_EXPANDING status stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean sameOrGettingNewAudioService = true;
			String action = intent.getAction();

			if ("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: false when there is no service or it holds
				// a list whose id differs from the old local one, and then the service keeps its
				// own list.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
					sameOrGettingNewAudioService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist lastPlaylist = Audio622116_PlaylistManager.getCurrentPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (sameOrGettingNewAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
					sameOrGettingNewAudioService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist lastPlaylist = Audio622116_PlaylistManager.getCurrentPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameOrGettingNewAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopProgressAnimation();
			} else if ("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796868.Audio622116.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf requires the status extra to be a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopProgressAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so task listeners post their UI work through
	 * it.
	 */
	private final Handler handler = new Handler();

	private Toast toast = null;

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time text between visible and invisible to mark a paused track;
	 * blinkVisible starts false, so the first tick hides the text. resetTimeBlink stops the timer
	 * and shows the text again.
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

	/**
	 * Copies the position to the seek bar and time text and reschedules itself every second while
	 * the service plays; it stops once playback stops, onStop clears the seek bar or the service
	 * reference is null. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
	 * string to decide whether service text may replace it.
	 */
	private String statusText;

	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * The timer is stopped only once the time view has been found.
	 */
	private void resetTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the index current, installs the local playlist in the service and starts its play
	 * action for that index; nothing is sent when the adapter has no item there or the service was
	 * never connected. trackTitleView is dropped so the next title update finds the view again,
	 * and after a lost binding the play intent is also used to rebind.
	 */
	private void playTrack(int newIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(newIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)((PlaylistAdapter)adapter).getItem(newIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", newIndex);
				startService(playIntent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Play restarts the playlist's current index, or 0 without a playlist. Previous and next go
	 * through the service only while it plays this list; otherwise they move the local current
	 * index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playerType = 0;
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", playerType);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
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

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the mode to the service and the local playlist, repaints the indicator and stores
	 * the name under REPEAT_MODE, which getSavedRepeatMode reads first; a non-empty message is
	 * toasted.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
	 * Shuffles the local playlist and, if the service holds a different instance, that one too, so
	 * one object is never shuffled twice; the name is stored under PLAYLIST_MODE for
	 * getSavedShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist originalPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (originalPlaylist != null) {
			originalPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!originalPlaylist.isSameInstance(playlist)) {
						originalPlaylist.shuffle();
					}
				} else {
					originalPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in inactiveTint; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending in activeTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int tint = inactiveTint;
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = activeTint;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
				tint = activeTint;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and switches to activeTint; SEQUENTIAL resets the icon
	 * and uses inactiveTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int tint = inactiveTint;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				tint = activeTint;
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Runs on a background thread and reads the playlist and both services through activity, which
	 * must be set before execute. For each track with a cache record it clears a downloaded flag
	 * whose file is gone or whose caching is off, completes or resets a DOWNLOADED state,
	 * re-queues QUEUED items when auto-download is on, and sets PLAYING or STREAMING records to
	 * STOPPED unless they are the service's current track; that track gets PLAYING, STREAMING or
	 * PAUSED. A true result redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Audio622116 activity;

		@Override
		protected Object doInBackground(Object... params) {
			boolean dirty = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean keepLocal = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloaderEnabled();

				AudioService playerService = activity.audioService;
				if (playerService != null) {
					boolean playingCurrent = currentPlaylist.hasSameId(playerService.getPlaylist());

					// When the service plays another list an empty item is compared instead of its
					// current one.
					AudioItem currentItem = playingCurrent ? playerService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// The loop checks isCancelled so startCacheSync and onStop can stop it between
					// tracks.
					for (int i = 0; i < count && !isCancelled(); i += 1) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;
						boolean currentUrl = item.isSameTrack(currentItem);

						if (activity.audioCacheService.containsItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.downloaded) {
								// Example: the record says downloaded but the file is missing or
								// caching is off, so it is marked not completed and the list is
								// redrawn.
								boolean canPlayLocal = keepLocal && activity.cacheFileExists(cacheItem.fileName);
								if (!canPlayLocal) {
									activity.audioCacheService.setCompleted(fromUri, false);
									dirty = true;
								}
							} else {
								// A DOWNLOADED state without the downloaded flag is completed when
								// the file exists with caching on, and reset to NONE otherwise.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean completed = keepLocal && activity.cacheFileExists(cacheItem.fileName);
									if (completed) {
										activity.audioCacheService.setCompleted(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
							CacheItem.CacheState status = cacheItem.state;
							if (autoDownload && status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.trackType.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								if (!playingCurrent || !currentUrl) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
						}

						// sync cache status to actual playback status
						if (playingCurrent && currentUrl) {
							if (playerService.isPlaying()) {
								activity.audioCacheService.setStatus(fromUri, playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								dirty = true;
							} else if (playerService.isPaused()) {
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								dirty = true;
							}
						}
					}
				} else {
					// cache service is loaded, but audio service is not - perform cache synchronization on data alone
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i += 1) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;

						if (activity.audioCacheService.containsItem(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.downloaded) {
								boolean completed = keepLocal && activity.cacheFileExists(cacheItem.fileName);
								if (!completed) {
									activity.audioCacheService.setCompleted(fromUri, false);
									dirty = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean completed = keepLocal && activity.cacheFileExists(cacheItem.fileName);
									if (completed) {
										activity.audioCacheService.setCompleted(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			}

			return dirty;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread; a cancelled task does not touch the adapter.
			boolean dirty = (Boolean)result;
			if (!isCancelled()) {
				if (dirty) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Receives the ringtone service's result broadcasts; neither action changes the UI here.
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

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Registered in onStart for STATUS_CHANGE, DOWNLOADED, DELETED and LOADED.
	 */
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

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Starts a new CacheSyncTask; one still running is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// doInBackground reads the playlist and services through this field, so it must be set
		// before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so another
	 * list's playback leaves these controls idle. STATE_CHANGED updates buttons, blink and
	 * progress for the new state and redraws the rows; POSITION_CHANGED moves the seek bar;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

				// valueOf requires the STATE extra to be a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;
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
					resetTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// The seek bar is looked up again when no reference is cached.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetTimeBlink();
					// After a stop the title is blanked unless it is already empty or shows the
					// no_track placeholder.
					if (statusText == null || statusText.equals(getString(R.string.no_track))) {
					} else {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While stopped, new text is blanked
				// unless the title is empty or the placeholder. Example: stopped with "Song A"
				// shown and "Song B" arriving gives ""; with the placeholder shown, "Song B" is
				// displayed.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							} else {
								nowPlaying = "";
							}
						}
					}
				}

				setTrackTitle(nowPlaying);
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
	 * 60 × 60 × 24 = 86,400 seconds; callers multiply by 1000L for a one-day max age in
	 * milliseconds.
	 */
	final static int SecondsPerDay = 60 * 60 * 24;
}
