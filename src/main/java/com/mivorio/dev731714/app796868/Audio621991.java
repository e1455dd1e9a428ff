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
 * The activity is also the listener for the control buttons and for the adapter's item clicks and
 * context menus; refreshPlaylistView passes this activity to PlaylistAdapter for all three roles.
 */
public class Audio621991 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /** Class checking if the parent activity is reachable */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Passed to StationNames.getName to build the share text when neither the service nor the chosen
   * track gives any text.
   */
  int stationIndex = -1;

  /**
   * The trackInfo fields hold what the track info dialog shows. onPrepareDialog hides each section
   * whose field is null or empty, and onSaveInstanceState and onCreate carry all of them across
   * recreation so the same dialog is redrawn.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the dialog's description; it is read from the live dialog in
   * onSaveInstanceState and reset to 0 whenever new info is filled in.
   */
  int trackInfoScrollY;
  /**
   * Inflated in onCreateDialog and stays null until the info dialog is first built;
   * onPrepareDialog and onSaveInstanceState read their views through it.
   */
  private View trackInfoView;
  /**
   * Track whose info is being fetched. It is saved as a parcelable so a recreated activity knows a
   * fetch was under way, and it is cleared when the fetch finishes, fails or is cancelled.
   */
  AudioItem pendingTrack;
  /**
   * Uri of the last live stream whose lookup failed. isNewBadHtml compares against it, so asking
   * again for the same stream skips the lookup and shows the dialog at once.
   */
  volatile String lastBadHtml;
  /**
   * The running fetch, kept so that cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * True from the moment the info dialog is shown until it is dismissed with OK or cancelled;
   * onPrepareDialog fills the fields only while this is set.
   */
  boolean showingTrackInfo;

  /** Status message to display on the track title line */
  private String statusText;
  /** The current playlist */
  private Playlist playlist;
  private PlaylistLoadTask cacheHolder;
  /** SyncTask for audio cache */
  private CacheSyncTask cacheSyncTask;
  /**
   * Each receiver is created and registered in onStart only while its field is null, then
   * unregistered and nulled in onStop, so at most one of each is registered.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Taken from the binder in playerConnection and cleared in onDestroy. Every use checks it for
   * null, because it stays null until the bind completes.
   */
  private AudioService audioService;
  /**
   * Set by cacheConnection and cleared on disconnect. The download and delete actions fall back to
   * starting AudioCacheService with an intent while it is null.
   */
  private AudioCacheService cacheService;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * True when Playlist.isExpandable says the track resources must go through the playlist manager.
   * It turns on the saved-file load in onCreate and onRestart, the save in onStop and the refresh
   * menu item.
   */
  private boolean playlistExpandable;
  /**
   * These two carry a sound request across the write-settings screen and the permission prompt; -1
   * means nothing is pending, and each outcome resets both. pendingRingtoneType holds the playlist
   * index of the chosen track, which setSoundFromTrack receives as its first argument.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * Toolbar swatch color, used as the background of the control panel.
   */
  private int swatchColor;

  /**
   * Local broadcasts registered through this manager reach receivers in this process only.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.check(this,"material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio621991_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    // -1 means no swatch was found, and the panel keeps its layout color; the accent color is
    // handed on anyway, and there -1 means it is taken from the theme.
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
      if (controlPanel != null) {
        controlPanel.setBackgroundColor(this.swatchColor);
      }
    }
    applyThemeColors(accentColor);
  }

  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean configChanging;
  /**
   * True only on a fresh launch that did not come from the notification. Whichever of
   * refreshPlaylistView or onServiceConnected first has both a playlist and a service consumes it,
   * so track 0 starts at most once.
   */
  private boolean autoPlayPending;
  /**
   * Phase of the blinking time label while paused; it flips on every blinkTimer tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed, so the runnables posted from the track info
   * callbacks run on the main thread, where the dialogs can be touched.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The broadcast manager must exist before onStart registers the receivers with it.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio621991_activity_title);

    // The control panel is inflated from a ViewStub. With NO_ID as the inflated id, the inflated
    // root keeps the id from its own layout, which onToolbarSwatchReady later looks up as the
    // panel.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields that updatePlayPauseButtons also fills on
    // demand; the other buttons only need their click listener.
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
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size, so it
    // can skip relayout on data changes.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // True while the track info dialog is shown or its data is still being fetched
    boolean gettingTrackInfo;
    // Restores what onSaveInstanceState wrote. A saved pendingTrack means a fetch was under way,
    // and that also counts as getting track info, which changes the maximum age used for loading
    // below.
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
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
        // Puts back the last status or title message, such as an error, before any service state
        // arrives.
        setTrackTitleText(statusText);
      }
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      gettingTrackInfo = false;
    }

    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null) {
      // The requested track is read only on a fresh create; after recreation it stays -1, so the
      // same track is not restarted by a rotation.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else {
      fromNotification = false;
    }
    // A launch from the notification returns to a session that is already playing, so it must not
    // start track 0.
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // If the manager service is not already loading or expanding, the playlist is either requested
    // from the saved file or built at once from resources. Otherwise a request is already in
    // flight, and its broadcast will deliver the playlist.
    if (!Audio621991_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio621991_track_types,
              R.array.Audio621991_track_files);
      if (playlistExpandable) {
        // Expandable playlists can be re-expanded, so the refresh action stays in the menu.
        needRefreshAction = true;
        // With no track info dialog pending, the maximum age is the one-day default, 1000 × 60 ×
        // 60 × 24 = 86,400,000 ms; otherwise 0 is passed.
        loadPlaylistFile(!showingTrackInfo && !gettingTrackInfo ? MAX_AGE_DEFAULT_MILLSECS : 0L);
      }
      else {
        // Plain playlists are built right away from the file, title, description and type arrays,
        // using the saved shuffle and repeat modes, and shown without a service round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio621991/playlist_31";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio621991_track_files,
                R.array.Audio621991_track_titles,
                R.array.Audio621991_track_descriptions,
                R.array.Audio621991_track_types);
        loaded.source = Playlist.Source.AUTOMATIC;
        loaded.shuffleMode = currentShuffleMode();
        loaded.repeatMode = currentRepeatMode();
        loaded.activityClassName = getClass().getName();
        playlist = loaded.build();
        refreshPlaylistView();
      }
    }
    else {
      // On a fresh create playlistExpandable has no saved value yet, so it is computed here. After
      // recreation the restored value is kept.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio621991_track_types,
                R.array.Audio621991_track_files);
      }
      // showRefreshItem only records refreshPending if the menu does not exist yet;
      // onCreateOptionsMenu applies it later.
      if (Audio621991_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // Tints the controls from the theme right away. onToolbarSwatchReady repeats this with the
    // real accent color once it is known.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The ad container is set up again after the delayed ad load.
    AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Builds "title (artist, album, station)" from the parts present, then appends the URL if it can
   * be shared. For example, title "Song", artist "A" and station "S" give "Song (A, S)". With no
   * title only the URL is used, and with neither, or for a null item, an empty string is returned.
   */
  private String buildNowPlayingText(AudioItem item) {
    String playing = "";
    if (item != null) {
      String title = item.title;
      String artist = item.artist;
      String album = item.album;
      // The station part of the text comes from the item's year field.
      String station = item.year;
      boolean hasTitle = (title != null && title.length() > 0);
      boolean hasArtist = (artist != null && artist.length() > 0);
      boolean hasAlbum = (album != null && album.length() > 0);
      boolean hasStation = (station != null && station.length() > 0);

      if (hasTitle) {
        // This value is replaced at the end of the branch by the fully built title.
        playing = title;

        // With no artist, album "B" and station "S", the parentheses hold "B, S", so the text is
        // "Song (B, S)".
        if (hasArtist || hasAlbum || hasStation) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += (", " + album);
            }
            if (hasStation) {
              title += (", " + station);
            }
          }
          else if (hasAlbum) {
            title += album;
            if (hasStation) {
              title += (", " + station);
            }
          }
          else if (hasStation) {
            title += station;
          }
          title += ")";
        }

        // Remote items also get their uri after a space, as in "Song (A) " followed by the uri;
        // local files do not.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        playing = title;
      }
      else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          playing = item.uri;
        }
      }
    }

    // Only non-empty text is put into the listening_to format string. An empty result is returned
    // as is, so callers can tell it apart and use the station name instead.
    return playing.length() > 0 ? getString(R.string.listening_to, playing) : "";
  }

  private void applyThemeColors(int accentColor) {
    // -1 asks for the theme's control color. If the toolbar_theme attribute is missing,
    // accentColorValue keeps its previous value, which is 0xDFFFFFFF at first.
    if (accentColor == -1) {
      int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        accentColor = ColorInfo.getControlColor( ColorInfo.getThemedContext( this, theme ) );
        accentColorValue = accentColor;
      }
    }
    else {
      accentColorValue = accentColor;
    }
    // The inactive tint starts equal to the accent and is replaced by the theme's inactive shade
    // when a toolbar theme exists.
    inactiveColor = accentColorValue;

    int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      inactiveColor = ColorInfo.getInactiveColor( ColorInfo.getThemedContext( this, theme ), accentColorValue );
    }

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(accentColorValue);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(accentColorValue);
    }

    ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat begin in the inactive tint. updateShuffleIcon and updateRepeatIcon change
    // them to the accent when their mode is on.
    ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(accentColorValue);
    }
  }

  private void loadPlaylistFile(long maxAgeMillis) {
    // Asks the manager service to load PLAYLIST_FILENAME if it is no older than maxAgeMillis. The
    // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED leads
    // to expandPlaylist.
    Intent loadIntent = new Intent("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.action.LOAD", null,
            this, Audio621991_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  private void savePlaylistFile() {
    Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.action.SAVE", null,
            this, Audio621991_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The intent carries only the file name. The playlist itself is handed over through the
    // manager's static holder, so it must be set before the service is started.
    Audio621991_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void startBlinking() {
    // blinkTimer flips the current-time label's visibility on each tick, which marks a paused
    // track.
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      // After stopping, the label is made visible, so it never stays hidden in the off phase of a
      // blink.
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // A single Toast is reused, so quick taps replace its text instead of queueing one toast
      // after another.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The mode goes to the service, the local playlist and the icon. It is then stored under
    // REPEAT_MODE in the activity's preferences, which currentRepeatMode reads first. commit
    // writes synchronously.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(Audio621991.BUNDLE_REPEAT, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    // Choosing SHUFFLE also reorders the local playlist right away; SEQUENTIAL only changes the
    // flag here.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // The service may hold its own playlist object with the same id, so it gets the mode as well.
    Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service copy is reshuffled only when it is not the local playlist itself, which was
        // just shuffled above. With no local playlist it is always reshuffled.
        if (playlist != null ? !serviceList.isSameInstance(playlist) : true) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(Audio621991.BUNDLE_SHUFFLE, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      // OFF and any unknown mode show the plain repeat icon in the inactive tint. ONE_TRACK swaps
      // in the repeat-one icon, and ALL_TRACKS shows the plain icon, both in the accent color.
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      switch (mode) {
        case SEQUENTIAL:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        // SHUFFLE keeps whatever drawable is set and only changes the tint to the accent color.
        case SHUFFLE:
          imageView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button is shown only while the service reports playing and is playing this
    // playlist, so the same control never pauses another screen's session. Each time exactly one
    // of the two buttons is visible.
    playing = (playing && isPlayingThisPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void playTrackAt(int position) {
    // Marks the position as current even when nothing can be played, so the list and a later play
    // tap use it.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    // The item is looked up through the adapter. A missing adapter, a position without an item or
    // an unbound service does nothing further.
    AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoResume(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
      // The service receives the whole playlist first and then a PLAY intent with the index it
      // should start.
      serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);

      startService(serviceIntent);
      // Clearing the cached title view lets refreshPlayerUi overwrite the title with the service's
      // now-playing text.
      trackTitleView = null;
      // If the service is not bound yet, the bind is requested, and onServiceConnected refreshes
      // the UI when it arrives; otherwise the UI is refreshed now.
      if (!serviceBound) {
        bindRequested = true;
        bindService( serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlayerUi();
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions come from rows no longer in the adapter and are ignored.
    if (position < 0) {
      return;
    }

    playTrackAt(position);

    getEventNameAudio();
    getActivityTitleForAnalytics();
  }

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  // Player constants
  private static final long MAX_AGE_DEFAULT_MILLSECS = 1000L * 60 * 60 * 24;

  /**
   * Keys under which the chosen repeat and shuffle mode names are stored in getPrefs.
   */
  private static final String BUNDLE_REPEAT = "REPEAT_MODE";
  private static final String BUNDLE_SHUFFLE = "PLAYLIST_MODE";

  private static final String PLAYLIST_FILENAME = "Audio621991_playlist.json";

  /**
   * Ids for the managed dialogs built in onCreateDialog and prepared in onPrepareDialog.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  private static final int PROGRESS_DIALOG_ID = 3;

  /**
   * Request code for the system write-settings screen. It differs from the three sound request
   * codes, so onActivityResult can tell it apart.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * serviceBound turns true only in onServiceConnected. bindRequested is true from the bindService
   * call until onStop, so onStart and playTrackAt do not bind twice while a bind is pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * refreshPending records that the refresh item should be expanded but the menu was not there
   * yet. needRefreshAction decides whether the menu keeps the refresh item at all.
   */
  private boolean refreshPending;
  private boolean needRefreshAction;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareOnActionBar = true;
  /**
   * Track index requested through the AutoPlayTrack extra; -1 means none. It is consumed once,
   * when both the playlist and the service are available.
   */
  private int autoPlayTrack = -1;
  private MenuItem refreshItem;

  /**
   * Holds bindService's result, so onStop unbinds only a bind that was accepted.
   */
  private boolean cacheBound;

  /**
   * Default tint for the controls until a theme or swatch supplies one.
   */
  private int accentColorValue = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  private Toast toast = null;

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // The same click listener serves OK and Cancel; it tells them apart by the which argument.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void requestWriteSettingsAndSetSound(final int requestCode, final int ringtoneType) {

    // Saved so that onActivityResult can resume the request after the settings screen returns.
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // From Android M on, writing system settings needs the user to allow it on this
            // screen. The result comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          }

          default:
            // Cancel or a dismissal clears the pending request, so a later return to the activity
            // does not set a sound.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    };

    showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  private void requestStorageAndSetSound( final int requestCode, final int ringtoneType) {

    // These values are needed after the asynchronous permission prompt, where only the request
    // code comes back.
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;

    // The android.permission.WRITE_EXTERNAL_STORAGE permission is dangerous, so we have to request it.
    // At any time, the user can visit the app permission page in the system settings and revoke permissions.
    // So we need to check if we have permission every time before operating on files.

    if (ContextCompat.checkSelfPermission(this, PERMISSIONS_STORAGE_REQUEST) !=
          PackageManager.PERMISSION_GRANTED) {

      // When the system says a rationale should be shown, a dialog explains the need first. OK
      // then asks for the permission with pendingRequestCode, so onRequestPermissionsResult knows
      // which sound was chosen.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS_STORAGE_REQUEST)) {

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio621991.this, new String[]{PERMISSIONS_STORAGE_REQUEST}, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        };

        showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);

      }
      else {

        // No rationale is needed, so the system prompt is shown directly. The request code, 1, 2
        // or 3, identifies the sound type in the result.
        ActivityCompat.requestPermissions(this, new String[]{PERMISSIONS_STORAGE_REQUEST}, requestCode);
      }
    }
    else {

      // The permission is already held, so the request code is mapped to its RingtoneManager type.
      // REQUEST_SET_ALARM_SOUND, 3, becomes TYPE_ALARM, and ringtoneType carries the track index.
      switch (requestCode) {
        case REQUEST_SET_RINGTONE:
          setSoundFromTrack(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION_SOUND:
          setSoundFromTrack(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM_SOUND:
          setSoundFromTrack(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The settings screen gives no useful result code, so write access is checked again. The user
    // may have come back without allowing it, and then the request is dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          // Write access is granted, so the storage step runs next with the values saved before
          // the settings screen opened.
          requestStorageAndSetSound(pendingRequestCode, pendingRingtoneType);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {

    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        // The grant arrays can be empty when the prompt was interrupted, so their length is
        // checked before reading the first result.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM_SOUND:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // The pending request is cleared after every result, including one passed on to the
    // superclass.
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * These codes serve both as the runtime permission request codes and as the switch keys that
   * pick the RingtoneManager type.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_ALARM_SOUND = 3;
  /**
   * Writing a sound file to shared storage needs WRITE_EXTERNAL_STORAGE, which is asked for at run
   * time.
   */
  private static final String PERMISSIONS_STORAGE_REQUEST = Manifest.permission.WRITE_EXTERNAL_STORAGE;

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {

    // Each menu item's id is the row position and its group id is the action.
    // onContextItemSelected reads both, so no other state connects the menu to the track. An
    // invalid position gets no items.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Group FIRST + 5 opens the track info dialogs.
        menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone choice appears only on devices that report a phone radio.
      if (ringtoneMenuEnabled && hasPhoneHardware()) {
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
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    int index = item.getItemId();
    // An id of -1 carries no track position, so such items go to the superclass.
    if (index != -1) {

      switch(item.getGroupId()) {
        case Menu.FIRST:
          if (ringtoneMenuEnabled) {
            // When settings can already be written, the settings screen is skipped and the storage
            // permission step runs at once.
            if (canWriteSettings()) {
                requestStorageAndSetSound(REQUEST_SET_RINGTONE, index);
            }
            else {
              requestWriteSettingsAndSetSound(REQUEST_SET_RINGTONE, index);
            }
          }
          break;
        case Menu.FIRST + 1:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(REQUEST_SET_NOTIFICATION_SOUND, index);
            }
            else {
              requestWriteSettingsAndSetSound(REQUEST_SET_NOTIFICATION_SOUND, index);
            }
          }
          break;
        case Menu.FIRST + 2:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(REQUEST_SET_ALARM_SOUND, index);
            }
            else {
              requestWriteSettingsAndSetSound(REQUEST_SET_ALARM_SOUND, index);
            }
          }
          break;
        case Menu.FIRST + 3:
          if (shareMenuEnabled) {
            Intent actionIntent = null;
            if (playlist != null) {
              AudioItem track = playlist.getItem(index);
              if (track != null) {
                String playing = buildNowPlayingText(track);
                // If the track gives no text, the share falls back to the station name.
                if (playing.length() == 0) {
                  playing = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                actionIntent = new Intent(Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(Intent.EXTRA_TEXT, playing);
              }
              else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
              }
            }
            else {
              String message = getString(R.string.error_no_playlist);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            if (actionIntent != null) {
              startActivity(actionIntent);
            }
          }
          break;
        case Menu.FIRST + 5:
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              // The chosen track is stored first, because showDialog calls onPrepareDialog, which
              // reads pendingTrack to start the fetch.
              pendingTrack = track;
              showDialog(PROGRESS_DIALOG_ID);
            }
          }
          break;
        // Groups 11 to 19 act on a track's cache and playback state. Group 11 downloads a track
        // and plays it when the download finishes; live streams and tracks that cannot be cached
        // are skipped.
        case 11:
          // Download the track, then play it
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
              int requestId = RequestCodes.next();
              PendingIntent notifyIntent = null;
              Context context = this;

              Playlist playlist = this.playlist;
              String title = track.title;

              // This PLAY intent is what the cache service fires after the download. It names the
              // track index, player type 0, the playlist id, the manager's action prefix and the
              // title, so the player can find the track without this activity.
              Intent completeIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, context, AudioService.class);
              completeIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
              completeIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                completeIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
              }
              completeIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio621991_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                completeIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
              }

              // A pending intent that reloads the saved playlist file travels with the PLAY
              // intent.
              Intent loadIntent = Audio621991_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
              // RequestCodes.next gives each pending intent its own request code, so they are not
              // merged with earlier ones built on the same service intent.
              PendingIntent loadPendingIntent = PendingIntent.getService(
                      context,
                      RequestCodes.next(),
                      loadIntent, 0);

              completeIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

              notifyIntent = PendingIntent.getService(
                      context,
                      requestId,
                      completeIntent, 0);

              if (notifyIntent != null) {
                // A bound cache service gets the download call directly. Otherwise
                // AudioCacheService is started with DOWNLOAD, AUTOPLAY set to true and the pending
                // intent.
                if (cacheService != null) {
                  cacheService.download(track.uri, false, true, notifyIntent);
                }
                else {
                  Intent queueIntent = null;
                  queueIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                  queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                  queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", notifyIntent);

                  startService(queueIntent);
                }
                getEventNameAudio();
                getActivityTitleForAnalytics();
              }
              else {
                int message = R.string.error_unable_to_start_audio_service;
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12:
          // Queue the track for download
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {

              // Group 12 only queues the download. Without a bound service the DOWNLOAD intent is
              // sent with AUTOPLAY set to false.
              if (cacheService != null) {
                cacheService.queueDownload(track.uri);
              }
              else {
                Intent queueIntent = null;
                queueIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);

                startService(queueIntent);
              }
            }
          }
          break;
        case 13:
          // Group 13 cancels a download, which needs a bound cache service.
          if (playlist != null && cacheService != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              cacheService.cancelDownload(track.uri);
            }
          }
          break;
        case 14:
        case 15:
          playTrackAt(index);

          getEventNameAudio();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Groups 16 and 17 pause or stop the player only when it plays this playlist and this
          // row is its current track, so another row's menu cannot pause the session.
          if (audioService != null && playlist != null
                  && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;
        case 17:
          if (audioService != null && playlist != null
                  && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(serviceIntent);
          }
          break;
        case 18: {
          // Restart the track from the beginning
          if (audioService != null && playlist != null) {
            boolean playlistRestarted = false;
            if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index)) {
              audioService.playerType = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
              }
              playlistRestarted = true;
            }
            else if (cacheService != null) {
              cacheService.setPlaybackPosition(playlist.getUri(index), 0);
              playlistRestarted = true;
            }
            if (playlistRestarted) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19:
          // Delete the downloaded file
          if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(track.uri);
              }
              else {
                Intent queueIntent = null;
                queueIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                queueIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                startService(queueIntent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    }
    else {
      return super.onContextItemSelected(item);
    }
    // Every handled group reports that it consumed the selection.
    return true;
  }

  /** Replaces the audio service's playlist, keeping its current track if it is in the new playlist */
  private void migratePlaylist(Playlist newList) {
    // Both callers set the playlist field to newList before calling, so the equality test compares
    // the service's list with the new one.
    if (audioService != null && newList != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.verify();
        if (!serviceList.isEqualTo(playlist)) {
          // A service list with a different id belongs to another screen; it is left as it is and
          // the method returns early.
          if (!serviceList.hasSameId(newList)) {
            return;
          }
          // The service's current index is kept if that slot still holds the item being played.
          // Otherwise the item is looked up in newList, first as an item and then by uri. For
          // example, a service at index 4 playing X, with X at index 2 of newList, makes 2
          // current.
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newList.indexOf(current);
              if (index == -1) {
                index = newList.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state, so rows show the same state as before
        // the swap.
        newList.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newList);
      audioService.playerType = 0;
    }
  }

  /** Returns true if the cached file exists on disk */
  private boolean isCachedFilePresent(String fileName) {
    // The name is resolved inside the cache service's directory. A null or empty name, or no bound
    // service, counts as absent.
    return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCacheDirectory(), fileName).exists();
  }

  private SharedPreferences getPrefs() {
    // A named preferences file for the shuffle and repeat modes; the list scroll position goes to
    // the activity's own getPreferences file instead.
    return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
  }

  private boolean isPlayingThisPlaylist() {
    // Compares playlist ids, not objects, so a reloaded copy of the same playlist still counts.
    // Most UI updates from the service are limited to this case.
    return (audioService != null && playlist != null &&
            playlist.hasSameId(audioService.getPlaylist()));
  }

  private Playlist.ShuffleMode loadSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    // Without a stored value SEQUENTIAL is used. A stored name that matches no enum constant makes
    // valueOf throw IllegalArgumentException.
    if (prefs != null) {
      // Restore preferences
      String saved = prefs.getString(Audio621991.BUNDLE_SHUFFLE,
              Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(saved);
    }
    return mode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null) {
      // Restore preferences
      String saved = prefs.getString(Audio621991.BUNDLE_REPEAT, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(saved);
    }
    return mode;
  }

  /** Returns the Shuffle mode to be used */
  private Playlist.ShuffleMode currentShuffleMode() {

    // The stored preference always wins. The playlist, the service and the SEQUENTIAL default are
    // used only when no preferences object is available.
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

  /** Returns the Repeat mode to be used */
  private Playlist.RepeatMode currentRepeatMode() {
    // Same order as for the shuffle mode: stored preference, then playlist, service and finally
    // OFF.
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Position 0, the top of the list, is used when nothing was saved.
      int first = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(first);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, which is saved as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null ) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            // The player state and current index are saved with the scroll position.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack",playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    Dialog dialog = null;

    // These are managed dialogs: onCreateDialog runs once per id, and onPrepareDialog runs on each
    // showDialog.
    switch (id) {

      case PROGRESS_DIALOG_ID:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // showDialog rebuilds it and starts a new fetch.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(PROGRESS_DIALOG_ID);
            }
          }
        });
        break;
      case TRACK_INFO_DIALOG_ID:
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll position.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear the flag, so the dialog is not reopened after a
                    // rotation.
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
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch(dialogId) {
      case TRACK_INFO_DIALOG_ID: {
        // The fields are filled only while the dialog is meant to be visible. A track without a
        // title shows the track_has_no_title text.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
          View artistDivider = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each section's heading, divider and text are shown or hidden together, so an empty
          // field leaves no stray label.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistLabel != null) {
              artistLabel.setVisibility(View.VISIBLE);
            }
            if (artistDivider != null) {
              artistDivider.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistLabel != null) {
              artistLabel.setVisibility(View.GONE);
            }
            if (artistDivider != null) {
              artistDivider.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumLabel = trackInfoView.findViewById(R.id.album_heading);
          View albumDivider = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumLabel != null) {
              albumLabel.setVisibility(View.VISIBLE);
            }
            if (albumDivider != null) {
              albumDivider.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumLabel != null) {
              albumLabel.setVisibility(View.GONE);
            }
            if (albumDivider != null) {
              albumDivider.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearLabel = trackInfoView.findViewById(R.id.year_heading);
          View yearDivider = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearLabel != null) {
              yearLabel.setVisibility(View.VISIBLE);
            }
            if (yearDivider != null) {
              yearDivider.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearLabel != null) {
              yearLabel.setVisibility(View.GONE);
            }
            if (yearDivider != null) {
              yearDivider.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          // Streaming data fields
          View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastLabel != null) {
              shoutcastLabel.setVisibility(View.VISIBLE);
            }
            if (shoutcastDivider != null) {
              shoutcastDivider.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastLabel != null) {
              shoutcastLabel.setVisibility(View.GONE);
            }
            if (shoutcastDivider != null) {
              shoutcastDivider.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          // Generic fields
          View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
          View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionLabel != null) {
              descriptionLabel.setVisibility(View.VISIBLE);
            }
            if (descriptionDivider != null) {
              descriptionDivider.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted because scrollTo before layout would be clamped to a zero
                // content height; after layout the saved offset applies.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionLabel != null) {
              descriptionLabel.setVisibility(View.GONE);
            }
            if (descriptionDivider != null) {
              descriptionDivider.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case PROGRESS_DIALOG_ID: {
        // Start fetching the track info for the progress dialog
        final AudioItem item = pendingTrack;
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            // A stream whose lookup failed last time, so that its uri equals lastBadHtml, is not
            // queried again; the dialog opens with the item's own data.
            if (isNewBadHtml(item.uri)) {
              pendingTrack = item;
              TrackInfoListener listener = new TrackInfoListener() {

                // A lookup that failed gives StreamMetadata.empty().
                @Override
                public void onTrackInfoUpdated(final StreamMetadata info) {
                  // The == check only catches failures if StreamMetadata.empty() returns one
                  // shared instance.
                  if (info == StreamMetadata.empty()) {
                    onError(null);
                    return;
                  }
                  showTrackInfo(item, info);
                }

                public void onError(String msg) {
                  // The failed uri is recorded, and the dialog still opens with the item's own
                  // title and description.
                  lastBadHtml = item.uri;
                  showTrackInfo(item, StreamMetadata.empty());
                }
              };
              ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
            else {
              showTrackInfo(item, StreamMetadata.empty());
            }
            return;
          }

          pendingTrack = item;
          TrackInfoListener listener = new TrackInfoListener() {

            // A lookup that failed gives StreamMetadata.empty(); a file's title tag is its song title.
            @Override
            public void onTrackInfoUpdated(final StreamMetadata info) {
              if (info == StreamMetadata.empty()) {
                onError(null);
                return;
              }
              // The fetch is over, so the task and pending track are cleared before the UI work is
              // posted to the main thread.
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);

                    // The song title read from the file wins; the playlist title is used when the
                    // tag is missing or empty.
                    trackInfoTitle = (info != null && info.getSongTitle() != null && info.getSongTitle().length() > 0) ?
                            info.getSongTitle() : item.title;
                    trackInfoArtist = (info != null ? info.artist : "");
                    trackInfoAlbum = (info != null ? info.album : "");
                    trackInfoYear = (info != null ? info.year : "");
                    // File tracks have no stream data, so the stream section is hidden.
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                  }
                });
              }
            }

            public void onError(String msg) {
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                  }
                });
              }
            }
          };

          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;

            try {
              String fileName = item.uri;
              String folder = playlist != null ? playlist.folder : null;

              // Assets are opened relative to the playlist's folder. Folder "tracks" with uri
              // "a.mp3" opens "tracks/a.mp3", and no folder opens "a.mp3".
              if (folder == null || "".equals(folder)) {
                folder = "";
              }
              else {
                folder = folder + "/";
              }
              fileName = folder + fileName;

              AssetFileDescriptor afd = getAssets().openFd(fileName);
              assetTask.execute(afd);
            } catch (IOException ioe) {
              ioe.printStackTrace();
              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                  }
                });
              }
            }
            return;
          }

          StreamInfoTask streamTask = new StreamInfoTask(listener);
          trackInfoTask = streamTask;
          streamTask.execute(item.uri);
          return;
        }
        else {
          // No pending track, for example after a restore that happened once the fetch was over,
          // so the progress dialog only needs removing.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(PROGRESS_DIALOG_ID);
              }
            });
          }
        }
        break;
      }
    }
  }

  void showTrackInfo(final AudioItem item, final StreamMetadata info) {
    // Cleared right away on the calling thread; the dialog work is posted to the main thread.
    trackInfoTask = null;
    pendingTrack = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(PROGRESS_DIALOG_ID);

          // Missing or empty metadata leaves only the item's title and hides the stream section.
          if (info == null || info == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else {
            String newLine = System.getProperty("line.separator");
            // A stream reporting a song title shows the station title, a blank line and then the
            // song title.
            if (info.getSongTitle().length() > 0) {
               trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            else {
               trackInfoTitle = item.title;
            }
            // Generate the description string
            String description = "";
            // A nonzero status counts as online. The lines below list current and unique
            // listeners, peak, maximum and bitrate.
            if (info.status != 0) {
              description += getString(R.string.metadata_status_online);
            }
            else {
              description += getString(R.string.metadata_status_offline);
            }
            description += newLine;
            description += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            description += newLine;
            description += getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            description += newLine;
            description += getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            description += newLine;
            description += getString(R.string.metadata_bitrate,
                    info.bitrate);
            trackInfoShoutcast = description;
          }
          // Live streams show no artist, album or year.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;

          // Show the dialog
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  private boolean isNewBadHtml(String url) {
    // True for any non-null uri other than the last failed one. A null uri gives false, so that
    // stream goes straight to the empty dialog.
    return (url != null && !url.equals(lastBadHtml));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share action is either pinned to the action bar with its icon or removed from the menu.
    if (shareOnActionBar) {
      MenuItem shareLink = menu.findItem(R.id.share);
      if (shareLink != null) {
        shareLink.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareLink != null) {
          shareLink.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareLink.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A refresh requested before the menu
    // existed is applied here through refreshPending.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  private boolean canWriteSettings() {
      // Before Android M write access to settings came with installation; from M on the user must
      // allow it.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
              true : Settings.System.canWrite(Audio621991.this);
  }

  private boolean hasPhoneHardware() {

    // Without a TelephonyManager a phone is assumed. A device whose phone type is NONE, such as a
    // Wi-Fi-only tablet, gets no ringtone option, and setSoundFromTrack refuses ringtones on it.
    boolean hasPhoneHardware = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      hasPhoneHardware = !(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }
    return hasPhoneHardware;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
    if (shuffleParent != null) {
      SubMenu subMenu = shuffleParent.getSubMenu();
      if (subMenu != null) {
        // SEQUENTIAL checks the "off" item, and any other mode checks "on".
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        int subId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem subItem = subMenu.findItem(subId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
    if (repeatParent != null) {
      SubMenu subMenu = repeatParent.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        int subId;
        // Unknown repeat modes check the "off" item, the same as OFF.
        switch (repeatMode) {
          case OFF:
            subId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            subId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            subId = R.id.repeat_mode_all;
            break;
          default:
            subId = R.id.repeat_mode_off;
        }
        MenuItem subItem = subMenu.findItem(subId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /** Called when the activity is about to be shown. */
  @Override
  protected void onRestart() {
    super.onRestart();
    // On returning to an expandable playlist the manager's status decides the next step: EXPANDED
    // starts a new expansion, and SAVED loads the saved file with the one-day age limit.
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Audio621991_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylistFile(MAX_AGE_DEFAULT_MILLSECS);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  private void refreshPlayerUi() {
    // The seek bar is looked up again here because onStop clears the cached reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The seek bar is enabled only while the service plays this playlist; otherwise the panel is
      // reset to "0:00" and the no_track title.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service's now-playing text replaces the title only when the title view is not
          // cached, nothing is shown or no_track is shown, so an error or status message stays.
          if (trackTitleView == null || statusText == null ||
                  statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          String time = "0:00";
          int seek = audioService.getCurrentPosition();
          // -1 means no known position; the bar is set to 0 and the label reads "0:00". The same
          // rule gives the total time from the duration.
          if (seek != -1) {
            seekBar.setProgress(seek);
            time = TimeFormatter.format(seek);
          }
          else {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(time);
          time = "0:00";
          seek = audioService.getDuration();
          if (seek != -1) {
            time = TimeFormatter.format(seek);
          }
          setTotalTimeText(time);
          if (audioService.isPlaying()) {
            // While playing, progressUpdater moves the bar on once a second.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            // Only drags by the user seek, and only when the service plays this playlist;
            // programmatic progress changes do not feed back into the player.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar sb) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar sb) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopBlinking();
        // Rows are redrawn so no row keeps a playing mark.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void showRefreshItem() {
    if (refreshItem != null) {
      // The refresh item's action view is expanded while a refresh is running. Before the menu
      // exists the request is kept in refreshPending.
      MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    }
    else {
      refreshPending = true;
    }
  }

  private void hideRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    // Cleared in every case, so a recreated menu does not expand the item again.
    refreshPending = false;
  }

  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio621991_PlaylistManager.class);
    // A playlist built from the template with the current modes is handed to the manager through
    // its static holder. The intent carries the four resource array ids and the file name, and
    // asks for a save after expanding. The result returns as PLAYLIST_EXPANDED.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.templateName = "Audio621991/playlist_31";
    expander.source = Playlist.Source.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = currentRepeatMode();
    expander.activityClassName = getClass().getName();

    Audio621991_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio621991_track_files);
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio621991_track_titles);
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio621991_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio621991_track_types);
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    showRefreshItem();
  }

  private void refreshPlaylistView() {
    if (playlistView == null) {
      return;
    }

    // Load the playlist into the list view
    if (playlistView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(Audio621991.this, Audio621991.this,
              Audio621991.this, playlist, R.layout.audio_list_row_audio621991);
      playlistView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    ((PlaylistAdapter) playlistView.getAdapter()).setCacheService(cacheService);
    // Each new playlist starts a cache check so the rows show each track's download state.
    startCacheSync();
    restoreListPosition();

    if (playlist != null && audioService != null) {
      // A track requested through the intent takes priority over the fresh-launch start of track
      // 0. A track starts only when the service is stopped, or paused on another playlist, so a
      // session of this playlist is never interrupted. For example, AutoPlayTrack 3 while the
      // service is paused on this playlist plays nothing, and the request is dropped.
      if (autoPlayTrack >= 0) {
        // User selected an item to play before the audio service finished initializing.
        boolean sameAudioList = playlist.hasSameId(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameAudioList)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // No fresh launch is pending, so nothing starts.
        if (!autoPlayPending) {
          return;
        }
        boolean sameAudioList = playlist.hasSameId(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameAudioList)) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Sets the text of the status text view.
   *
   * @param text The title of the current playing track
   */
  private void setTrackTitleText(String text) {
    // The text is kept in statusText so that refreshPlayerUi and the state receiver can tell what
    // is shown, and so it survives recreation.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private static String getEventNameAudio() {
    // Gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Sets the text of the current time view.
   *
   * @param text The elapsed time of the current playing track
   */
  private void setCurrentTimeText(String text) {
    // The view is found lazily and cached; onStop does not clear this one.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Sets the text of the total time view.
   *
   * @param text The total time of the current playing track
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the label between visible and invisible, so a paused track's time blinks.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Updates the bar and label from the service's position and posts itself again after 1000 ms
      // only while the service is still playing, so pausing ends the loop.
      if (audioService != null) {
        if (seekBar != null) {
          int seek = audioService.getCurrentPosition();
          if (seek != -1) {
            seekBar.setProgress(seek);
            setCurrentTimeText(TimeFormatter.format(seek));
          }
          else {
            // SeekBar clamps the -1 to its minimum, and the label reads "0:00".
            seekBar.setProgress(seek);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play sends the local playlist to the service with its current index, or index 0 when there
      // is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int currentIndex = 0;
          if (playlist != null) {
            currentIndex = playlist.getCurrentIndex();
          }
          serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", currentIndex);
          serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

          startService(serviceIntent);
          getEventNameAudio();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, previous and next go to the service. Otherwise
        // only the local current index moves and the rows are redrawn, without starting playback.
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceTrigger.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between the two modes and shows a toast naming the new one.
        if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        switch (currentRepeatMode()) {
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
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {

      case R.id.refresh:
        // The scroll position is saved before the list is expanded again, so restoreListPosition
        // can return to it when the new playlist is shown.
        saveListPosition();

        expandPlaylist();

        getEventNameAudio();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.share:
        String playing = "";
        // Sharing prefers the service's now-playing text, ignoring the no_track text, and adds the
        // current item's uri if it is remote. Without a prepared service the local current item is
        // used; when both give nothing, the station name is used.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
            playing = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (playing.length() > 0) {
              playing += " ";
            }
            playing += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          playing = buildNowPlayingText(currentItem);
        }
        if (playing.length() == 0) {
          playing = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playing);
        startActivity(shareIntent);
        handled = true;
        break;

      case R.id.goto_current_track:
        // This option only shows the no_current_track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The shuffle choices leave handled false, so the superclass also sees the selection. The
      // repeat choices count as handled only when a playlist exists.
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
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);
    // These keys are read back in onCreate. A pending track is saved only while a fetch is under
    // way.
    if (pendingTrack != null) {
      savedState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    savedState.putString("LastBad7Html", lastBadHtml);
    savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live dialog, because trackInfoScrollY is not updated
    // while the user scrolls.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedState.putString("TrackInfoTitle", trackInfoTitle);
    savedState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedState.putString("TrackInfoArtist", trackInfoArtist);
    savedState.putString("TrackInfoYear", trackInfoYear);
    savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedState.putString("TrackInfoDescription", trackInfoDescription);
    savedState.putBoolean("StartProgressWhenActionReady", refreshPending);
    savedState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position and player state are saved each time the activity leaves the foreground.
    saveListPosition();

    configChanging = false;
  }

  private ServiceConnection playerConnection = new ServiceConnection() {

    // The binder exposes the service through serviceReference. After the UI refresh, a paused
    // session of this playlist starts blinking.
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

      audioService = ((AudioService) ((ServiceBinder) binder).serviceReference.get());

      serviceBound = true;

      refreshPlayerUi();
      if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Now that the service is ready, play the item whose menu option the user selected
      if (playlist != null && audioService != null) {
        Playlist playerList = audioService.getPlaylist();
        // If the service already holds a non-empty playlist with the same id, the activity adopts
        // that very object, so both see the same current index and modes. Otherwise the service is
        // given the local playlist.
        if (playerList != null && playerList.size() != 0) {
          if (playlist.hasSameId(playerList)) {
            playlist = playerList;
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playerList);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoResume(false);
        }

        // Auto-play uses the same rule as refreshPlaylistView: start only if the service is
        // stopped or paused on another playlist. Both requests are cleared here so they run at
        // most once.
        boolean sameAudioList = playlist.hasSameId(audioService.getPlaylist());
        boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameAudioList);
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (canAutoPlay) {
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }

      // The icons are redrawn once the service is known, because the modes may fall back to its
      // values.
      updateShuffleIcon(currentShuffleMode());
      updateRepeatIcon(currentRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The service reference is kept; only the bound flag is cleared.
      serviceBound = false;
    }
  };

  @Override
  public void onStart() {
    super.onStart();

    // The playback mode setting is read again on each start.
    playerType = PodcastPreferences.getPlaybackMode(this);

    // The player is bound with a START intent. bindRequested keeps a second onStart or playTrackAt
    // from binding again before the connection arrives.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent startIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      // The player's state, text, position, track and error broadcasts are received only while the
      // activity is started.
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // bind to the cache service
    if (!cacheBound) {
      // Binding the cache service lets the rows show download state and lets the menu act on
      // downloads.
      cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
              cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // Redraws the panel at once; with no service yet it shows the stopped state until the
    // connection arrives.
    refreshPlayerUi();

  }

  /** Called when the activity is about to be destroyed. */
  @Override
  public void onDestroy() {
    // A fetch still running is cancelled so its callbacks do not reach a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;

    audioService = null;

    // The blink timer is stopped so it no longer toggles the label.
    blinkTimer.stop();
    super.onDestroy();
  }

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {

      cacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceReference.get());
      cacheBound = true;

      cacheService.selectFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio621991_cache.dat");

      // the rows show the tracks' cache state
      if (playlistView != null && playlistView.getAdapter() != null) {
        ((PlaylistAdapter) playlistView.getAdapter()).setCacheService(cacheService);
      }
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // With no service, the download actions fall back to starting it with intents.
      cacheService = null;
      cacheHolder = null;
    }
  };

  /** Called when the activity is no longer visible. */
  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved when the activity stops, unless the manager is already
    // saving or expanding.
    if (playlistExpandable) {
      if (!Audio621991_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistFile();
      }
    }

    // The cache check is cancelled because it reads the service fields that are about to be
    // released.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding also covers a bind that was requested but has not connected yet.
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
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
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // The cached views are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause resets it.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private static boolean isStorageMounted() {
    // Only MEDIA_MOUNTED counts; a read-only mount counts as unavailable.
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  private String getSoundTypeName(int type) {
    int resId = 0;
    // Gives the display name used in error messages. Any type other than ringtone, notification or
    // alarm throws IllegalArgumentException.
    switch (type) {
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
        throw (new IllegalArgumentException("Invalid type: " + type));
    }
    return getString(resId);
  }

  private void setSoundFromTrack(int itemIndex, int type) {

    // Ensure external storage is mounted
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        }

        if (item != null) {
          if (item.trackType.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else {
            if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
              String message = getString(R.string.unable_to_set_ringtone_on_wifi);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            else {
              // SetRingtoneService receives the item, the playlist folder and the sound type; its
              // result returns as a RINGTONE_SET or ERROR broadcast.
              Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneServiceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
              setRingtoneServiceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneServiceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
              startService(setRingtoneServiceIntent);
            }
          }
        }
        else {
          String message = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
      }
      else {
        String message = getString(R.string.error_no_playlist);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another screen's playlist are ignored, so this panel only reflects its
      // own session.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
        intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
        // The state extra must be the name of a PlaybackState constant.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          // Preparing shows the new title, switches to the pause button and resets the bar and
          // time.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            break;
          // Stopped resets the panel and blanks the title unless it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // Clear track title
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();

            break;
          // Paused shows the play button and starts blinking the time.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws the rows, which show each track's play state.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seek = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0 );
          seekBar.setProgress(seek);
          setCurrentTimeText(TimeFormatter.format(seek));
        }
      } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the player is stopped, any other title is blanked
        // unless no_track is already shown.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitleText(text);
      } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
        // Player errors replace the track title.
        String error = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitleText(error);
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A loaded cache file's records are checked against the files on disk; any other change
      // redraws the rows' cache state.
      if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
        startCacheSync();
      } else if (playlistView != null && playlistView.getAdapter() != null) {
        playlistView.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Registered in onStart and unregistered in onStop, like the other receivers.
   */
  private AudioCacheServiceReceiver cacheReceiver;

  /** Starts a new CacheSyncTask; one still running is cancelled first. */
  private void startCacheSync() {
    // The previous task is cancelled so two checks never update the cache service at the same
    // time.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The activity is set before execute, because doInBackground reads its playlist and services.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // sameAudioList is computed against the old playlist before it is replaced; it is true
        // when the service has no playlist or one with the same id.
        boolean sameAudioList;

        if (audioService == null) {
          sameAudioList = false;
        }
        else {
          Playlist serviceList = audioService.getPlaylist();
          Playlist useList = playlist;
          if (serviceList == null || serviceList.hasSameId(useList)) {
            sameAudioList = true;
          }
          else {
            sameAudioList = false;
          }
        }

        Playlist.RepeatMode useRepeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

        // The loaded playlist arrives through the manager's static holder, not in the intent. It
        // takes the current modes, keeps the service's current track through migratePlaylist, is
        // shown and saved.
        Playlist intentPlaylist = Audio621991_PlaylistManager.getCurrentPlaylist();
        if (intentPlaylist != null) {

          playlist = intentPlaylist;

          playlist.repeatMode = useRepeatMode;
          playlist.shuffleMode = shuffleMode;

          migratePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIcon(currentShuffleMode());
          updateRepeatIcon(currentRepeatMode());
          savePlaylistFile();

          // The service gets the new object only if it was playing the replaced playlist or had
          // none.
          if (sameAudioList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }

          refreshPlayerUi();

          if (audioService != null && isPlayingThisPlaylist()
                  && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No playlist saved for this content or it was older than the passed
        // maximum age allowed
        expandPlaylist();
      }
      else if ("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean sameAudioList;

        if (audioService == null) {
          sameAudioList = false;
        }
        else {
          Playlist serviceList = audioService.getPlaylist();
          Playlist useList = playlist;
          if (serviceList == null || serviceList.hasSameId(useList)) {
            sameAudioList = true;
          }
          else {
            sameAudioList = false;
          }
        }

        Playlist.RepeatMode useRepeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

        // The expanded playlist is installed the same way as a loaded one but not saved here,
        // because the expand request asked the manager to save it. The refresh item is hidden
        // afterwards.
        Playlist intentPlaylist = Audio621991_PlaylistManager.getCurrentPlaylist();
        if (intentPlaylist != null) {
          playlist = intentPlaylist;
          playlist.repeatMode = useRepeatMode;
          playlist.shuffleMode = shuffleMode;
          migratePlaylist(playlist);

          refreshPlaylistView();

          updateShuffleIcon(currentShuffleMode());
          updateRepeatIcon(currentRepeatMode());

          if (sameAudioList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }

        hideRefreshItem();
      }
      else if ("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev731714.app796868.Audio621991.PlaylistManager.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
        if (error != null) {
          // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING needs handling:
          // the refresh item is hidden.
          PlaylistStatus errorStatus = PlaylistStatus.valueOf(error);
          switch (errorStatus) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Runs on a background thread and returns a Boolean that tells whether any cache record changed;
   * onPostExecute then redraws the rows unless the task was cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio621991 activity;

    @Override
    protected void onCancelled() {

    }

    @Override
    protected Object doInBackground(Object[] noargs) {
      Boolean changed = false;
      final Playlist list = activity.playlist;

      if (list != null && activity.cacheService != null) {

        // Read once per run; with caching off, records marked as downloaded are reset.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean deleteEnabled = CacheSettings.isDownloaderEnabled();

        // With a player service, each track's record is checked against the files on disk, queued
        // downloads are sent again, and stale PLAYING or STREAMING marks become STOPPED. The track
        // playing now is then marked STREAMING, PLAYING or PAUSED. The loop stops early when
        // cancelled.
        final AudioService playerService = activity.audioService;
        if (playerService != null) {
          boolean currentPlaylistPlaying = list.hasSameId(playerService.getPlaylist());
          // When another playlist is playing, AudioItem.empty() stands in as the current track.
          AudioItem currentTrack = ( currentPlaylistPlaying ?
                  playerService.getCurrentItem() : AudioItem.empty());

          int count = list.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = list.getItem(i);
            if (item != null) {
              String filename = item.uri;
              boolean thisTrackPlaying = item.isSameTrack(currentTrack);
              if (activity.cacheService.containsItem(filename)) {
                // Re-check the files, there is a chance it was deleted outside of the app or
                // was deleted before this method was first called at start up

                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                // A record marked downloaded whose file is missing, or with caching off, is set
                // back to not completed.
                if (cacheItem.downloaded) {
                  if (!cacheEnabled || !activity.isCachedFilePresent(cacheItem.fileName)) {
                    // File is not present, mark uncompleted
                    activity.cacheService.setCompleted(filename, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setCompleted(filename, true);
                  } else {
                    // File is either erroneously tagged as downloaded,
                    // or is just not there
                    activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;

                // Queued records are sent to the cache service again only when the downloader
                // setting is on and the track can be cached and is not a live stream.
                if (deleteEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.trackType.isLiveStream()) {
                    activity.cacheService.queueDownload(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark stays only on the track the player has now. For
                  // example, if track 5 was marked PLAYING and track 2 plays now, track 5 becomes
                  // STOPPED.
                  if (!currentPlaylistPlaying || !thisTrackPlaying) {
                    activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              if (currentPlaylistPlaying) {
                if (thisTrackPlaying) {
                  if (playerService.isPlaying()) {
                    if (playerService.isStreaming()) {
                      activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                    }
                    else {
                      activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                    }
                    changed = true;
                  }
                  else if (playerService.isPaused()) {
                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        }
        else {
          // Without a player service only the file checks run. The continue statements skip
          // records that need no change, so changed is set only when a record was updated.
          int count = list.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = list.getItem(i);
            if (item != null) {
              String filename = item.uri;
              if (activity.cacheService.containsItem(filename)) {
                // Re-check the files, there is a chance it was deleted outside of the app or
                // was deleted before this method was first called at start up

                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                if (cacheItem.downloaded) {
                  if (!cacheEnabled || !activity.isCachedFilePresent(cacheItem.fileName)) {
                    // File is not present, mark uncompleted
                    activity.cacheService.setCompleted(filename, false);
                  } else {
                    continue;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                      activity.cacheService.setCompleted(filename, true);
                    } else {
                      // File is either erroneously tagged as downloaded,
                      // or is just not there
                      activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                    }
                  }
                  else {
                    continue;
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Cancelled tasks do not redraw; a newer task or the stopped activity takes over.
      if (!isCancelled() && changed) {
        if (activity.playlistView != null) {
          RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
}
