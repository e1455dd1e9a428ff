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
import com.mivorio.dev731714.app796868.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app796868.Playlist.RepeatMode;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons and to the playlist adapter, which reports row clicks and
 * context menu requests back to this activity, passing the row position as the index.
 */
public class Audio623402 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
  /**
   * The five menu flags below take this value at construction and are not reassigned anywhere in
   * this class, so the menu entries they guard are all shown.
   */
  static private boolean defaultEnabled = true;
  /**
   * Shared by every instance; isParentReachable passes it this activity and the string "material".
   */
  static private MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

  /**
   * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
   */
  static private String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Turns a ringtone type code into a display label for error toasts. Only 1, 2 and 4 are
   * accepted, so callers must translate the context menu's alarm group 3 to 4 before calling.
   */
  private String getRingtoneTypeLabel(int ringtoneType)
  {
    int labelId;
    switch (ringtoneType)
    {
      case 1:
        labelId = R.string.ringtone;
        break;
      case 2:
        labelId = R.string.notification_sound;
        break;
      case 4:
        labelId = R.string.alarm_sound;
        break;
      default:
        // An unknown code such as 3 throws instead of falling back to a label, so an unmapped menu
        // group fails at once.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(labelId);
  }


  /**
   * False when the cache service is not bound or the name is null or empty. Otherwise true only if
   * the file of that name exists in the cache service's directory.
   */
  private boolean isCachedFile(String url)
  {
    // The name is resolved against the cache directory, not used as a full path; CacheSyncTask
    // passes CacheItem.fileName here.
    return audioCacheService != null && url != null && url.length() > 0
        && new File(audioCacheService.getCacheDirectory(), url).exists();
  }


  /**
   * Builds the share text for one item and wraps it in R.string.listening_to when it is not empty.
   * Title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote item also gets
   * " " plus its url. With no title the url alone is used. A null item, or one with neither, gives
   * "".
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses appear only when at least one of artist, album or year is non-empty; with
        // only year "2001" the text is "Song (2001)", and with none of them it is just the title.
        if (hasArtist || hasAlbum || hasYear)
        {
          nowPlaying = title + " (";
          // The present fields are joined with ", " in the fixed order artist, album, year; artist
          // "A" and album "B" with no year give "Song (A, B)".
          if (hasArtist)
          {
            nowPlaying += artist;
            if (hasAlbum)
            {
              nowPlaying += ", " + album;
            }
            if (hasYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            nowPlaying += album;
            if (hasYear)
            {
              nowPlaying += ", " + year;
            }
          }
          else if (hasYear)
          {
            nowPlaying += year;
          }
          nowPlaying += ")";
        }
        else
        {
          nowPlaying = title;
        }
        // Remote items add their uri after the title text, separated by one space, so a shared
        // message also carries the stream address.
        if (item.isRemote())
        {
          if (nowPlaying.length() > 0)
          {
            nowPlaying += " ";
          }
          nowPlaying += item.uri;
        }
      }
      else
      {
        // Without a title the uri alone is used, whether or not the item is remote; an item with
        // neither title nor uri leaves the text empty.
        String url = item.uri;
        if (url != null && url.length() > 0)
        {
          nowPlaying = item.uri;
        }
      }
    }
    // An empty result stays "" instead of being wrapped, which lets callers detect it and
    // substitute their own fallback text.
    return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
  }


  /**
   * Set by onToolbarSwatchReady only when it receives a value other than -1, and used there as the
   * controls bar background.
   */
  private int toolbarColor;
  /**
   * Mirrors the text last passed to setTrackTitle; it is compared with R.string.no_track to decide
   * whether service text may overwrite it, and it is saved and restored with the instance state.
   */
  private String statusText;

  /**
   * Taken from the binder's serviceReference, whose get may return null, so every use below checks
   * for null first.
   */
  private AudioService audioService;
  /**
   * On connection the playback UI is rebuilt, blinking resumes if our playlist is paused, the
   * playlist is handed to or adopted from the service, and any auto-play requested at launch is
   * carried out.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to ServiceBinder, so this connection only works with a service that
      // returns that binder type.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      // A paused player gives no state broadcast after reconnecting, so the blinking time display
      // is restarted here directly.
      if (audioService != null && isPlayingThisPlaylist())
      {
        if (audioService.getPlaybackState() == PlaybackState.Paused && blinker != null)
        {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null)
      {
        // An empty or missing service playlist receives ours; a service playlist with the same id
        // replaces our field, so the activity, the adapter and the service all share one instance
        // with one current index.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoResume(false);
        }
        else if (playlist.hasSameId(servicePlaylist))
        {
          // Adopting the service's instance keeps its current track and shuffle order instead of
          // overwriting them with the copy loaded by this activity.
          playlist = servicePlaylist;
          audioService.playerType = 0;
          audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Auto-play may only start when the player is stopped, or paused on another playlist.
        // Paused on this playlist gives false, so the user's paused track is not replaced by the
        // launch request.
        boolean canAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
        // An explicit AutoPlayTrack index wins over the plain pending flag that plays track 0.
        // Both are cleared even when canAutoPlay is false, so a later reconnection does not retry
        // the request.
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay)
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          // The pending flag from a fresh launch starts the first row of the playlist.
          if (canAutoPlay)
            playTrack(0);
          autoPlayPending = false;
        }
      }
      // The icons are redrawn because the mode getters can now fall back to the service's modes
      // when the stored preferences are unavailable.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last value, so code that tests it for
      // null still treats the service as present.
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Like the player connection, this relies on the binder being a ServiceBinder; its reference
      // may yield null.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      // selectFile runs before loadAndMerge, so the merge from this activity's file happens with
      // the shared cache file already selected.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio623402_cache.dat");
      // The rows show the tracks' cache state.
      if (recyclerView != null && recyclerView.getAdapter() != null)
      {
        ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(audioCacheService);
      }
      // The sync pass does nothing while no cache service is bound, so it is started again now
      // that one is.
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // cacheBound is left true here, so onStop still calls unbindService for this connection.
      audioCacheService = null;
      cacheObserver = null;
    }
  };
  /**
   * Holds the return value of bindService, so a failed bind is never unbound later.
   */
  private boolean cacheBound;
  private PlaylistLoadTask cacheObserver;

  /**
   * Created in onCreate; onStart registers all four receivers on it, so onCreate must run first.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * -1 means no track. It is passed to StationNames.getName for the share fallback text.
   */
  int lastTrackIndex = -1;
  /**
   * True only on a fresh creation that did not come from the notification; it asks for track 0
   * once both the service and the playlist are ready.
   */
  private boolean autoPlayPending;

  /**
   * Set in onServiceConnected and cleared on disconnection or in onStop.
   */
  private boolean serviceBound;
  /**
   * True from the bindService call until onStop, so onStart does not bind twice and onStop unbinds
   * even if the connection never arrived.
   */
  private boolean serviceBinding;

  /**
   * True when Playlist.isExpandable accepts the track arrays; it decides whether the playlist goes
   * through the manager's load, save and expand steps. Kept in instance state.
   */
  private boolean playlistExpandable;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
   * kept in instance state.
   */
  private boolean refreshNeeded;

  /**
   * Checked when building the context menu and again when an item is chosen.
   */
  private boolean ringtoneMenuEnabled = defaultEnabled;
  private boolean notificationMenuEnabled = defaultEnabled;
  private boolean alarmMenuEnabled = defaultEnabled;
  private boolean shareMenuEnabled = defaultEnabled;
  private boolean shareActionEnabled = defaultEnabled;

  /**
   * The ringtone request carried through rationale dialogs, the write-settings screen and
   * permission results; -1 in either field means no request is pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Set by onCreateOptionsMenu, and only when refreshNeeded is true; null otherwise.
   */
  private MenuItem refreshItem;
  /**
   * Records that an expansion started before the options menu existed, so onCreateOptionsMenu can
   * show the progress view once the refresh item is available.
   */
  private boolean progressPending;

  /**
   * Reads "listIndex" from this activity's private preferences and scrolls there, 0 when absent.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int scrollToItem = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(scrollToItem);
      }
    }
  }

  /**
   * Saves the first fully visible row; when none is fully visible NO_POSITION is replaced by 0.
   * The playlist's player state name and current index are stored in the same commit.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
      {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  @Override
  protected boolean isParentReachable()
  {
    // The decision is made by the shared helper, given this activity and the fixed "material" key.
    return activityHelper.check(this, "material");
  }

  /**
   * Scroll offset of the description in the track-info dialog; saved with the instance state and
   * reapplied after the dialog is filled.
   */
  int infoScrollY;
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Holds the uri of the last live stream whose metadata came back empty. It is written from a
   * runnable posted to the handler and read by isNewBadHtml, so the same stream is not queried
   * again.
   */
  volatile String lastBadHtml;
  /**
   * The item whose track info is being fetched; non-null while the progress dialog is up and saved
   * as a parcelable across recreation.
   */
  AudioItem pendingItem;

  /**
   * The track-info layout inflated by onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll view.
   */
  private View infoView;
  /**
   * The running info task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask pendingTask;

  /**
   * Row index from the launching intent's AutoPlayTrack extra, read only on fresh creation; -1
   * means none.
   */
  private int autoPlayTrack = -1;

  /**
   * Builds a fresh playlist from the template, hands it to the manager and asks the manager to
   * expand it from the four resource arrays, saving the result to the JSON file. The answer
   * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audio623402_PlaylistManager.class);
    // The template carries the current shuffle and repeat modes and this class's name, so the
    // expanded playlist starts with the user's modes.
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.templateName = "Audio623402/playlist_150";
    expander.source = Source.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = getClass().getName();
    // The playlist travels through the manager's static setter, not through the intent, and is set
    // before startService sends the request.
    Audio623402_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio623402_track_files);
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio623402_track_titles);
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio623402_track_descriptions);
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio623402_track_types);
    // The same file name is used by load, save and createLoadIntent, so all of them work on one
    // file.
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio623402_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // Expansion runs in the manager service, so the progress view is shown until the expanded or
    // error broadcast hides it.
    startService(intent);
    showRefreshItem();
  }

  /**
   * Asks the manager to load the JSON playlist with a maximum age; onCreate passes 0 when an info
   * dialog was in progress and one day (86,400,000 ms) otherwise. A failed load comes back as
   * PLAYLIST_NOT_LOADED, which starts an expansion.
   */
  private void loadPlaylist(long maxAgeMsecs)
  {
    Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.action.LOAD",
        null,
        Audio623402.this,
        Audio623402_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio623402_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
    startService(intent);
  }

  /**
   * Creates the adapter on first use, or points the existing one at the current playlist, then
   * reattaches the cache service, restarts the cache sync, restores the scroll position and runs
   * any pending auto-play when the service is already bound.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
    {
      return;
    }
    // The adapter gets this activity as context, item-click listener and context-menu listener,
    // plus the row layout for this list.
    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter =
          new PlaylistAdapter(this,
              this,
              this,
              playlist,
              R.layout.audio_list_row_audio623402);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(audioCacheService);
    // Every new playlist is checked against the cache again, because the cache state shown in the
    // rows depends on the items it holds.
    startCacheSync();
    restoreListPosition();
    if (playlist != null)
    {
      // Auto-play needs both the playlist and the service; whichever of this method and
      // onServiceConnected runs second with both present performs it.
      if (audioService != null)
      {
        if (autoPlayTrack >= 0)
        {
          boolean playThisTrack;
          boolean samePlaylist;
          samePlaylist = playlist.hasSameId(audioService.getPlaylist());
          // && binds tighter than ||, so this reads stopped, or paused on a different playlist;
          // paused on this one does not replay.
          playThisTrack = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
          if (playThisTrack)
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        }
        else if (!autoPlayPending)
        {
          // With no request pending there is nothing to reset, so the method ends here.
          return;
        }
        else
        {
          // Same test as above, but for the pending flag, which always plays the first row.
          boolean playThisTrack;
          boolean samePlaylist;
          samePlaylist = playlist.hasSameId(audioService.getPlaylist());
          playThisTrack = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
          if (playThisTrack)
          {
            playTrack(0);
          }
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * A named preferences file separate from getPreferences, which holds the list position; this one
   * stores REPEAT_MODE and PLAYLIST_MODE.
   */
  private SharedPreferences getPrefs()
  {
    return this.getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Returns OFF when the key is missing, so it gives null only when the preferences object itself
   * is null.
   */
  private RepeatMode getStoredRepeatMode()
  {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      // valueOf needs the stored text to be an exact RepeatMode name, as written by setRepeatMode.
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    return repeatMode;
  }

  private ShuffleMode getStoredShuffleMode()
  {
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
          ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }

  /**
   * The stored preference wins; the playlist, then the service, then OFF are used only when the
   * preferences cannot be read.
   */
  private RepeatMode getRepeatMode()
  {
    RepeatMode repeatMode = getStoredRepeatMode();
    // Because the stored value defaults to OFF, this branch is reached only without a preferences
    // object.
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private ShuffleMode getShuffleMode()
  {
    ShuffleMode shuffleMode = getStoredShuffleMode();
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * False when either side is missing. Controls, seeking and the service receiver act only while
   * this is true, so a second activity's playback does not update this screen.
   */
  private boolean isPlayingThisPlaylist()
  {
    boolean myPlaylist = false;
    if (audioService != null && playlist != null)
    {
      myPlaylist = playlist.hasSameId(audioService.getPlaylist());
    }
    return myPlaylist;
  }

  /**
   * May be replaced by the service's instance in onServiceConnected or by the manager's playlist
   * in PlaylistManagerReceiver.
   */
  private Playlist playlist;

  /**
   * Like expandPlaylist, the playlist goes to the manager through its static setter before the
   * SAVE intent is sent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.action.SAVE",
        null,
        Audio623402.this,
        Audio623402_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio623402_playlist.json");
    // Must happen before startService, since the manager reads the current playlist rather than
    // intent extras.
    Audio623402_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Found again by refreshPlaybackUi and cleared in onStop, which also stops progressUpdater from
   * rescheduling itself.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  /**
   * Found lazily, so code that runs before onCreate finishes wiring still finds them.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * While paused, each tick flips the current-time text between visible and invisible; blinkOn
   * starts false, so the first tick hides it.
   */
  private BlinkTimer blinker =
      new BlinkTimer(
         new Runnable()
         {
             @Override
             public void run()
             {
               if (currentTimeView != null)
               {
                 if (blinkOn)
                 {
                   currentTimeView.setVisibility(View.VISIBLE);
                 }
                 else
                 {
                   currentTimeView.setVisibility(View.INVISIBLE);
                 }
                 blinkOn = !blinkOn;
               }
             }
         });

  /**
   * The next visibility the blink runnable applies; flipped after each tick.
   */
  private boolean blinkOn;

  /**
   * Shows exactly one of play and pause when both exist: pause only when playing is true and the
   * service's playlist is ours, play in every other case.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // A playing service on another playlist still shows the play button here.
    boolean playingThis = playing && isPlayingThisPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playingThis)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (playingThis)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Applies the mode to our playlist and to the service's, reshuffling on SHUFFLE, then updates
   * the icon, stores the mode and shows the message if one is given. Choosing SEQUENTIAL only sets
   * the mode; no reorder call is made here.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    // The service copy is updated too, because the service may hold a different instance than
    // ours.
    Playlist servicePlaylist = audioService != null ?  audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE)
      {
        if (playlist != null)
        {
          // The service copy is reshuffled only when it is another object than ours. If it is our
          // own list, our shuffle already reached it.
          if (!servicePlaylist.isSameInstance(playlist))
          {
            servicePlaylist.shuffle();
          }
        }
        else
        {
          servicePlaylist.shuffle();
        }
      }
    }
    // The icon follows the requested mode even when neither playlist exists.
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // The stored value is what getShuffleMode reads first, so it decides the mode on the next
        // start.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * SEQUENTIAL and any unknown mode reset the drawable and use the inactive tint; SHUFFLE keeps
   * the current drawable and uses the primary color.
   */
  private void updateShuffleIcon(ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int tintColor = this.primaryColor;
      // default sits before SEQUENTIAL without a break, so unexpected values fall through to the
      // sequential look.
      switch (shuffleMode)
      {
        default:
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tintColor = this.tintColor;
          break;
        case SHUFFLE:
          break;
        }
      shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The same steps as setShuffleMode without reordering: the service, the playlist, the icon, the
   * stored preference and the optional toast.
   */
  private void setRepeatMode(RepeatMode repeatMode, String message)
  {
    // The service's repeat mode is set before the playlist's, so both agree even while the service
    // plays another instance.
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Picks the drawable and tint for the repeat indicator: OFF uses the plain icon in the inactive
   * tint, ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain icon, both of these ending in
   * the primary color.
   */
  private void updateRepeatIcon(RepeatMode repeatMode)
  {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      int tintColor = this.primaryColor;
      switch (repeatMode)
      {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tintColor = this.tintColor;
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int color = ColorInfo.getAttrColor(this, R.attr.colorPrimary);
          repeatButton.setColorFilter(color);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Polls the service position into the seek bar and time text, then reposts itself after 1000 ms
   * while the service is playing. It stops once playback stops or once onStop clears seekBar.
   */
  private Runnable progressUpdater =
      new Runnable()
      {
        @Override
        public void run()
        {
          if (audioService != null)
          {
            if (seekBar != null)
            {
              int pos = audioService.getCurrentPosition();
              // A position of -1 means the service has none; the time text then shows "0:00".
              if (pos != -1)
              {
                seekBar.setProgress(pos);
                String posStr = TimeFormatter.format(pos);
                setCurrentTimeText(posStr);
              }
              else
              {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
              }
              // Only a playing service keeps the poll alive; a pause or stop ends it until
              // refreshPlaybackUi posts it again.
              if (audioService.isPlaying())
              {
                seekBar.postDelayed(progressUpdater, 1000);
              }
            }
          }
        }
      };

  /**
   * Stops the blinker and forces the time text visible, because blinking may have left it hidden.
   */
  private void stopTitleBlink()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // menuType is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
  private void setRingtoneWithPermission(int menuType, int position)
  {
    // Recorded first so a dialog, the permission result or onActivityResult can resume the same
    // request.
    pendingRingtoneType = menuType;
    pendingTrackIndex = position;
    // Writing the ringtone file needs external storage access, which is requested before
    // SetRingtoneService starts.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED)
    {
      // When a rationale is due, the user sees an explanation first; OK then asks for the
      // permission, Cancel or back clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showChoiceDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code is the menu group, so onRequestPermissionsResult can map 1, 2
                  // and 3 to the ringtone types.
                  ActivityCompat.requestPermissions(Audio623402.this,
                      new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRingtoneType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
            }
          });
        // The request waits for the dialog; the pending fields keep it alive until a choice is
        // made.
        return;
      }
      // No rationale is needed, so the system prompt is shown directly with the group as request
      // code.
      ActivityCompat.requestPermissions(this,
          new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
          menuType);
      return;
    }
    // Menu groups become ringtone type codes: 1 to 1, 2 to 2, 3 to 4.
    switch (menuType)
    {
      case 1:
        startRingtoneService(position, 1);
        break;
      case 2:
        startRingtoneService(position, 2);
        break;
      case 3:
        startRingtoneService(position, 4);
        break;
      default:
        break;
    }
    // Cleared after a direct start, so a later permission result cannot reuse the stale request.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * From API 23 on, the system decides whether settings may be written; older versions are treated
   * as always allowed.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package with request
   * code 50; onActivityResult resumes the request when the user returns.
   */
  private void setRingtoneWithPermissionRequest(int type, int position)
  {
    pendingRingtoneType = type;
    pendingTrackIndex = position;
    showChoiceDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int choice)
        {
          switch (choice)
          {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI opens the settings entry of this app instead of the general list.
              intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE reports no
   * telephony. Used to hide the ringtone entry and to reject type 1.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Only the fully mounted state counts; read-only or removed storage gives false.
   */
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks mounted storage, a playlist, a valid index, a non-live track and, for type 1 only,
   * telephony, then starts SetRingtoneService with the item, the playlist folder and the type.
   * Each failed check shows its own long toast instead.
   */
  private void startRingtoneService(int position, int type)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;
        // An out-of-range position leaves item null and leads to the could-not-get-item toast.
        if (playlist.isValidIndex(position))
        {
          item = playlist.getItem(position);
        }
        if (item != null)
        {
          // Live streams cannot be saved as a file, so they are refused with a message naming the
          // requested type.
          if (item.trackType.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                           getRingtoneTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
          }
          else
          {
            // Only ringtones need telephony; a notification (2) or alarm (4) sound is set on a
            // device without a phone as well.
            if (hasTelephony() || type != 1)
            {
              Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
              // The folder travels with the item, since item uris may be relative to the playlist
              // folder.
              setRingtoneService.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
              setRingtoneService.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneService.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
              startService(setRingtoneService);
            }
            else
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * One toast is reused so that quick taps on shuffle or repeat replace the text instead of
   * queueing messages.
   */
  private Toast toast = null;

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // Created on the first message and kept for later calls.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Both are replaced by applyToolbarColors in onCreate and onToolbarSwatchReady; primaryColor
   * colours active controls, tintColor the inactive shuffle and repeat states.
   */
  private int primaryColor = -536870913;
  private int tintColor = -536870913;

  /**
   * Sets primaryColor from the given color, or from the toolbar theme's control color when given
   * -1, derives the inactive tint from the theme, then colours every control it finds.
   */
  private void applyToolbarColors(int toolbarColor)
  {
    // With -1 and no toolbar theme attribute, primaryColor keeps its earlier value.
    if (toolbarColor == -1)
    {
      int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        Context themeWrapper = ColorInfo.getThemedContext(this, themeId);
        primaryColor = ColorInfo.getControlColor(themeWrapper);
      }
    }
    else
    {
      primaryColor = toolbarColor;
    }
    // The tint starts equal to the primary color and is replaced only when a toolbar theme exists.
    tintColor = primaryColor;
    int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      Context themeWrapper = ColorInfo.getThemedContext(this, themeId);
      tintColor = ColorInfo.getInactiveColor(themeWrapper, primaryColor);
    }

    // Play, pause, previous, next, title and time texts take the primary color; the shuffle and
    // repeat indicators start in the inactive tint until their icon methods recolour them.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(primaryColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(primaryColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setTextColor(primaryColor);
    }
  }

  /**
   * The body is empty and super is not called, so the superclass's handling of this hook does not
   * run for this activity.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Shows a two-button dialog in which OK and Cancel both go to the same listener, which tells
   * them apart by the button id; back or touching outside goes to cancelListener.
   */
  private void showChoiceDialog(String message,
                                DialogInterface.OnClickListener positiveListener,
                                DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(Audio623402.this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, positiveListener);
    // The negative button also uses positiveListener, so every listener passed here has to handle
    // BUTTON_NEGATIVE itself.
    builder.setNegativeButton(android.R.string.cancel, positiveListener);
    builder.setOnCancelListener(cancelListener);
    builder.create().show();
  }

  private int initialRotation = -1;

  /**
   * Created during construction on the main thread; task callbacks post dialog work through it.
   */
  private final Handler handler = new Handler();

  /**
   * Rebuilds the controls bar from the service: when the service plays our playlist the seek bar
   * is enabled, filled and polled; otherwise every control is reset to the no-track state and the
   * list is redrawn.
   */
  private void refreshPlaybackUi()
  {
    // Looked up every time, because onStop clears the cached reference.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // Seeking is enabled only while the service plays this activity's playlist.
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          // The seek bar range equals the duration, so seek bar progress and service position
          // share one unit.
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when none is shown or the no-track
          // placeholder is, so an error message or broadcast text stays.
          if (titleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // A position of -1 shows "0:00" with the bar at 0; a total of -1 also shows "0:00".
          int pos = audioService.getCurrentPosition();
          String posStr = "0:00";
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            posStr = TimeFormatter.format(pos);
          }
          else
          {
            seekBar.setProgress(0);
          }
          setCurrentTimeText(posStr);
          int total = audioService.getDuration();
          posStr = "0:00";
          if (total != -1)
          {
            posStr = TimeFormatter.format(total);
          }
          setTotalTimeText(posStr);
          // Starts the one-second poll only while playing; a paused track keeps the position just
          // set.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // A new listener is installed on each refresh; it replaces the earlier one on the same
        // bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Progress set by code, such as the poll, is ignored; only drags by the user seek.
            if (fromUser)
            {
              if (audioService != null)
              {
                // The service is told to seek only if it still plays our playlist, but the time
                // text follows the drag either way.
                if (isPlayingThisPlaylist())
                {
                  audioService.seekTo(progress);
                }
                String posStr = TimeFormatter.format(progress);
                setCurrentTimeText(posStr);
              }
            }
          }
        });
        // Reached only when audioService is non-null, so the buttons show the service's real play
        // state.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // No service or another playlist: the bar is disabled and all texts reset, so stale times
        // from an earlier track do not remain.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Records the text in statusText even when the view cannot be found, so the value is still saved
   * and compared later.
   */
  private void setTrackTitle(String newTitle)
  {
    // Written before the view lookup, so other methods that compare statusText see the new text at
    // once.
    statusText = newTitle;
    if (titleView == null)
    {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(newTitle);
    }
  }

  /**
   * Looks the view up lazily, because onStop clears the cached reference.
   */
  private void setCurrentTimeText(String newTime)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(newTime);
    }
  }

  private void setTotalTimeText(String newTime)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(newTime);
    }
  }

  /**
   * On return from the write-settings screen, a pending request continues through the storage
   * permission step if writing is now allowed; otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    switch (requestCode)
    {
      case 50: // back from the write settings screen
        boolean granted = canWriteSettings();
        if (granted)
        {
          // Both fields must be set, since -1 means the request was already cleared.
          if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
          {
            setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
          }
        }
        else
        {
          // Refused write access ends the request quietly; the user can choose the menu entry
          // again.
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    // super runs for every request code, including 50.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Expands the refresh item's action view as a progress display; without a menu yet, it only sets
   * progressPending so onCreateOptionsMenu can do it later.
   */
  private void showRefreshItem()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
  }

  /**
   * Collapses the progress view when the item exists and always clears the pending flag, so a
   * recreated menu does not show progress again.
   */
  private void hideRefreshItem()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * True between a configuration-change retain and the next onPause.
   */
  private boolean configRetained;

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being rebuilt for a configuration change; super's return value is
    // passed through unchanged.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * True while the track-info dialog is showing; set by showTrackInfo and cleared by the dialog's
   * OK and cancel listeners.
   */
  boolean showingTrackInfo;

  /**
   * Saves the info dialog state, the pending info item, the refresh flags and the status text
   * under keys that onCreate reads back with the same names.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saved only when a fetch is in progress; onCreate treats its presence as a dialog being
    // shown.
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise the
    // field value is saved unchanged.
    if (showingTrackInfo && infoView != null)
    {
      View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);
    // Keeps the pending progress request so a recreated menu can show it.
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Binds to the player and the cache services if not bound already, registers the four local
   * receivers once each, then rebuilds the controls bar.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    // The mode is read again on every start, so a change made elsewhere takes effect on return.
    player = PodcastPreferences.getPlaybackMode(this);
    // serviceBinding guards against a second bind while the first connection has not arrived.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent playerService = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
          null,
          this,
          AudioService.class);
      // Player type 0 is the same value this activity writes to audioService.playerType elsewhere.
      playerService.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
      bindService(playerService, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound)
    {
      // Keeps bindService's result, so a failed bind leaves cacheBound false and onStop does not
      // unbind.
      cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
          null,
          this,
          AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created only when its field is null; onStop unregisters and nulls it, so
    // one start and one stop always pair up.
    if (audioServiceReceiver == null)
    {
      IntentFilter playerFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
      playerFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
      playerFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
      playerFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
      // The default category is added to every filter here, matching the receivers' intents.
      playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter playlistManagerFilter =
          new IntentFilter("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerFilter.addAction("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerFilter.addAction("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerFilter.addAction("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerFilter.addAction("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.ERROR");
      playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
      }
    }
    if (cacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
    }
    // Called at the end, but the player binding may not be connected yet; onServiceConnected calls
    // it again.
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds both
   * services, unregisters all receivers, drops cached views and hides the progress view.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    // Only expandable playlists are saved; a fixed one is rebuilt from the resource arrays on
    // every creation.
    if (playlistExpandable)
    {
      if (!Audio623402_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }
    // The sync task reads this activity's fields, so it is cancelled before the services are
    // unbound.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bind still in progress is unbound too, because bindService has already been called.
    if (serviceBound || serviceBinding)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Reached only for a successful bind, since cacheBound holds bindService's result.
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    // Receivers are unregistered and nulled so that onStart registers new ones.
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (cacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // Clearing seekBar ends progressUpdater's reposting, and both views are found again after the
    // restart.
    titleView = null;
    seekBar = null;
    // The progress view is hidden and its pending flag cleared while the activity is stopped.
    hideRefreshItem();
  }

  /**
   * For an expandable playlist, ads are reset and the playlist is refreshed based on the manager's
   * stored status: EXPANDED runs a new expansion and SAVED loads the file if it is under a day
   * old. Other statuses change nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      // Ads are reset only on this path, for expandable playlists.
      AdManager.reset();
      PlaylistStatus status = Audio623402_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        // 24 * 60 * 60 * 1000 is one day in milliseconds, the same limit onCreate uses.
        loadPlaylist(24 * 60 * 60 * 1000);
      }
    }
  }

  /**
   * Marks the row as current, hands the playlist to the service and sends a play intent with the
   * index. Nothing is sent when the adapter has no item at that index or the service is not bound.
   */
  private void playTrack(int fromIndex)
  {
    if (playlist != null)
    {
      // The current index is set before the service receives the playlist, so both see the same
      // current track.
      playlist.setCurrentIndex(fromIndex);
    }
    // The item is read through the adapter, so fromIndex is a row position as reported by the
    // adapter.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null
        ? (AudioItem)adapter.getItem(fromIndex) :
          null;
    if (item != null)
    {
      if (audioService != null)
      {
        // The whole playlist is handed over each time, replacing whatever list the service was
        // playing.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(),
            null,
            Audio623402.this,
            audioService.getClass());
        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", fromIndex);
        startService(intent);
        // Clearing the cached view makes the next setTrackTitle look it up again.
        titleView = null;
        // When not bound, the play intent is also used to bind, and onServiceConnected refreshes
        // the UI; when bound, the refresh happens now.
        if (!serviceBound)
        {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlaybackUi();
        }
      }
    }
  }


  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio623402_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * A toolbar color of -1 leaves the controls bar background unchanged; windowColor goes to
   * applyToolbarColors, where -1 means the theme's color is used.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int windowColor)
  {
    // The stored toolbarColor is updated only alongside the background, so both always match.
    if (toolbarColor != -1)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(windowColor);
  }

  /**
   * Inflates the controls bar, wires the buttons and the list, restores saved state, reads the
   * auto-play extras, then starts loading the playlist through the manager or builds it directly,
   * and finally sets up ads and colors.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must be set before onStart, which registers every receiver with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio623402_activity_title);
    // The stub is replaced by the controls layout on the first onCreate; after that, this id finds
    // the inflated layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout; onToolbarSwatchReady later
      // looks up music_controls as a LinearLayout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      // A failed inflation hides the stub so no empty area is left.
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    // All six controls route clicks to onClick, which tells them apart by view id.
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }

    // The recycler is dereferenced without a null check, so the layout must contain R.id.recycler.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Row count changes do not change the list's own size, so RecyclerView can skip relayouts.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean showingInfo = false;

    // Only a recreated activity restores these values; a fresh one keeps the field defaults.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A non-null pending item means an info fetch was interrupted, which later picks a maximum
      // age of 0 for the load.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
      {
        showingInfo = true;
      }
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // A restored title is shown right away, before the service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null)
    {
      // Read only on fresh creation, so rotating does not start the track again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Fresh launch without the notification extra requests track 0. Opening from the notification
    // gives false, so the current playback is left alone.
    autoPlayPending = (savedInstanceState == null && !fromNotification);
    // Unless the manager is already loading or expanding, an expandable playlist is loaded from the
    // JSON file (or expanded if that fails). A fixed playlist is built straight from the resource
    // arrays.
    if (!Audio623402_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Whether the playlist is expandable is worked out from the types and files arrays.
      playlistExpandable =
          Playlist.isExpandable(this,
              R.array.Audio623402_track_types,
              R.array.Audio623402_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // While an info dialog was open or pending, 0 is passed as the maximum age instead of one
        // day.
        loadPlaylist(showingTrackInfo || showingInfo ? 0 : (24 * 60 * 60 * 1000));
      }
      else
      {
        // A fixed playlist is built synchronously from the four resource arrays, with the stored
        // modes and this class's name.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.templateName = "Audio623402/playlist_150";
        // fromResources returns the expander to use; its fields are set on that returned object.
        PlaylistExpander resourceExpander = expander.fromResources(this,
            R.array.Audio623402_track_files,
            R.array.Audio623402_track_titles,
            R.array.Audio623402_track_descriptions,
            R.array.Audio623402_track_types);
        resourceExpander.source = Source.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.activityClassName = getClass().getName();
        // The view is filled at once, since no broadcast will arrive for a fixed playlist.
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // While the manager is busy, its broadcast will deliver the playlist; the flags are
      // recomputed only for a fresh creation and otherwise come from the saved state.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio623402_track_types,
                R.array.Audio623402_track_files);
        refreshNeeded = playlistExpandable;
      }
      // An expansion already running shows the progress view, or sets it pending for the menu.
      if (Audio623402_PlaylistManager.isExpanding(this))
      {
        showRefreshItem();
      }
    }
    // Hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The rotation at creation is stored in initialRotation.
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      initialRotation = display.getRotation();
    }
    // -1 makes applyToolbarColors take the primary color from the toolbar theme until the swatch
    // callback supplies one.
    applyToolbarColors(-1);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Plays the tapped row.
   */
  @Override
  public void onItemClick(int index)
  {
    // Negative indexes, such as an unset position, are ignored.
    if (index < 0)
    {
        return;
    }
    playTrack(index);
    String analyticsEvent = getAnalyticsEventName();
    String analyticsScreen = getActivityTitleForAnalytics();
  }

  /**
   * Adds entries for a valid row: track info (group 6), ringtone (1, only with telephony),
   * notification (2), alarm (3) and share (4). The row position is stored as each item's id, which
   * onContextItemSelected reads back as the index.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        String title = item.title;
        menu.setHeaderTitle(title);
        // Track info is offered only when the row has an item; otherwise a generic header is used.
        menu.add(6, position, 0,
            R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Devices without telephony get no ringtone entry, matching the check in
      // startRingtoneService.
      if (ringtoneMenuEnabled && hasTelephony())
      {
        menu.add(1, position, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled)
      {
        menu.add(2, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled)
      {
        menu.add(3, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled)
      {
        menu.add(4, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The group id selects the action and the item id carries the row index; id -1 and unknown
   * groups go to super, and every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    // -1 is no row index, so the item is left for the superclass.
    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    switch (item.getGroupId())
    {
      case 1: // ringtone
        if (ringtoneMenuEnabled)
        {
          // Without permission to write settings, the system screen comes first and
          // onActivityResult resumes the request with code 50.
          if (canWriteSettings())
          {
            setRingtoneWithPermission(1, index);
          }
          else
          {
            setRingtoneWithPermissionRequest(1, index);
          }
        }
        break;
      case 2: // notification sound
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(2, index);
          }
          else
          {
            setRingtoneWithPermissionRequest(2, index);
          }
        }
        break;
      case 3: // alarm sound
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
          {
            setRingtoneWithPermission(3, index);
          }
          else
          {
            setRingtoneWithPermissionRequest(3, index);
          }
        }
        break;
      case 4: // share
        if (shareMenuEnabled)
        {
          String shareText = "";
          String nowPlaying = "";
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              nowPlaying = buildNowPlayingText(audioItem);
              // When the item gives no text, the share falls back to the station name for
              // lastTrackIndex, wrapped in the same listening_to format.
              shareText = nowPlaying.length() > 0 ? nowPlaying : getString(R.string.listening_to,
                  StationNames.getName(this, lastTrackIndex));
              // The share goes out as a plain-text ACTION_SEND, letting the system choose the
              // target app.
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;
      case 6: // track info
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            pendingItem = audioItem;
            // Dialog 3 is the progress dialog; its onPrepareDialog starts the info fetch for
            // pendingItem.
            showDialog(3);
          }
        }
        break;
      // Downloads a cacheable, non-live track and plays it afterwards: a PLAY intent for
      // AudioService, carrying the index, the playlist id, the manager prefix, the title and a
      // PendingIntent that reloads the playlist, is wrapped in a PendingIntent and passed to the
      // cache service.
      case 11: // cache and autoplay
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable()
              && !audioItem.trackType.isLiveStream())
          {
            // Each PendingIntent gets its own request code from RequestCodes.next, so the load
            // intent and the play intent stay separate PendingIntents.
            int requestCode = RequestCodes.next();
            // The local copy shadows the field.
            Playlist playlist = this.playlist;
            String cacheTitle = audioItem.title;
            intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            if (playlist != null)
            {
              intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
            }
            // The prefix and the load PendingIntent let the player service find and reload this
            // activity's playlist file.
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                Audio623402_PlaylistManager.getPrefix());
            if (cacheTitle != null && !cacheTitle.isEmpty())
            {
              intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", cacheTitle);
            }
            // Built for the same JSON file that loadPlaylist and savePlaylist use.
            Intent loadIntent = Audio623402_PlaylistManager.createLoadIntent(
                this, "Audio623402_playlist.json");
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                    this, RequestCodes.next(), loadIntent, 0));
            // Uses the code drawn before any other PendingIntent was built in this branch,
            // distinct from the load intent's code.
            PendingIntent serviceIntent =
                PendingIntent.getService(
                    this,
                    requestCode,
                    intent, 0);
            if (serviceIntent != null)
            {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent with
              // AUTOPLAY true and the same play PendingIntent starts it.
              if (audioCacheService != null)
              {
                audioCacheService.download(audioItem.uri,
                    false,
                    true,
                    serviceIntent);
              }
              else
              {
                // Uses the application context, as the service is started without binding here.
                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", serviceIntent);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG)
                  .show();
            }
          }
        }
        break;
      // Queues a download without playing afterwards, directly or through a DOWNLOAD intent with
      // AUTOPLAY false when not bound.
      case 12: // cache without autoplay
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable()
              && !audioItem.trackType.isLiveStream())
          {
            // The same cacheable and non-live checks as the autoplay variant apply.
            if (audioCacheService != null)
            {
              audioCacheService.queueDownload(audioItem.uri);
            }
            else
            {
              intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Cancelling a queued download needs a bound cache service; no intent is sent otherwise.
      case 13: // removed from queue
        if (playlist != null)
        {
          if (audioCacheService != null)
          {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
        }
        break;
      // Both groups take the same path and play the row through playTrack.
      case 14: // play
      case 15: // add to playlist
        playTrack(index);
        String analyticsEvent = getAnalyticsEventName();
        String analyticsScreen = getActivityTitleForAnalytics();
        break;
      case 16: // pause
        if (audioService != null && playlist != null)
        {
          // Pause and stop act only when the row is the current track of our playlist in the
          // service; for any other row nothing is sent.
          if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index))
          {
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPauseAction(),
                null,
                Audio623402.this,
                audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17: // stop
        if (audioService != null && playlist != null)
        {
          if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index))
          {
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getStopAction(),
                null,
                Audio623402.this,
                audioService.getClass());
            startService(intent);
          }
        }
        break;
      // For the current track of our playlist the player seeks to 0; in both branches the cache
      // service's saved position for the row's uri is set to 0, and the list is redrawn when
      // anything changed.
      case 18: // replay
        if (audioService != null && playlist != null)
        {
          boolean viewChanged = false;
          if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(index))
          {
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            // Seeking to 0 restarts the playing track without stopping it.
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
            }
            viewChanged = true;
          }
          else if (audioCacheService != null)
          {
            // For a track that is not playing only the stored position is reset, so it starts from
            // the beginning next time.
            audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
            viewChanged = true;
          }
          if (viewChanged)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file through the bound service, or through a DELETE intent when not
      // bound.
      case 19: // remove download
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
            else
            {
              intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
              startService(intent);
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
   * Checks the submenu entries that match the current modes before the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
    if (shuffleParent != null)
    {
      SubMenu shuffleSubMenu = shuffleParent.getSubMenu();
      if (shuffleSubMenu != null)
      {
        // Any mode other than SEQUENTIAL checks the "on" entry.
        int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        MenuItem item = shuffleSubMenu.findItem(itemId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
    if (repeatParent != null)
    {
      SubMenu repeatSubMenu = repeatParent.getSubMenu();
      if (repeatSubMenu != null)
      {
        // OFF and any unknown mode leave the off entry checked.
        RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = repeatSubMenu.findItem(itemId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Inflates the options menu, pins share to the action bar when enabled, keeps the refresh item
   * only for expandable playlists, and shows the progress view if an expansion started earlier.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // shareActionEnabled is true by default, so the share item is shown as an action with its
    // icon.
    if (shareActionEnabled)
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
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // Reset first so a menu without a refresh item leaves the field null.
    refreshItem = null;
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      // Replays a progress request made before the menu existed.
      if (progressPending)
      {
        showRefreshItem();
      }
    }
    else
    {
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Handles the options menu; result stays false for unhandled items and for the shuffle entries,
   * which therefore also reach super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = false;
    switch (item.getItemId())
    {
      // Always answers with the no-current-track message, whatever the playback state.
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      }
      // Shuffle changes show no toast, unlike the indicator button.
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      }
      // Repeat options are ignored while no playlist exists; result stays false then.
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          setRepeatMode(RepeatMode.OFF, null);
          result = true;
        }
        break;
      }
      // The list position is saved first so the rebuilt list can scroll back to the same row.
      case R.id.refresh:
      {
        // The position is saved before expanding, as expansion replaces the playlist.
        saveListPosition();
        expandPlaylist();
        String analyticsEvent = getAnalyticsEventName();
        String analyticsScreen = getActivityTitleForAnalytics();
        result = true;
        break;
      }
      // Sends the stop action to the service; with no service bound only result is set.
      case R.id.stop:
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(),
                null,
                Audio623402.this,
                audioService.getClass());
            startService(intent);
        }
        result = true;
        break;
      // Builds the share text from the service's now-playing text when it is prepared, otherwise
      // from the playlist's current item, and finally from the station name.
      case R.id.share:
        String shareText = "";
        // With a prepared service showing "X" and a remote current item, the text becomes
        // listening_to with "X", then a space and the item's uri.
        if (audioService != null && audioService.isPrepared())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0
              && !nowPlaying.equals(getString(R.string.no_track)))
          {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          // The uri is added even when the now-playing text was empty or the no-track placeholder,
          // giving just the uri.
          AudioItem track = audioService.getCurrentItem();
          if (track != null)
          {
            if (track.isRemote())
            {
              if (shareText.length() > 0)
              {
                shareText += " ";
              }
              shareText += track.uri;
            }
          }
        }
        else if (playlist != null)
        {
          // Without a prepared service, only a playlist that has a current index contributes text.
          if (playlist.getCurrentIndex() != -1)
          {
            shareText = buildNowPlayingText(playlist.getCurrentItem());
          }
        }
        // Any path that produced no text falls back to the station name for lastTrackIndex.
        if (shareText.length() == 0)
        {
          shareText = getString(R.string.listening_to,
              StationNames.getName(this, lastTrackIndex));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        result = true;
        break;
      default:
        break;
    }
    // Unhandled items, and the handled ones that leave result false, go to the superclass.
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position on every pause and clears configRetained, which
   * onRetainCustomNonConfigurationInstance sets during a configuration change.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    // Saving on pause keeps the position even if the activity is later destroyed without onStop.
    saveListPosition();
    configRetained = false;
  }

  /**
   * Cancels any info fetch and drops the pending item and service reference before super, so late
   * task callbacks find nothing pending.
   */
  @Override
  public void onDestroy()
  {
    // Cancelling with interrupt set to true stops the task's background work where it checks for
    // it.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    // The blinker is stopped so its runnable does not keep touching views after destruction.
    blinker.stop();
    super.onDestroy();
  }

  /**
   * Handles the controls bar; null views are ignored and each button is matched by its view id.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }
    switch(view.getId())
    {
      // Play hands our playlist to the service and starts from its current index, or 0 without a
      // playlist.
      case R.id.play:
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
              null,
              Audio623402.this,
              audioService.getClass());
          // The current index is taken from the playlist itself, so a row chosen with prev or next
          // while stopped becomes the starting track.
          intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null
              ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
          startService(intent);
          String analyticsEvent = getAnalyticsEventName();
          String analyticsScreen = getActivityTitleForAnalytics();
        }
        break;
      // Pause and stop are sent whether or not the service plays our playlist.
      case R.id.pause:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(),
              null,
              Audio623402.this,
              audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(),
              null,
              Audio623402.this,
              audioService.getClass());
          startService(intent);
        }
        break;
      // Previous and next go to the service only while it plays our playlist; otherwise only our
      // playlist's cursor moves and the rows are redrawn.
      case R.id.prev:
        // isPlayingThisPlaylist returning true ensures audioService is not null in this branch.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null,
              Audio623402.this,
              audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          // Moving the cursor without a playing service changes which track play will start from.
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // Next follows the same split as previous.
      case R.id.next:
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(),
              null,
              Audio623402.this,
              audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          // The MANUAL trigger tells the playlist that the user skipped rather than that a track
          // ended.
          playlist.next(AdvanceTrigger.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
      case R.id.indicator_shuffle:
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
        break;
      // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each with a toast.
      case R.id.indicator_repeat:
        RepeatMode mode = getRepeatMode();
        switch (mode)
        {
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
        break;
    }
  }


  /**
   * Builds dialog 2, the track-info view, and dialog 3, an indeterminate progress dialog; other
   * ids go to super. The default label comes first, but switch matching is by value, so 2 and 3
   * still reach their cases.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      default:
        dialog = super.onCreateDialog(id);
        break;
      // The inflated view is kept in infoView so onPrepareDialog and onSaveInstanceState can reach
      // its fields.
      case 2:
        LayoutInflater li = LayoutInflater.from(this);
        infoView = li.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(infoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int id)
                  {
                    // Closing the dialog with OK or cancelling it clears the flag, so a restart
                    // does not show it again.
                    showingTrackInfo = false;
                  }
                })
            .setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                    showingTrackInfo = false;
                  }
                })
            .create();
        break;
      // The progress dialog is indeterminate, because the info tasks report no progress.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running fetch and removes the dialog so it is
        // rebuilt next time; with no task running, cancelling does nothing here.
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                if (pendingTask != null)
                {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  // removeDialog discards the cached dialog rather than only hiding it.
                  removeDialog(3);
                }
              }
            });
        dialog = progressDialog;
        break;
    }
    return dialog;
  }

  /**
   * Dialog 2 is filled from the info fields; dialog 3 starts the fetch for pendingItem, choosing
   * the task by the kind of track.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      // Filled only while showingTrackInfo is set and the view exists; otherwise the old contents
      // stay.
      case 2:
        if (showingTrackInfo && infoView != null)
        {
          TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
          if (titleText != null)
          {
            // An empty or null title is replaced by the track_has_no_title text.
            String title = infoTitle != null
                && infoTitle.length() > 0 ? infoTitle :
                getString(R.string.track_has_no_title);
            titleText.setText(title);
          }
          View artistHeading = infoView.findViewById(R.id.artist_heading);
          View artistLine = infoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
          // Each optional field hides its heading, line and text together when empty, so no blank
          // section appears; artist, album, year, shoutcast and description follow the same
          // pattern.
          if (infoArtist != null && infoArtist.length() > 0)
          {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
              artistText.setText(infoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }
          View albumHeading = infoView.findViewById(R.id.album_heading);
          View albumLine = infoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
          if (infoAlbum != null && infoAlbum.length() > 0)
          {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null)
            {
              albumText.setText(infoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }
          View yearHeading = infoView.findViewById(R.id.year_heading);
          View yearLine = infoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
          if (infoYear != null && infoYear.length() > 0)
          {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null)
            {
              yearText.setText(infoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }
          View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
          if (infoShoutcast != null && infoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null)
            {
              shoutcastText.setText(infoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }
          View descriptionHeading = infoView.findViewById(R.id.description_heading);
          View descriptionLine = infoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
          if (infoDescription != null && infoDescription.length() > 0)
          {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null)
            {
              descriptionText.setText(infoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll offset is restored only when a description exists, as the other fields
              // do not scroll.
              final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);
              if (scroll != null)
              {
                // Posted so the scroll runs after layout, when the content height is known.
                scroll.post(new Runnable(){
                  @Override
                  public void run(){
                    scroll.scrollTo(0, infoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      // Starts the info fetch for pendingItem; results arrive through the listener or callback,
      // and a null item posts the error runnable.
      case 3:
      {
        AudioItem item = pendingItem;
        if (item != null)
        {
          // Live streams are queried for stream metadata with ShoutcastInfoTask.
          if (item.trackType.isLiveStream())
          {
            // A stream whose last query came back empty is not queried again; its info is shown at
            // once with empty metadata.
            if (isNewBadHtml(item.uri))
            {
              pendingItem = item;
              TrackInfoListener trackInfoListener =
                  new Audio623402TrackInfoResultListener(this, item);
              ShoutcastInfoTask trackLoader = new ShoutcastInfoTask(trackInfoListener);
              pendingTask = trackLoader;
              trackLoader.execute(item.uri);
            }
            else
            {
              // Empty metadata makes showTrackInfo show only the title and description.
              showTrackInfo(item, StreamMetadata.empty());
            }
          }
          else
          {
            // Files and assets are read with a task that gets details from the media itself.
            pendingItem = item;
            TrackDetailsCallback trackInfoCallback =
                new TrackDetailsCallback(this, item);
            // Assets are opened from the APK through an AssetFileDescriptor; other uris go to
            // StreamInfoTask by uri.
            if (item.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
              pendingTask = assetTask;
              try
              {
                String url = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // A non-empty folder is joined with "/": folder "music" and uri "a.mp3" open
                // "music/a.mp3"; a null or empty folder leaves the uri as it is.
                if (folder != null && !"".equals(folder))
                {
                  url = folder + "/" + url;
                }
                // openFd throws IOException when the asset is missing or cannot be opened as a
                // file descriptor; the catch below handles it.
                AssetFileDescriptor afd = getAssets().openFd(url);
                assetTask.execute(afd);
              }
              catch (IOException e)
              {
                  e.printStackTrace();
                  pendingTask = null;
                  pendingItem = null;
                  // On failure the pending state is cleared and the reset runnable is posted
                  // instead of a task being started.
                  if (handler != null) handler.post(new TrackResetRunnable(this, item));
              }
            }
            else
            {
              // Non-asset tracks are read from their uri.
              StreamInfoTask cacheTask = new StreamInfoTask(trackInfoCallback);
              pendingTask = cacheTask;
              cacheTask.execute(item.uri);
            }
          }
        }
        else
        {
          // No pending item means nothing to fetch, so the error runnable is posted instead.
          if (handler != null) handler.post(new Audio623402TrackInfoErrorRunnable(this));
        }
        break;
      }
    }
  }

  /**
   * Called by the info tasks' listeners with the fetched metadata. It clears the pending state at
   * once and posts the dialog switch, from progress to info, to the main thread.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata info)
  {
    // Cleared before posting, so a cancel arriving meanwhile finds no task to cancel.
    pendingTask = null;
    pendingItem = null;
    // All dialog and view work runs inside the posted runnable on the handler's thread.
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          // The progress dialog is removed before the info dialog is shown.
          removeDialog(3);
          String title;
          String shoutcast;
          // Empty metadata is detected by reference comparison with StreamMetadata.empty().
          if (info != null && info != StreamMetadata.empty())
          {
            String separator = System.getProperty("line.separator");
            // A song title from the stream is added below the track title after two line
            // separators; without one the track title stands alone.
            title = info.getSongTitle().length() > 0
                  ? item.title + separator + separator
                    + info.getSongTitle() :
                  item.title;
            // The stream section is one line each for status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined with the system line separator.
            shoutcast =
                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + separator +
                getString(R.string.metadata_max_listeners,
                    info.maxListeners) + separator +
                getString(R.string.metadata_bitrate,
                    info.bitrate);
          }
          else
          {
            title = item.title;
            shoutcast = "";
          }
          infoTitle = title;
          infoShoutcast = shoutcast;
          // Artist, album and year are not part of this metadata, so they are emptied and their
          // rows hidden.
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          // The description comes from the playlist item, not from the fetched metadata.
          infoDescription = item.description;
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // A live stream with no metadata is remembered, so isNewBadHtml skips it next time.
          if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty()))
          {
            lastBadHtml = item.uri;
          }
        }
     });
    }
  }

  /**
   * True for a non-null uri different from the last stream that returned no metadata; a null uri
   * gives false, which shows empty info without a query.
   */
  private boolean isNewBadHtml(String html)
  {
    boolean newHtml = false;
    if (html != null)
    {
      newHtml = !html.equals(lastBadHtml);
    }
    return newHtml;
  }

  /**
   * The request code is the context menu group: 1 and 2 start the service with types 1 and 2, and
   * 3 starts it with type 4. Only a granted first result starts it.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      // The pending track index is used, since the permission result carries no row.
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startRingtoneService(pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startRingtoneService(pendingTrackIndex, 2);
        }
        break;
      // Alarm group 3 maps to type code 4, as in setRingtoneWithPermission.
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startRingtoneService(pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    // Cleared after every result, granted, refused or unknown, so no request survives a permission
    // round.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  // Brings a freshly loaded playlist in line with what the audio service is playing.
  private void updatePlaylistState(Playlist newPlaylist)
  {
    // Does nothing without a service or a new playlist. Otherwise, when the service holds a
    // different list with the same id, the new list takes the service's current track and playback
    // state before it replaces the service's list.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.verify();
        // Callers assign the field before calling, so this compares the service's list with the
        // new one.
        if (!servicePlaylist.isEqualTo(playlist))
        {
          // A service list with another id belongs to someone else; the method returns without
          // handing over the new list.
          if (!servicePlaylist.hasSameId(newPlaylist))
          {
            return;
          }
          // The service's own index is trusted only while it still points at the item the service
          // is playing.
          int index = servicePlaylist.getCurrentIndex();
          // Otherwise the playing item is searched in the new list by item, then by uri. Example:
          // index 3 holds B but C is playing; C found at 5 makes 5 current.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // A failed search leaves -1, and the new list's current index stays unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The copied state lets the UI show play or pause correctly for the new list.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      // Reached even when the service had no list, so the service receives the new one in that
      // case too.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 0;
    }
  }


  /**
   * Updates the controls bar from player broadcasts; all of them are ignored unless the service
   * plays this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts from the player about another activity's playlist must not change this screen.
      if (!isPlayingThisPlaylist())
      {
        return;
      }
      if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action))
      {
        String stateStr = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
        // The state extra is sent as the enum name, and valueOf turns it back into a
        // PlaybackState.
        PlaybackState state = PlaybackState.valueOf(stateStr);
        switch (state)
        {
          // Playing rebuilds the bar, which also restarts the progress poll, and stops the pause
          // blink.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          // While preparing, the title comes from the service and the position resets to 0.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Paused starts blinking the time; it stops on the next Playing, Preparing or Stopped
          // state.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null)
            {
              blinker.start();
            }
            break;
          // The seek bar may have been cleared by onStop, so it is found again before being reset.
          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // A real title is emptied on stop, but the no-track placeholder is kept.
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Every state change redraws the rows, which show each track's play state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action))
      {
          // Position broadcasts update the bar directly, without waiting for the next poll.
          if (seekBar != null)
          {
            int pos = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
            seekBar.setProgress(pos);
            String posStr = TimeFormatter.format(pos);
            setCurrentTimeText(posStr);
          }
      }
      else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track placeholder, so the title is never blank from this
        // broadcast alone.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track)))
        {
          // A stopped player that sends text while a real title shows clears the title, matching
          // the Stopped case above.
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action))
      {

      }
      else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action))
      {
        // A missing message leaves the title as it was.
        String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // A loaded cache file is checked against the files on disk; any other change redraws the
      // rows' cache state.
      if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction()))
      {
        startCacheSync();
      }
      else if (recyclerView != null && recyclerView.getAdapter() != null)
      {
        recyclerView.getAdapter().notifyDataSetChanged();
      }
    }
  }
  /**
   * Registered in onStart and nulled in onStop, like the other receivers.
   */
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Starts a new CacheSyncTask; one still running is cancelled first.
   */
  private void startCacheSync()
  {
    // The earlier task is only asked to cancel; it stops at its next isCancelled check, and its
    // onPostExecute then skips the redraw.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The task reads this activity's fields from its background thread through this reference.
    cacheSyncTask.audioActivity = this;
    cacheSyncTask.execute();
  }

  /**
   * Handles the manager's replies: loaded and expanded playlists are installed and synced with the
   * service, a failed load starts an expansion, and an expand error hides the progress view.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Evaluated before the field is replaced, so it compares the service's list with the old
        // playlist: hand over when the service has none or plays the same id.
        boolean restart = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().hasSameId(playlist));
        // The modes are taken from preferences and override the ones stored in the loaded file.
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio623402_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updatePlaylistState(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded playlist is saved back with the current modes applied.
          savePlaylist();
          // audioService is non-null whenever restart is true, as checked above.
          if (restart)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          refreshPlaybackUi();
          // A paused service on this playlist gives no new state broadcast, so blinking is
          // restarted here.
          if (audioService != null && isPlayingThisPlaylist())
          {
            if (audioService.getPlaybackState() == PlaybackState.Paused && blinker != null)
            {
              blinker.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
          // A playlist that could not be loaded, for example one older than the maximum age, is
          // rebuilt by expansion.
          expandPlaylist();
      }
      else if ("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same hand-over test as for a loaded playlist, done before the field changes.
        boolean restart = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().hasSameId(playlist));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio623402_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updatePlaylistState(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // No save here; the expand request was sent with SAVE_AFTER_EXPANDING, so the manager
          // writes the file itself.
          if (restart)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        // Hidden even when the manager returned no playlist, so the progress view does not stay
        // up.
        hideRefreshItem();
      }
      else if ("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev731714.app796868.Audio623402.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status extra must be a PlaylistStatus name; a missing extra is skipped.
        String response = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
        if (response != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(response);
          switch (status)
          {
            // Only an expansion error hides the progress view; other error statuses change nothing
            // here.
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Compares each playlist entry's cache record with the files on disk in the background, fixes
   * stale states, and reports whether anything changed so the rows are redrawn.
   */
  final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean>
  {
    /**
     * Set by startCacheSync before execute; all reads go through it.
     */
    Audio623402 audioActivity;

    @Override
    protected Boolean doInBackground(Object... params)
    {
      // Becomes true on any state change, and only then does onPostExecute redraw the list.
      boolean changed = false;
      Playlist currentPlaylist = audioActivity.playlist;
      if (currentPlaylist != null)
      {
        if (audioActivity.audioCacheService != null)
        {
          // Both settings are read once per run, so a change during the run applies on the next
          // sync.
          boolean cacheEnabled = CacheSettings.isCacheEnabled();
          boolean downloadEnabled = CacheSettings.isDownloaderEnabled();
          AudioService playerService = audioActivity.audioService;
          if (playerService != null)
          {
            // Only when the service plays this playlist is its current track used to set playing
            // states.
            boolean syncingPlayback =
                currentPlaylist.hasSameId(
                    playerService.getPlaylist());
            // With another playlist playing, the comparison runs against AudioItem.empty(), so no
            // row counts as the current track.
            AudioItem currentTrack = syncingPlayback
                ? playerService.getCurrentItem()
                    : AudioItem.empty();
            int trackCount = currentPlaylist.size();
            // Each step checks isCancelled, so a cancelled sync stops before the next track.
            for (int trackIndex = 0;
                trackIndex < trackCount && !isCancelled();
                ++trackIndex)
            {
              AudioItem item = currentPlaylist.getItem(trackIndex);
              if (item != null)
              {
                String url = item.uri;
                // Computed before the cache lookup so the playing-state block below can use it for
                // tracks with or without a cache entry.
                boolean currentTrackIsThis = item.isSameTrack(currentTrack);
                // Tracks with no cache entry skip the consistency checks.
                if (audioActivity.audioCacheService.containsItem(url))
                {
                  CacheItem cacheItem =
                      audioActivity.audioCacheService.getCacheItem(url);
                  // A record marked downloaded is reset when caching is off or its file is
                  // missing.
                  if (cacheItem.downloaded)
                  {
                    // isCachedFile also fails while the cache service has no directory bound.
                    if (!cacheEnabled || !audioActivity.isCachedFile(cacheItem.fileName))
                    {
                      audioActivity.audioCacheService.setCompleted(url,
                          false);
                      changed = true;
                    }
                  }
                  else if (cacheItem.state == CacheState.DOWNLOADED)
                  {
                    // A DOWNLOADED state with the flag unset is completed when the file exists and
                    // caching is on; otherwise the state goes back to NONE.
                    if (cacheEnabled
                        && audioActivity.isCachedFile(cacheItem.fileName))
                    {
                      audioActivity.audioCacheService.setCompleted(url,
                          true);
                    }
                    else
                    {
                      audioActivity.audioCacheService.setStatus(url,
                          CacheState.NONE);
                    }
                    changed = true;
                  }
                  // Read after the fixes above, which may already have changed the record's state.
                  CacheState cacheItemState = cacheItem.state;
                  // Queued tracks are queued again with the downloader, provided the track is
                  // cacheable and not live.
                  if (downloadEnabled && cacheItemState == CacheState.QUEUED)
                  {
                    if (item.isCacheable() && !item.trackType.isLiveStream())
                    {
                      audioActivity.audioCacheService.queueDownload(item.uri);
                    }
                  }
                  else
                  {
                    // A PLAYING or STREAMING state left on a track that is not the service's
                    // current one is set to STOPPED.
                    if (cacheItemState == CacheState.PLAYING
                        || cacheItemState == CacheState.STREAMING)
                    {
                      if (!syncingPlayback || !currentTrackIsThis)
                      {
                        audioActivity.audioCacheService.setStatus(url,
                            CacheState.STOPPED);
                        changed = true;
                      }
                    }
                  }
                }
                // The service's current track gets its state from the player, whether or not the
                // cache already held an entry for it.
                if (syncingPlayback && currentTrackIsThis)
                {
                  CacheState state;
                  // Playing while streaming gives STREAMING; playing from a file gives PLAYING;
                  // paused gives PAUSED.
                  if (playerService.isPlaying())
                  {
                    if (playerService.isStreaming())
                    {
                      state = CacheState.STREAMING;
                    }
                    else
                    {
                      state = CacheState.PLAYING;
                    }
                  }
                  else if (playerService.isPaused())
                  {
                    state = CacheState.PAUSED;
                  }
                  else
                  {
                    // Any other player state, such as preparing or stopped, leaves the entry as it
                    // is.
                    continue;
                  }
                  audioActivity.audioCacheService.setStatus(url, state);
                  changed = true;
                }
              }
            }
          }
          else
          {
            // Without a player service only the downloaded-file checks run; no playing states are
            // changed.
            int trackCount = currentPlaylist.size();
            for (int trackIndex = 0;
                trackIndex < trackCount && !isCancelled();
                ++trackIndex)
            {
              AudioItem item = currentPlaylist.getItem(trackIndex);
              if (item != null)
              {
                String url = item.uri;
                if (audioActivity.audioCacheService.containsItem(url))
                {
                  CacheItem cacheItem =
                      audioActivity.audioCacheService.getCacheItem(url);
                  if (cacheItem.downloaded)
                  {
                    if (!cacheEnabled || !audioActivity.isCachedFile(cacheItem.fileName))
                    {
                      audioActivity.audioCacheService.setCompleted(url,
                          false);
                      changed = true;
                    }
                  }
                  else if (cacheItem.state == CacheState.DOWNLOADED)
                  {
                    if (cacheEnabled
                        && audioActivity.isCachedFile(cacheItem.fileName))
                    {
                      audioActivity.audioCacheService.setCompleted(url,
                          true);
                    }
                    else
                    {
                      audioActivity.audioCacheService.setStatus(url,
                          CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      // True when at least one record was changed during the pass.
      return changed;
    }

    /**
     * Runs on the main thread after the pass and redraws the list only if something changed.
     */
    @Override
    protected void onPostExecute(Boolean changed)
    {
      // A cancelled task skips the redraw, since a newer task or onStop replaced it.
      if (!isCancelled() && changed)
      {
        if (audioActivity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled()
    {
    }

  }

  /**
   * At most one sync task is tracked; startCacheSync replaces it and onStop cancels it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Registered in onStart and released in onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Overwritten with the preference value in each onStart.
   */
  private PlaybackMode player = PlaybackMode.STREAM;
}
