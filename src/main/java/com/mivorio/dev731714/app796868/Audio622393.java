/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * at once from string-array resources or, when the resources mark it expandable, loaded and
 * expanded by Audio622393_PlaylistManager. The manager's results return as local broadcasts to
 * PlaylistManagerReceiver and reach the service through syncServicePlaylist. onStart binds
 * AudioService and AudioCacheService and registers four local receivers, and onStop undoes all of
 * it, so service fields and cached views can be null between those calls and most methods check
 * for that. A background CacheSyncTask aligns each track's cache state with the files on disk and
 * with the player. Long-press menus set a track as ringtone, notification or alarm sound after the
 * needed permission steps, share it, show its metadata, or manage its download.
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
 * The activity is its own click listener for the transport buttons and indicators, and also the
 * adapter's item-click and context-menu listener; refreshList passes this three times to the
 * PlaylistAdapter constructor. Shuffle and repeat modes live in a shared preferences file, while
 * scroll position, player state and current index go to the activity's own preferences.
 */
public class Audio622393 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Set in onCreate; playTrack, the receivers and several menu cases call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * a stop should blank the title and whether updateUi should fetch it from the service, and it
     * is saved across recreation under TrackNameKey.
     */
    private String statusText;
    /**
     * Passed to StationNames.getName to build share text when neither the service nor the playlist
     * gives a description; it holds -1 here.
     */
    int nowPlayingIndex = -1;
    /**
     * Refresh action looked up in onCreateOptionsMenu. It is null before the menu exists, and also
     * when needRefresh is false because the item is then removed; in both cases showRefreshAction
     * only records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request that came before the refresh menu item existed.
     * onCreateOptionsMenu calls showRefreshAction again when this is set, and the flag is kept
     * across recreation under ProgressPendingKey.
     */
    private boolean progressPending;
    /**
     * Background color of the music controls strip, taken from the toolbar swatch in
     * onToolbarSwatchReady when the swatch gives a real color.
     */
    private int toolbarColor;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true whenever the
     * playlist is found to be expandable in onCreate, and it is restored from the saved state.
     */
    private boolean needRefresh;
    /**
     * Chooses how the playlist is obtained in onCreate (manager load or expansion versus building
     * straight from resources). It also gates saving the playlist in onStop and reloading or
     * re-expanding it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The list shown in the RecyclerView. It is replaced by the manager's loaded or expanded list,
     * and by the service's own instance in onServiceConnected when both share an id, so the
     * activity and the service can end up working on one object.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistLoadTask playlistLoader;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track index kept while a
     * permission prompt or the settings page is open. The asynchronous results in onActivityResult
     * and onRequestPermissionsResult resume from them, and every exit path puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * A single Toast is created lazily and reused by showToast, so quick repeated shuffle or
     * repeat taps change the text of one toast rather than stacking new ones.
     */
    private Toast toast = null;

    /**
     * Starting colors that stay in use until applyThemeColors runs from onCreate or
     * onToolbarSwatchReady. accentColor colors the active controls and texts, and tintColor colors
     * the shuffle and repeat indicators when their mode is off.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected. bindPending marks a bindService call whose
     * connection has not arrived yet, so onStart does not bind twice, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Autoplay request from onCreate: autoPlayTrack holds the index from the AutoPlayTrack extra,
     * and autoPlayPending asks for the first track when the activity starts fresh and not from a
     * notification. Whichever of onServiceConnected and refreshList first has both a playlist and
     * a service consumes and clears the request, whether or not it starts playback.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Each flag enables one context-menu entry, and shareActionEnabled enables the toolbar share
     * action; onContextItemSelected checks them again, so a disabled entry does nothing even if
     * chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts. For example, title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable item then gets " " and
     * its uri appended. With no title, only the uri is used. With no item, or neither title nor
     * uri, the result is "". Any other result is wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String streamName = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // The track has a title.
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // Parentheses are added only if at least one part exists. For example, no artist,
                // album "B" and year "2000" take the hasAlbum branch and give "Song (B, 2000)",
                // and a title alone stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + trackArtist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle = trackTitle + ")";
                }
                if (item.isRemote()) {
                    // trackTitle is non-empty in this branch because a title was required to enter
                    // it, so a remote item always gets the space before its uri.
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
                streamName = trackTitle;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    streamName = item.uri;
                }
            }
        }
        // An empty result tells callers that nothing was found, so they can use their own
        // fallback; the share menu, for instance, then uses the station name.
        return streamName.length() > 0 ? getString(R.string.listening_to, streamName) : "";
    }

    /**
     * Runs once WRITE_SETTINGS is known to be held. It stores the request and track in fields so
     * an asynchronous permission result can resume the work. It then either asks for
     * WRITE_EXTERNAL_STORAGE, showing a rationale dialog first when the platform says one is due,
     * or, if storage access is already granted, calls setAsSound at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The OK button starts the real request with the stored code, and cancel, the
                // negative button or dismissing the dialog all forget the pending action, so a
                // later result finds -1 in both fields.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user's answer arrives in onRequestPermissionsResult
                                        // under permissionRequestCode, which there selects the
                                        // sound type for setAsSound.
                                        ActivityCompat.requestPermissions(Audio622393.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The fields stay set on this path because onRequestPermissionsResult still needs
            // pendingTrackIndex; that method clears both after handling the answer.
            return;
        }

        // Request codes map to RingtoneManager types as 1 to ringtone, 2 to notification and 3 to
        // alarm, the same mapping used in onRequestPermissionsResult and by the context-menu group
        // ids.
        switch (requestCode) {
            case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio622393_PlaylistManager to read the saved JSON playlist, giving the largest age in
     * milliseconds it may have. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver. onCreate and onRestart pass one day (60*60*24*1000 = 86,400,000),
     * and onCreate passes 0 when track info is shown or pending.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.action.LOAD",
                null,
                this,
                Audio622393_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622393_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Receives AudioService's local broadcasts. Every action is dropped unless the service is on a
     * playlist with this screen's id, so playback started from another screen never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing STATE extra, so the service has to send a
                // valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track starts: its now-playing text is shown, the pause button appears,
                    // blinking stops, and the progress resets to 0:00 before the duration is
                    // known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // onStop clears seekBar, so it is looked up again here before being reset to
                    // zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // After a stop the title is blanked, unless it already reads no_track,
                        // which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateUi reads duration, position and title from the service and restarts
                    // the one-second progress updates.
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // While paused the elapsed time blinks; the other states call resetBlink to
                    // stop it and leave the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) progressBlinker.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the list reflects the player's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text is blanked while the service is
                // stopped unless the title already reads no_track, which matches the Stopped case
                // above.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change.
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // A service error replaces the track title; an error without a message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's two result actions; both actions are received
     * and left without any handling here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Handles the manager's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the manager's
     * current playlist, reapply the stored shuffle and repeat modes and pass it to the service.
     * PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR broadcast with
     * status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // alreadyPlaying is computed before playlist is replaced, so the id comparison
                // uses the old list. A service with no playlist at all also counts as matching, so
                // it receives the new list as well.
                boolean alreadyPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // The modes are read before the list changes: they come from preferences, and from
                // the old playlist only when preferences are unavailable.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio622393_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                } else {
                    // With no playlist from the manager nothing is changed, not even the list
                    // shown.
                    return;
                }
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // syncServicePlaylist moves the new list's current index onto the track the
                // service is playing before the list is shown.
                syncServicePlaylist(playlist);
                refreshList();
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
                // A loaded list is written back at once, whereas an expanded one is saved by the
                // manager itself because expandPlaylist sets SAVE_AFTER_EXPANDING.
                savePlaylist();
                if (alreadyPlaying) {
                    // The list is handed to the service again here, with playerType 0, the value
                    // every call in this class uses.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                }
                updateUi();
                // A list the service still holds in the paused state starts the elapsed-time blink
                // again after the refresh.
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) progressBlinker.start();
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: a new playlist is built and expanded from the resource
                // arrays, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alreadyPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio622393_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The progress is hidden even when the manager returned no playlist, so the action
                // view does not stay expanded.
                hideRefreshAction();
            } else if ("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING changes the UI; other statuses are ignored.
                    // PlaylistStatus.valueOf throws for a status name it does not know.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // A freshly loaded cache file triggers a full pass over the playlist, since its
                // records may not match the files now on disk.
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
        // cancel(true) makes isCancelled true, which the task's loops check per item, and a
        // cancelled AsyncTask skips onPostExecute, so only the newest sync redraws the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // The task reads playlist and both service fields through this reference from its
        // background thread.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * The Runnable given to BlinkTimer flips the elapsed-time view between visible and invisible
     * on each run; resetBlink stops the timer and makes the view visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * On connect the AudioService comes from the binder's serviceReference. The service is then
     * reconciled with this screen: it is given this playlist if it has none, or its own instance
     * is adopted when both share an id. Last, any pending autoplay runs, but only if the service
     * is stopped, or paused on another playlist, so playback already going on here is not
     * restarted.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The reference's get() result may be null; the audioService null checks below allow
            // for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.start();
            }
            // Reconciling needs both sides: without a playlist yet, PlaylistManagerReceiver or
            // refreshList does this work once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist.  Give it one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    // Adopting the service's instance means index moves and shuffles by either
                    // side are seen by both; setShuffleMode then uses isSameInstance to avoid
                    // shuffling the one shared list twice.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // For example, a service paused on this same playlist gives false, so reopening
                // the screen leaves that playback alone, while a stopped service gives true.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // An explicit track index wins over autoPlayPending, and both requests are cleared
                // after one attempt even when canAutoPlay is false.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored modes, which may differ from those the
            // service had before binding.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * cacheBound is set from bindService's return value in onStart, and again here once the
     * connection is up.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The service is pointed at audio_cache.dat first, and then Audio622393_cache.dat is
            // loaded and merged into it; this order of the two calls is the one every connection
            // uses.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622393_cache.dat");

            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            }
            // The cache records are known only from this point, so the rows' cache states are
            // checked now.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // playlistLoader is cleared along with the cache service; cacheBound stays as it was,
            // so onStop still unbinds the connection.
            audioCacheService = null;
            playlistLoader = null;
        }
    };

    /**
     * Shows exactly one of play and pause: pause when playing is true and the service is on this
     * playlist, play in every other case. The buttons are looked up when the fields are still
     * null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name that exists in the service's
     * cache directory; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * lastBadHtml holds the uri of the last live stream whose metadata fetch came back empty, and
     * a new request for that uri skips the network fetch. A null url returns false, which also
     * skips the fetch.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Moves the current track of the given playlist to the track the service is playing, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.verify();
                // The comparison is with the field playlist, not newPlaylist. When the service
                // already holds a list equal to the screen's, the index matching is skipped and
                // only playerState is copied before the hand-over.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A service list with another id is left alone: returning here skips
                    // setPlaylist, so playback started from another screen keeps its list.
                    if (!oldPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only when its item is the one the service is
                    // playing. Otherwise the playing item is searched in the new list by item and
                    // then by uri; for example, a track playing at old index 4 that sits at 2
                    // after expansion gives 2.
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldIndex = newPlaylist.indexOf(item);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The service's state is copied into the playlist so saveListState can store it
                // under PlayerStateKey.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Builds a playlist from the template name, source, stored modes and activity class, and makes
     * it the manager's current playlist. It then starts the EXPAND action with the resource arrays
     * of files, titles, descriptions and track types, and shows the refresh progress. Expansion
     * ends with PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver handles.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio622393_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.templateName = "Audio622393/playlist_133";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio622393_PlaylistManager.setCurrentPlaylist(builder.build());

        // The resource ids are the same four arrays onCreate passes to fromResources when the list
        // is not expandable.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622393_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622393_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622393_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622393_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622393_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the options menu does not exist yet, this only sets progressPending, and
        // onCreateOptionsMenu shows the progress later.
        showRefreshAction();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Attaches playlist to the RecyclerView, creating the adapter on first use so the cast after
     * the if/else holds, then passes it the cache service, starts a cache sync and restores the
     * saved scroll position. It then consumes any pending autoplay by the same rule as
     * onServiceConnected, so whichever of playlist and service arrives last starts playback.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622393));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Autoplay needs both the list and the service; without either, the request stays
            // pending for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSameAsService = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSameAsService = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Returns "audio_event", since "Audio".toLowerCase() gives "audio".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored, so the result is
     * null only when preferences are unavailable, which is when getShuffleMode falls back. valueOf
     * throws if a stored name matches no constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;
        if (prefs != null) {
            String modeName = prefs.getString(ShuffleModesKey, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        return result;
    }

    /**
     * Same scheme as loadShuffleMode for the repeat mode, with OFF as the default when nothing is
     * stored.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            String modeName = prefs.getString(RepeatModesKey, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        return result;
    }

    /**
     * Uses the activity's own preferences from getPreferences, not the shared file from getPrefs;
     * with nothing saved the list scrolls to position 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(PlaylistListIndexKey, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, and, with a playlist, its player state and current index,
     * into the activity's own preferences. It runs from onPause and before a manual refresh so
     * refreshList can restore the scroll afterwards.
     */
    private void saveListState() {
        if (layoutManager == null) return;
        // NO_POSITION comes back when no row is fully visible, for example with an empty list, and
        // is stored as 0.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PlaylistListIndexKey, firstVisibleItem);
                if (playlist != null) {
                    editor.putString(PlayerStateKey, playlist.playerState.name());
                    editor.putInt(CurrentTrackKey, playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before onPause returns.
                editor.commit();
            }
        }
    }

    private boolean blinkVisible = false;

    /**
     * Matches by playlist id, not by instance, so a reloaded or expanded copy of the same list
     * still counts as the one playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Gives the user-facing name for a RingtoneManager type in the setAsSound messages.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid here; setAsSound
            // receives only those three from this class.
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * From Android M (API 23) writing system settings is a special permission granted on a
     * settings page; earlier versions grant it at install, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no voice radio and cannot ring, so the ringtone
     * option is hidden and refused; a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int currentPhoneType = tm.getPhoneType();
            if (currentPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has telephony. Each failure
     * shows a long toast and stops. Otherwise the item, the playlist folder and the type go to
     * SetRingtoneService, whose result comes back as a broadcast.
     */
    private void setAsSound(int pos, int type) {
        boolean externalStorageIsMounted = isStorageMounted();
        if (!externalStorageIsMounted) {
            Toast.makeText(Audio622393.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio622393.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range index, such as a stale pendingTrackIndex of -1, gives null and the
        // could-not-get-item message.
        AudioItem item = (playlist.isValidIndex(pos)) ? playlist.getItem(pos) : null;
        if (item == null) {
            Toast.makeText(Audio622393.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else if (item.trackType.isLiveStream()) {
            Toast.makeText(Audio622393.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio622393.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService is started even if the activity stops meanwhile, so the work is not
        // tied to this screen.
        Intent intent = new Intent(Audio622393.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * statusText is set even when the view is missing, so onSaveInstanceState still keeps the
     * latest title.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Null or empty text shows nothing, which lets setShuffleMode and setRepeatMode pass null from
     * the options menu to change a mode quietly.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and uses tintColor; SHUFFLE keeps the current icon and
     * uses accentColor. Any other value gets the plain icon in tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local list is shuffled first. The service's list is shuffled too unless isSameInstance
     * says it matches the local one, so the same order is not reshuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The choice is written to the shared preferences file, so getShuffleMode returns it from
        // then on, also after a restart.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(ShuffleModesKey, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                // The colorPrimary filter is replaced by the SRC_IN accent filter applied after
                // the switch.
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through its setRepeatMode method while the local list's field is set
     * directly. The mode is then stored for getRepeatMode, and the toast is shown only for a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Without a bound service only the local list and the stored preference change, and the
        // service reads the modes again later when PlaylistManagerReceiver hands it a list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(RepeatModesKey, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored preference wins. The local playlist, then the service, then SEQUENTIAL are used
     * only when preferences are unavailable; since loadShuffleMode defaults to SEQUENTIAL, a first
     * start returns SEQUENTIAL even if the playlist says otherwise.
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
     * Same order as getShuffleMode: preference, then playlist, then service, then OFF.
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
     * The shared file named by SharedPreferencesKey holds only the shuffle and repeat modes in
     * this class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SharedPreferencesKey, MODE_PRIVATE);
    }

    /**
     * Sets the current index, gives the service the playlist and sends the play action with
     * TRACK_INDEX. Nothing happens if the adapter has no item at index or no service is bound. If
     * the connection is not up yet, it binds with the same intent and returns, and
     * onServiceConnected later calls updateUi.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so it follows the order the rows show, including
        // after a shuffle.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes the next updateUi fetch the title from the service,
            // because its title refresh runs when trackTitleView is null.
            trackTitleView = null;
            // bindService needs a matching unbindService; bindPending makes onStop do that even if
            // onServiceConnected never ran.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    /**
     * A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id carries the track index, which
     * onContextItemSelected reads back. Group 6 is track info, 1 the ringtone (only with
     * telephony), 2 the notification sound, 3 the alarm sound and 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item to describe.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, and the item id is the track position. Cases that need a service
     * call build intent for the single startService after the switch, and logClick marks actions
     * that start playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int BAD_POSITION = -1;
        int position = item.getItemId();
        // -1 means the entry is not tied to a track, so it goes to the base class.
        if (position == BAD_POSITION) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;
        Intent intent = null;
        boolean logClick = false;

        // Groups 11 to 19 cover download and play, download, cancel download, play, pause, stop,
        // rewind and delete of the cached file.
        switch (item.getGroupId()) {
            case 1: // Set ringtone
                if (ringtoneMenuEnabled) {
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted) {
                        // Settings permission already held, so the next step is the storage
                        // permission.
                        setRingtoneWithPermission(1, position);
                    } else {
                        // Otherwise the settings page is opened first, and onActivityResult
                        // resumes with the stored code and index.
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Set notification sound.
                if (notificationMenuEnabled) {
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Set alarm sound.
                if (alarmMenuEnabled) {
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildTrackDescription(audioItem);
                            // With nothing to describe, the text falls back to the station name
                            // for nowPlayingIndex.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, nowPlayingIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Audio622393.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio622393.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // onPrepareDialog(3) reads pendingItem to choose and start the metadata
                        // fetch while the progress dialog shows.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and play when done
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Downloads apply only to cacheable tracks that are not live streams; other
                    // items are ignored without a message.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code because PendingIntents
                        // compare equal on intent and request code, ignoring extras; with a fixed
                        // code, a second track's play intent would be taken as the first one's.
                        int requestId = RequestCodes.next();
                        final Playlist playlistCopy = playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                        if (playlistCopy != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlistCopy.id);
                        }

                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622393_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }

                        // Include the intent that loads the saved playlist.
                        Intent intentLoad = Audio622393_PlaylistManager.createLoadIntent(this, "Audio622393_playlist.json");
                        // Flags 0: an existing PendingIntent with the same intent and code would
                        // be reused, which the fresh request code prevents.
                        PendingIntent piLoad = PendingIntent.getService(this, RequestCodes.next(), intentLoad, 0);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", piLoad);

                        // The play PendingIntent asks AudioService to play this track of the
                        // playlist with this id, with a title if there is one, and carries the
                        // manager's action prefix and the load PendingIntent.
                        PendingIntent piPlay = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (piPlay != null) {
                            // Without a bound cache service the download goes through startService
                            // with the play PendingIntent as AUTOPLAY_INTENT; with one, download
                            // is called directly with the same PendingIntent.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", piPlay);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(audioItem.uri, false, true, piPlay);
                            }
                            logClick = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    // Without a bound cache service the DOWNLOAD intent, with AUTOPLAY false, is
                    // started after the switch; otherwise the uri is queued directly.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                        } else {
                            // queueDownload is the same call CacheSyncTask uses to requeue QUEUED
                            // items.
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play track
            case 15: // Play track
                playTrack(position);
                logClick = true;
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind act only when the service is on this playlist and the
                    // chosen row is its current track, so they cannot stop another screen's
                    // playback.
                    boolean isActivatable = playlist.hasSameId(audioService.getPlaylist()) && (playlist.isCurrent(position));
                    if (isActivatable) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isActivatable = playlist.hasSameId(audioService.getPlaylist()) && (playlist.isCurrent(position));
                    if (isActivatable) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                    }
                }
                break;
            case 18: // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean itemHandled = false;
                    // Example: the player is on this track, so it seeks to 0 and the cached
                    // position is reset; for any other track only the cached position for its uri
                    // is set to 0, if the cache service is bound.
                    boolean isActivatable = playlist.hasSameId(audioService.getPlaylist()) && (playlist.isCurrent(position));
                    if (isActivatable) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // The stored resume position is reset as well, so a later play starts
                            // from the beginning.
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        itemHandled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            itemHandled = true;
                        }
                    }
                    if (itemHandled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                        } else {
                            // With no cache service bound, the DELETE intent built above is
                            // started after the switch.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only groups 12, 16, 17 and 19 can leave an intent here, and only when their
        // preconditions held.
        if (intent != null) {
            startService(intent);
        }
        // The analytics getters are called for actions that start playback.
        if (logClick) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622393_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch color of -1 leaves the controls' background unchanged, and applyThemeColors treats
     * -1 as asking for the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int darkMutedColor) {
        if (accentColor != -1) {
            toolbarColor = accentColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(darkMutedColor);
    }

    // A color of -1 takes the text color of the toolbar theme.
    private void applyThemeColors(int color) {
        // -1 with no toolbar theme leaves accentColor at its previous value.
        if (color == -1) {
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        // tintColor defaults to the accent color and becomes the theme's inactive variant of it
        // when a toolbar theme exists.
        tintColor = this.accentColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        // These views are looked up fresh; the locals shadow the fields of the same names, which
        // this method leaves unchanged.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Play sends TRACK_INDEX set to the current index, or 0 without a playlist. Previous and next
     * go through the service only when it is on this list; otherwise they move the local current
     * index and redraw the rows without playing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // A playlist with no current track passes -1 here, and the service decides what to
                // play.
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingCurrentPlaylist has checked audioService for null, so its use here is
            // covered.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Moving the index without the service lets the user pick a track before pressing
                // play.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio622393.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio622393.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // A toggle: SEQUENTIAL goes to SHUFFLE, and any other mode goes back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode mode = getRepeatMode();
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
                default:
                    break;
            }
        }
    }

    /**
     * Makes playlist the manager's current playlist and starts the SAVE action; the manager
     * reports PLAYLIST_SAVED when done.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.action.SAVE",
                null,
                this,
                Audio622393_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622393_playlist.json");
        // The manager takes the playlist from this static holder, not from the intent, so it is
        // set before startService.
        Audio622393_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and makes the elapsed time visible, so a stop during the hidden phase does
     * not leave it hidden; without a cached view nothing is changed.
     */
    private void resetBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One listener serves both buttons, which it tells apart by the button id, and the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Opens the system page where the user grants this package permission to modify system
     * settings. That page returns no grant result, so onActivityResult checks canWriteSettings
     * again under WriteSettingsRequestCode.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev731714.app796868"));
                                // A user leaving the page without granting is handled in
                                // onActivityResult, where the stored request is cleared.
                                startActivityForResult(intent, WriteSettingsRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Resumes or drops the stored ringtone request after the settings page. Other request codes go
     * straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WriteSettingsRequestCode) {
            // The page's resultCode says nothing about the permission, so it is checked again
            // directly.
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the requests from setRingtoneWithPermission. An empty grantResults, which
     * the platform gives when a request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // pendingTrackIndex was stored before the request, so the track chosen then is the
                // one set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, also after handing an unknown one to the
        // base class.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(Audio622393.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background loop reads the activity's fields
         * through it.
         */
        Audio622393 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is read once, so a replacement during the run does not switch lists
            // halfway through the loop.
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Files count as present only when caching is enabled, and QUEUED records are
                // queued again only when the downloader is enabled.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean playingCurrentPlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // isCurrent matters only together with playingCurrentPlaylist; when another
                    // list plays, no item here is treated as the playing one.
                    AudioItem currentItem = playingCurrentPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int limit = currentPlaylist.size();
                    for (int i = 0; i < limit && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.containsItem(url)) {
                            // The file has been downloaded, is downloading or is queued for download.
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A record marked downloaded whose file is gone, or with caching off,
                            // is marked not completed.
                            if (cacheItem.downloaded) {
                                boolean exists = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setCompleted(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setCompleted(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are handed to the downloader again, but only cacheable
                            // tracks that are not live streams, the same rule the download menu
                            // uses.
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrentPlaylist || !isCurrent)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                        // The current track's mark follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and a stopped player leaves the record
                        // untouched through continue.
                        if (playingCurrentPlaylist && isCurrent) {
                            CacheItem.CacheState playState;
                            if (playerService.isPlaying()) {
                                playState = playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!playerService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(url, playState);
                            result = true;
                        }
                    }
                } else {
                    // Audio service was not available, do not update playing state.
                    int limit = currentPlaylist.size();
                    for (int i = 0; i < limit && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // Without a player this pass only checks downloads against the files;
                            // playing states are left as they are.
                            if (cacheItem.downloaded) {
                                boolean exists = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    continue;
                                }
                                activity.audioCacheService.setCompleted(url, false);
                            } else {
                                // Only a DOWNLOADED state needs checking here; other states
                                // continue to the next track.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean exists = storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                if (exists) {
                                    activity.audioCacheService.setCompleted(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // true when any record changed, which tells onPostExecute to redraw the rows.
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so the adapter can be notified here but not in
            // doInBackground.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Holds the one sync that may run; startCacheSync cancels it before starting a new one, and
     * onStop cancels it.
     */
    private Audio622393.CacheSyncTask cacheTask;

    /**
     * Sets up the controls, the list and the saved state, then chooses how to get the playlist. If
     * the manager is loading or expanding, it waits for the broadcast; if the resources mark the
     * list expandable, it loads the saved list; otherwise it builds the list from the resources
     * and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622393_activity_title);

        // In this layout music_controls is a ViewStub that is filled with the music_controls
        // layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The RecyclerView and layout manager are set before any path below calls refreshList,
        // which needs both.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo;
        // Restores the track-info state. A non-null pendingItem means a metadata request was under
        // way, which also counts as having track info.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);
            showingTrackInfo = hasTrackInfo;
            lastBadHtml = savedInstanceState.getString(lastBadKey);
            // AudioItem is stored with putParcelable in onSaveInstanceState and read back with the
            // same key.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoKey);
            if (pendingItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);

            trackInfoScrollY = savedInstanceState.getInt(ScrollKey, 0);

            // The title is restored before the service connects; since the view is then cached,
            // updateUi replaces it only when it reads no_track.
            statusText = savedInstanceState.getString(TrackNameKey);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(ProgressPendingKey);
            needRefresh = savedInstanceState.getBoolean(RefreshActionKey);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistExpandableKey);
        } else {
            hasTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honored only on a fresh start, so recreating the activity after
            // rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AutoplayTrackKey, -1) : -1;
            fromNotification = intent.getBooleanExtra(FromNotificationKey, false);
        } else {
            fromNotification = false;
        }
        // A fresh start not from a notification asks for the first track once both playlist and
        // service are ready.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is still busy, its broadcast delivers the playlist, so no new load or
        // build is started.
        boolean isLoadingExpanding = Audio622393_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622393_track_types, R.array.Audio622393_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: with no track info shown or pending, the saved list may be up to
                // 60*60*24*1000 = 86,400,000 ms old; otherwise 0 is passed.
                long maxAgeMillisecs = (!showingTrackInfo && !hasTrackInfo) ? 60 * 60 * 24 * 1000 : 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Not expandable: the playlist comes straight from the four resource arrays, so
                // refreshList can show it at once without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio622393/playlist_133";
                builder = builder.fromResources(this, R.array.Audio622393_track_files, R.array.Audio622393_track_titles, R.array.Audio622393_track_descriptions, R.array.Audio622393_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Loading or expansion is in progress.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio622393_track_types, R.array.Audio622393_track_files);
            }
            // An expansion already under way shows the refresh progress, deferred with
            // progressPending until the menu exists.
            if (Audio622393_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(Audio622393.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view, filled in onPrepareDialog, and 3 is an
     * indeterminate progress dialog shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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
                        }).create();
                break;
            case 3: // progress dialog for obtaining track metadata
                // Cancelling stops the metadata task and removes the dialog, so the next
                // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // removeDialog runs only when a task existed; without one, cancelling
                            // just closes the dialog.
                            removeDialog(3);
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
     * needRefresh keeps the refresh item, and a progress request made before the menu existed is
     * replayed through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action enabled the share item always shows in the toolbar with the share
        // icon; otherwise it is removed from the menu.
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
        // refreshMenuItem is set or cleared here, and showRefreshAction and hideRefreshAction
        // depend on it.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * showingTrackInfo is true while dialog 2 shows track info; its OK button and cancel set it
     * back to false.
     */
    boolean showingTrackInfo;
    /**
     * Track whose metadata is being fetched, set by the track-info menu entry and cleared by
     * showTrackInfo, a cancel or onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose metadata came back empty; saved across recreation under
     * lastBadKey.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;

    /**
     * The metadata tasks' callbacks call this, possibly off the main thread. The task fields are
     * cleared at once, and the UI work is posted to the main-thread handler, which removes the
     * progress dialog, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        metadataTask = null;
        pendingItem = null;
        // handler is created in a field initializer, so it belongs to the thread that built the
        // activity, the main thread.
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            String artist;
                            String album;
                            String title;
                            String year;
                            String shoutcastInfo;

                            // StreamMetadata.empty() is compared by identity and means "no metadata".
                            // Its result is shown like a failure. A file's metadata gives its tags.
                            boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
                            // A live stream with metadata shows stream details instead of tags:
                            // its current song goes under the item title after a blank line, and
                            // artist, album and year stay empty.
                            if (hasInfo && item.trackType.isLiveStream()) {
                                String nl = System.getProperty("line.separator");
                                // Example: item title "Radio" and song "Tune" give "Radio", two
                                // line separators, then "Tune"; an empty song title leaves just
                                // "Radio".
                                title = trackInfo.getSongTitle().length() > 0 ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;
                                artist = "";
                                album = "";
                                year = "";
                                // A status of 0 reads as offline and any other value as online,
                                // followed by the listener counts and bitrate on separate lines.
                                String online = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                                int currentListeners = trackInfo.currentListeners;
                                int peakListeners = trackInfo.peakListeners;
                                int maxListeners = trackInfo.maxListeners;
                                int uniqueListeners = trackInfo.uniqueListeners;
                                int bitrate = trackInfo.bitrate;

                                shoutcastInfo = online;
                                shoutcastInfo += nl;
                                shoutcastInfo += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
                                shoutcastInfo += nl;
                                shoutcastInfo += getString(R.string.metadata_peak_listeners, peakListeners);
                                shoutcastInfo += nl;
                                shoutcastInfo += getString(R.string.metadata_max_listeners, maxListeners);
                                shoutcastInfo += nl;
                                shoutcastInfo += getString(R.string.metadata_bitrate, bitrate);
                            } else {
                                // A file, or a stream without metadata, keeps the item title, and
                                // without metadata the tag fields are empty.
                                title = item.title;
                                artist = hasInfo ? trackInfo.artist : "";
                                album = hasInfo ? trackInfo.album : "";
                                year = hasInfo ? trackInfo.year : "";
                                shoutcastInfo = "";
                            }
                            trackInfoTitle = title;
                            trackInfoShoutcast = shoutcastInfo;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2); // shows track info dialog
                            // A live stream that gave no metadata is remembered so the next
                            // request for its uri skips the fetch.
                            if (!hasInfo && item.trackType.isLiveStream()) {
                                lastBadHtml = item.uri;
                            }
                        }
                    });
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless track info is meant to show and the dialog's view was
                // inflated in onCreateDialog.
                if (!showingTrackInfo
                        || trackInfoView == null) return;
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, rule and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after layout; the offset is the one
                            // saved in onSaveInstanceState, or 0 for a newly fetched track.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                // Picks the fetcher: ShoutcastInfoTask for live streams unless this uri last
                // failed, AssetInfoTask for files packaged as assets, and StreamInfoTask for other
                // files. Each one reports through showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // A stream whose uri is in lastBadHtml skips the network and goes straight to
                    // the no-metadata display.
                    if (item.trackType.isLiveStream()) {
                        // It is a live stream.
                        if (isDifferentFromLastBad(item.uri)) {
                            TrackInfoListener callback = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else { // file
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String name = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3";
                                    // a null or empty folder opens the uri as it is.
                                    name = folder + "/" + name;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(name);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files are read from their uri by StreamInfoTask, which
                            // reports the same way as the asset task.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed again.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    int trackInfoScrollY;

    /**
     * Used to post UI work from the metadata callbacks onto the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation at creation time, read from the default display in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Binds both services and registers the four receivers. Each step is skipped when already
     * done, so repeated calls do not bind or register twice. updateUi runs with whatever state is
     * there and runs again when the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);

        // The binding intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound too; onStop unbinds it.
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound; cacheBound then stays
            // false, so the next onStart tries again.
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach them.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622393.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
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

        // Early UI pass: without a connected service it shows no_track and 0:00 times until
        // onServiceConnected calls updateUi again.
        updateUi();
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service is on this
     * list, seeking is enabled and, once prepared, the max, position, total time and title are set
     * and the one-second updates start while playing. Otherwise everything resets to 0:00 and
     * no_track.
     */
    private void updateUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service when no title view is cached (after onStop
                    // or playTrack), no title was ever set, or it reads no_track; otherwise a
                    // title from a broadcast or saved state stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitle(trackName);
                    }

                    int position = audioService.getCurrentPosition();
                    // -1 means the service does not know the position, which shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    setTotalTime((total != -1) ? TimeFormatter.format(total) : "0:00");

                    if (audioService.isPlaying()) {
                        // progressRunnable then reposts itself every second while the service is
                        // playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player; the service's position updates also call
                // setProgress but come with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing state once it is on this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and elapsed time to the service's position once a second, rescheduling
     * itself only while the service is playing; it stops without a service or seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // Scheduling stops when playback does; updateUi starts it again when play resumes.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * result marks items handled here; anything else, including the shuffle items, goes to the
     * base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is saved first, so refreshList restores it after the expansion
            // replaces the list.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            // While the service is prepared, the share text is its now-playing text plus the uri
            // of a remote item, for example "listening_to(X)" followed by a space and the stream
            // uri. Otherwise the playlist's current item is described, and the station name is the
            // last fallback.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0) {
                        if (!trackName.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackName);
                        }
                    }
                    AudioItem stream = audioService.getCurrentItem();
                    if (stream != null && stream.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += stream.uri;
                    }
                } else {
                    // -1 means no current track, and the text falls to the station name below.
                    int pos = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (pos != -1 && playlist != null) {
                        shareText = buildTrackDescription(playlist.getCurrentItem());
                    }
                }

                // An empty text, also from a no_track title on a local file, is replaced by the
                // station name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, nowPlayingIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The refresh item's expanded action view shows progress. Without the menu item the request is
     * stored in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared in both cases, so a hidden progress is not replayed when the menu
     * is built again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The scroll position, player state and track index are stored each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Cancelling the metadata task stops a late result from posting dialogs after this point, and
     * the blinker is stopped.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        progressBlinker.stop();
        super.onDestroy();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It cancels
     * the cache sync, unbinds both services and unregisters all four receivers, and drops cached
     * views so updateUi and setTrackTitle look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving while the manager is saving or expanding is skipped because the manager already
        // holds the current list.
        if (playlistExpandable && !Audio622393_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bindService call has to be matched by unbindService even before onServiceConnected, so
        // bindPending also leads to an unbind.
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // With trackTitleView null, the next updateUi takes the title from the service again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * On return from the stopped state with an expandable list: an EXPANDED status expands again,
     * a SAVED status reloads the saved file with a one-day limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622393_PlaylistManager.getStatus(this);
            // The return skips the load below, since expansion ends with its own broadcast.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60 * 60 * 24 * 1000);
            }
        }
    }

    /**
     * Saves the track-info dialog state, the pending metadata item, the refresh flags and the
     * title; onCreate reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GettingTrackInfoKey, pendingItem);
        }
        outState.putString(lastBadKey, lastBadHtml);
        outState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);
        // The scroll offset is read from the live view now so onPrepareDialog can restore it after
        // recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(ScrollKey, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitleKey, trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, trackInfoArtist);
        outState.putString(TrackInfoYearKey, trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, trackInfoDescription);

        outState.putBoolean(ProgressPendingKey, progressPending);
        outState.putBoolean(RefreshActionKey, needRefresh);
        outState.putBoolean(PlaylistExpandableKey, playlistExpandable);

        outState.putString(TrackNameKey, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * retainingInstance is set true here and reset to false in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Marks the submenu entries that match the current shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the correct check state for shuffle modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem targetItem = submenu.findItem(id);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }

        // Select the correct check state for repeat modes.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any other value fall back to the repeat-off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem targetItem = submenu.findItem(id);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Name of the shared preferences file from getPrefs; it holds the shuffle and repeat modes
     * under ShuffleModesKey and RepeatModesKey.
     */
    private static final String SharedPreferencesKey = "com.mivorio.dev731714.app796868.AudioActivity";
    private static final String PlayerStateKey = "playerState";
    private static final String CurrentTrackKey = "currentTrack";
    /**
     * Stored value is a Playlist.ShuffleMode name read back with valueOf, so renaming a constant
     * breaks reading a stored value.
     */
    private static final String ShuffleModesKey = "PLAYLIST_MODE";

    private static final String ScrollKey = "TrackInfoScrollY";

    private static final String GettingTrackInfoKey = "GettingTrackInfo";

    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String TrackInfoTitleKey = "TrackInfoTitle";

    private static final String lastBadKey = "LastBad7Html";

    /**
     * Stored value is a Playlist.RepeatMode name, read back the same way as the shuffle mode.
     */
    private static final String RepeatModesKey = "REPEAT_MODE";

    private static final String ProgressPendingKey = "StartProgressWhenActionReady";
    private static final String RefreshActionKey = "NeedRefreshAction";
    private static final String PlaylistExpandableKey = "PlaylistIsExpandable";
    private static final String TrackNameKey = "StatusText";
    private static final String AutoplayTrackKey = "AutoPlayTrack";
    private static final String FromNotificationKey = "fromNotification";

    /**
     * Kept in the activity's own preferences from getPreferences, not in the shared file.
     */
    private static final String PlaylistListIndexKey = "listIndex";

    /**
     * Request code for the settings page in startActivityForResult; onActivityResult matches it,
     * and it differs from the runtime permission codes 1 to 3.
     */
    private static final int WriteSettingsRequestCode = 50;

    private static boolean defaultFlag = true;

    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
}
