/*
 * Shows a playlist of audio tracks in a RecyclerView with a transport bar, and drives a bound
 * AudioService by sending it start-service intents and mirroring its state from local broadcasts.
 * The list comes either straight from resource arrays or from Audio622404_PlaylistManager, which
 * loads, expands and saves it in the background and reports back by broadcast. A bound
 * AudioCacheService keeps per-track cache records, and CacheSyncTask checks them against the files
 * on disk. The playlist, audioService and cacheService fields are shared by all of these paths;
 * onStart binds and registers receivers and onStop undoes both. Row context menus set ringtones
 * through a storage and write-settings permission flow, share text, and look up track info for a
 * dialog.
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
 * Serves as the click listener for the transport buttons and as both row listeners of the
 * PlaylistAdapter, which refreshList creates with this activity in those roles.
 */
public class Audio622404 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarSwatchColor;

    /**
     * Ids for the deprecated showDialog/onCreateDialog/onPrepareDialog mechanism; DIALOG_WAIT is a
     * progress dialog shown while a lookup runs, and DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    /**
     * Used as a context menu group id, so it has to differ from the groups 1 to 4 and 11 to 19
     * that onContextItemSelected also switches on; the item id carries the row position.
     */
    private static final int CONTEXT_TRACK_INFO = 6;
    /**
     * Passed to StationNames.getName when no now-playing text can be built for the share text.
     */
    int shareTitleRes = -1;

    private static boolean enabled = true;

    private CacheSyncTask cacheSyncTask;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * consults it.
     */
    private static MivorioActivity.ParentChecker navigationHelper =
            new MivorioActivity.ParentChecker();

    /**
     * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The fields from here to trackInfoDescription are the text the info dialog shows; they are
     * written to the saved state and read back in onCreate, so an open dialog shows the same
     * content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while DIALOG_WAIT is up; onPrepareDialog starts the
     * lookup for it, and it is saved so a restored activity counts as still getting track info.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, kept so cancelling the wait dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * The URI of the last live stream whose lookup returned nothing; isNewHtml compares against it
     * so that URI is not looked up again. It is volatile because the lookup listener writes it and
     * other code reads it.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; it decides whether
     * onCreate loads or builds the list, whether onStop saves it, and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation not opened from a notification; it is cleared once refreshList
     * or onServiceConnected has had the chance to start the first track.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Carry a ringtone request across the permission dialogs and their results: type 1 is
     * ringtone, 2 notification and 3 alarm, and -1 in either field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The refresh menu item is present only while needRefresh is true. refreshSpinning records
     * that the progress animation was wanted before the item existed, so onCreateOptionsMenu can
     * start it later.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;

    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * it is part of the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; onServiceConnected and the playlist broadcasts may replace it
     * with another instance.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * One Toast is reused so quick toggles of shuffle or repeat replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Both start at the same value; applyThemeColors recomputes them from the toolbar theme or a
     * supplied color.
     */
    private int normalColor = 0xdfffffff;
    private int selectedColor = 0xdfffffff;

    /**
     * serviceBound becomes true once the connection arrives. bindRequested is set before
     * bindService so onStart does not bind twice and onStop still unbinds a request whose
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioService audioService;

    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService for the cache service and is cleared on unbind in
     * onStop.
     */
    private boolean cacheBound;

    /**
     * Switches for the ringtone, notification and alarm context menu entries, the share entry, and
     * the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Mirrors the text last put in the track title view; other code compares it with the no_track
     * string to decide whether a new title may overwrite it, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Whether the next blink tick shows the current-time view; the blinker runnable flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread; lookup results
     * post their dialog work to it.
     */
    private final Handler handler = new Handler();

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, passed as the maximum age when
     * loading the saved playlist file.
     */
    final static long CACHE_DAY = 1000L * 60 * 60 * 24;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, read only on a fresh creation; -1
     * means there is no such request.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    /**
     * Each tick applies blinkVisible and then flips it. Because it starts false, the first tick
     * hides the current time, the second shows it, and so on.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is found lazily by setCurrentTime, so ticks before that do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the listening_to text for one item. Example: title "Song", artist "Ann", no album,
     * year "1999", with a URL gives "Song (Ann, 1999) " followed by the URL. With no title the URL
     * alone is used; with neither, the result is "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only present parts go in the parentheses, joined by ", ". With no artist, album
                // "Live" and year "2001" the text is "Song (Live, 2001)"; with none of the three
                // it is the bare title.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) nowPlaying += ", " + album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // Remote items also get their URI after one space, so the shared text points at
                // the stream or file.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the URI is used alone, and only when it is non-empty; a null or
                // empty URI leaves the text empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Empty text stays empty instead of being wrapped, so callers can test the length and pick
        // their own fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Records the request first, because the permission callbacks only get a request code and need
     * the index. Without WRITE_EXTERNAL_STORAGE it either explains and asks, or asks at once, and
     * returns; onRequestPermissionsResult finishes the job. With the permission it maps type 1, 2
     * or 3 to the RingtoneManager constant, calls setRingtone and clears the pending pair.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog requests the permission only on OK; Cancel, any other button or
            // dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The ringtone type doubles as the permission request
                                        // code, so onRequestPermissionsResult knows which kind to
                                        // set from the code alone.
                                        ActivityCompat.requestPermissions(Audio622404.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        // A type outside 1 to 3 matches no case, but the pending pair is still cleared below.
        switch (type) {
            case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies playback broadcasts from the audio service to the transport bar and the list, but
     * only while the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Checked before anything else, so playback of another screen's list leaves this UI
            // untouched.
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing extra or a name that is not a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing resets the bar to 0:00 and shows the pause button and blinking
                    // time while the service loads; the title comes from the service when it is
                    // bound.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // Only pausing stops the blink, so a paused player shows a steady time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.stop();
                        break;
                    // onStop sets seekBar to null, so it is looked up again here. The title is
                    // blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) seekBar =
                                (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows so their playing marks follow the service;
                // recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the bar's maximum, which updatePlayerUi
                    // sets from the service duration, so it can go straight into setProgress and
                    // TimeFormatter.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title is not no_track, matching the Stopped branch above.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))) {
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                // An error without a message keeps the current title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Registered in onStart for the cache service's STATUS_CHANGE, DOWNLOADED, DELETED and LOADED
     * broadcasts.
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

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        // cancel(true) also interrupts the worker thread; the old task checks isCancelled() in its
        // loops and skips its redraw when cancelled.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // Set before execute because doInBackground reads the playlist and both services through
        // this reference.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }


    /**
     * Registered for the two SetRingtoneService result actions; neither action changes any state
     * on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * Applies the results of the playlist manager: LOADED and EXPANDED adopt the manager's list,
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because hasSameId must compare the
                // service's list with the list this screen had until now. A service with no
                // playlist at all counts as playing this one.
                boolean isPlaying =
                    (audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist)));

                // Read before the field changes, because getRepeatMode and getShuffleMode can fall
                // back to the old playlist's modes, and the user's current modes are copied onto
                // the incoming list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through a static; when it is null the screen
                // keeps its old list.
                Playlist otherPlaylist = Audio622404_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Done before refreshing so the service and the new list agree on the current
                    // track before the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager under the same file
                    // name.
                    savePlaylist();
                    // isPlaying was computed against the previous list, so a service that was
                    // playing that list is switched to the new instance.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    // A service paused on this list should not leave the time blinking after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) titleBlinker.stop();
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as LOADED, without saving; expandPlaylist asks the manager to
                // save after expanding.
                boolean isPlaying =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().hasSameId(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist otherPlaylist = Audio622404_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh animation stops whether or not the manager had a list to hand over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // Enum.valueOf throws for a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, carrying over the current track when
    // the service is still playing an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When isEqualTo() holds against the playlist field, no index is carried over and
                // only the player state below is copied. Both callers set that field to
                // newPlaylist just before calling, so this compares the service's list with the
                // incoming one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different list id means the service plays another list; it is left as it
                    // is and not given the new one.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it still points at the item being
                    // played. Otherwise that item is looked up in the new list by indexOf and then
                    // by URI: an item at index 3 of the service list that now sits at 5 gives 5.
                    int i = servicePlaylist.getCurrentIndex();
                    if (i == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(i),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            i = newPlaylist.indexOf(item);
                            if (i == -1) i =
                                    newPlaylist.indexOfUri(item.uri);
                        } else i = -1;
                    }
                    // An index the new list rejects, such as -1, leaves its own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // Copied on the isEqualTo() path too, so the handed-over list always reports the
                // service's current playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached whenever the service exists, including when it had no list at all, so the
            // service ends up with the new list in those cases.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reconciles the cache service's records for this list's items with the files on disk and the
     * live player state, off the main thread, and redraws the rows when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622404 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Read once per run: with caching off, every downloaded record fails the file
                // check below and is reset.
                boolean keepInCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();

                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty() instead of the service's current item.
                    boolean isPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    AudioItem current = isPlaylist ?
                            playerService.getCurrentItem() :
                            AudioItem.empty();

                    int n = currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(current);

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record marked downloaded whose file is gone, or any such
                                // record while caching is off, is marked not completed.
                                if (cacheItem.downloaded) {
                                    boolean found = keepInCache &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (!found) {
                                        activity.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = keepInCache &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (found) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With the downloader on, QUEUED records are queued again, but
                                // only for items that are cacheable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the player, or
                            // PAUSED; a stopped player leaves its record as it is.
                            if (isPlaylist && isCurrent) {
                                if (playerService.isPlaying()) {
                                    activity.cacheService.setStatus(url,
                                            playerService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (playerService.isPaused()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int n = currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean found = keepInCache &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (!found) {
                                        activity.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean found = keepInCache &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    if (found) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task or an unchanged run skips the redraw.
            boolean isChanged = (Boolean)result;
            if (!isCancelled()) {
                if (isChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have a label; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored, so the playlist, service and OFF
     * fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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

    /**
     * Enum.valueOf throws if the stored string is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Stores the first fully visible row (0 when there is none), plus the list's player state and
     * current index. commit() writes synchronously, so the values are on disk before the activity
     * goes away.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;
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
    }

    /**
     * Uses the activity's own preferences, the same file saveListPosition writes; with nothing
     * saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Compares list ids, not instances, so an equal list loaded again still counts as the one the
     * service is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE marks a device without a
     * radio, for which the ringtone entry is hidden.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            // Play always hands this screen's list to the service first and then starts it at the
            // list's current index, or 0 when there is no list.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null?
                            playlist.getCurrentIndex(): 0);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // When the service plays this list, prev and next go to the service; otherwise only
            // the list's own selection moves and the rows are redrawn, without starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                break;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            case R.id.indicator_repeat: {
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
                }
                break;
            }
        }
    }

    /**
     * Playing shows the pause button and hides play, and the reverse otherwise; a service busy
     * with another list counts as not playing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(isPlaying? View.GONE: View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying? View.VISIBLE: View.GONE);
    }

    /**
     * Rebuilds the transport bar from the service. For this list the bar is enabled, its maximum
     * set to the duration and the times filled, with -1 shown as 0:00. Otherwise everything resets
     * to no_track with a blinking time. The seek bar is looked up again on each call because
     * onStop drops it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is applied only when no title is shown yet or it reads
                    // no_track, so an error or blank title set by a broadcast stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates, which re-post themselves
                        // while the service keeps playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this list, but the time text
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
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

                // The enclosing branch already checked that the service is non-null.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                // recyclerView is set in onCreate, before any path that reaches this method.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        // Looked up lazily and cached; onStop does not clear this field, unlike the title and seek
        // bar.
        if (currentTimeView == null) currentTimeView =
                (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) totalTimeView =
                (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeText);
    }

    private void startTitleBlink() {
        // The time is made visible when blinking starts, so the first tick hides it; before the
        // time view has been found nothing happens.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Recorded even when the title view cannot be found, so the text is still saved and can be
        // re-applied later.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }


    /**
     * Reads the position each second while playing. A position of -1 is passed to setProgress,
     * which ProgressBar clamps to its minimum, and the text shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.action.SAVE", null,
                this, Audio622404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622404_playlist.json");
        // The SAVE intent names only the file; the list itself goes through the manager's static
        // current playlist, so it is set before the service starts.
        Audio622404_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds and goes to the manager with the file name; onCreate passes 0
     * instead of CACHE_DAY when a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.action.LOAD", null,
                this, Audio622404_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622404_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row in the list first, then reads the item through the adapter; with no item it
     * stops after changing the selection. With a service it hands over the list, turns off auto
     * resume and starts playback at the row. titleView is dropped so the next title update looks
     * the view up again. An unbound service is bound with the same intent, and a bound one gets an
     * immediate UI refresh.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null? (AudioItem)adapter.getItem(position): null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Receives the AudioService through the binder's reference and links it with this screen's
     * list, then runs any pending autoplay once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) titleBlinker.stop();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks gets this screen's list. A service with a list of the
                // same id is adopted instead, so the screen and the service share one instance and
                // one current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Computed after the hand-over. A service paused on this list gives false, so
                // returning to the screen does not restart it; a service paused on another list
                // gives true.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // A requested track wins over start-up autoplay, and both requests are cleared
                // whether or not playback started.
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
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at audio_cache.dat, then merges Audio622404_cache.dat into it,
     * gives the adapter the service and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622404_cache.dat");

            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes the background task and context menu actions skip or
            // fall back to intents.
            cacheService = null;
            cacheTask = null;
        }
    };

    /**
     * False for null and for the URI whose last lookup returned nothing. With lastBadHtml "a" the
     * URI "a" gives false and "b" gives true.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs from lookup callbacks, so the dialog work is posted to the main-thread handler. Both
     * null and the StreamMetadata.empty() instance (compared by identity) show only the item
     * title; a file's metadata gives its tags.
     */
    void showTrackInfo(AudioItem item, StreamMetadata info) {
        final AudioItem fitem = item;
        final StreamMetadata finfo = info;
        // Cleared at once, so cancelling the wait dialog from now on finds no task to cancel.
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    // The wait dialog is removed, not just dismissed, so the next lookup gets a
                    // fresh one.
                    removeDialog(DIALOG_WAIT);
                    boolean hasInfo = finfo != null && finfo != StreamMetadata.empty();
                    // Without info, or for a track that is not a live stream, only the item title
                    // is shown and the stream block is left empty.
                    if (!hasInfo || !fitem.trackType.isLiveStream()) {
                        trackInfoTitle = fitem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream's song title goes under the item title after one blank line,
                        // when the stream reports one.
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = finfo.getSongTitle().length() > 0 ?
                                fitem.title + newline + newline + finfo.getSongTitle() :
                                fitem.title;
                        // status is numeric, and any non-zero value reads as online.
                        trackInfoShoutcast = getString(finfo.status != 0?
                                    R.string.metadata_status_online:
                                    R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                    finfo.currentListeners,
                                    finfo.uniqueListeners
                                ) + newline +
                                getString(R.string.metadata_peak_listeners,
                                    finfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                    finfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                    finfo.bitrate);
                    }
                    // Stream info carries no artist, album or year, so onPrepareDialog hides those
                    // rows; a file's tags fill them.
                    trackInfoArtist = hasInfo ? finfo.artist : "";
                    trackInfoAlbum = hasInfo ? finfo.album : "";
                    trackInfoYear = hasInfo ? finfo.year : "";

                    trackInfoDescription = fitem.description;
                    // A new result starts at the top; a restored dialog uses the saved scroll
                    // offset instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(fitem.uri);
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Positions outside the list produce no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        // The group id picks the action and the item id carries the row position, which
        // onContextItemSelected reads back.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony; setRingtone refuses
        // ringtones on other devices too.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position; -1 goes to the base class unhandled.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound. Without the system
                // write-settings grant the user is sent to grant it first, and onActivityResult
                // continues with the storage permission step.
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                // Shares the row's now-playing text, or the station name when that text is empty,
                // as a plain-text ACTION_SEND.
                case 4: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem aitem = playlist.getItem(position);
                            if (aitem != null) {
                                String playing = buildNowPlayingText(aitem);
                                if (playing.length() == 0) {
                                    playing = getString(R.string.listening_to,
                                            StationNames.getName(this, shareTitleRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, playing);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null) {
                            // Set before showDialog because onPrepareDialog reads it to start the
                            // lookup for this item.
                            pendingTrack = aItem;
                            showDialog(DIALOG_WAIT);
                        }
                    }
                    break;
                }
                case 11: { // download now and play when ready
                    if (playlist != null) {
                        AudioItem aitem = playlist.getItem(position);
                        if (aitem != null && aitem.isCacheable() && !aitem.trackType.isLiveStream()) {
                            // Two separate RequestCodes.next() values are used, so the play
                            // PendingIntent and the playlist-load PendingIntent do not overwrite
                            // each other.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = aitem.title;
                            // The PLAY intent carries everything the service needs to play this
                            // row later: index, player type, list id, the manager prefix, the
                            // title, and a PendingIntent that reloads the playlist file.
                            Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622404_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio622404_PlaylistManager.createLoadIntent(
                                    this, "Audio622404_playlist.json");
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            playlistIntent, 0));

                            PendingIntent actionIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            if (actionIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same autoplay PendingIntent starts it.
                                if (cacheService != null) {
                                    cacheService.download(aitem.uri,
                                            false, true, actionIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                            aitem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
                                            actionIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: { // queue download
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null && aItem.isCacheable() && !aItem.trackType.isLiveStream()) {
                            // Without a bound cache service the download is requested through a
                            // DOWNLOAD intent with autoplay off.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                        aItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            } else {
                                cacheService.queueDownload(aItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null) {
                            // Cancelling needs the bound service; without it nothing happens.
                            cacheService.cancelDownload(aItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row, like a normal tap.
                case 14:
                case 15: {
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row that is the current item of the list
                        // the service is playing.
                        boolean isPlaylist = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (isPlaylist) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        boolean isPlaylist = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (isPlaylist) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // For the current row the player seeks to 0 and its cached position is reset; for
                // another row only the cached position is reset, which requires the cache service.
                case 18: { // restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean isPlaylist = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(position);
                        boolean changed = false;
                        if (isPlaylist) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: { // delete cached file
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(position);
                        if (aItem != null) {
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI",
                                        aItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(aItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown groups go to the base class, whose answer is returned.
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when nothing was done.
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622404_activity_title);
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
    protected boolean isParentReachable() {
        return navigationHelper.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int themeColor) {
        // -1 means no swatch, so the controls keep their background and only the text and icon
        // colors are reapplied.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * -1 takes the control color of the toolbar theme; any other value is used as it is.
     * selectedColor is the theme's inactive variant of that color, and equals it when no theme is
     * found. Transport buttons and time texts use normalColor, while the shuffle and repeat
     * indicators start with selectedColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
            }
        } else {
            normalColor = color;
        }
        selectedColor = normalColor;
        int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            selectedColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeId), normalColor);
        }

        ImageView button;

        button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(normalColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(normalColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(normalColor);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // 50 is the request code used for the write-settings screen. If writing is now allowed
            // and a request is pending, it continues to the storage permission step; otherwise the
            // request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        // Codes 1 to 3 are the ringtone types used as permission request codes; a denial just
        // drops the request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: storage mounted, a list, a valid index, not a live stream, and
     * telephony for ringtones, each failure giving a toast. The work itself is done by
     * SetRingtoneService with the item, the list's folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
                return;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, and anything else drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener gets OK and Cancel and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;

        MenuItem menuItem;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Applies the mode to the service and the list, updates the icon and stores it under
     * REPEAT_MODE, where getRepeatMode reads it first; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon tinted with selectedColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending with a normalColor SRC_IN filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    color = selectedColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling reorders the screen's list and the service's list. The service list is shuffled
     * separately only when it is another instance, so a shared instance is shuffled once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it with normalColor;
     * SEQUENTIAL uses the shuffle icon tinted with selectedColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    color = selectedColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionTaken = false;
        Intent intent = null;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // The shuffle items leave actionTaken false, so the base class is also asked to handle
        // them.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                actionTaken = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                actionTaken = false;
                break;
            // With a prepared service the share text comes from its now-playing text plus the URI
            // of a remote item; otherwise it is built from the list's current item. Empty text
            // falls back to the station name.
            case R.id.share: {
                String playing = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        playing = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (playing.length() > 0) playing += " ";
                        playing += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playing = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (playing.length() == 0) {
                    playing = getString(R.string.listening_to,
                            StationNames.getName(this, shareTitleRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, playing);
                actionTaken = true;
                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                actionTaken = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a list; without one the base class gets the
                // item.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    actionTaken = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    actionTaken = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    actionTaken = true;
                }
                break;
            // Saves the scroll position before the list is rebuilt from the resource arrays.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                actionTaken = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                actionTaken = true;
                break;
        }
        return actionTaken || super.onOptionsItemSelected(item);
    }


    /**
     * Only collapses the action view; refreshSpinning is cleared so a menu built later does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * With the menu item present the animation starts now and nothing is remembered. Without it
     * refreshSpinning becomes true, so onCreateOptionsMenu starts the animation once the item
     * exists.
     */
    private void startRefreshAnimation() {
        boolean skip;

        if (refreshItem != null) {
            skip = true;
            MenuItemCompat.expandActionView(refreshItem);
        } else skip = false;
        refreshSpinning = !skip;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the views first, then restores dialog, title and refresh state, decides on
        // autoplay, and finally gets a list by waiting for the manager, loading the saved file, or
        // building it from resources.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622404_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout, so
            // findViewById(R.id.music_controls) finds the bar in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);


        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // The keys read here must match the ones written in onSaveInstanceState, including the
        // spelling of LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Autoplay requests are honoured only on the first creation, not after a configuration
            // change.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is loading or expanding, no new request is sent and its broadcast will
        // deliver the list; the flags are computed only on a fresh creation, since a restored
        // state already holds them.
        if (Audio622404_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio622404_track_types,
                            R.array.Audio622404_track_files);
            }
            if (Audio622404_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio622404_track_types,
                            R.array.Audio622404_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A restored track info dialog loads with a maximum age of 0; otherwise a saved
                // file up to one day old is requested.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? CACHE_DAY : 0);
            } else {
                // A list that cannot be expanded is built straight from the resource arrays with
                // the current modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio622404/playlist_137";
                expander = expander.fromResources(this, R.array.Audio622404_track_files,
                    R.array.Audio622404_track_titles, R.array.Audio622404_track_descriptions,
            R.array.Audio622404_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved only when present, so onCreate treats a lookup as
        // running only if this key holds an item.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the dialog only while it is showing; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.
                findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service with its START action unless a bind is in place or pending,
        // binds the cache service, and registers each receiver once; onStop undoes all of this.
        // The final UI refresh covers a service whose connection came before the receivers.
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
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
        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, the list's player state and its current index each time the
        // screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding it, stops the
        // background sync, unbinds both services and unregisters all receivers. The cached title
        // and seek bar are dropped so they are looked up again.
        super.onStop();

        // An expandable list is saved on stop unless the manager is saving or expanding it.
        if (playlistExpandable) {
            if (!Audio622404_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // For an expandable list, an EXPANDED status rebuilds the list and a SAVED status reloads
        // the saved file with a one-day maximum age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622404_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_DAY);
            }
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory;

        switch(id) {
            case DIALOG_TRACK_INFO:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case DIALOG_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                return progressDialog;
            }
        return super.onCreateDialog(id);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (!showingTrackInfo || trackInfoView == null) break;

            TextView text;

            text = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                        trackInfoTitle: getString(R.string.track_has_no_title));
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll is applied after the text has been laid out;
                        // restored dialogs thus reopen at the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
            break;
        case DIALOG_WAIT:
            final AudioItem pendingItem = pendingTrack;
            // With no item to look up, the wait dialog removes itself through a post, after the
            // framework has finished showing it.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT);
                        }
                    });
                }
                break;
            }
            // Live streams use ShoutcastInfoTask, unless this URL already returned nothing; then the
            // empty result is shown without a lookup.
            if (pendingItem.trackType.isLiveStream()) {
                if (isNewHtml(pendingItem.uri)) {
                    pendingTrack = pendingItem;
                    TrackInfoListener infoListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoUpdated(StreamMetadata info) {
                            if (info == null || info == StreamMetadata.empty()) {
                                // A null or empty result records the URI, so the next request for
                                // it shows the empty result without a network lookup.
                                lastBadHtml = pendingItem.uri;
                            }
                            showTrackInfo(pendingItem, info);
                        }
                    };
                    ShoutcastInfoTask infoTask = new ShoutcastInfoTask(infoListener);
                    currentTask = infoTask;
                    infoTask.execute(new String[]{pendingItem.uri});
                    break;
                }
                showTrackInfo(pendingItem, StreamMetadata.empty());
                break;
            }
            // Non-live items read tags through a TrackInfoListener. An empty tag title falls back
            // to the item's own title.
            pendingTrack = pendingItem;
            TrackInfoListener metadataListener = new TrackInfoListener() {
                @Override
                public void onTrackInfoUpdated(StreamMetadata tags) {
                    final String title = tags.title;
                    final String artist = tags.artist;
                    final String album = tags.album;
                    final String year = tags.year;
                    // Cleared before the post, so a cancel of the wait dialog from now on finds no
                    // task.
                    currentTask = null;
                    pendingTrack = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT);
                                trackInfoTitle = title != null && title.length() > 0 ?
                                        title : pendingItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
            };
            if (pendingItem.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                currentTask = assetTask;
                try {
                    String url = pendingItem.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Asset paths are relative to the list's folder: folder "audio" and URI
                    // "a.mp3" open "audio/a.mp3", and an empty or null folder uses the URI alone.
                    String source = folder != null && !"".equals(folder) ?
                            folder + "/" + url : url;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(source)});
                } catch (IOException ex) {
                    ex.printStackTrace();
                    currentTask = null;
                    pendingTrack = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(pendingItem, null);
                            }
                        });
                    }
                }
                break;
            }
            // Any other item is read through StreamInfoTask from its URI.
            StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
            currentTask = streamTask;
            streamTask.execute(new String[]{pendingItem.uri});
            break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the service reference, and stops the blinker so it no
        // longer ticks on this activity's views.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Autoplay fires when the
     * service is stopped, or paused on another playlist; a service paused on this playlist stays
     * paused.
     */
    protected void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio622404));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        ((PlaylistAdapter)recyclerView.getAdapter()).setCacheService(cacheService);
        // Each refresh starts a new cache pass, cancelling one still running, so the rows match
        // the new list.
        startCacheSync();
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a start-up autoplay request the method returns here, leaving
                // autoPlayOnStart as it is.
                if (!autoPlayOnStart) return;
                boolean isPlaying = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void expandPlaylist() {
        // Publishes an empty list, built with the current modes and this class name, as the
        // manager's current list, then asks it to fill the list from the resource arrays and save
        // it to the playlist file. The application context is used for the intent, and the refresh
        // animation runs until EXPANDED or ERROR arrives.
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622404.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622404_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622404/playlist_137";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio622404_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622404_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622404_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622404_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622404_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME",
                "Audio622404_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
}
