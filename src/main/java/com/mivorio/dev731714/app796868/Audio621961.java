/*
 * Shows one playlist of audio tracks as a list above a player control bar, and drives a bound
 * AudioService for playback and a bound AudioCacheService for per-track downloads. On create, the
 * playlist is either built straight from resource arrays or requested from
 * Audio621961_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist, a refreshed list and a hand-over to the player service. onStart binds
 * both services and registers four local receivers, and onStop saves the playlist, cancels the
 * cache sync, unbinds and unregisters them. The connections and receivers all write the shared
 * fields playlist, audioService and cacheService and then redraw the list, while CacheSyncTask
 * reconciles each track's cache record with the files on disk and the player's state.
 * Long-pressing a row offers ringtone, notification and alarm setting through SetRingtoneService
 * after permission checks, sharing, caching, playback control and a metadata dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the control bar buttons, and receives row clicks and row
 * context menus from PlaylistAdapter through the two adapter interfaces.
 */
public class Audio621961 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent activity can be
   * reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Set in onServiceConnected and cleared in onDestroy; most callers test it for null, because it
   * stays null until the bind completes.
   */
  private AudioService audioService;
  /**
   * Null until the cache connection arrives and again after a disconnect; with no bound service,
   * the context menu sends download and delete requests to AudioCacheService as intents instead.
   */
  private AudioCacheService cacheService;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Set from bindService's return value in onStart so a second onStart does not bind twice, and
   * cleared in onStop after unbinding.
   */
  private boolean cacheBound;
  /**
   * Reconciles the cache records of the shown playlist off the UI thread, and on the UI thread
   * redraws the list when a record changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Must be set before execute, because doInBackground reads every field through it;
     * startCacheSync does this.
     */
    Audio621961 activity;

    /**
     * For each playlist item with a cache record, a downloaded flag whose file is gone (or whose
     * cache is disabled) is cleared, and a DOWNLOADED state becomes completed when the file exists
     * and NONE when it does not. With the player bound, queued items are handed to the downloader
     * when auto-download is on, stale PLAYING or STREAMING marks become STOPPED, and the service's
     * current track gets PLAYING, STREAMING or PAUSED. The returned flag says whether any record
     * was written.
     */
    @Override
    protected final Boolean doInBackground(Void[] params) {
      boolean updated = false;
      Playlist currentPlaylist = this.activity.playlist;
      if ((currentPlaylist != null) && (this.activity.cacheService != null)) {
        boolean isCacheEnabled = CacheSettings.isCacheEnabled();
        boolean isAutoDownloadEnabled = CacheSettings.isDownloaderEnabled();
        AudioService playerService = this.activity.audioService;
        if (playerService != null) {
          boolean isSamePlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
          // When the service holds another playlist, the empty item stands in as the current one,
          // so isSameTrack matches no row here and no row is marked as playing.
          AudioItem currentItem = isSamePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          // isCancelled is checked on every step, so cancel(true) from startCacheSync, onStop or a
          // cache disconnect ends the loop early.
          for (int ix = 0; (ix < count) && (!isCancelled()); ix++) {
            AudioItem item = currentPlaylist.getItem(ix);
            if (item != null) {
              String uri = item.uri;
              boolean isSameTrack = item.isSameTrack(currentItem);
              if (this.activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  // Example: a record with downloaded set, while the cache is turned off in
                  // CacheSettings, is marked not completed even though its file may still exist.
                  if (!(isCacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                    this.activity.cacheService.setCompleted(uri, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isCacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                    this.activity.cacheService.setCompleted(uri, true);
                  }
                  else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Live streams and items that are not cacheable stay queued and are never passed
                // to queueDownload here.
                if ((isAutoDownloadEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                  if ((item.isCacheable()) && (!item.trackType.isLiveStream())) {
                    this.activity.cacheService.queueDownload(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isSamePlaylist) || (!isSameTrack))) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
              // This block sits outside the containsItem test, so the playing track's uri gets a
              // status through setStatus even when it had no cache record before.
              if ((isSamePlaylist) && (isSameTrack)) {
                if (playerService.isPlaying()) {
                  // A service that reports isStreaming gets STREAMING, otherwise PLAYING; a paused
                  // service gets PAUSED and a stopped one leaves the record as it is.
                  CacheItem.CacheState state = playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  this.activity.cacheService.setStatus(uri, state);
                  updated = true;
                }
                else if (playerService.isPaused()) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // With no player service bound, only the downloaded-flag and file checks run; no play
          // state is written and nothing is queued.
          int count = currentPlaylist.size();
          for (int ix = 0; (ix < count) && (!isCancelled()); ix++) {
            AudioItem item = currentPlaylist.getItem(ix);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (!(isCacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName)))
                  {
                    this.activity.cacheService.setCompleted(uri, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isCacheEnabled && this.activity.isCachedFilePresent(cacheItem.fileName))
                    this.activity.cacheService.setCompleted(uri, true);
                  else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null) {
          AudioCacheService service = this.activity.cacheService;
      }

      // True when at least one record was written, which tells onPostExecute to redraw the rows.
      return Boolean.valueOf(updated);
    }

    /**
     * Runs on the UI thread; a cancelled task, an unchanged cache or a missing list leaves the
     * rows as they are.
     */
    @Override
    protected final void onPostExecute(Boolean updated) {
      if ((!isCancelled()) && (updated.booleanValue()) && (this.activity.trackList != null)) {
        RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  };

  /**
   * Handles the player service bind started in onStart or playTrackAt, and runs the pending
   * auto-play once the service is known.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries a reference to the service; the null checks that follow cover a
      // reference that yields nothing.
      Audio621961.this.audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      Audio621961.this.serviceBound = true;
      // The control bar is redrawn before any playlist hand-over so the buttons and times match
      // the service at once.
      Audio621961.this.refreshPlayerUi();

      // A service paused on this playlist starts the current time blinking, as the Paused
      // broadcast would.
      if ((Audio621961.this.audioService != null) && (Audio621961.this.isPlayingThisPlaylist()) && (Audio621961.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        Audio621961.this.startTimeBlink();
      }

      if ((Audio621961.this.playlist != null) && (Audio621961.this.audioService != null)) {
        Playlist msPlaylist = Audio621961.this.audioService.getPlaylist();
        if ((msPlaylist != null) && (msPlaylist.size() != 0)) {
          // When the service already holds a non-empty playlist with this id, the activity takes
          // the service's instance, so both share one object and later shuffles and index moves
          // affect both.
          if (Audio621961.this.playlist.hasSameId(msPlaylist)) {
            Audio621961.this.playlist = msPlaylist;

            Audio621961.this.audioService.playerType = 0;
            Audio621961.this.audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter)Audio621961.this.trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(msPlaylist);
            }
          }
        }
        else
        {
          Audio621961.this.audioService.setPlaylist(Audio621961.this.playlist);
          Audio621961.this.audioService.playerType = 0;
          Audio621961.this.audioService.setAutoResume(false);
        }

        // An explicit AutoPlayTrack index takes precedence over startPlaybackPending. Both are
        // cleared so playback starts only once. As in refreshTrackList, the service must be
        // stopped, or paused on another playlist.
        boolean canAutoPlay = Audio621961.this.audioService.isStopped()
            || (Audio621961.this.audioService.isPaused()
            && !Audio621961.this.playlist.hasSameId(Audio621961.this.audioService.getPlaylist()));
        if (Audio621961.this.autoPlayTrack >= 0) {
          if (canAutoPlay)
            Audio621961.this.playTrackAt(Audio621961.this.autoPlayTrack);
          Audio621961.this.autoPlayTrack = -1;
          Audio621961.this.startPlaybackPending = false;
        } else if (Audio621961.this.startPlaybackPending) {
          if (canAutoPlay)
            Audio621961.this.playTrackAt(0);
          Audio621961.this.startPlaybackPending = false;
        }
      }

      // The shuffle and repeat icons are redrawn because getShuffleMode and getRepeatMode may fall
      // back to the service once it is known.
      Audio621961.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Audio621961.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Stored first, because the adapter and the sync task below both read this field.
      Audio621961.this.cacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      Audio621961.this.cacheBound = true;

      // selectFile is called with the shared cache file name and then loadAndMerge with this
      // activity's own file, before the sync starts, so the sync reads the records after both
      // calls.
      Audio621961.this.cacheService.selectFile("audio_cache.dat");
      Audio621961.this.cacheService.loadAndMerge("Audio621961_cache.dat");

      // the rows show the tracks' cache state
      if ((Audio621961.this.trackList != null) && (Audio621961.this.trackList.getAdapter() != null)) {
        ((PlaylistAdapter)Audio621961.this.trackList.getAdapter()).setCacheService(Audio621961.this.cacheService);
      }
      // The sync runs only after the adapter has the service, so its redraw shows the reconciled
      // cache states.
      Audio621961.this.startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // The running sync reads cacheService from the background thread, so it is cancelled along
      // with clearing the reference, and the rows stop showing cache state.
      Audio621961.this.cacheHelper = null;
      Audio621961.this.cacheService = null;
      if (Audio621961.this.syncTask != null) {
        Audio621961.this.syncTask.cancel(true);
        Audio621961.this.syncTask = null;
      }
      if ((Audio621961.this.trackList != null) && (Audio621961.this.trackList.getAdapter() != null)) {
        ((PlaylistAdapter)Audio621961.this.trackList.getAdapter()).setCacheService(null);
      }
    }
  };
  /**
   * The running metadata lookup for the track info dialog; cancelled from the progress dialog's
   * cancel listener or onDestroy, and cleared by showTrackInfo when it reports back.
   */
  TrackInfoTask metadataTask;
  /**
   * True when the track resources need expanding by Audio621961_PlaylistManager; it decides
   * whether onRestart reloads, onStop saves and onCreate loads a file, and it is kept in the saved
   * state.
   */
  private boolean playlistExpandable;
  /**
   * Set when a configuration-change instance is retained and cleared again in onPause.
   */
  private boolean configChanging;
  /**
   * True only on a fresh launch that did not come from the notification; it asks for track 0 to
   * start once the playlist and the service are both ready, and is cleared after one attempt.
   */
  private boolean startPlaybackPending;
  /**
   * Passed to StationNames.getName to build the fallback share text; -1 until something else sets
   * it.
   */
  int shareIconIndex;
  protected RecyclerView trackList;
  protected LinearLayoutManager trackLayoutManager;
  /**
   * Whether the options menu keeps the refresh item; set for expandable playlists and kept in the
   * saved state.
   */
  private boolean needRefreshAction;
  private Playlist playlist;
  private SeekBar progressBar;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private Audio621961.CacheSyncTask syncTask;
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareMenuVisible;
  private boolean timeVisible;
  /**
   * The refresh menu item, or null while the menu does not exist or has no refresh action.
   */
  private MenuItem refreshItem;
  /**
   * Remembers that a refresh animation was asked for before the menu item existed, so
   * onCreateOptionsMenu can start it.
   */
  private boolean refreshPending;
  /**
   * Row to start from the AutoPlayTrack launch extra; -1 means none and it is reset to -1 after
   * one attempt.
   */
  private int autoPlayTrack;
  /**
   * Context menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer; -1
   * when nothing is pending.
   */
  private int pendingRequestCode;
  /**
   * Row position waiting alongside pendingRequestCode, read back when a permission or settings
   * result returns; -1 when nothing is pending.
   */
  private int pendingRingtoneType;
  /**
   * Built in the constructor, so its runnables run on the thread that created the activity.
   */
  private final Handler handler;
  /**
   * The inflated body of dialog 2, filled in onPrepareDialog and read in onSaveInstanceState for
   * its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description in the track info dialog, saved across recreation and applied
   * after the dialog is laid out.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while dialog 2 should show its data; cleared by the OK button or cancel.
   */
  boolean showingTrackInfo;
  /**
   * The item whose metadata is being fetched; it is saved as a parcelable so a recreated activity
   * can restart the lookup.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The text last given to setTrackTitle; it survives recreation and is compared with the no_track
   * string to decide whether a title may be replaced.
   */
  private String statusText;
  /**
   * True from bindService until the audio connection arrives, so onStart does not bind again and
   * onStop still unbinds a bind in progress.
   */
  private boolean serviceBinding;
  private int displayRotation;
  private int activeColor;
  private int inactiveColor;
  /**
   * The last live stream uri that returned no metadata; a new request for the same uri skips the
   * network lookup. It is volatile because metadata results may be delivered off the UI thread.
   */
  volatile String lastBadUrl;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlaybackMode playerType;
  /**
   * Only cleared when the cache service disconnects.
   */
  private PlaylistLoadTask cacheHelper;
  private Toast toast;
  private boolean serviceBound;
  private int toolbarColor;
  /**
   * Drives the blinking current time while the player is paused; stopped in onDestroy.
   */
  private BlinkTimer blinkTimer;

  /**
   * Sets the -1 values that the rest of the class reads as nothing pending or not yet known, and
   * both colours are replaced once applyToolbarTheme runs.
   */
  public Audio621961()
  {
    this.shareIconIndex = -1;
    this.pendingRequestCode = -1;
    this.pendingRingtoneType = -1;
    this.playerType = PlaybackMode.STREAM;
    this.toast = null;
    this.activeColor = -536870913;
    this.inactiveColor = -536870913;
    this.serviceBound = false;
    this.serviceBinding = false;
    this.ringtoneEnabled = true;
    this.notificationEnabled = true;
    this.alarmEnabled = true;
    this.shareEnabled = true;
    this.shareMenuVisible = true;
    this.timeVisible = false;
    this.handler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    // toggles the current time text on and off while playback is paused
    this.blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (Audio621961.this.currentTimeView != null) {
          // INVISIBLE keeps the view's space, so the neighbouring
          // controls do not shift while the time blinks. Each run flips the flag, so the view
          // alternates between the two.
          Audio621961.this.currentTimeView.setVisibility(Audio621961.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
          Audio621961.this.timeVisible = (!Audio621961.this.timeVisible);
        }
      }
    });
  }

  /**
   * Before Android M no runtime check exists, so writing system settings counts as allowed.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Stores the group and row first so the dialog, the permission result or onActivityResult can
   * pick the request up again. Without storage permission it either explains and asks through
   * showConfirmDialog or asks at once, with the menu group as the request code, and
   * onRequestPermissionsResult then finishes the job. With permission granted, it sets the sound
   * now and clears the pending values.
   */
  private void setSoundWithPermission(int permissionType, int position)
  {
    this.pendingRequestCode = permissionType;
    this.pendingRingtoneType = position;

    // A result other than 0 means the permission is not granted.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
            // -1 is the positive button: the permission is requested with the stored group as the
            // request code. The negative button or any other value drops the pending request.
            case -1:
              ActivityCompat.requestPermissions(Audio621961.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio621961.this.pendingRequestCode);
              break;
            case -2:
            default:
              Audio621961.this.pendingRequestCode = -1;
              Audio621961.this.pendingRingtoneType = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio621961.this.pendingRequestCode = -1;
            Audio621961.this.pendingRingtoneType = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType);
      return;
    }

    // Maps the menu group to the sound type used by setRingtoneAs and getSoundTypeName: group 1
    // gives 1, group 2 gives 2, and group 3 gives 4; any other group sets nothing.
    switch (permissionType) {
      case 1:
        setRingtoneAs(position, 1);
        break;
      case 2:
        setRingtoneAs(position, 2);
        break;
      case 3:
        setRingtoneAs(position, 4);
    }

    this.pendingRequestCode = -1;
    this.pendingRingtoneType = -1;
  }

  /**
   * Used when writing system settings is not allowed: after confirmation the user is sent to the
   * system write-settings screen with request code 50, and onActivityResult resumes from the
   * stored group and row.
   */
  private void requestWriteSettingsThenSet(int permissionType, int position) {
    this.pendingRequestCode = permissionType;
    this.pendingRingtoneType = position;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package uri points the settings screen at this app's own entry.
          intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
          Audio621961.this.startActivityForResult(intent, 50);
          break;
        case -2:
        default:
          Audio621961.this.pendingRequestCode = -1;
          Audio621961.this.pendingRingtoneType = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio621961.this.pendingRequestCode = -1;
        Audio621961.this.pendingRingtoneType = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
  }

  /**
   * A device with no TelephonyManager counts as having phone service; otherwise phone type 0
   * (none) means it cannot take ringtones.
   */
  private boolean hasPhoneService()
  {
    boolean result = true;
    TelephonyManager telMngr = (TelephonyManager)getSystemService("phone");

    if (telMngr != null) {
      result = telMngr.getPhoneType() != 0;
    }
    return result;
  }

  /**
   * True only when external storage is mounted read-write.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Playback shown by the service counts only when it is this activity's playlist.
   * Exactly one of the two buttons is shown.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    playing = (playing) && (isPlayingThisPlaylist());

    // The buttons are looked up lazily and cached in the fields, so a layout without them is
    // tolerated.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }

    if (this.playButton != null) {
      this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }

    if (this.pauseButton != null)
      this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
  }

  /**
   * False with no cache service bound or a null or empty name; otherwise the name is resolved
   * inside the service's cache directory.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getCacheDirectory(), fileName).exists());
  }

  /**
   * A null url counts as not different, so no metadata lookup starts for it.
   */
  private boolean isDifferentFromLastBad(String pageUrl)
  {
    return (pageUrl != null) && (!pageUrl.equals(this.lastBadUrl));
  }

  /**
   * Builds share text. For example, title "Song", artist "A", no album and year "1999" give "Song
   * (A, 1999)". A streamable item also gets " " plus its URI appended. With no title, the URI alone
   * is used. A non-empty description passes through the listening_to template, and an empty one is
   * returned as "".
   */
  private String describeItem(AudioItem item)
  {
    String description = "";
    if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);

      description = item.title;

      // Example: with no artist, album "B" and year "2001" give "Song (B, 2001)"; with artist "A"
      // and album "B" but no year, the result is "Song (A, B)".
      if ((hasArtist) || (hasAlbum) || (hasYear)) {
        description = description + " (";
        if (hasArtist) {
          description = description + artist;
          if (hasAlbum) {
            description = description + ", " + album;
          }
          if (hasYear) {
            description = description + ", " + year;
          }
        } else if (hasAlbum) {
          description = description + album;
          if (hasYear) {
            description = description + ", " + year;
          }
        }
        else if (hasYear) {
          description = description + year;
        }
        description = description + ")";
      }

      if (item.isRemote()) {
        if (description.length() > 0) {
          description = description + " ";
        }
        description = description + item.uri;
      }
    }
    else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
      description = item.uri;
    }
    return description.length() > 0 ? getString(R.string.listening_to, new Object[] { description }) : "";
  }

  /**
   * Accepts only 1, 2 and 4; 3 and any other value throw, which is why setSoundWithPermission maps
   * the alarm group 3 to type 4 before calling setRingtoneAs.
   */
  private String getSoundTypeName(int type) {
    int id = 0;
    switch (type) {
    case 1:
      id = R.string.ringtone;
      break;
    case 2:
      id = R.string.notification_sound;
      break;
    case 4:
      id = R.string.alarm_sound;
      break;
    case 3:
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(id);
  }

  /**
   * Checks run in a fixed order: external storage, then playlist, then a valid index, then not
   * live, then phone service for ringtones. The first failure shows a long toast.
   * Only when all pass is the work handed to SetRingtoneService.
   */
  private void setRingtoneAs(int position, int type)
  {
    if (isExternalStorageMounted()) {
      if (this.playlist != null) {
        // An out-of-range position gives null, which reaches the could-not-get-item toast.
        AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
          } else if ((!hasPhoneService()) && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent srIntent = new Intent(this, SetRingtoneService.class);
            // SetRingtoneService receives the item, the playlist's folder and the sound type; the
            // outcome comes back as a RINGTONE_SET or ERROR broadcast.
            srIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
            srIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            srIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
            startService(srIntent);
          }
        } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
  }

  /**
   * Called with the result of a metadata lookup, possibly off the UI thread. It clears the task
   * fields at once, then posts the dialog work to the handler: the progress dialog is removed, the
   * fields behind dialog 2 are filled and that dialog is shown.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata info)
  {
    this.metadataTask = null;
    this.gettingTrackInfoItem = null;

    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio621961.this.removeDialog(3);

          String text = "";
          // A null or empty StreamMetadata yields only the item title, with no listener statistics.
          if ((info != null) && (info != StreamMetadata.empty())) {
            String nl = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line breaks,
            // then "Tune"; an empty song title leaves just "Radio".
            Audio621961.this.trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title);

            // One line each for status, current and unique listeners, peak, maximum and bitrate,
            // joined with the platform line separator and shown in the shoutcast section.
            text = Audio621961.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + Audio621961.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + nl + Audio621961.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + nl + Audio621961.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + nl + Audio621961.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
          }
          else {
            Audio621961.this.trackInfoTitle = item.title;
          }
          Audio621961.this.trackInfoShoutcast = text;
          // Artist, album and year are blanked so values from a previous track do not show.
          Audio621961.this.trackInfoArtist = "";
          Audio621961.this.trackInfoAlbum = "";
          Audio621961.this.trackInfoYear = "";
          Audio621961.this.trackInfoDescription = item.description;
          Audio621961.this.trackInfoScrollY = 0;
          Audio621961.this.showingTrackInfo = true;
          Audio621961.this.showDialog(2);

          // A live stream that gave no metadata is remembered, so the next request for it shows
          // the empty dialog without fetching again.
          if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
              Audio621961.this.lastBadUrl = item.uri;
          }
        }
      });
    }
  }

  /**
   * Asks Audio621961_PlaylistManager to expand the track resource arrays into a playlist, saved
   * afterwards to the playlist file; the result comes back as a PLAYLIST_EXPANDED or ERROR
   * broadcast. The expander's playlist, with the current shuffle and repeat modes, is set as the
   * manager's current playlist before the service is started.
   */
  private void expandPlaylist()
  {
    Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621961_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.templateName = "Audio621961/playlist_14";
    expander.source = Playlist.Source.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = getClass().getName();
    Audio621961_PlaylistManager.setCurrentPlaylist(expander.build());

    serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621961_track_files);

    serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621961_track_titles);

    serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621961_track_descriptions);

    serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621961_track_types);

    serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621961_playlist.json");

    serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(serviceIntent);

    // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    startRefreshAnimation();
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAge in milliseconds (86400000 is
   * 24 hours, and onCreate passes 0 when restoring a track info dialog); the reply is
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
   */
  private void loadPlaylistFile(long maxAge) {
    Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.action.LOAD", null, this, Audio621961_PlaylistManager.class);

    serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621961_playlist.json");

    serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(serviceIntent);
  }

  /**
   * The playlist is handed over through the manager's static setter before the SAVE intent is
   * sent, so it is in place when the manager reads it.
   */
  private void savePlaylist()
  {
    Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.action.SAVE", null, this, Audio621961_PlaylistManager.class);

    serviceIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621961_playlist.json");

    Audio621961_PlaylistManager.setCurrentPlaylist(this.playlist);

    startService(serviceIntent);
  }

  /**
   * Gives "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio621961_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * A color of -1 asks for the toolbar theme's control color; if the theme attribute is missing,
   * activeColor keeps its previous value. The inactive color is derived from the active one
   * through the same theme, then the play, pause, previous, next, title and time views take the
   * active color, and the shuffle and repeat icons start inactive until their indicators are
   * updated.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int toolbarThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarThemeId));
        this.activeColor = color;
      }
    }
    else
    {
      this.activeColor = color;
    }

    this.inactiveColor = this.activeColor;

    int toolbarThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      this.inactiveColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarThemeId), this.activeColor);
    }

    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.activeColor);
    }
    view = (ImageView)findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatIcon != null) {
      repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
      totalTime.setTextColor(this.activeColor);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.check(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * For expandable playlists, a restart reloads according to the manager's status: EXPANDED
   * expands again, SAVED loads the file if it is under 24 hours old, and any other status does
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (this.playlistExpandable) {
      AdManager.reset();

      PlaylistStatus status = Audio621961_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylistFile(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }

  /**
   * Reads the row saved by saveListScroll from this activity's own preferences, defaulting to row
   * 0.
   */
  private void restoreListScroll() {
    // A private, per-activity preferences file. The top row defaults to 0.
    SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

    if (sharedPrefs != null) {
      int topRowIndex = sharedPrefs.getInt("listIndex", 0);

      if (this.trackLayoutManager != null)
        this.trackLayoutManager.scrollToPosition(topRowIndex);
    }
  }

  /**
   * Stores the first fully visible row, with -1 (no row fully visible) becoming 0, plus the
   * playlist's player state and current index. commit writes synchronously, so the values are on
   * disk before onPause returns. Nothing is saved while the layout manager is missing.
   */
  private void saveListScroll()
  {
    int topRowIndex = 0;

    if (this.trackLayoutManager != null)
    {
      topRowIndex = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();

      if (topRowIndex == -1)
        topRowIndex = 0;

      SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

      if (sharedPrefs != null) {
        SharedPreferences.Editor editor = sharedPrefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", topRowIndex);
          if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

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

  /**
   * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    // A missing key gives SEQUENTIAL; null comes back only when no preferences object is returned.
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  /**
   * The saved preference wins; the playlist, the service and then SEQUENTIAL are used only when
   * loadSavedShuffleMode returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();

    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if (this.audioService != null)
        mode = this.audioService.getShuffleMode();
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadSavedRepeatMode();

    if (mode == null)
    {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if (this.audioService != null)
        mode = this.audioService.getRepeatMode();
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE only switches to the
   * active color; a null view leaves everything as it is.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (mode) {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE:
        color = this.activeColor;
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Writes the mode to both the activity's playlist and the service's playlist, shuffling each
   * when turning shuffle on, then redraws the icon, persists the mode and shows the message if it
   * is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // When the service shares the activity's instance (as after onServiceConnected adopts it),
      // the playlist was already shuffled above, so it is not shuffled a second time.
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * OFF uses the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      int color;
      switch (mode) {
      case OFF:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service takes the mode through setRepeatMode and the playlist through its field; the mode
   * is also persisted so getRepeatMode returns it next time.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * With no menu item yet, refreshPending records the request so onCreateOptionsMenu can start the
   * animation; it is also kept in the saved state.
   */
  private void startRefreshAnimation() {
    if (this.refreshItem != null)
      MenuItemCompat.expandActionView(this.refreshItem);
    this.refreshPending = (this.refreshItem == null);
  }

  private void stopRefreshAnimation() {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.refreshPending = false;
  }

  /**
   * Attaches this.playlist to the list, creating the adapter on first use, then gives it the cache
   * service (possibly null), restarts the cache sync and restores the scroll. If a playlist and
   * the service are both present, one pending auto-play is tried: example, with autoPlayTrack 2
   * and a stopped service, row 2 plays and both flags are cleared. With no service yet, the flags
   * stay set for onServiceConnected.
   */
  private void refreshTrackList()
  {
    if (this.trackList == null) {
      return;
    }

    if (this.trackList.getAdapter() == null) {
      this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio621961));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    ((PlaylistAdapter)this.trackList.getAdapter()).setCacheService(this.cacheService);
    startCacheSync();

    restoreListScroll();
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
        // Auto-play is skipped when the service is playing anything, or is paused on this same
        // playlist, so a resumed session is not restarted; the flags are still cleared.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrackAt(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      } else if (this.startPlaybackPending) {
        boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrackAt(0);
      }
      else {
        // With neither flag set there is nothing to clear.
        return;
      }
      this.startPlaybackPending = false;
    }
  }

  /**
   * True whenever the service holds a playlist with this playlist's id, whether or not it is
   * actually playing.
   */
  private boolean isPlayingThisPlaylist() {
    boolean playingThisPlaylist = false;

    if ((this.audioService != null) && (this.playlist != null)) {
      playingThisPlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
    }
    return playingThisPlaylist;
  }

  private void setTotalTimeText(String timeText) {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }

    if (this.totalTimeView != null)
      this.totalTimeView.setText(timeText);
  }

  private void setCurrentTimeText(String timeText)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }

    if (this.currentTimeView != null)
      this.currentTimeView.setText(timeText);
  }

  private void resetProgress()
  {
    if (this.progressBar == null) {
      this.progressBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.progressBar != null) {
      this.progressBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * The index is set on the playlist even when nothing else happens. With an adapter item and a
   * bound service, the service gets the playlist and a play intent for this row. The title view is
   * dropped so refreshPlayerUi writes the new title, and if the service is not bound yet the
   * bind's connection refreshes the UI instead.
   */
  private void playTrackAt(int position) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

    if ((item != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 0;
      this.audioService.setAutoResume(false);

      Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

      serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);

      startService(serviceIntent);
      this.titleView = null;

      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlayerUi();
      }
    }
  }

  /**
   * The seek bar is looked up on every call because onStop clears it. When the service holds this
   * playlist, the bar takes the service's duration and position (-1 shows as 0:00), a drag seeks
   * the service, and while playing a once-per-second update is scheduled. Otherwise the bar is
   * disabled and the title, times, buttons and blink are reset.
   */
  private void refreshPlayerUi()
  {
    this.progressBar = ((SeekBar)findViewById(R.id.seekbar));

    if (this.progressBar != null) {
      if ((this.audioService != null) && (isPlayingThisPlaylist())) {
        this.progressBar.setEnabled(true);
        if (this.audioService.isPrepared()) {
          this.progressBar.setMax(this.audioService.getDuration());
          // The now-playing text is written only when the title view was dropped, no status exists
          // yet or the status is the no_track text, so an error message or broadcast title is not
          // replaced.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            String title = this.audioService.getNowPlayingText();
            setTrackTitle(title);
          }

          int position = this.audioService.getCurrentPosition();
          if (position != -1) {
            this.progressBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            this.progressBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = this.audioService.getDuration();
          if (duration != -1)
            setTotalTimeText(TimeFormatter.format(duration));
          else
            setTotalTimeText("0:00");
          if (this.audioService.isPlaying())
            this.progressBar.postDelayed(this.progressUpdater, 1000L);
        }
        else {
          this.progressBar.setProgress(0);
        }

        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only drags by the user act; progress set by code is ignored, and the service is only
            // sought when it holds this playlist.
            if ((fromUser) && (Audio621961.this.audioService != null)) {
              if (Audio621961.this.isPlayingThisPlaylist()) {
                Audio621961.this.audioService.seekTo(progress);
              }
              Audio621961.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.progressBar.setEnabled(false);
        this.progressBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTimeBlink();

        RecyclerView.Adapter adapter = this.trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * statusText is stored even when the view is missing, so onSaveInstanceState can restore it.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;

    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }

    if (this.titleView != null)
      this.titleView.setText(title);
  }

  private void startTimeBlink()
  {
    if (this.blinkTimer != null) {
      this.blinkTimer.start();
    }
  }

  /**
   * Does nothing until the current time view has been found; otherwise it stops the timer and
   * leaves the time visible.
   */
  private void resetTimeBlink()
  {
    if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both receivers assign this.playlist = newPlaylist before calling, so the isSameInstance test
   * compares the service's playlist with the new list. When the service holds a different playlist,
   * nothing is handed over. When it holds the same playlist under an older instance, the playing track's
   * index is carried into the new list.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist activePlaylist = this.audioService.getPlaylist();
      if (activePlaylist != null) {
        Playlist.verify();

        // Both receivers have already assigned this.playlist, so this compares the service's
        // playlist with the new one; equal playlists skip the index search.
        if (!activePlaylist.isEqualTo(this.playlist)) {
          if (!activePlaylist.hasSameId(newPlaylist)) {
            return;
          }
          int activeIndex = activePlaylist.getCurrentIndex();

          // When the stored index does not point at the service's current item, the item is looked
          // up in the new list, first by item and then by uri. Example: the playing track moved
          // from row 3 to row 5 after a reload, so indexOf finds 5.
          if ((activeIndex == -1) || (!AudioItem.areSame(activePlaylist.getItem(activeIndex), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              activeIndex = newPlaylist.indexOf(currentItem);

              if (activeIndex == -1) {
                activeIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              activeIndex = -1;
            }
          }

          // An index that was not found (-1) leaves the new list's current index as it was.
          if (newPlaylist.isValidIndex(activeIndex)) {
            newPlaylist.setCurrentIndex(activeIndex);
          }
        }
        // The new list takes over the service's play state so saveListScroll and the rows report
        // it.
        newPlaylist.playerState = this.audioService.getPlaybackState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 0;
    }
  }

  /**
   * Negative positions, such as a row no longer bound to the adapter, are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }

    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each action is a menu group and the row position is the item id; onContextItemSelected decodes
   * both. Track info is offered only for a real item, and ringtone only on a device with phone
   * service.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
      return;
    }

    AudioItem item = this.playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if ((this.ringtoneEnabled) && (hasPhoneService())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (this.notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (this.alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (this.shareEnabled)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  /**
   * One toast is reused, so a new message replaces the one on screen instead of queuing behind it.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * The item id carries the row and the group id the action; -1 as id and unknown groups go to the
   * superclass. Group 6 opens the progress dialog, whose onPrepareDialog starts the metadata
   * lookup.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();

    if (position != -1)
    {
      int groupId = item.getGroupId();

      if (groupId == 6) {
        if (this.playlist != null) {
          AudioItem trackItem = this.playlist.getItem(position);
          if (trackItem != null) {
            this.gettingTrackInfoItem = trackItem;
            showDialog(3);
          }
        }
        return true;
      }

      // set when the chosen action should be reported for analytics
      boolean trackEvent = false;

      // Groups 1 to 3 first need permission to write system settings, then storage permission,
      // before the sound is set.
      switch (groupId) {
      case 1:
        if (this.ringtoneEnabled)
          if (canWriteSettings()) {
            setSoundWithPermission(1, position);
          } else {
            requestWriteSettingsThenSet(1, position);
          }

        break;
      case 2:
        if (this.notificationEnabled)
          if (canWriteSettings()) {
            setSoundWithPermission(2, position);
          } else {
            requestWriteSettingsThenSet(2, position);
          }

        break;
      case 3:
        if (this.alarmEnabled)
          if (canWriteSettings()) {
            setSoundWithPermission(3, position);
          } else {
            requestWriteSettingsThenSet(3, position);
          }

        break;
      case 4:
        if (this.shareEnabled) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            AudioItem shareItem = this.playlist.getItem(position);

            if (shareItem != null) {
              String description = describeItem(shareItem);
              // An item that gives no text falls back to the listening_to string with the station
              // name.
              if (description.length() == 0) {
                description = getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.shareIconIndex) });
              }

              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", description);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Downloads the row and plays it afterwards: a PendingIntent for AudioService's PLAY action
      // carries the row, player type, playlist id, manager prefix, title and a second
      // PendingIntent that reloads the playlist file. Each PendingIntent gets its own code from
      // RequestCodes.next, so one does not replace the other. A bound cache service downloads
      // directly; otherwise the request goes to AudioCacheService as an intent.
      case 11:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.trackType.isLiveStream())) {
            int audioIntentRequestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String streamTitle = audioItem.title;

            Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);

            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio621961_PlaylistManager.getActionPrefix());

            if ((streamTitle != null) && (!streamTitle.isEmpty())) {
              playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", streamTitle);
            }

            Intent loadIntent = Audio621961_PlaylistManager.createLoadIntent(this, "Audio621961_playlist.json");

            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent intentToRun = PendingIntent.getService(this, audioIntentRequestCode, playIntent, 0);

            if (intentToRun != null) {
              if (this.cacheService != null) {
                this.cacheService.download(audioItem.uri, false, true, intentToRun);
              }
              else {
                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);

                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);

                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", intentToRun);

                startService(downloadIntent);
              }
              trackEvent = true;
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      // Queues a download without playing; live streams and items that are not cacheable are
      // ignored.
      case 12:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.trackType.isLiveStream()))
          {
            if (this.cacheService == null) {
              Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);

              intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);

              startService(intent);
            } else {
              this.cacheService.queueDownload(audioItem.uri);
            }
          }
        }
        break;
      // Cancelling needs the bound service; without it nothing happens.
      case 13:
        if ((this.playlist != null) && (this.cacheService != null)) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null) {
            this.cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrackAt(position);
        trackEvent = true;
        break;
      // Pause is sent only when the service holds this playlist and this row is the current one.
      case 16:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean samePlaylist = (this.playlist.hasSameId(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position));

          if (samePlaylist) {
            this.audioService.playerType = 0;
            this.audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

            startService(serviceIntent);
          }
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean samePlaylist = (this.playlist.hasSameId(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position));

          if (samePlaylist) {
            this.audioService.playerType = 0;
            this.audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

            startService(serviceIntent);
          }
        }
        break;
      // On the current row of the playing playlist the service seeks to 0 and the cached position
      // is reset; on any other row only the cached position is reset, which needs the cache
      // service. The rows are redrawn when either happened.
      case 18:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean changed = false;
          boolean canSeekTo = (this.playlist.hasSameId(this.audioService.getPlaylist())) && (this.playlist.isCurrent(position));

          if (canSeekTo) {
            this.audioService.playerType = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);

            if (this.cacheService != null) {
              this.cacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
            }
            changed = true;
          }
          else if (this.cacheService != null) {
            this.cacheService.setPlaybackPosition(this.playlist.getUri(position), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the row's cached file, through the bound service or an intent to
      // AudioCacheService.
      case 19:
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(position);
          if (audioItem != null)
          {
            if (this.cacheService == null) {
              Intent cacheIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              cacheIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);

              startService(cacheIntent);
            } else {
              this.cacheService.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }

      if (trackEvent) {
        getEventName();
        getActivityTitleForAnalytics();
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Play hands the playlist to the service and starts its current index (0 without a playlist);
   * pause and stop go straight to the service. Previous and next move the service when it holds
   * this playlist, and otherwise move only the highlighted row.
   */
  @Override
  public void onClick(View v)
  {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 0;

          Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

          serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);

          serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

          startService(serviceIntent);
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

          startService(serviceIntent);
        }
      } else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());

          startService(serviceIntent);
        } else if (this.playlist != null) {
          this.playlist.previous();

          RecyclerView.Adapter adapter = this.trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

          startService(serviceIntent);
        } else if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
          RecyclerView.Adapter adapter = this.trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode = getShuffleMode();

        // Shuffle toggles between the two modes and shows a toast for the new one.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getRepeatMode();

        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
        switch (mode) {
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

          break;
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        }
      }
    }
  }

  /**
   * Code 50 returns from the write-settings screen: if writing is now allowed, the stored request
   * continues, which may still ask for storage permission; otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingRequestCode != -1) && (this.pendingRingtoneType != -1)) {
          setSoundWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The request code is the menu group; an empty result array (an interrupted request) counts as
   * denied. The pending values are cleared in every case, including codes handed to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneAs(this.pendingRingtoneType, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneAs(this.pendingRingtoneType, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setRingtoneAs(this.pendingRingtoneType, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingRequestCode = -1;
    this.pendingRingtoneType = -1;
  }

  /**
   * Reposts itself every 1000 ms while the service plays and stops once it does not, so the bar
   * follows playback without broadcasts.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if ((Audio621961.this.audioService != null) && (Audio621961.this.progressBar != null)) {
        int position = Audio621961.this.audioService.getCurrentPosition();

        if (position != -1) {
          Audio621961.this.progressBar.setProgress(position);
          Audio621961.this.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          Audio621961.this.progressBar.setProgress(position);
          Audio621961.this.setCurrentTimeText("0:00");
        }

        if (Audio621961.this.audioService.isPlaying())
          Audio621961.this.progressBar.postDelayed(Audio621961.this.progressUpdater, 1000L);
      }
    }
  };

  /**
   * The same listener serves both buttons and tells them apart by the button value; cancelling by
   * the back key goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener continueListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, continueListener).setNegativeButton(android.R.string.cancel, continueListener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * A background of -1 leaves the control bar as it is; the text color is passed on, where -1
   * means derive it from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    if (bgColor != -1) {
      this.toolbarColor = bgColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.toolbarColor);
    }
    applyToolbarTheme(textColor);
  }

  /**
   * Inflates the control bar, wires its buttons, restores dialog and title state, then either
   * starts loading or expanding through the manager or builds the playlist from resources
   * directly. The launch intent sets up auto-play only on a fresh start.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio621961_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with its own id.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }

    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }

    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    // The recycler is used without a null check, so the layout must contain it.
    this.trackList = ((RecyclerView)findViewById(R.id.recycler));
    this.trackList.setHasFixedSize(true);

    this.trackLayoutManager = new LinearLayoutManager(this);
    this.trackList.setLayoutManager(this.trackLayoutManager);

    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.gettingTrackInfoItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startIntent = getIntent();
    boolean fromNotification = false;

    if (startIntent != null) {
      // Recreation reads -1, so the same launch extra does not auto-play twice.
      this.autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;

      fromNotification = startIntent.getBooleanExtra("fromNotification", false);
    }

    // Launches from the notification, or any recreation, do not start playback.
    this.startPlaybackPending = ((savedInstanceState == null) && (!fromNotification));

    if (!Audio621961_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621961_track_types, R.array.Audio621961_track_files);

      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // When a track info dialog is being restored, a max age of 0 is passed instead of 24
        // hours.
        loadPlaylistFile((!this.showingTrackInfo) && (!gettingTrackInfo) ? 86400000L : 0L);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio621961/playlist_14";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio621961_track_files, R.array.Audio621961_track_titles, R.array.Audio621961_track_descriptions, R.array.Audio621961_track_types);
        resourceExpander.source = Playlist.Source.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.activityClassName = getClass().getName();
        this.playlist = resourceExpander.build();

        refreshTrackList();
      }

    }
    else {
      // A load or expansion is already running; its broadcast reaches the receiver registered in
      // onStart, and the spinner resumes if it is an expansion.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621961_track_types, R.array.Audio621961_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if (Audio621961_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Stream 3 is the music stream, so the hardware volume keys adjust playback volume here.
    setVolumeControlStream(3);
    AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();

    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 2 shows the track info fields and clears showingTrackInfo when closed. Dialog 3 is the
   * indeterminate progress shown during a lookup, and cancelling it cancels the running task.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          Audio621961.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Audio621961.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));

      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (Audio621961.this.metadataTask != null) {
            Audio621961.this.metadataTask.cancel(true);
            Audio621961.this.metadataTask = null;
            Audio621961.this.gettingTrackInfoItem = null;
            Audio621961.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);

    // Each optional section (heading, divider, text) is shown only when its text is non-empty, and
    // hidden with GONE otherwise.
    if (dialogId == 2) {
      // With no data to show (or no inflated view), the dialog keeps its previous contents.
      if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
        return;
      }

      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));

      }

      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

      if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(this.trackInfoArtist);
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
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);

      if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(this.trackInfoAlbum);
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
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);

      if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(this.trackInfoYear);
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
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

      if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(this.trackInfoShoutcast);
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
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);

      if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(this.trackInfoDescription);

          descriptionText.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

          // Posted so the stored offset is applied after the text is laid out.
          if (scrollView != null)
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, Audio621961.this.trackInfoScrollY);
              }
            });
        }
      }
      else
      {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null)
          descriptionText.setVisibility(View.GONE);
      }
    }
    else if (dialogId == 3)
    {
      // Dialog 3's prepare starts the lookup for the stored item: live streams use
      // ShoutcastInfoTask unless the uri is the last one that failed, assets use AssetInfoTask,
      // and any other uri uses StreamInfoTask.
      final AudioItem item = this.gettingTrackInfoItem;

      if (item != null)
      {
        if (item.trackType.isLiveStream()) {
          if (isDifferentFromLastBad(item.uri)) {
            this.gettingTrackInfoItem = item;
            AudioTrackCallback callback = new AudioTrackCallback(this, item);
            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);
            this.metadataTask = streamTask;
            streamTask.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, StreamMetadata.empty());
          }
          return;
        }

        this.gettingTrackInfoItem = item;
        Audio621961TrackInfoLoadedListener listener = new Audio621961TrackInfoLoadedListener(this, item);
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.metadataTask = assetTask;
          try {
            String assetPath = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;

            // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null or
            // empty folder opens the uri as given.
            if ((folder != null) && (!"".equals(folder)))
              assetPath = folder + "/" + assetPath;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
          }
          catch (IOException e) {
            e.printStackTrace();
            this.metadataTask = null;
            this.gettingTrackInfoItem = null;
            // Removal is posted, so it runs after this prepare call has returned.
            if (this.handler != null)
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Audio621961.this.removeDialog(3);
                }
              });
          }
          return;
        }

        StreamInfoTask streamTask = new StreamInfoTask(listener);
        this.metadataTask = streamTask;
        streamTask.execute(new String[] { item.uri });
        return;
      }

      if (this.handler != null)
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio621961.this.removeDialog(3);
          }
        });
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * The scroll position is saved on every pause, so a later restoreListScroll finds it.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListScroll();
    this.configChanging = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog's scroll offset is read only while it is showing; the other track info fields and
   * flags are saved every time.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (this.gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
    }

    outState.putString("LastBad7Html", this.lastBadUrl);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);

    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds to the player with a START intent unless a bind exists or is in progress, and binds to
   * the cache service. Each receiver is registered only if it is not registered yet, then the
   * control bar is redrawn from whatever service state is known.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    this.playerType = PodcastPreferences.getPlaybackMode(this);

    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;

      Intent startIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);

      startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

      bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    // bind to the cache service
    if (!this.cacheBound) {
      this.cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }

    }

    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    if (this.cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
      filter.addCategory("android.intent.category.DEFAULT");
      this.cacheReceiver = new AudioCacheServiceReceiver();
      this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
    }
    refreshPlayerUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * the sync, unbinds both services (including a bind still in progress) and unregisters every
   * receiver. The cached views are dropped so they are looked up again on the next start.
   */
  @Override
  public void onStop() {
    super.onStop();

    if ((this.playlistExpandable) && (!Audio621961_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }

    if (this.syncTask != null) {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }
    if (this.serviceBound || this.serviceBinding) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    if (this.cacheReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }
    this.titleView = null;
    this.progressBar = null;
    stopRefreshAnimation();
  }

  /**
   * A lookup still running is cancelled, so it cannot report back after the activity is gone.
   */
  @Override
  public void onDestroy()
  {
    if (this.metadataTask != null) {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.gettingTrackInfoItem = null;
    this.audioService = null;
    this.blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes; a repeat mode
   * outside the two switch cases checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        MenuItem heading = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

        if (heading != null) {
          heading.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int headingId = R.id.repeat_mode_off;
        switch (mode) {
        case ONE_TRACK:
          headingId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          headingId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }

        MenuItem heading = repeatMenu.findItem(headingId);
        if (heading != null) {
          heading.setChecked(true);
        }
      }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The share item is forced into the toolbar when visible, otherwise removed. The refresh item is
   * kept only for expandable playlists, and an animation requested before the menu existed is
   * started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.shareMenuVisible) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }

    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshPending) {
        startRefreshAnimation();
      }
    } else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Share builds text from the service's now-playing text plus the uri of a remote item when the
   * service is prepared, otherwise from the playlist's current item, and otherwise from the
   * station name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
      break;
    case R.id.refresh:
      saveListScroll();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      result = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      }
      break;
    case R.id.share:
      String shareText = "";

      if ((this.audioService != null) && (this.audioService.isPrepared())) {
        String title = this.audioService.getNowPlayingText();

        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
        {
          shareText = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem currentItem = this.audioService.getCurrentItem();

        if ((currentItem != null) && (currentItem.isRemote())) {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + currentItem.uri;
        }
      } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        shareText = describeItem(this.playlist.getCurrentItem());
      }

      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.shareIconIndex) });
      }

      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);

      startActivity(shareIntent);
      result = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop:
      if (this.audioService != null) {
        Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(serviceIntent);
      }
      result = true;
      break;
    default:
      break;
    }

    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Receives the manager's broadcasts for this activity's playlist file and applies a new playlist
   * to the list and the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean playlistActive = true;
        // Worked out from the old playlist before it is replaced: true when the service is bound
        // and holds no playlist or one with the same id.
        if ((Audio621961.this.audioService == null) || ((Audio621961.this.audioService.getPlaylist() != null) && (!Audio621961.this.audioService.getPlaylist().hasSameId(Audio621961.this.playlist)))) {
          playlistActive = false;
        }
        // The saved modes are read before the swap and written onto the new playlist, so a loaded
        // file does not override the user's choice.
        Playlist.RepeatMode repeatMode = Audio621961.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio621961.this.getShuffleMode();

        Playlist playlist = Audio621961_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
          Audio621961.this.playlist = playlist;

          Audio621961.this.playlist.repeatMode = repeatMode;

          Audio621961.this.playlist.shuffleMode = shuffleMode;

          Audio621961.this.syncServicePlaylist(Audio621961.this.playlist);

          Audio621961.this.refreshTrackList();

          Audio621961.this.updateModeIndicators();

          // The freshly loaded list is saved back to the playlist file.
          Audio621961.this.savePlaylist();

          if (playlistActive)
          {
            Audio621961.this.audioService.setPlaylist(Audio621961.this.playlist);
            Audio621961.this.audioService.playerType = 0;
          }
          Audio621961.this.refreshPlayerUi();

          if ((Audio621961.this.audioService != null) && (Audio621961.this.isPlayingThisPlaylist()) && (Audio621961.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            Audio621961.this.startTimeBlink();
          }
        }
      } else if ("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable file, so the resources are expanded instead.
        Audio621961.this.expandPlaylist();
      } else if ("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playlistActive = true;
        if ((Audio621961.this.audioService == null) || ((Audio621961.this.audioService.getPlaylist() != null) && (!Audio621961.this.audioService.getPlaylist().hasSameId(Audio621961.this.playlist)))) {
          playlistActive = false;
        }

        Playlist.RepeatMode repeatMode = Audio621961.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio621961.this.getShuffleMode();

        // Same steps as a load, except that nothing is saved here and the refresh spinner is
        // stopped even when no playlist arrived.
        Playlist playlist = Audio621961_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
          Audio621961.this.playlist = playlist;

          Audio621961.this.playlist.repeatMode = repeatMode;

          Audio621961.this.playlist.shuffleMode = shuffleMode;

          Audio621961.this.syncServicePlaylist(Audio621961.this.playlist);

          Audio621961.this.refreshTrackList();

          Audio621961.this.updateModeIndicators();

          if (playlistActive)
          {
            Audio621961.this.audioService.setPlaylist(Audio621961.this.playlist);
            Audio621961.this.audioService.playerType = 0;
          }
        }
        Audio621961.this.stopRefreshAnimation();
      } else if ("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      } else if ("com.mivorio.dev731714.app796868.Audio621961.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING acts, by stopping
        // the spinner.
        String value = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");

        if (value != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status) {
          case ERROR_EXPANDING:
            Audio621961.this.stopRefreshAnimation();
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

      if (!"com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action))
          return;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // A loaded cache file's records are checked against the files on disk; any other change
      // redraws the rows' cache state.
      if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
        Audio621961.this.startCacheSync();
      } else if ((Audio621961.this.trackList != null) && (Audio621961.this.trackList.getAdapter() != null)) {
        Audio621961.this.trackList.getAdapter().notifyDataSetChanged();
      }
    }
  }

  /**
   * Registered in onStart for STATUS_CHANGE, DOWNLOADED, DELETED and LOADED, and unregistered in
   * onStop.
   */
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Starts a new CacheSyncTask; one still running is cancelled first.
   */
  private void startCacheSync()
  {
    if (this.syncTask != null) {
      this.syncTask.cancel(true);
    }
    this.syncTask = new CacheSyncTask();
    // Set before execute, because doInBackground reads the activity through this field.
    this.syncTask.activity = this;
    this.syncTask.execute();
  }

  /**
   * Mirrors the player service's broadcasts in the control bar; broadcasts are ignored unless the
   * service holds this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!Audio621961.this.isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");

        intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

        // The state extra must be a PlaybackState name. Preparing shows the new title with the
        // pause button and zero progress, Stopped resets progress and blanks the title, Playing
        // redraws everything, and Paused shows play and starts the blink; the rows are redrawn
        // after any state.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
        case Preparing:
          if (Audio621961.this.audioService != null) {
            String title = Audio621961.this.audioService.getNowPlayingText();
            Audio621961.this.setTrackTitle(title);
          }
          Audio621961.this.updatePlayPauseButtons(true);
          Audio621961.this.resetTimeBlink();
          if (Audio621961.this.progressBar != null) {
            Audio621961.this.progressBar.setProgress(0);
          }
          Audio621961.this.setCurrentTimeText("0:00");
          break;
        case Stopped:
          Audio621961.this.resetProgress();
          Audio621961.this.updatePlayPauseButtons(false);
          Audio621961.this.resetTimeBlink();

          // A title already showing the no_track text is left as it is; any other title is
          // blanked.
          if ((Audio621961.this.statusText != null) && (!Audio621961.this.statusText.equals(Audio621961.this.getString(R.string.no_track)))) {
            Audio621961.this.setTrackTitle("");
          }
          break;
        case Playing:
          Audio621961.this.refreshPlayerUi();
          Audio621961.this.updatePlayPauseButtons(true);
          Audio621961.this.resetTimeBlink();
          break;
        case Paused:
          Audio621961.this.updatePlayPauseButtons(false);
          Audio621961.this.startTimeBlink();
          break;
        default:
          break;
        }
        RecyclerView.Adapter adapter = Audio621961.this.trackList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio621961.this.progressBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);

          Audio621961.this.progressBar.setProgress(position);
          Audio621961.this.setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");

        // An empty text becomes the no_track string; a non-empty text arriving after the service
        // stopped is blanked unless the title already shows no_track.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = Audio621961.this.getString(R.string.no_track);
        }
        else if ((Audio621961.this.audioService != null) && (Audio621961.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio621961.this.statusText != null) && (!Audio621961.this.statusText.equals(Audio621961.this.getString(R.string.no_track)))) {
          nowPlayingText = "";
        }

        Audio621961.this.setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
        // A missing message leaves the current title.
        String errorMsg = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
        if (errorMsg != null)
          Audio621961.this.setTrackTitle(errorMsg);
      }
    }
  }
}
