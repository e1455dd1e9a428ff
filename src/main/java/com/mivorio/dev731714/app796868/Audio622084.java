/*
 * Lists an audio playlist and drives playback through a bound AudioService, mirroring its state in
 * a bottom control bar. The playlist is built from resource arrays or, when expandable, loaded or
 * expanded into a JSON file by Audio622084_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. Commands reach the player as startService intents; state
 * returns through AudioServiceReceiver and the bound reference, which updatePlaybackUi reads. A
 * bound AudioCacheService and the background CacheSyncTask keep row download states in step with
 * disk and player. onStart binds both services and registers the receivers, onStop undoes them,
 * and stored shuffle and repeat modes override each loaded playlist's.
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the list rows, which is why refreshList passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio622084 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * These codes serve both as runtime permission request codes and as the pending action kept in
     * pendingRequestCode; requestSetAsSound and onRequestPermissionsResult map each one to a
     * RingtoneManager sound type, so the three values must stay distinct.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

    /**
     * Passed to startActivityForResult when the system write-settings screen is opened;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each of these values is used as the group id of a context menu entry, while the item id
     * carries the row position; onContextItemSelected switches on the group id, so every value
     * must be unique.
     */
    private static final int MENU_ID_RINGTONE = 1;
    private static final int MENU_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_ID_ALARM_SOUND = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_TRACK_INFO = 6;
    private static final int MENU_ID_PLAY = 14;
    private static final int MENU_ID_PLAY2 = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_RESET_TRACK_PROGRESS = 18;
    private static final int MENU_ID_DOWNLOAD = 11;
    private static final int MENU_ID_DEFER_DOWNLOAD = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_DELETE_DOWNLOADED_FILE = 19;

    /**
     * Key in the activity's own preferences file (getPreferences) for the first fully visible row,
     * written by saveListPosition and read by restoreListPosition.
     */
    private static final String LIST_INDEX_PREF = "listIndex";

    /**
     * File holding the shuffle and repeat mode names; they are read back with valueOf, so a stored
     * value must match an enum constant name exactly.
     */
    private static final String MAIN_PREFS_NAME = "com.mivorio.dev731714.app796868.AudioActivity";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Managed dialog ids for showDialog: DIALOG_GETTING_TRACK_INFO shows a spinner while a task
     * fetches metadata, then DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set when playbackConnection connects and cleared only in onDestroy, so nearly every use
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection on connect and cleared on disconnect; it may still be null when rows
     * are drawn, in which case actions fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
     * saved in onSaveInstanceState and restored in onCreate.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed onPrepareDialog; each is saved and restored with the instance
     * state so the dialog can be refilled after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is in progress, and it is saved
     * as a parcelable so onCreate knows a dialog is pending.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream that gave no metadata; isNewUrl skips a new query for it. It is
     * written from the track info listener, and volatile makes the write visible to other threads.
     */
    volatile String lastBadUrl;

    /**
     * True when the track resource arrays describe a list that the playlist manager must expand;
     * then the list comes from the JSON file rather than being built in onCreate.
     */
    private boolean playlistExpandable;

    int appLabelRes = -1;
    /**
     * Pending sound request code and row position, both -1 when nothing is pending; they survive
     * the permission and write-settings round trips and are reset when the flow ends.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Exists only while refreshNeeded keeps the refresh item in the options menu; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin requested before the options menu existed, so onCreateOptionsMenu can start
     * it once refreshMenuItem is found.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set for expandable playlists
     * and saved across recreation.
     */
    private boolean refreshNeeded;
    private boolean retainingInstance;

    private Playlist playlist;
    private PlaylistLoadTask cacheSession;

    /**
     * Mirrors the text last given to setTrackTitle, even when the view is missing; several
     * handlers compare it with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * One-shot request to start track 0; consumed and cleared by whichever of onServiceConnected
     * or refreshList first has both a playlist and a service.
     */
    private boolean playFirstOnConnect;
    /**
     * Track index requested through the launching intent's AutoPlayTrack extra, -1 for none;
     * consumed the same way as playFirstOnConnect and takes priority over it.
     */
    private int autoPlayTrackIndex = -1;
    private Toast toast = null;

    /**
     * activeColor tints the transport buttons and times, inactiveColor the shuffle and repeat
     * icons when off; applyThemeColors replaces both from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound becomes true in onServiceConnected, and bindingPending marks a bind already
     * requested; together they stop onStart and playTrack from binding twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * Switches for the context menu entries and the options menu share item; onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility of the current-time label for the next blink tick; flipped on each tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Each tick shows or hides the current-time label and flips titleBlinkOn, making the time
     * flash while the player is paused; stopTitleBlink stops it and forces the label visible
     * again.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread; the track info listeners use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays; when isPlaying turns false the runnable
     * stops rescheduling, so the loop ends by itself. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // if it is playing, update timing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". With only an album "B" it gives "Song (B)". A shareable URI is
     * appended after a space. With no title, the URI alone is used. A non-empty result goes through
     * the listening_to format string, and a null item gives "".
     */
    private String describeNowPlaying(AudioItem currentItem) {
        String nowPlaying = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Artist comes first, then album, then year, joined by ", ". Example: artist "A",
                // album "B", no year gives "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String withInfo = title + " (";
                    if (hasArtist) {
                        withInfo += artist;
                        if (hasAlbum) {
                            withInfo += ", " + album;
                        }
                        if (hasYear) {
                            withInfo += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            withInfo += album;
                            if (hasYear) {
                                withInfo += ", " + year;
                            }
                        } else if (hasYear) {
                            withInfo += year;
                        }
                    }
                    title = withInfo + ")";
                }
                // Remote items get their URI appended so the receiver of a share can open the
                // stream; local items share only the text.
                if (currentItem.isRemote()) {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + currentItem.uri;
                } else {
                    nowPlaying = title;
                }
            } else {
                String fallbackTitle = currentItem.uri;
                if (fallbackTitle != null && fallbackTitle.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE, DOWNLOADED, DELETED and LOADED actions
     * and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
        // Cancelling with interruption stops the old loop at its next isCancelled check, and its
        // onPostExecute is skipped, so a stale result never redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads playlist, audioService and cacheService through this reference from its
        // background thread, so the field is set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Every player broadcast is dropped unless the service is playing this activity's playlist
     * (same id), so events for another list never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Ignore Audio Service broadcasts
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                // The player state has changed
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                // The player type extra is read, but its value is not kept.
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlaybackState constant exactly; a missing or
                // unknown name throws.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Stopped:
                        // Stopped: progress and time go to zero, the play button returns and
                        // blinking stops; the title is blanked only if it is not null and not
                        // already showing no_track.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // If the status text is blank or showing "No track", do not overwrite it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: the title is taken from the service, the pause button is shown
                    // and progress restarts at zero before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: updatePlaybackUi reads the duration and position from the service
                    // and starts progressUpdater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused: the current time starts blinking and keeps blinking until another
                    // state calls stopTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }
                // After any state change every row is redrawn so the playing and paused indicators
                // follow the player; recyclerView is set in onCreate, before the receiver is
                // registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Update location of playback
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, and the same value drives both
                    // the seek bar and the time label.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The text describing the current song or URL has changed
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the player is stopped, a new text is replaced
                // by "" unless the title is null or no_track; for example, stopped with "Song X"
                // shown and "Song Y" received, the title becomes blank.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // If service is stopped, set the text to blank
                    // unless it is still showing "No track".
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            // Keep the text
                        } else {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // Report the error
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                // An error without a message leaves the current title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives both outcomes of the ringtone service; neither branch currently takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set successfully

            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
                // Some error occurred
            }
        }
    }

    /**
     * Handles the playlist manager's replies to load, expand and save requests started by
     * loadPlaylistFile, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceActive is computed before playlist is replaced, so it compares the service's
            // list with the old one: true when the service holds no list or one with the same id.
            if ("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist loaded from the file
                boolean serviceActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // Get the modes previously selected by the user
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes come from preferences first, so the user's last choice overrides
                // whatever modes the loaded file carried.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio622084_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The field is assigned before syncServicePlaylist, so inside it playlist and
                    // newPlaylist are the same object.
                    playlist = currentPlaylist;
                    // Restore the previous settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load rewrites the file and sets the manager's current
                    // playlist to this instance.
                    savePlaylist();
                    if (serviceActive) {
                        // Restore service active status
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Loading, unlike expanding, redraws the control bar and restarts blinking
                    // when the player is paused on this list.
                    updatePlaybackUi();
                    // Start title blink if the player is paused
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not found, expand it
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The expansion was completed
                boolean serviceActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // Get the modes previously selected by the user
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio622084_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Restore the previous settings
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceActive) {
                        // Restore service active status
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved successfully
            } else if ("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Something went wrong
                String name = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. If the service plays a
     * list with the same id but different content, the current track is found in the new list:
     * first by the old index when that slot still holds the playing item, then by item equality,
     * then by URI. Example: the service plays X at index 3 and the new list has X at 5, so the new
     * list moves to 5. A service list with another id is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.verify();
                if (!playing.isEqualTo(playlist)) {
                    if (!playing.hasSameId(newPlaylist)) {
                        return;
                    }
                    // Find the track in the new list
                    int newPlaylistIndex = playing.getCurrentIndex();
                    // The old index is trusted only if that slot still holds the item the service
                    // reports as current; otherwise the search below runs.
                    if (newPlaylistIndex == -1
                            || !AudioItem.areSame(playing.getItem(newPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // Find by item
                            newPlaylistIndex = newPlaylist.indexOf(playingItem);
                            if (newPlaylistIndex == -1) {
                                // Find by URL
                                newPlaylistIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newPlaylistIndex = -1;
                        }
                    }
                    // A track not found in the new list leaves -1 here, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                        // Just move the index to the same track in the new list
                        newPlaylist.setCurrentIndex(newPlaylistIndex);
                    }
                }
                // The new list takes over the player state so row indicators stay right after the
                // swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * The binder is a ServiceBinder, and the service object comes from its serviceReference; if
     * that yields null, audioService stays null and the steps below are skipped.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // Redraws the control bar as soon as the service is known, before the playlists are
            // reconciled.
            updatePlaybackUi();
            // Start the title blink if the player is Paused
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // If the service holds a non-empty list with this id, the activity adopts the
            // service's instance so both share index and state; a non-empty list with another id
            // is left alone; an empty or missing list is replaced by this one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Update the list if the service holds the same playlist
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If no playlist yet, set to the current list
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play never interrupts current playback: it starts only if the player is
                // stopped, or paused on a different list. Example: paused on this same list,
                // nothing starts, but the request is still cleared.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // The intent's track index wins over the play-first flag, and both are cleared so
                // reconnecting later does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    // Use the intent to determine the track to start
                    if (canAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    if (canAutoPlay)
                        playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Update the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators are redrawn from getShuffleMode and getRepeatMode whether or not a
            // playlist was present.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Binding the cache service selects one cache file, merges another into it, gives the adapter
     * the service so rows can show download states, and then starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            // selectFile comes before loadAndMerge, so the merged records go into the selected
            // file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622084_cache.dat");

            // the rows show the tracks' cache state
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the reference makes later actions fall back to intents sent to
            // AudioCacheService.
            cacheService = null;
            cacheSession = null;
        }
    };

    /**
     * Runs off the UI thread and walks the playlist, reconciling each cache record with the files
     * on disk and, when a player is bound, with the playing track; it returns whether any record
     * changed so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio622084 activity;

        @Override
        protected Object doInBackground(Object[] objectInput) {
            boolean cacheChanged = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Read once per run; when caching is disabled every downloaded record counts as
                // missing its file.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();
                int count = 0;
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // active means the player holds this list; otherwise an empty item is used as
                    // the current item to compare against.
                    boolean active = currentPlaylist.hasSameId(playerService.getPlaylist());
                    AudioItem currentItem = active ? playerService.getCurrentItem() : AudioItem.empty();
                    count = currentPlaylist.size();
                    for (int index = 0 ; index < count && !isCancelled() ; ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record flagged downloaded whose file is gone (or caching is
                                // off) is marked incomplete. Example: fileName "x.mp3" not present
                                // in the cache directory gives setCompleted(url, false).
                                if (cacheItem.downloaded) {
                                    // Check if the downloaded file is still available
                                    boolean haveFile = cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                            .getCacheDirectory(), cacheItem.fileName).exists();
                                    // cacheChanged is set only when a record was actually
                                    // modified.
                                    if (!haveFile) {
                                        activity.cacheService.setCompleted(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if music file is still available
                                    boolean haveFile = cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                            .getCacheDirectory(), cacheItem.fileName).exists();
                                    // A record in DOWNLOADED state without the downloaded flag is
                                    // completed if its file exists, otherwise reset to NONE;
                                    // either way it counts as a change.
                                    if (haveFile) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // Start the download if this one is queued
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued tracks are queued again, except
                                // live streams and items that cannot be cached.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING for a track that is
                                    // not the one playing from this list is moved to STOPPED.
                                    if (!active || !current) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // Make sure any current track is Playing, Streaming or Paused
                            if (active && current) {
                                // The current track's record is forced to STREAMING, PLAYING or
                                // PAUSED to match the player; when the player is in none of these
                                // states the record is left as it is.
                                CacheItem.CacheState state;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (playerService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(url, state);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, so playback states in the
                    // records are not touched.
                    count = currentPlaylist.size();
                    for (int index = 0 ; index < count && !isCancelled() ; ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // Check if the downloaded file is still available
                                    boolean haveFile = cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                            .getCacheDirectory(), cacheItem.fileName).exists();
                                    if (!haveFile) {
                                        activity.cacheService.setCompleted(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if music file is still available
                                    boolean haveFile = cachingEnabled
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService
                                            .getCacheDirectory(), cacheItem.fileName).exists();
                                    if (haveFile) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boolean result is boxed and comes back to onPostExecute as the result object.
            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task must not redraw, because startCacheSync may already have a newer
            // task running.
            if (isCancelled()) return;
            Boolean cacheChanged = (Boolean) result;
            if (cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns "audio_event": "Audio" lowercased is "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each entry is added with its MENU_ID as group id and the row position as item id, so
     * onContextItemSelected recovers both the action and the row. Invalid positions add no entries
     * at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        // The track info entry is offered only when the row has an item; otherwise the header
        // falls back to a generic title.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone type, as setAsSound rejects
        // ringtones there anyway.
        if (ringtoneEnabled) {
            if (hasPhoneService()) {
                menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(MENU_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(MENU_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels in the item id; -1 means the item was not added by
        // onCreateContextMenu, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound needs write-settings access first (checked by canWriteSettings) and
            // then storage access (checked in requestSetAsSound); without the first, the settings
            // request flow starts and resumes the same request later.
            case MENU_ID_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(REQUEST_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                    }
                }
                break;
            case MENU_ID_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
                    }
                }
                break;
            case MENU_ID_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(REQUEST_ALARM_SOUND_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
                    }
                }
                break;
            // When the item yields no description, the share text names the station through
            // appLabelRes.
            case MENU_ID_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String description = describeNowPlaying(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, StationNames.getName(this, appLabelRes));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // showDialog calls onPrepareDialog, which starts the fetch for pendingItem, so the
            // field is set before the dialog is shown.
            case MENU_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_ID_PLAY:
            case MENU_ID_PLAY2:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the list the service
            // is playing; other rows are ignored.
            case MENU_ID_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.hasSameId(audioService.getPlaylist());
                    if (playing && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_ID_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the saved progress of a track. For the current playing track the player also
            // seeks to 0; for any other row only the cache record is reset, and only if the cache
            // service is bound. Rows are redrawn only after something changed.
            case MENU_ID_RESET_TRACK_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean downloaderNeedsRefresh = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        // Seek to the start of the track
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        downloaderNeedsRefresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            downloaderNeedsRefresh = true;
                        }
                    }
                    if (downloaderNeedsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Queues a download that starts playback when done: a PLAY intent for this track and
            // list, plus a PendingIntent that loads the playlist file, are wrapped in
            // PendingIntents that the cache service can fire after the activity has gone.
            case MENU_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Download the track and play it when it is ready
                        int requestCode = RequestCodes.next();
                        Intent intent;
                        Playlist audioList = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (audioList != null) {
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", audioList.id);
                        }
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622084_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }
                        // Intent to load the playlist if needed
                        Intent playlistLoadIntent = Audio622084_PlaylistManager.createLoadIntent(this, "Audio622084_playlist.json");
                        // Separate request codes keep the two PendingIntents distinct, since the
                        // platform reuses a PendingIntent whose request code and intent match an
                        // existing one.
                        final int RC_PLAYLIST = RequestCodes.next();
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RC_PLAYLIST, playlistLoadIntent, 0);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent with autoplay on.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    }
                }
                break;
            // Queues the download without autoplay, directly when the cache service is bound or
            // through a DOWNLOAD intent when not.
            case MENU_ID_DEFER_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        Intent intent;
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case MENU_ID_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the cached file, directly when bound or through a DELETE intent when not.
            case MENU_ID_DELETE_DOWNLOADED_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent;
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true; only unknown groups reach the superclass.
        return true;
    }

    /**
     * Makes trackIndex current in this list and, when the adapter has an item there and a service
     * is known, hands the list to the service and sends PLAY with the index. The cached title view
     * is cleared so the next setTrackTitle looks it up again. If the service is not bound yet, the
     * same intent is used to bind, and onServiceConnected refreshes the control bar.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (serviceBound) {
                updatePlaybackUi();
            } else {
                bindingPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds the controls and list, restores saved state, reads the launch intent's auto-play
     * request, and then builds the playlist or asks the manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622084_activity_title);

        // ViewStub for the Play/Pause buttons at the bottom
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music_controls stub is inflated into the bottom bar; if inflation yields nothing the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id given in its own
            // XML.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Fill in onClick listeners for buttons at the bottom
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles them often; the other buttons are only given this activity as click
            // listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set the list adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout manager is kept in a field because saveListPosition and restoreListPosition
        // use it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // These keys must match those written in onSaveInstanceState; a restored pending item or
        // track info flag stops the playlist load below from using its 24-hour age limit.
        if (savedInstanceState != null) {
            // Restore the previous state
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                // The restored title is shown at once, before the service connects and
                // updatePlaybackUi may replace it.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start, so a rotation does not restart
            // the requested track.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // A fresh start plays the first track unless the activity was opened from a notification.
        playFirstOnConnect = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded from its file with a maximum age
        // of 86400000 ms (24 hours), or 0 when a track info dialog is pending; a non-expandable
        // list is built here and shown at once.
        if (!Audio622084_PlaylistManager.isLoadingOrExpanding(this)) {
            // Set to false if this is not an expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622084_track_types, R.array.Audio622084_track_files);
            if (playlistExpandable) {
                // Leave the refresh menu item visible
                refreshNeeded = true;
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Load the playlist directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The template name "Audio622084/playlist_92" must match the one used in
                // expandPlaylist.
                final String CATEGORY_ID = "Audio622084";
                final String SUBCATEGORY_ID = "playlist_92";
                expander.templateName = CATEGORY_ID + "/" + SUBCATEGORY_ID;
                expander = expander.fromResources(this, R.array.Audio622084_track_files, R.array.Audio622084_track_titles, R.array.Audio622084_track_descriptions, R.array.Audio622084_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy its reply arrives later by broadcast; only the expandable
            // and refresh flags are set, and the spinner starts if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622084_track_types, R.array.Audio622084_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio622084_PlaylistManager.isExpanding(this)) {
                // Make sure that this is set to spinning
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, contentView);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Colors the control bar. With -1 the active color comes from the toolbar theme attribute; if
     * that attribute is missing the previous activeColor is kept. The inactive color is derived
     * from the active one through the same theme, and transport buttons and time labels get the
     * active color while shuffle and repeat get the inactive one until their indicators are
     * updated.
     */
    private void applyThemeColors(int themeTextColor) {
        int textColor = 0;
        if (themeTextColor == -1) {
            // Get text color from a special Toolbar theme
            int toolbarThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarTextAppearance = ColorInfo.getThemedContext(this, toolbarThemeId);
                textColor = ColorInfo.getControlColor(toolbarTextAppearance);
                activeColor = textColor;
            }
        } else {
            activeColor = themeTextColor;
        }
        inactiveColor = activeColor;
        // Get the inactive color from a special Toolbar theme
        int toolbarThemeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarTextAppearance = ColorInfo.getThemedContext(this, toolbarThemeId);
            inactiveColor = ColorInfo.getInactiveColor(toolbarTextAppearance, activeColor);
        }
        // Control buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Status text
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and Repeat
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // Colors the player controls with the toolbar's background and text colors
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color, so only the foreground colors are applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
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
        // Delegates to the shared static checker with "material".
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the playback mode, binds the player unless a bind exists or is pending, registers each
     * receiver only if its field is null so repeated starts never register twice, binds the cache
     * service, and redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // Bind to AudioService
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            // Binding with BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
            // sets serviceBound.
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // bind to the cache service
        if (!cacheBound) {
            // cacheBound keeps bindService's return value, so a failed bind is tried again on the
            // next onStart.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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

        // Make sure the UI is showing the latest playing data
        updatePlaybackUi();
    }

    /**
     * For expandable lists, coming back to the activity re-expands when the manager's status is
     * EXPANDED, or reloads the saved file with the 24-hour age limit when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622084_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause so refreshList can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart in full: saves an expandable list unless the manager is already saving or
     * expanding, cancels the sync, unbinds both services, unregisters every receiver, and drops
     * the cached title view and seek bar so they are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio622084_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed connection is unbound, and so is a bind still pending at this point; both
        // flags are reset so onStart binds again.
        if (serviceBound || bindingPending) {
            // unbindService needs the same connection object that bindService was given.
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }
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
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog state and control flags under the keys read in onCreate; the
     * scroll offset is read from the live dialog view only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                // Save the current scroll position to restore it after a screen rotation
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs are created once per id and refilled by onPrepareDialog on each show;
     * removeDialog discards one so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The information is filled in during onPrepareDialog()
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running fetch and discards the dialog, but only
                // when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the metadata fetch when the
     * spinner dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the artist, album, year, station and description sections shows heading,
                // divider and text when its field is non-empty and hides all three when it is
                // empty; an empty title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(R.string.track_has_no_title);
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling earlier would have no height to move through.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Start the task to retrieve the track information
                final AudioItem item = pendingItem;
                // With no pending item the spinner is removed through a post, so the removal runs
                // after the current show finishes.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                // Live streams are queried through ShoutcastInfoTask with their URL; a URL that
                // last returned no metadata skips the query and opens the dialog with the
                // configured details only.
                if (item.trackType.isLiveStream()) {
                    // Don't query a stream that already failed
                    if (!isNewUrl(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                        break;
                    }
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoUpdated(StreamMetadata info) {
                            if (info == null || info == StreamMetadata.empty()) {
                                // A null or empty result records the URL as failed. The dialog is still
                                // shown with the configured title and description.
                                lastBadUrl = item.uri;
                            }
                            showTrackInfo(item, info);
                        }
                    };
                    ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    break;
                }
                pendingItem = item;
                // Shared listener for file and asset tracks: it clears the pending state, then on
                // the UI thread swaps the spinner for the info dialog, taking artist, album and
                // year from the metadata (or "" when none) and title and description from the
                // item.
                TrackInfoListener onAcquire = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoUpdated(final StreamMetadata info) {
                        Audio622084.this.pendingItem = null;
                        trackInfoTask = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    if (info != null) {
                                        trackInfoArtist = info.artist;
                                        trackInfoAlbum = info.album;
                                        trackInfoYear = info.year;
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read through a file descriptor opened from the app's assets,
                // with the playlist folder as prefix. Example: folder "music" and uri "a.mp3" open
                // "music/a.mp3"; an empty or null folder opens the uri as it is.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(onAcquire);
                    trackInfoTask = task;

                    try {
                        String fileName = item.uri;
                        String path = playlist != null ? playlist.folder : null;
                        if (path == null || "".equals(path)) {
                            fileName = item.uri;
                        } else {
                            fileName = path + '/' + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // If the asset cannot be opened, the pending state is cleared and the
                        // spinner removed, so no dialog follows.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    break;
                }
                // Any other track has its metadata read from its URI by StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(onAcquire);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                break;
        }
    }

    /**
     * Stores the request and row, then checks storage access. Without it, a rationale dialog may
     * come first, and the system request uses the same code so onRequestPermissionsResult can map
     * it back. With it, the sound is set at once and the pending values are cleared.
     */
    private void requestSetAsSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Must request permission to write to external storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Try to get the permission
                                ActivityCompat.requestPermissions(Audio622084.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already available, start the ringtone-set service
            switch (requestCode) {
                // Request codes map to RingtoneManager types; any other code sets nothing but
                // still clears the pending values.
                case REQUEST_RINGTONE_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND_PERMISSION:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Keeps the request and row, then asks the user to allow write-settings access; OK opens the
     * system screen for this package and onActivityResult resumes the request. Cancel, the
     * negative button or dismissing the dialog clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    /**
     * Both buttons share okListener, which tells them apart by the button id; dismissing without a
     * button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // Use the support library's dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog permissionDialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        permissionDialog.show();
    }

    /**
     * An empty result array means the request was cancelled. The pending values are cleared after
     * every result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SOUND_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Returning from the settings screen checks write access again; if granted and a request is
     * pending, the storage step runs with the stored code and row, otherwise the pending values
     * are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                        requestSetAsSound(pendingRequestCode, pendingItemPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no separate runtime grant to check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * The share action is shown in the toolbar when there is room, or removed when disabled. The
     * refresh entry stays only when refreshNeeded, and a spin requested before the menu existed
     * starts now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // Need to restore the refresh action menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // This app does not require refreshing, remove the menu item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeParent != null) {
            SubMenu submenu = shuffleModeParent.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode selectedMode = getShuffleMode();
                int selectedId;
                if (selectedMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                } else {
                    selectedId = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = submenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeParent = menu.findItem(R.id.repeat_mode);
        if (repeatModeParent != null) {
            SubMenu submenu = repeatModeParent.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode selectedMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (selectedMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = submenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle cases leave processed false, so those items are also passed to the superclass;
     * repeat changes need a playlist, and the other cases handle the item completely.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // The list position is saved before expanding, so the rebuilt list can return to the
            // same rows.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The share text prefers the service's now-playing title when it is prepared and not
            // no_track, adding the URI for remote items; without a prepared player the current
            // playlist item is described; if both give nothing, the station name is used.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        // The service has a descriptive title to use for sharing
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, appLabelRes));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                processed = true;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any metadata fetch, drops the service reference and stops blinking before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Previous and next go to the service when it plays this list;
     * otherwise they only move this list's index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this list to the service and starts its current index, or 0
                        // when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceTrigger.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Switch from Sequential to Shuffle,
                    // or switch from Shuffle to Sequential
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Switch from Off to Repeat Once,
                    // or switch from Repeat Once to Repeat All
                    // or switch from Repeat All to Off
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Each tap moves one step in the cycle OFF to ONE_TRACK to ALL_TRACKS and back
                    // to OFF, with a toast naming the new mode.
                    switch (mode) {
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
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * False for null, and for the URL recorded in lastBadUrl after a failed query; any other URL
     * is new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * May be called from a task listener, so all UI work is posted to the handler. The spinner is
     * replaced by the info dialog, and metadata fills the station section and extends the title.
     * Example: item title "Radio" and song title "Tune" give "Radio", a blank line, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        pendingItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // This is an identity comparison: only the exact instance returned by
                    // StreamMetadata.empty() counts as "no data". A null or empty result shows the
                    // configured title with no station section.
                    if (info != null && info != StreamMetadata.empty()) {
                        // The station section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line; a non-zero status counts as online.
                        String newLine = System.getProperty("line.separator");
                        // Use the Shoutcast info if set
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + info.getSongTitle();
                        }
                        shoutcastInfo = "";
                        shoutcastInfo += getString(
                                info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(
                                R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(
                                R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(
                                R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(
                                R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Use the configured info
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this list and shuffles it when turning shuffle on. The service's list gets
     * the same mode and is shuffled only when it is a different instance, so a shared list is not
     * shuffled twice. The mode name is saved with commit, which writes synchronously, before the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffle the service's playlist unless it already matches this one
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save the new mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon with the inactive tint, SHUFFLE keeps the icon and uses
     * the active tint, and any other value shows the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveColor;
                    break;
                case SHUFFLE:
                    tint = activeColor;
                    break;
                default:
                    // Use an inactive shuffle indicator when the state is unknown
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * tinted inactive, the other two active, and an unknown value gets the inactive look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeColor;
                    break;
                default:
                    // Use an inactive repeat indicator when the state is unknown
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, then this list, then the indicator, and saves the name so
     * the next loaded or expanded list starts with it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save the new mode to use when creating the next playlist
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text on screen instead of queueing
     * messages.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, contentView);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The argument is ANDed with isPlayingPlaylist, so the pause button shows only while the
     * service plays this list; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean playingPlaylist) {
        playingPlaylist = playingPlaylist && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The seek bar is looked up lazily because onStop clears the field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The label is cached after the first lookup; the blink runnable and stopTitleBlink use the
     * same field.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later checks against no_track
     * see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * loadSavedRepeatMode returns OFF when nothing is stored, so the playlist and service
     * fallbacks are reached only when getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Set a default value
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved mode first, defaulting to SEQUENTIAL, then the
     * playlist, the service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Set a default value
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // The default name means a missing entry reads as OFF; a stored name that matches no
            // constant makes valueOf throw.
            String name = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // A missing entry reads as SEQUENTIAL; the stored name must match a constant exactly.
            String name = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having a phone; otherwise
        // PHONE_TYPE_NONE means no phone.
        boolean result = true;
        // Don't crash just because we can't get the TelephonyManager
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    // Checks if external storage is available for read and write
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
     * the item is not a live stream and, for ringtones, the device has a phone; each failure shows
     * its own toast. Only then is SetRingtoneService started with the item, folder and sound type.
     */
    private void setAsSound(int position, int soundType) {
        // If external storage is mounted, try to set the ringtone
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream cannot be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", soundType);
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringResId;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringResId);
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise refreshSpinning
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the deferred spin flag as well, so a later menu creation does not start the spinner
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Redraws the control bar from the bound service. When it plays this list the seek bar is
     * enabled and, once prepared, gets the duration as maximum, the position and both time labels,
     * with -1 shown as "0:00"; the title changes only if none is set or it shows no_track.
     * Otherwise everything is reset to no_track and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // Only replace the current title if nothing else has been set or it is "No track"
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String formattedTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        formattedTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);
                    // Set the total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        formattedTime = TimeFormatter.format(duration);
                    } else {
                        formattedTime = "0:00";
                    }
                    setTotalTimeText(formattedTime);
                    // Start the update timer if the audioService is playing
                    if (audioService.isPlaying()) {
                        // The poll starts only while playing; progressUpdater reschedules itself
                        // and stops when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only while it plays this list; programmatic
                // updates pass fromUser false and return early.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        if (isPlayingPlaylist()) {
                            // Track the cursor
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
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
                stopTitleBlink();
                // Update the list to remove any indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lists are compared by id, not by instance, so a reloaded copy of the same list still counts
     * as playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(MAIN_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Sets the manager's current playlist to a new one built from the template and current modes,
     * then asks the manager to fill it from the resource arrays and save it to the JSON file. The
     * reply comes as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and either stops the
     * spinner started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622084_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622084/playlist_92";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio622084_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622084_track_files);
        intent.putExtra(
                "com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622084_track_titles);
        intent.putExtra(
                "com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622084_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622084_track_types);
        intent.putExtra(
                "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622084_playlist.json");
        // Save the list again after it is expanded
        intent.putExtra(
                "com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver expand the list instead.
     */
    private void loadPlaylistFile(long maxAgeMilliSecs) {

        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.action.LOAD", null,
                this, Audio622084_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622084_playlist.json");
        intent.putExtra(
                "com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The manager saves whatever its current playlist is, so this activity's list is set there
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796868.Audio622084.PlaylistManager.action.SAVE", null,
                this, Audio622084_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622084_playlist.json");
        Audio622084_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, to the activity's own
     * preferences, together with the player state name and current track index when a playlist
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            // No row is completely visible
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_PREF, position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * A missing entry scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622084_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Creates the adapter on first use or gives the existing one the new list, attaches the cache
     * service (possibly still null), starts a cache sync and restores the scroll position. It then
     * consumes any pending auto-play request with the same rules as onServiceConnected: only when
     * stopped, or paused on another list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // The recyclerView is not available yet
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622084));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsAreEqual = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistsAreEqual) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playFirstOnConnect = false;
            } else if (playFirstOnConnect) {
                boolean playlistsAreEqual = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistsAreEqual) {
                    // Start from the first track
                    playTrack(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Works only after currentTimeView has been looked up; stopping the blinker alone could leave
     * the label hidden, so it is made visible again.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            // Stop blinking and make sure the time is not hidden
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
