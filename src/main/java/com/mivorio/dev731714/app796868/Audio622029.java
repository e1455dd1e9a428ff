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

public class Audio622029 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean enabled = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private int toolbarColor;
  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean configChanging;
  /**
   * True only for a fresh launch that did not come from a notification; whichever of setupList or
   * onServiceConnected first finds both a playlist and a service consumes it and clears it, so the
   * first track starts at most once.
   */
  private boolean startPlayback;
  /**
   * Index passed to StationNames.getName when a share has no track text; nothing in this class
   * assigns it, so it keeps its initial -1 unless set through package access.
   */
  int stationIndex = -1;
  /**
   * Ringtone request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound,
   * matching the context-menu group ids, and -1 when none is pending. pendingTrack holds the
   * playlist index, and both are cleared together whenever the request finishes or is declined.
   */
  private int pendingType = -1;
  private int pendingTrack = -1;
  /**
   * Read from PodcastPreferences on every onStart; the intents and service fields set in this
   * class still pass player type 0.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  private Toast toast = null;
  /**
   * Accent and dimmed tints for the controls; applyColors replaces both, and setShuffleIcon and
   * setRepeatIcon choose between them to show whether a mode is on.
   */
  private int accentColor = 0xdfffffff;
  private int dimColor = 0xdfffffff;
  /**
   * serviceBound becomes true in onServiceConnected; bindPending covers the gap between
   * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
   * connection that has not arrived yet.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * These flags gate the ringtone, notification, alarm and share context-menu entries and their
   * handlers; all start true and nothing in this class changes them.
   */
  private boolean showRingtone = true;
  private boolean showNotification = true;
  private boolean showAlarm = true;
  private boolean showShare = true;
  /**
   * Decides whether the share item is pinned to the toolbar or removed from the options menu.
   */
  private boolean showShareAction = true;
  /**
   * Visibility the blink runnable applies next to the current-time label; it flips on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
   * recreation; several paths compare it with the no_track string before overwriting it.
   */
  private String statusText;
  private final Handler handler = new Handler();
  /**
   * Read once in onCreate from the default display.
   */
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack intent extra, -1 when absent; it is cleared after one
   * attempt, whether or not playback could start.
   */
  private int autoPlayTrack = -1;
  private Playlist currentPlaylist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Whether the options menu keeps the refresh item; it is set when the playlist is expandable and
   * saved across recreation.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  /**
   * Set when startRefreshing ran before the refresh menu item existed; onCreateOptionsMenu replays
   * it, and it survives recreation under the key StartProgressWhenActionReady.
   */
  private boolean refreshPending;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * True when the track resource arrays describe a playlist that the manager service must expand;
   * it switches the activity onto the load, expand and save path instead of building the playlist
   * directly.
   */
  private boolean playlistIsExpandable;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private PlaylistLoadTask playlistLoadTask;
  private CacheSyncTask cacheSyncTask;
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * Holds the result of bindService rather than the connection state, and is cleared in onStop
   * after unbinding.
   */
  private boolean cacheBound;
  /**
   * Views looked up lazily with findViewById and cached; onStop nulls titleView and seekBar so
   * they are found again on the next use.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Connection to AudioService: on connect it syncs the controls, reconciles the activity's
   * playlist with the service's, and runs any pending auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The binder must be a ServiceBinder; the service object comes from its serviceReference.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      serviceBound = true;

      // Refreshing first lets the seek bar, times and buttons show the service state before the
      // playlists are reconciled.
      updatePlaybackUi();
      // If the service is playing our current playlist, check for paused to start the blink timer
      if (audioService != null) {
        // A service paused on this playlist restarts the blinking time display, which a new
        // activity instance would not otherwise show.
        if (isPlayingThisPlaylist()) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      }

      // If the service has no playlist, hand it the current one,
      // otherwise use the service's copy when it is the same playlist
      if (currentPlaylist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist with the same id replaces ours, so activity and service
        // share one object and its current index; a service playlist with another id is left
        // untouched and keeps playing.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (currentPlaylist.hasSameId(servicePlaylist)) {
            // Replace
            currentPlaylist = servicePlaylist;
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            // Update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          // With no playlist or an empty one in the service, the service is given ours.
          audioService.setPlaylist(currentPlaylist);
          audioService.playerType = 0;
          audioService.setAutoResume(false);
        }

        // Auto-play is allowed only when the service is stopped, or paused on another playlist.
        // For example, a service paused on this same playlist gives false, so the user's paused
        // track is not replaced.
        boolean canAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !currentPlaylist.hasSameId(audioService.getPlaylist()));
        // An explicit auto-play track wins over startPlayback; each is cleared after one attempt
        // even when canAutoPlay is false.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay)
            playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startPlayback = false;
        } else if (startPlayback) {
          if (canAutoPlay)
            playTrack(0);
          startPlayback = false;
        }
      }

      // Get shuffle and repeat modes
      setShuffleIcon(getShuffleMode());
      setRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService; once connected, the adapter shows cache states from it and a
   * cache sync starts.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
      cacheBound = true;

      // selectFile runs before loadAndMerge on every connection, each with a fixed file name.
      cacheService.selectFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio622029_cache.dat");

      // the rows show the tracks' cache state
      if (recyclerView != null && recyclerView.getAdapter() != null)
        ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
      // The sync is started here because CacheSyncTask does nothing while cacheService is null.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the reference is dropped; cacheBound keeps its value, so onStop still unbinds.
      cacheService = null;
      playlistLoadTask = null;
    }
  };

  /**
   * Toggles the current-time label while playback is paused; it is started on the Paused state,
   * and stopBlink stops it and makes the label visible again.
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
   * Polls the service position into the seek bar and time label once a second; it reposts itself
   * only while the service is playing, so pausing or stopping ends the loop. A position of -1 is
   * shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }

        // Repeat
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Transport and mode buttons. Play, pause and stop go to AudioService as start-service intents;
   * prev and next go to the service only while it plays this playlist and otherwise just move the
   * selection inside the playlist.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      if (view.getId() == R.id.play) {
        if (audioService != null) {
          // Play always hands the current playlist to the service first, then asks it to play the
          // playlist's current index, or 0 when there is no playlist.
          audioService.setPlaylist(currentPlaylist);
          audioService.playerType = 0;
          Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          startIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
          startIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
          startService(startIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (view.getId() == R.id.pause){
        if (audioService != null) {
          Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(startIntent);
        }
      }
      else if (view.getId() == R.id.stop){
        if (audioService != null) {
          Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(startIntent);
        }
      }
      else if (view.getId() == R.id.prev){
        // When the service is not playing this playlist, only the highlighted track moves, and the
        // rows are redrawn to show it.
        if (isPlayingThisPlaylist()) {
          Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(startIntent);
        }
        else {
          if (currentPlaylist != null) {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (view.getId() == R.id.next){
        if (isPlayingThisPlaylist()) {
          Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(startIntent);
        }
        else {
          if (currentPlaylist != null) {
            currentPlaylist.next(Playlist.AdvanceTrigger.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (view.getId() == R.id.indicator_shuffle){
        // Toggle shuffle mode
        Playlist.ShuffleMode mode = getShuffleMode();
        // Any mode other than SEQUENTIAL turns shuffle off, so the button toggles between the two
        // modes.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (view.getId() == R.id.indicator_repeat){
        // Rotate through the repeat modes
        Playlist.RepeatMode mode = getRepeatMode();
        // Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
        // new mode.
        switch (mode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettings. If the permission
   * is now granted and a request is pending, the flow continues to the storage check; otherwise
   * the pending request is dropped.
   */
  @Override
  public void onActivityResult(final int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingTrack != -1)
          checkStoragePermission(pendingType, pendingTrack);
      } else {
        pendingType = -1;
        pendingTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The group id picks the action and the item id carries the playlist position, as
   * onCreateContextMenu sets them; an item id of -1 or an unknown group goes to the superclass,
   * and each handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int listItem = item.getItemId();
    if (listItem != -1) {
      switch (item.getGroupId()) {
        // Ringtone
        case 1: {
          if (showRingtone) {
            // Ringtone, notification and alarm follow one path: write-settings permission first,
            // then storage permission; a write-settings request resumes later through
            // onActivityResult.
            if (canWriteSettings())
              checkStoragePermission(1, listItem);
            else
              requestWriteSettings(1, listItem);
          }
          break;
        }
        // Notification sound
        case 2: {
          if (showNotification) {
            if (canWriteSettings())
              checkStoragePermission(2, listItem);
            else
              requestWriteSettings(2, listItem);
          }
          break;
        }
        // Alarm sound
        case 3: {
          if (showAlarm) {
            if (canWriteSettings())
              checkStoragePermission(3, listItem);
            else
              requestWriteSettings(3, listItem);
          }
          break;
        }
        // Share
        case 4: {
          if (showShare) {
            Intent sendIntent = null;
            if (currentPlaylist != null) {
              AudioItem track = currentPlaylist.getItem(listItem);
              if (track != null) {
                // buildNowPlayingText returns an empty string only when the track has neither a
                // title nor a uri, which triggers the station fallback below.
                String message = buildNowPlayingText(track);

                if (message.length() == 0) {
                  // If no data is set we'll say that we tune to a particular station
                  message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (sendIntent != null)
              startActivity(sendIntent);
          }
          break;
        }
        // Track Info
        case 6: {
          if (currentPlaylist != null) {
            AudioItem track = currentPlaylist.getItem(listItem);
            if (track != null) {
              // gettingTrackInfo must be set before showDialog(3), because onPrepareDialog for
              // that id reads it to start the fetch and closes the dialog when it is null.
              gettingTrackInfo = track;
              showDialog(3);
            }
          }
          break;
        }
        // Play podcast
        case 14:
        case 15: {
          playTrack(listItem);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Play/pause
        case 16: {
          if (audioService != null && currentPlaylist != null) {
            // Pause acts only when the service holds this playlist and the chosen row is its
            // current track; other rows are ignored.
            if (currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(listItem)) {
              audioService.playerType = 0;
              audioService.setAutoResume(false);
              Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(startIntent);
            }
          }
          break;
        }
        // Stop
        case 17: {
          if (audioService != null && currentPlaylist != null) {
            // Stop follows the same rule as pause: only the service's current track of this
            // playlist is affected.
            if (currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(listItem)) {
              audioService.playerType = 0;
              audioService.setAutoResume(false);
              Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(startIntent);
            }
          }
          break;
        }
        // Reset playback position
        case 18: {
          if (audioService != null && currentPlaylist != null) {
            boolean refreshAdapter = false;
            // If the track being reset is the current one
            if (currentPlaylist.hasSameId(audioService.getPlaylist()) && currentPlaylist.isCurrent(listItem)) {
              audioService.playerType = 0;
              audioService.setAutoResume(false);

              // Reset the cache as well
              audioService.seekTo(0);
              if (cacheService != null)
                cacheService.setPlaybackPosition(currentPlaylist.getUri(listItem), 0);

              refreshAdapter = true;
            } else if (cacheService != null) {
              cacheService.setPlaybackPosition(currentPlaylist.getUri(listItem), 0);
              refreshAdapter = true;
            }

            if (refreshAdapter) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        // Download and play
        case 11: {
          if (currentPlaylist != null) {
            // Cache the file and play when done
            AudioItem track = currentPlaylist.getItem(listItem);
            // Only cacheable tracks that are not live streams can be downloaded.
            if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
              // A second RequestCodes.next() value is used for the load PendingIntent below, so
              // the two PendingIntents get distinct request codes.
              int requestCode = RequestCodes.next();

              // Build an intent to start play and pass it in to the cache
              Playlist copyPlaylist = currentPlaylist;
              String title = track.title;
              // The PLAY intent carries what AudioService needs to start this track later without
              // the activity: track index, player type, playlist id, the playlist manager's action
              // prefix, the title, and a PendingIntent that loads the saved playlist JSON.
              Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, Audio622029.this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", listItem);
              playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
              if (copyPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", copyPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622029_PlaylistManager.getActionPrefix());

              if (title != null && !title.isEmpty())
                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);

              Intent loadIntent = Audio622029_PlaylistManager.createLoadIntent(Audio622029.this, "Audio622029_playlist.json");
              playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio622029.this, RequestCodes.next(), loadIntent, 0));

              PendingIntent pendingIntent = PendingIntent.getService(Audio622029.this, requestCode, playIntent, 0);
              if (pendingIntent != null) {
                // Without a bound cache service the download is requested by intent with AUTOPLAY
                // true and the PendingIntent attached; with one, download is called directly with
                // the same PendingIntent.
                if (cacheService == null) {
                  // Pass to service to be played on complete
                  Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                  intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);

                  startService(intent);
                } else {
                  cacheService.download(track.uri, false, true, pendingIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              } else
                Toast.makeText(Audio622029.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }
        // Download
        case 12: {
          if (currentPlaylist != null) {
            AudioItem track = currentPlaylist.getItem(listItem);
            if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
              // A plain download goes by intent with AUTOPLAY false when the cache service is
              // unbound, or is queued on the bound service.
              if (cacheService == null) {
                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);

                startService(intent);
              } else {
                cacheService.queueDownload(track.uri);
              }
            }
          }
          break;
        }
        // Cancel
        case 13: {
          // Cancelling works only through a bound cache service; there is no intent path for it
          // here.
          if (currentPlaylist != null && cacheService != null) {
            AudioItem track = currentPlaylist.getItem(listItem);
            if (track != null) {
              cacheService.cancelDownload(track.uri);
            }
          }
          break;
        }
        // Delete
        case 19: {
          if (currentPlaylist != null) {
            AudioItem track = currentPlaylist.getItem(listItem);
            if (track != null) {
              // Delete mirrors download: a DELETE intent when the cache service is unbound, a
              // direct call when bound.
              if (cacheService == null) {
                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", track.uri);

                startService(intent);
              } else {
                cacheService.deleteCachedFile(track.uri);
              }
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Builds the controls, restores saved state, decides auto-play, then either builds the playlist
   * at once or starts the manager's load or expand; in the second case the list appears when the
   * playlist arrives by broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio622029_activity_title);

    // The controls live in a ViewStub; View.NO_ID lets the inflated view keep the id from its own
    // layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        // Hide the stub if the controls could not be inflated
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
    // other buttons only need a click listener.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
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

    // shutter records that a track-info fetch was in progress when the state was saved.
    boolean shutter = false;
    if (savedInstanceState != null) {
      // The track-info dialog contents come back from the bundle so onPrepareDialog can rebuild
      // the dialog after recreation.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfo != null)
        shutter = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // startedFromSelf comes from the fromNotification extra; with it, or with any saved state,
    // startPlayback becomes false, so a recreation never restarts playback.
    boolean startedFromSelf = false;

    Intent intent = getIntent();
    if (intent != null) {
      // This implements auto-playing a track when created
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      startedFromSelf = intent.getBooleanExtra("fromNotification", false);
    }

    // If has been started from a notification, don't start playback
    startPlayback = savedInstanceState == null && !startedFromSelf;

    // Check if the playlist loader is running
    if (!Audio622029_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandability is judged from the track type and track file arrays.
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio622029_track_types, R.array.Audio622029_track_files);

      if (playlistIsExpandable) {
        needRefreshAction = true;
        // Maximum file age for the load: 0 while a track-info dialog is showing or being fetched,
        // otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        startPlaylistLoad(showingTrackInfo || shutter ? 0 : 24 * 60 * 60 * 1000);
      }
      else {
        // A non-expandable playlist is built synchronously from the resource arrays with the saved
        // modes, and the list is shown immediately.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622029/playlist_64";
        expander = expander.fromResources(this, R.array.Audio622029_track_files, R.array.Audio622029_track_titles, R.array.Audio622029_track_descriptions, R.array.Audio622029_track_types);
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        currentPlaylist = expander.build();

        setupList();
      }
    }
    else {
      // The manager is already busy. Only a fresh start recomputes expandability, since a
      // recreated instance restored both flags from the bundle; the manager's result arrives later
      // through PlaylistManagerReceiver.
      if (savedInstanceState == null) {
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio622029_track_types, R.array.Audio622029_track_files);
      }

      // Show the refresh indicator while the playlist is expanding
      if (Audio622029_PlaylistManager.isExpanding(this))
        startRefreshing();
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Get the display
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // Use the toolbar theme's colors for the controls
    applyColors(-1);
  }

  /**
   * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while info is
   * fetched; onPrepareDialog fills or drives them on every showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        // Create the view
        LayoutInflater inflater = LayoutInflater.from(this);
        // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its fields
        // and its scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
              // recreation.
              @Override
              public void onClick(DialogInterface dialog, int id) {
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
      }
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);

        // Cancelling the progress dialog stops the fetch and removes the dialog so the next
        // showDialog(3) builds a new one; nothing happens when no task is running.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfo = null;
              removeDialog(3);
            }
          }
        });

        return dialog;
      }
    }

    return super.onCreateDialog(id);
  }

  /**
   * Builds the options menu: share is pinned or removed, and refresh is kept only when the
   * playlist needs refresh actions.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
      menu.removeItem(R.id.share);
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      // A refresh started before the menu existed is shown now that the item is available.
      if (refreshPending)
        startRefreshing();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops work that could outlive the activity: the info task, the service reference and the blink
   * timer.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfo = null;
    audioService = null;
    if (blinkTimer != null)
      blinkTimer.stop();
    super.onDestroy();
  }

  /**
   * Negative positions are ignored; any other position starts that track.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0)
      return;

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Adds entries with the action as group id and the row position as item id, the pair that
   * onContextItemSelected decodes; the ringtone entry appears only on devices with telephony.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (currentPlaylist != null) {
      if (currentPlaylist.isValidIndex(position)) {
        AudioItem track = currentPlaylist.getItem(position);
        if (track != null) {
          menu.setHeaderTitle(track.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
          menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (showRingtone && hasTelephony())
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (showNotification)
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (showAlarm)
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (showShare)
          menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio622029_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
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

  /**
   * Handled items set result true; false passes the item to the superclass as well. Shuffle items
   * return false even after acting, and repeat items count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.stop: {
        if (audioService != null) {
          Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(startIntent);
        }
        break;
      }
      case R.id.goto_current_track: {
        // There is no current track at this point
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.refresh: {
        // Save the file position
        saveListPosition();
        // The position is saved first so setupList can scroll back after the expanded playlist
        // arrives.
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.share : {
        // Get the track name
        String message = "";

        // With a prepared service the text comes from the service's now-playing text plus the uri
        // of a remote item, even when the service plays another playlist; otherwise the selected
        // track of this playlist is used. Example: now playing "Song" on a remote item gives the
        // listening_to text for "Song", a space, then the item's uri.
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
            message = getString(R.string.listening_to, trackTitle);

          AudioItem podcast = audioService.getCurrentItem();
          if (podcast != null && podcast.isRemote()) {
            if (message.length() > 0)
              message += " ";

            message += podcast.uri;
          }
        } else {
          // Check the currently selected track
          if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
            message = buildNowPlayingText(currentPlaylist.getCurrentItem());
          }
        }

        if (message.length() == 0) {
          // If no data is set we'll say that we tune to a particular station
          message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          break;
        }
        result = false;
        break;
      }
      case R.id.repeat_mode_single: {
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          break;
        }
        result = false;
        break;
      }
      case R.id.repeat_mode_all: {
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          break;
        }
        result = false;
        break;
      }
      default: {
        result = false;
        break;
      }
    }

    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll position and current track whenever the activity leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();

    // Update the file position setting
    saveListPosition();

    configChanging = false;
  }

  /**
   * For id 2 it fills the dialog from the trackInfo fields; for id 3 it starts the fetch that
   * matches the pending track's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

          // Each of artist, album, year, stream details and description has a heading, a divider
          // and a text view, all shown only when the field is non-empty and set to GONE otherwise.
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);

            if (line != null)
              line.setVisibility(View.VISIBLE);

            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);

            if (line != null)
              line.setVisibility(View.GONE);

            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);

            if (line != null)
              line.setVisibility(View.VISIBLE);

            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);

            if (line != null)
              line.setVisibility(View.GONE);

            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);

            if (line != null)
              line.setVisibility(View.VISIBLE);

            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);

            if (line != null)
              line.setVisibility(View.GONE);

            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);

            if (line != null)
              line.setVisibility(View.VISIBLE);

            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);

            if (line != null)
              line.setVisibility(View.GONE);

            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);

            if (line != null)
              line.setVisibility(View.VISIBLE);

            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // Make a final reference
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              // The scroll is posted so it runs after layout, when the restored offset can take
              // effect.
              if (scrollView != null)
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
            }
          } else {
            if (heading != null)
              heading.setVisibility(View.GONE);

            if (line != null)
              line.setVisibility(View.GONE);

            if (textView != null)
              textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      if (gettingTrackInfo != null) {
        final AudioItem podcast = gettingTrackInfo;
        // A live stream is queried with ShoutcastInfoTask, unless its uri is the last one that
        // failed. In that case empty info is shown at once.
        if (podcast.trackType.isLiveStream()) {
          // differsFromLastBad is also false for a null uri, which goes straight to empty info
          // without a query.
          if (differsFromLastBad(podcast.uri)) {
            gettingTrackInfo = podcast;

            StreamInfoListener listener = new StreamInfoListener(podcast);
            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(listener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{podcast.uri});
          }
          else
            showTrackInfo(podcast, StreamMetadata.empty());
        }
        else {
          gettingTrackInfo = podcast;

          FileInfoListener listener = new FileInfoListener(podcast);
          // Assets are read through a file descriptor from the app's assets; any other file is
          // read by its uri.
          if (podcast.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String asset_path = podcast.uri;
              String home_folder = currentPlaylist != null ? currentPlaylist.folder : null;
              // A non-empty playlist folder prefixes the asset path: folder "music" and uri
              // "a.mp3" open "music/a.mp3".
              if (home_folder != null && !"".equals(home_folder))
                asset_path = home_folder + "/" + asset_path;

              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset_path)});
            } catch (IOException e) {
              e.printStackTrace();
              // On a failed open the fetch state is cleared so no stale task or track remains.
              trackInfoTask = null;
              gettingTrackInfo = null;

              // Make sure the runnable closes the dialog
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(3);
                  }
                });
              }
            }
          }
          else {
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{podcast.uri});
          }
        }
      }
      else {
        // With no track to fetch, the progress dialog is removed; the removal is posted so it
        // happens after showDialog has returned.
        if (handler != null)
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
      }
    }
  }

  /**
   * Checks the submenu options matching the current shuffle and repeat modes; any repeat mode
   * other than ONE_TRACK and ALL_TRACKS checks the off option.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null) {
      SubMenu shuffleSubmenu = shuffle.getSubMenu();
      if (shuffleSubmenu != null) {
        MenuItem shuffleOption = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleOption != null)
          shuffleOption.setChecked(true);
      }
    }

    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null) {
      SubMenu repeatSubmenu = repeat.getSubMenu();
      if (repeatSubmenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int optionId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK: {
            optionId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            optionId = R.id.repeat_mode_all;
            break;
          }
          default: {
            break;
          }
        }

        MenuItem option = repeatSubmenu.findItem(optionId);
        if (option != null)
          option.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the ringtone types that checkStoragePermission passes to
   * requestPermissions. A grant sets the pending track; every outcome, including other request
   * codes, clears the pending request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    pendingType = -1;
    pendingTrack = -1;
  }

  /**
   * For an expandable playlist the manager's saved status decides: EXPANDED expands again, SAVED
   * reloads with a one-day maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {

    super.onRestart();

    if (playlistIsExpandable) {
      // Get the playlist status
      AdManager.reset();
      PlaylistStatus status = Audio622029_PlaylistManager.readStatus(Audio622029.this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(24 * 60 * 60 * 1000);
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
    // Set the configChanging flag and fall through
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys match those read in onCreate. The track-info scroll offset is stored only while the
   * dialog is showing; otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfo != null)
      outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Save the track Info scroll position
    if (showingTrackInfo && trackInfoView != null) {
      View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScrollView != null) {
        trackInfoScrollY = trackInfoScrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds both services and registers the four local receivers, each guarded so a repeated onStart
   * does not add a second one.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlaybackMode(this);

    // BIND_AUTO_CREATE creates the service if needed; bindPending blocks a second bind until
    // onStop clears it.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent serviceIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    // A null receiver field means not registered; onStop unregisters and nulls each one.
    if (audioServiceReceiver == null) {
      IntentFilter broadcastFilter = new IntentFilter();
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter broadcastFilter = new IntentFilter();
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter broadcastFilter = new IntentFilter();
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.broadcast.PLAYLIST_LOADED");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
    }

    // bind to the cache service
    if (!cacheBound)
      cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
          cacheServiceConnection, BIND_AUTO_CREATE);

    if (audioCacheServiceReceiver == null) {
      IntentFilter broadcastFilter = new IntentFilter();
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
      broadcastFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, broadcastFilter);
    }

    // bindService answers asynchronously, so this shows whatever state audioService already holds;
    // onServiceConnected refreshes again when the connection arrives.
    updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services and unregisters every receiver registered in onStart.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistIsExpandable && !Audio622029_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || bindPending) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Cleared so the next lookup finds the views afresh; an updatePlaybackUi with titleView null
    // also refreshes the title.
    titleView = null;
    seekBar = null;

    stopRefreshing();
  }

  /**
   * primary -1 leaves the control bar color alone; accent -1 makes applyColors fall back to the
   * toolbar theme's control color.
   */
  @Override
  protected void onToolbarSwatchReady(int primary, int accent) {
    if (primary != -1) {
      toolbarColor = primary;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }

    applyColors(accent);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Background pass that brings cache records in line with the files on disk and with the player;
   * startCacheSync sets audio before execute. It returns true when any record changed, and
   * onPostExecute then redraws the rows.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

    Audio622029 audio;

    @Override
    protected final Boolean doInBackground(Object... objects) {
      boolean changesPending = false;

      Playlist syncPlaylist = audio.currentPlaylist;
      if (syncPlaylist != null && audio.cacheService != null) {
        // Bring the cache states in line with the playlist and the player
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        boolean downloadWhenNotPlaying = CacheSettings.isDownloaderEnabled();

        AudioService playerService = audio.audioService;
        if (playerService != null) {
          // If the service is playing our current playlist
          boolean isPlayingThisPlaylist = syncPlaylist.hasSameId(playerService.getPlaylist());
          // When another playlist is playing, an empty item stands in so no track here counts as
          // now playing.
          AudioItem currentTrack = isPlayingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();

          int size = syncPlaylist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem podcast = syncPlaylist.getItem(i);
            if (podcast != null) {
              String filename = podcast.uri;
              boolean podcastIsNowPlaying = podcast.isSameTrack(currentTrack);
              if (audio.cacheService.containsItem(filename)) {
                CacheItem cacheItem = audio.cacheService.getCacheItem(filename);
                // A record marked downloaded stays so only when caching is enabled and its file
                // exists in the cache directory.
                if (cacheItem.downloaded) {
                  // Mark as not cached if the file is gone
                  boolean actuallyCached = cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName);
                  if (!actuallyCached) {
                    audio.cacheService.setCompleted(filename, false);
                    changesPending = true;
                  }
                }
                else {
                  // A record in state DOWNLOADED that is not marked downloaded is completed if its
                  // file exists, and reset to NONE otherwise.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean actuallyCached = cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName);
                    if (actuallyCached) {
                      audio.cacheService.setCompleted(filename, true);
                    }
                    else {
                      audio.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                    }
                    changesPending = true;
                  }
                }

                CacheItem.CacheState cacheItemState = cacheItem.state;
                // With the downloader enabled, queued cacheable non-live tracks are queued again
                // on the service. Otherwise a PLAYING or STREAMING record that is not the
                // now-playing track of this playlist becomes STOPPED.
                if (downloadWhenNotPlaying && cacheItemState == CacheItem.CacheState.QUEUED) {
                  if (podcast.isCacheable() && !podcast.trackType.isLiveStream()) {
                    audio.cacheService.queueDownload(podcast.uri);
                  }
                }
                else {
                  if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                    if (!isPlayingThisPlaylist || !podcastIsNowPlaying) {
                      audio.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                      changesPending = true;
                    }
                  }
                }
              }

              // The now-playing track takes the player's state: STREAMING or PLAYING while
              // playing, PAUSED while paused; this is set whether or not the track already had a
              // cache record.
              if (isPlayingThisPlaylist) {
                if (podcastIsNowPlaying) {
                  if (playerService.isPlaying()) {
                    audio.cacheService.setStatus(filename, playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    changesPending = true;
                  }
                  else if (playerService.isPaused()) {
                    audio.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                    changesPending = true;
                  }
                }
              }
            }
          }
        }
        else {
          // Without a player only the file checks run.
          int size = syncPlaylist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem podcast = syncPlaylist.getItem(i);
            if (podcast != null) {
              String filename = podcast.uri;
              if (audio.cacheService.containsItem(filename)) {
                CacheItem cacheItem = audio.cacheService.getCacheItem(filename);
                if (cacheItem.downloaded) {
                  // Mark as not cached if this item's file is deleted
                  boolean actuallyCached = cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName);
                  if (!actuallyCached) {
                    audio.cacheService.setCompleted(filename, false);
                    changesPending = true;
                  }
                }
                else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean actuallyCached = cachingEnabled && audio.isCachedFileAvailable(cacheItem.fileName);
                    if (actuallyCached) {
                      audio.cacheService.setCompleted(filename, true);
                    }
                    else {
                      audio.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                    }
                    changesPending = true;
                  }
                }
              }
            }
          }
        }
      }

      return changesPending;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // A cancelled task skips the redraw, and a pass with no changes avoids it too.
      if (!isCancelled()) {
        if (result && audio.recyclerView != null) {
          // Only do this if there were changes
          RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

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
   * Starts a new CacheSyncTask; one still running is cancelled first.
   */
  private void startCacheSync() {
    if (cacheSyncTask != null)
      cacheSyncTask.cancel(true);
    cacheSyncTask = new CacheSyncTask();
    // audio must be set before execute, since doInBackground reads it on the worker thread.
    cacheSyncTask.audio = this;
    cacheSyncTask.execute();
  }

  /**
   * Mirrors AudioService broadcasts into the controls, but only while the service holds this
   * playlist; broadcasts about any other playlist are dropped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isCurrentPlaylist = isPlayingThisPlaylist();
      if (!isCurrentPlaylist)
        return;

      if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
        // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
        // otherwise.
        String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
        intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Stopped resets the seek bar and time, shows play, stops blinking, and blanks a real
          // title while leaving the no_track text in place.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          }
          // Preparing shows the new now-playing text and the pause button, with position 0.
          case Preparing: {
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());

            updatePlayButtons(true);
            stopBlink();
            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTime("0:00");
            break;
          }
          // Playing goes through updatePlaybackUi, which also starts the once-a-second progress
          // polling.
          case Playing: {
            updatePlaybackUi();
            updatePlayButtons(true);
            stopBlink();
            break;
          }
          case Paused: {
            updatePlayButtons(false);
            if (blinkTimer != null)
              blinkTimer.start();
            break;
          }
          default: {
            break;
          }
        }

        // Every state change redraws the rows so each one shows the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text is blanked when the service is stopped and a
        // real title is already shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            // Probably switching tracks or changing state -- ignore this here
            if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
              nowPlayingText = "";
          }
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do for a track change
      }
      else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
        // Error messages are shown in the title line.
        String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Takes the manager's results: a loaded or expanded playlist replaces the current one and is
   * shared with the service when appropriate, and a failed load triggers an expand.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The service only gets the loaded playlist if it has none or already has this one
        boolean listChanged = true;
        // listChanged stays true with no service, with a service holding no playlist, or one
        // holding a playlist with the current id; a service on another playlist keeps its own.
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          boolean serviceIsPlayingSomething = serviceList != null;
          listChanged = !serviceIsPlayingSomething || serviceList.hasSameId(currentPlaylist);
        }

        // The modes are read before the playlist is replaced, so a fallback to the playlist's
        // modes uses the old one.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio622029_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          currentPlaylist = loadedPlaylist;
          currentPlaylist.repeatMode = (repeatMode);
          currentPlaylist.shuffleMode = (shuffleMode);

          // setCurrentPlaylistFromLoad keeps the service's current track in the new list before
          // the adapter is built from it.
          setCurrentPlaylistFromLoad(currentPlaylist);
          setupList();

          // Set the shuffle and repeat mode icons
          setShuffleIcon(getShuffleMode());
          setRepeatIcon(getRepeatMode());

          // Saving right away writes the loaded playlist back through the manager.
          savePlaylist();

          // Set the current playlist into the service
          if (audioService != null) {
            if (listChanged) {
              audioService.setPlaylist(currentPlaylist);
              audioService.playerType = 0;
            }
          }

          updatePlaybackUi();

          // A service paused on this playlist restarts the blinking time display.
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                  blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so it is built anew by expanding.
        expandPlaylist();
      }
      else if ("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Use the repeat mode and shuffle mode to try to preserve the UI state
        boolean listChanged = true;
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          boolean serviceIsPlayingSomething = serviceList != null;
          listChanged = !serviceIsPlayingSomething || serviceList.hasSameId(currentPlaylist);
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio622029_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          currentPlaylist = loadedPlaylist;
          currentPlaylist.repeatMode = (repeatMode);
          currentPlaylist.shuffleMode = (shuffleMode);

          setCurrentPlaylistFromLoad(currentPlaylist);
          setupList();

          // Set the shuffle and repeat mode icons
          setShuffleIcon(getShuffleMode());
          setRepeatIcon(getRepeatMode());

          // Set the current playlist into the service
          if (audioService != null) {
            if (listChanged) {
              audioService.setPlaylist(currentPlaylist);
              audioService.playerType = 0;
            }
          }
        }

        // The refresh indicator started by expandPlaylist stops once the expanded list is in
        // place; no save follows here, as the expand intent already asked the manager to save
        // after expanding.
        stopRefreshing();
      }
      else if ("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved
      }
      else if ("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has an
          // effect, stopping the refresh indicator.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshing();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Registered for the ringtone service's two results; both are accepted and ignored.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do once the ringtone is set
      }
      else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
        // Errors are not reported here
      }
    }
  }

  /**
   * Chooses the accent color and a dimmed color, then tints the controls: play, pause, prev, next
   * and the time and title labels take the accent, while shuffle and repeat take the dimmed color.
   */
  private void applyColors(int accent) {
    // accent -1 means none was given: the toolbar theme's control color is used if the theme
    // attribute resolves, otherwise accentColor keeps its previous value.
    if (accent == -1) {
      int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context themeContext = ColorInfo.getThemedContext(this, toolbarTheme);
        accent = ColorInfo.getControlColor(themeContext);
        this.accentColor = accent;
      }
    }
    else {
      // Save the accent color for use elsewhere too
      this.accentColor = accent;
    }

    // dimColor equals the accent unless a toolbar theme gives an inactive variant of it.
    dimColor = accentColor;
    // Dim the shuffle and repeat indicators against the toolbar theme
    int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      Context defaultToolbarThemeContext = ColorInfo.getThemedContext(this, toolbarTheme);
      dimColor = ColorInfo.getInactiveColor(defaultToolbarThemeContext, accentColor);
    }

    // Set control color
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null)
      playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null)
      pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    // Set text labels
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(accentColor);

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setTextColor(accentColor);

    // Control colors
    ImageView prevIcon = (ImageView) findViewById(R.id.prev);
    if (prevIcon != null)
      prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView nextIcon = (ImageView) findViewById(R.id.next);
    if (nextIcon != null)
      nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    // Shuffle and repeat (incl. color filters)
    ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
      shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
      repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

    // Set text labels
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setTextColor(accentColor);
  }

  /**
   * Builds "title (artist, album, year)" with only the parts present, then appends a shareable uri.
   * For example, title "Intro", artist "Band", album "Live" and no year give "Intro (Band, Live)".
   * With no title, the uri alone is used. A non-empty result is wrapped in the listening-to string,
   * and an empty one is returned as "".
   */
  private String buildNowPlayingText(AudioItem track) {

    String message = "";

    if (track != null) {
      String title = track.title;

      // Artist/album only make sense for title
      if (title != null && title.length() > 0) {
        message = title;

        String artist = track.artist;
        String album = track.album;
        String year = track.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Example without an artist: album "Live" and year "1999" give "Title (Live, 1999)"; a
        // year alone gives "Title (1999)".
        if (hasArtist || hasAlbum || hasYear) {
          message += " (";
          if (hasArtist) {
            message += artist;
            if (hasAlbum) {
              message += ", " + album;
              if (hasYear) {
                message += ", " + year;
              }
            }
            else if (hasYear) {
              message += ", " + year;
            }
          }
          else if (hasAlbum) {
            message += album;
            if (hasYear) {
              message += ", " + year;
            }
          }
          else if (hasYear) {
            message += year;
          }

          message += ")";
        }

        // Only remote tracks get the uri appended; a local one ends with the title or the closing
        // parenthesis.
        if (track.isRemote())
          message = (message.length() > 0 ? message + " " : "") + track.uri;
      }
      else {
        String uri = track.uri;
        if (uri != null && uri.length() > 0)
          message = track.uri;
      }
    }

    return message.length() > 0 ? getString(R.string.listening_to, message) : "";
  }

  /**
   * Stores the request as pending, then sets the ringtone at once if storage permission is held;
   * otherwise asks for it, with a rationale dialog first when the system suggests one. The result
   * returns in onRequestPermissionsResult with the type as request code.
   */
  private void checkStoragePermission(final int type, final int selectedItem) {
    pendingType = type;
    pendingTrack = selectedItem;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // showConfirmDialog attaches this one listener to both buttons, so Cancel reaches the
        // default branch and drops the pending request.
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio622029.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingType);
                  break;
                default:
                  pendingType = -1;
                  pendingTrack = -1;
                  break;
              }
            }
          };
        DialogInterface.OnCancelListener cancellisten = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrack = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), positive, cancellisten);

        return;
      }

      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
    } else {
      // Types other than 1 to 3 set nothing; the pending request is cleared in every case.
      switch (type) {
        case 1: {
          setRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
          break;
        }
      }

      pendingType = -1;
      pendingTrack = -1;
    }
  }

  /**
   * True for a non-null uri that differs from the last failed one; null gives false.
   */
  private boolean differsFromLastBad(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Names the ringtone type for messages; any type other than the three RingtoneManager types
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        return getString(R.string.ringtone);
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        return getString(R.string.notification_sound);
      }
      case RingtoneManager.TYPE_ALARM: {
        return getString(R.string.alarm_sound);
      }
      default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
  }

  /**
   * Keeps the request pending and asks for confirmation; OK opens the system screen that grants
   * this package the write-settings permission, with request code 50 that onActivityResult checks.
   */
  private void requestWriteSettings(final int type, final int selectedItem) {
    pendingType = type;
    pendingTrack = selectedItem;

    DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent configure = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            configure.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
            startActivityForResult(configure, 50);
            break;
          default:
            pendingType = -1;
            pendingTrack = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancellisten = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingTrack = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), positive, cancellisten);
  }

  /**
   * Requires mounted external storage, a playlist and a valid index. Live streams are refused, and
   * the ringtone type also needs telephony; each refusal shows a toast. SetRingtoneService then
   * receives the item, the playlist folder and the type.
   */
  private void setRingtone(int selectedItem, int ringtoneType) {
    if (hasStorage()) {
      if (currentPlaylist != null) {
        // Pass a reference to the current podcast to the ringtone maker
        AudioItem podcast = null;

        if (currentPlaylist.isValidIndex(selectedItem))
          podcast = currentPlaylist.getItem(selectedItem);

        if (podcast != null) {
          if (podcast.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // Pass to the service that sets the ringtone
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", podcast);
          intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The same listener receives both button clicks; the cancel listener covers dismissal without a
   * button.
   */
  private void showConfirmDialog(String text, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, positive)
        .setNegativeButton(android.R.string.cancel, positive)
        .setOnCancelListener(cancel)
        .create()
        .show();
  }

  /**
   * Reuses a single Toast so quick mode changes replace the message shown instead of queueing new
   * toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Selects the track, then starts it on the service with this playlist; nothing plays when the
   * adapter has no item at that position or no service reference exists.
   */
  private void playTrack(int position) {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem podcast = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if (podcast != null) {
      if (audioService != null) {
        audioService.setPlaylist(currentPlaylist);
        audioService.playerType = 0;
        audioService.setAutoResume(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
        startService(startIntent);

        // Nulling titleView makes the updatePlaybackUi below replace the title with the service's
        // now-playing text.
        titleView = null;

        // If the connection is gone while a reference remains, the same intent binds again and
        // onServiceConnected refreshes the controls.
        if (!serviceBound) {
          bindPending = true;
          bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * The playlist travels through a static setter on the manager, not in the intent; the intent
   * only names the file.
   */
  private void savePlaylist() {
    // Save the playlist in the playlist manager service
    Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.action.SAVE", null, Audio622029.this, Audio622029_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622029_playlist.json");
    Audio622029_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(saveIntent);
  }

  /**
   * Installs an empty template playlist with the current modes in the manager and sends the
   * resource array ids for it to expand and then save; the result comes back as PLAYLIST_EXPANDED,
   * or as ERROR with ERROR_EXPANDING, and either one stops the refresh indicator started here.
   */
  private void expandPlaylist() {
    // Expand the playlist in the playlist manager service
    Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622029_PlaylistManager.class);
    // Create a new playlist here and pass it in
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.templateName = "Audio622029/playlist_64";
    expander.source = (Playlist.Source.AUTOMATIC);
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = getClass().getName();

    Audio622029_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622029_track_files);
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622029_track_titles);
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622029_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622029_track_types);
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622029_playlist.json");
    expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshing();
  }

  /**
   * Asks the manager to read the saved JSON playlist no older than the given age;
   * PlaylistManagerReceiver gets PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expand.
   */
  private void startPlaylistLoad(long maxFileAgeMillisecs) {
    // Read the existing playlist asynchronously now
    Intent loadIntent  = new Intent("com.mivorio.dev731714.app796868.Audio622029.PlaylistManager.action.LOAD", null, this, Audio622029_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622029_playlist.json");
    loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillisecs);
    startService(loadIntent);
  }

  /**
   * Expands the refresh item's action view, or remembers the request when the menu has not been
   * built yet.
   */
  private void startRefreshing() {
    boolean pending = false;
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    else
      pending = true;

    refreshPending = pending;
  }

  /**
   * Clears the pending flag as well, so a later menu build does not restart the indicator.
   */
  private void stopRefreshing() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

    refreshPending = false;
  }

  /**
   * The label is forced visible because the timer may have stopped while it was hidden.
   */
  private void stopBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Compares playlist ids, so a loaded copy with the same id counts as this playlist; false
   * without a service or a playlist.
   */
  private boolean isPlayingThisPlaylist() {
    boolean result = false;
    if (audioService != null) {
      Playlist playlist = currentPlaylist;
      if (playlist != null) {
        result = playlist.hasSameId(audioService.getPlaylist());
      }
    }

    return result;
  }

  /**
   * Exactly one of play and pause is visible when both views exist; pause shows only while playing
   * this playlist.
   */
  private void updatePlayButtons(boolean playing) {
    // Only show the pause button while this playlist is playing
    playing = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) Audio622029.this.findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) Audio622029.this.findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Scrolls to the index saved by saveListPosition, or 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

    if (sp != null) {
      // Get the last saved list position
      int index = sp.getInt("listIndex", 0);

      // Scroll the list to the last seen position
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Saves the first fully visible row, storing -1 (no fully visible row) as 0, plus the playlist's
   * player state and current index; commit writes synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;

      SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Preferences come first; the playlist, then the service, then SEQUENTIAL are used only when no
   * preferences object is available.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = readShuffleMode();
    if (mode == null) {
      if (currentPlaylist != null)
        mode = currentPlaylist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  private Playlist.ShuffleMode readShuffleMode() {
    Playlist.ShuffleMode result = null;

    SharedPreferences prefs = getAppPreferences();
    // A missing key yields SEQUENTIAL; a stored name must match a ShuffleMode constant, as valueOf
    // throws otherwise.
    if (prefs != null)
      result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

    return result;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = readRepeatMode();
    if (mode == null) {
      if (currentPlaylist != null)
        mode = currentPlaylist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  private Playlist.RepeatMode readRepeatMode() {
    Playlist.RepeatMode result = null;

    SharedPreferences prefs = getAppPreferences();
    // A missing key yields OFF; a stored name must match a RepeatMode constant, as valueOf throws
    // otherwise.
    if (prefs != null)
      result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

    return result;
  }

  /**
   * One private preferences file holds both PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Creates the adapter on first use or gives it the new playlist, attaches the cache service
   * (possibly null), starts a cache sync, restores the scroll position and then applies pending
   * auto-play.
   */
  private void setupList() {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio622029);
      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(currentPlaylist);
    }
    ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
    startCacheSync();

    restoreListPosition();

    if (currentPlaylist != null) {
      // Auto-play waits for the service: without one, autoPlayTrack and startPlayback stay set for
      // onServiceConnected, which checks the same conditions.
      if (audioService != null) {
        // If a play was requested, set the track here
        if (autoPlayTrack >= 0) {
          // Start the autoplay track if playback is stopped, or paused on another playlist
          boolean serviceIsPlayingCurrentPlaylist = currentPlaylist.hasSameId(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingCurrentPlaylist)) {
            playTrack(autoPlayTrack);
          }

          autoPlayTrack = -1;
        } else if (startPlayback) {
          // Start the first track if playback is stopped, or paused on another playlist
          boolean serviceIsPlayingCurrentPlaylist = currentPlaylist.hasSameId(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingCurrentPlaylist)) {
            playTrack(0);
          }
        }

        startPlayback = false;
      }
    }
  }

  /**
   * statusText is updated even when the view is missing, so saved state and later comparisons
   * still see the text.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null)
      this.titleView.setText(title);
  }

  private void setCurrentTime(String currentTimeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
      this.currentTimeView.setText(currentTimeText);
  }

  private void setTotalTime(String totalTimeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
      this.totalTimeView.setText(totalTimeText);
  }

  /**
   * Syncs the seek bar, times, title and play buttons with the service when it plays this
   * playlist; otherwise resets them to an idle state and redraws the rows.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        // Until the service is prepared the bar stays at 0 and the time labels keep their previous
        // text.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when the view was dropped, nothing was shown yet, or the
          // idle no_track text is showing.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());

          // Position -1 counts as no position and shows 0:00; a duration of -1 likewise gives a
          // total of 0:00.
          int position = audioService.getCurrentPosition();
          String timeString;
          if (position != -1) {
            seekBar.setProgress(position);
            timeString = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            timeString = "0:00";
          }
          setCurrentTime(timeString);

          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
          seekBar.setProgress(0);

        // User drags seek the service only while it plays this playlist; the time label follows
        // the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);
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

        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        // Stop the blinking time display
        stopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  // Hand the loaded playlist to the service, keeping the track the service is on
  private void setCurrentPlaylistFromLoad(Playlist list) {
    // Runs only with a service and a list; a service without a playlist simply receives the list.
    if (audioService != null && list != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.verify();
        // When the service holds an equal playlist nothing is realigned. A service playlist with
        // another id makes the method return before anything is handed over.
        if (!servicePlaylist.isEqualTo(currentPlaylist)) {
          if (!servicePlaylist.hasSameId(list))
            return;

          // The index is taken from the service playlist when it points at the service's current
          // item; otherwise that item is searched in the new list, first as an item, then by uri.
          // Example: index -1 and the item's uri found at position 2 give index 2; not found gives
          // -1, which isValidIndex rejects, leaving the list's index unchanged.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              index = list.indexOf(serviceItem);
              if (index == -1)
                index = list.indexOfUri(serviceItem.uri);
            } else
              index = -1;
          }

          if (list.isValidIndex(index))
            list.setCurrentIndex(index);
        }

        // The list also takes over the service's playback state.
        list.playerState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(list);
      audioService.playerType = 0;
    }
  }

  /**
   * Called by the info listeners; it clears the fetch state at once and posts the rest to handler,
   * which was created with the activity, so the dialogs change on the activity's thread.
   */
  void showTrackInfo(final AudioItem podcast, final StreamMetadata info) {
    trackInfoTask = null;
    gettingTrackInfo = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed before the info dialog shows, and new info starts
          // scrolled to the top.
          removeDialog(3);
          fillTrackInfo(podcast, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastBad(podcast.uri);
        }
      });
    }
  }

  /**
   * With a live stream's metadata, the title gains the stream title after a blank line, and the
   * listener and bitrate lines are filled. A file's metadata gives its artist, album and year;
   * without metadata they are emptied, so their rows stay hidden.
   */
  private void fillTrackInfo(AudioItem podcast, StreamMetadata info) {
    String shoutcast;
    // Only null or the shared StreamMetadata.empty() instance counts as no info; the comparison is
    // by identity.
    boolean hasInfo = info != null && info != StreamMetadata.empty();
    if (hasInfo && podcast.trackType.isLiveStream()) {
      String lineSeparator = System.getProperty("line.separator");
      // Example: title "Radio" and song title "Tune" give "Radio", two line separators, then
      // "Tune"; an empty song title keeps just "Radio".
      trackInfoTitle = info.getSongTitle().length() > 0 ? podcast.title + lineSeparator + lineSeparator + info.getSongTitle() : podcast.title;
      // status 0 shows offline and any other value online, followed by listener counts, peak,
      // maximum and bitrate, one per line.
      shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
          + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
          + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
          + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
          + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = podcast.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    trackInfoArtist = hasInfo ? info.artist : "";
    trackInfoAlbum = hasInfo ? info.album : "";
    trackInfoYear = hasInfo ? info.year : "";
    // The description always comes from the item, so it shows even without metadata.
    trackInfoDescription = podcast.description;
  }

  /**
   * The path is resolved inside the cache service's directory; an unbound service or a null or
   * empty path gives false.
   */
  private boolean isCachedFileAvailable(String path) {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCacheDirectory(), path).exists();
  }

  /**
   * Stores the mode in the activity's playlist and the service's, shuffling each once; the service
   * playlist is not shuffled again when it is the same instance. The mode is persisted, and a
   * toast appears only for a non-empty message, so menu choices stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        currentPlaylist.shuffle();
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !servicePlaylist.isSameInstance(currentPlaylist) : true))
        servicePlaylist.shuffle();
    }

    setShuffleIcon(mode);
    SharedPreferences sharedPreferences = getAppPreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Applies the mode to the service and the playlist, updates the icon and persists it; the toast
   * follows the same rule as setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (currentPlaylist != null)
      currentPlaylist.repeatMode = mode;

    setRepeatIcon(mode);
    SharedPreferences sharedPreferences = getAppPreferences();
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
      showToast(message);
  }

  /**
   * Tints the shuffle button: accent while shuffling, dimmed otherwise; SHUFFLE leaves the current
   * drawable in place.
   */
  private void setShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      int tint = dimColor;
      switch (mode) {
        case SEQUENTIAL: {
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          tint = dimColor;
          break;
        }
        case SHUFFLE: {
          tint = accentColor;
          break;
        }
        default: {
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }

      shuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Picks the repeat drawable (repeat-one for ONE_TRACK) and its tint; ALL_TRACKS first applies
   * colorPrimary, but the filter set at the end is the accent.
   */
  private void setRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      int tint = dimColor;
      switch (mode) {
        case OFF: {
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          tint = dimColor;
          break;
        }
        case ONE_TRACK: {
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          tint = accentColor;
          break;
        }
        case ALL_TRACKS: {
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
          tint = accentColor;
          break;
        }
        default: {
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }

      repeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Below Android M the write-settings check always passes.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * True only when external storage is mounted with read and write access.
   */
  private static boolean hasStorage() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Texts shown in the track-info dialog, filled by fillTrackInfo and saved across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the dialog's scroll view, restored by onPrepareDialog.
   */
  int trackInfoScrollY;
  private View trackInfoView;

  /**
   * Track whose info is being fetched; non-null from the context-menu request until showTrackInfo,
   * a cancel or a failed asset open clears it.
   */
  AudioItem gettingTrackInfo;
  /**
   * Running fetch task, cancelled when its progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose query failed or returned no metadata; differsFromLastBad
   * keeps it from being queried again.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog is up; saved so the dialog can be restored after recreation.
   */
  boolean showingTrackInfo;

  /**
   * Listener for live-stream queries: a null or empty result, or an error, records the uri as bad
   * before the dialog opens.
   */
  class StreamInfoListener implements TrackInfoListener {
    private AudioItem podcast;

    public StreamInfoListener(AudioItem podcast) {
      this.podcast = podcast;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
      if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
        lastBadHtml = podcast.uri;
      }
      showTrackInfo(podcast, trackInfo);
    }

    public final void onTrackInfoError(Exception e) {
      // Remember the stream that failed so it is not queried again
      lastBadHtml = podcast.uri;
      showTrackInfo(podcast, StreamMetadata.empty());
    }
  }

  /**
   * Listener for file and asset queries; an error opens the dialog with empty info, and nothing is
   * recorded as bad.
   */
  class FileInfoListener implements TrackInfoListener {
    private AudioItem podcast;

    public FileInfoListener(AudioItem podcast) {
      this.podcast = podcast;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
      showTrackInfo(podcast, trackInfo);
    }

    public final void onTrackInfoError(Exception e) {
      showTrackInfo(podcast, StreamMetadata.empty());
    }
  }

}
