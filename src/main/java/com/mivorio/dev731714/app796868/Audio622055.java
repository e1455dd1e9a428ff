/*
 * Runs an audio playlist screen that binds to an audio playback service and an audio cache
 * service, keeps its Playlist in step with the playlist the playback service holds, and mirrors
 * playback in a seek bar, time labels, a title and play/pause buttons. The playlist is either
 * built from resource arrays in onCreate or delivered by a playlist manager service through local
 * broadcasts after a load or an expansion. Bindings and receivers are made in onStart and released
 * in onStop, so every callback has to cope with null services. A background CacheSyncTask
 * reconciles each track's cache record with files on disk and with the player, and context menu
 * groups drive ringtones, sharing, track info dialogs and cached downloads.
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
 * The activity is its own button click listener and the PlaylistAdapter's row click and row
 * context menu listener, so every user action on the list or the control bar ends up in onClick,
 * onItemClick, onCreateContextMenu or onContextItemSelected below.
 */
public class Audio622055 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Passed to StationNames.getName to build a share text when describeItem yields nothing for
     * the chosen track.
     */
    int currentResourceId = -1;

    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the "material"
     * key, whether the parent can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * pendingRequestCode holds the kind of sound requested (1 ringtone, 2 notification, 3 alarm)
     * and pendingTypeCode the playlist index of the track; both survive the permission dialogs and
     * the system settings round trip, and -1 in either means nothing is pending. They are reset to
     * -1 after every outcome, granted, denied or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTypeCode = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads its scroll view to remember how far the user scrolled.
     */
    private View trackInfoView;
    /**
     * Restored scroll offset of the track info dialog, applied through a posted scrollTo once the
     * description section is shown; reset to 0 for every newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the sections of the track info dialog; null or empty hides a
     * section, and all of them are written to the instance state so an open dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched: set before showDialog(3), cleared when the fetch
     * reports or is cancelled, and parcelled in onSaveInstanceState; when it is restored in
     * onCreate the playlist is loaded with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. The result callback for files and assets ignores a result once
     * this is null, which is how a cancel from the progress dialog discards late answers.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose metadata fetch returned nothing; isNewHtml compares
     * against it so asking again for the same stream shows the dialog at once without a new
     * network fetch.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistLoadTask pendingPlaylistTask;
    /**
     * True when the resource arrays say the playlist can be expanded; only then are playlists
     * loaded from and saved to the JSON file in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity is being recreated for a configuration change and cleared again in
     * onPause.
     */
    private boolean isRetainingConfig;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    /**
     * These four flags decide both which context menu entries are offered and whether a chosen
     * entry still runs in onContextItemSelected; shareMenuShown controls the share item in the
     * options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * Alternated by the blinker's runnable; the time label is shown when the flag is true and
     * hidden when false before each flip.
     */
    private boolean blinkState = false;
    /**
     * The refresh menu item, or null when the menu has not been created or needRefresh is false;
     * its action view is expanded while the playlist expands.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can start the
     * refresh animation once the item is there; saved and restored with the instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the playback service already holds a playlist with the same
     * id, the service's object replaces this one so both share a single instance.
     */
    private Playlist playlist;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity; the
     * metadata callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler;
    /**
     * Blinks the current time label while playback of this playlist is paused; started on the
     * Paused state and stopped by resetBlinking and onDestroy.
     */
    private BlinkTimer blinker;
    /**
     * Polls the service once a second while it plays; see the constructor for how it ends.
     */
    private Runnable progressUpdater;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle; compared with the no_track string to decide whether a new
     * title may replace it, and saved to the instance state.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast;
    private int toolbarColor;
    private int accentColor;
    private int secondaryColor;
    private LocalBroadcastManager broadcastManager;

    /**
     * The one CacheSyncTask that may run; startCacheSync cancels it before starting a new one and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;

    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Both autoplay requests are one-shot: whichever of refreshAdapter or onServiceConnected first
     * sees both a playlist and a bound service decides whether to play and then clears them.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrackIndex;


    /**
     * Builds the two service connections, the blink and progress runnables and the handler before
     * onCreate runs, so they exist by the time onStart binds.
     */
    public Audio622055() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service object; audioService is whatever
                // that reference holds, which may be null, hence the null checks below.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;

                // Called before the playlist checks so the controls show the service's state as
                // soon as the binding exists.
                updateControls();

                // If the player is paused on this playlist, blink the current time.
                if (audioService != null && isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                // Make sure the service and this activity look at the same playlist.
                if (playlist != null && audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // The service has nothing to play yet, so it is given this activity's
                    // playlist, player type 0 and auto resume turned off.
                    if (currentPlaylist == null || currentPlaylist.size() == 0) {
                        // Tell the audio service about the playlist we currently have
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    }
                    else {
                        // When the ids differ the service keeps playing its own playlist and this
                        // activity's playlist stays separate; isPlayingCurrentPlaylist is then
                        // false, so broadcasts are ignored until the user starts a track here.
                        if (playlist.hasSameId(currentPlaylist)) {
                            // Same playlist: use the service's object.
                            playlist = currentPlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(currentPlaylist);
                            }
                        }
                    }

                    // Autoplay is allowed only if the service is stopped or paused on a different
                    // playlist. For example, stopped gives true, paused on this playlist gives
                    // false, and playing anything gives false, so a running track is never
                    // interrupted.
                    boolean play = audioService.isStopped() || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                    // An explicit track index from the launch intent takes precedence over the
                    // start-of-list autoplay; both requests are cleared whether or not playback
                    // started.
                    if (autoPlayTrackIndex >= 0) {
                        if (play) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayOnStart = false;
                    }
                    else {
                        if (autoPlayOnStart) {
                            if (play) {
                                playTrack(0);
                            }
                            autoPlayOnStart = false;
                        }
                    }
                }

                // getShuffleMode and getRepeatMode read the stored preferences first, so the icons
                // follow the user's last choice rather than the service's values.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService still points at the last service object.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // Stored before cacheBound is set and before any sync, since CacheSyncTask and the
                // adapter both read cacheService.
                cacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;

                // Tell the service to load its persisted data.
                cacheService.selectFile("audio_cache.dat");
                // The activity's own cache file is merged after the shared cache file has been
                // selected.
                cacheService.loadAndMerge("Audio622055_cache.dat");

                // the rows show the tracks' cache state
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
                }
                // A sync started before the binding found no cache service and changed nothing, so
                // it is run again now that the service is known.
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // With cacheService null the context menu actions fall back to sending DOWNLOAD
                // and DELETE intents to the cache service instead of calling it.
                cacheService = null;
                // pendingPlaylistTask is cleared together with the cache service reference.
                pendingPlaylistTask = null;
            }
        };

        // Each tick flips the current time label between visible and invisible; resetBlinking
        // stops the timer and forces the label visible again.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });

        handler = new Handler();

        // The updater re-posts itself every 1000 ms only while the service reports playing, so a
        // pause or stop ends the loop by itself; updateControls posts it again when playback
        // resumes.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no valid position; the label then
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

        // The colour defaults hold until applyThemeColors runs; -1 for displayRotation and
        // autoPlayTrackIndex means no value.
        toast = null;
        accentColor = -536870913;
        secondaryColor = -536870913;
        displayRotation = -1;
        autoPlayTrackIndex = -1;
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "Band" and year "1999"
     * give "Song (Band, 1999)", and an album alone gives "Song (Album)". A URL is appended after
     * one space. With no title only the URL is used, and a null item gives empty track text. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Describe the item using whatever meta data is available.
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Metadata is joined in the order artist, album, year with ", " between them; for
                // example, album "Hits" and year "2001" without an artist give "Song (Hits,
                // 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    String metadataText = title + " (";
                    if (haveArtist) {
                        metadataText += artist;
                        if (haveAlbum) {
                            metadataText += (", " + album);
                        }

                        if (haveYear) {
                            metadataText += (", " + year);
                        }
                    }
                    else if (haveAlbum) {
                        metadataText += album;
                        if (haveYear) {
                            metadataText += (", " + year);
                        }
                    }
                    else if (haveYear) {
                        metadataText += year;
                    }
                    metadataText += ")";
                    title = metadataText;
                }

                trackText = title;
                // The URI is added only for remote items, so local files and assets share just
                // their title and metadata.
                if (item.isRemote()) {
                    String url = item.uri;
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += url;
                }
            }
            else {
                // No title. Use the URL if there is one, otherwise nothing.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText += item.uri;
                }
            }
        }

        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Handles broadcasts from the playback service. Every action is dropped unless the service
     * holds a playlist with this activity's playlist id, which also covers the unbound case.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Status is not for us.
                return;
            }

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState, and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Preparing a new track: the title comes from the service, the pause button
                    // shows, and the seek bar and time go back to zero before the track starts.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateControls reads the duration and position now that the track is
                        // prepared, and starts the once-a-second progress updater.
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // On stop the title is cleared, unless it already shows the no_track text, so
                    // that message stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after each state change so their playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extra reads as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string; a non-empty text is
                // blanked while the service is stopped, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    // While stopped, clear the title instead of showing the new text.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String message = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the cache service's status change, downloaded, deleted and loaded broadcasts
     * registered in onStart.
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
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this field, so it must be set
        // before execute.
        cacheSyncTask.activity = this;
        // An AsyncTask instance runs only once, which is why each sync creates a new task.
        cacheSyncTask.execute();
    }

    /**
     * Receives the playlist manager's results for load, expand, save and error, and adopts the
     * manager's current playlist when one is available.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds one with the same id as the old playlist, so the service should follow the
                // new one.
                boolean playlistsWereSame = false;

                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.hasSameId(playlist)) {
                        playlistsWereSame = true;
                    }
                }

                // Preserve the repeat and shuffle mode from before.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current playlist, not
                // through the intent.
                Playlist loadedPlaylist = Audio622055_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore the repeat and shuffle mode from before the load
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithService copies the service's current track and state into the new
                    // playlist before the adapter shows it.
                    syncWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now with the restored modes, is written back to the
                    // JSON file.
                    savePlaylist();

                    // playlistsWereSame can only be true when audioService was non-null above, so
                    // the dereference below has a service.
                    if (playlistsWereSame) {
                        // Associate the audio service with the playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Controls and blinking are brought up to date because the playlist object the
                    // service compares against has changed.
                    updateControls();

                    // If the player is paused on this playlist, blink the current time.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded from the file, so expand it.
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that nothing is saved here and the refresh
                // animation stops even when the manager has no playlist.
                boolean playlistsWereSame = false;

                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.hasSameId(playlist)) {
                        playlistsWereSame = true;
                    }
                }
                // Preserve the repeat and shuffle mode from before.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio622055_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore the repeat and shuffle mode from before the load
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistsWereSame) {
                        // Associate the audio service with the playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING has an effect, stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // Copies the service's playback position and state into the given playlist and hands it to the service.
    private void syncWithService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's playlist differs from this activity's one but has the loaded
                // playlist's id, the service's current track is looked up in the loaded playlist;
                // a playlist with another id returns early, leaving the service untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(loadedPlaylist)) {
                        return;
                    }
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. For example, if the service sits at index 3 but that track is
                    // at index 5 in the loaded playlist, indexOf gives 5.
                    if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Match the track itself, failing that its URL.
                            selectedIndex = loadedPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // A result of -1 or any index outside the loaded playlist leaves its current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(selectedIndex)) {
                        loadedPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The state is copied whenever the service has a playlist, even when the two
                // playlists are equal.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // The loaded playlist becomes the service's playlist, including when the service had
            // none.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * True whenever the bound service holds a playlist with this playlist's id, whether it is
     * playing, paused or stopped; false while unbound or without a playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
    }

    private void setCurrentTime(String time) {
        // The view is looked up on first use; if the layout lacks it the call changes nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes it and the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void resetBlinking() {
        // Stop blinking and leave the current time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text can still be saved and
        // restored with the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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
     * Null or empty messages show nothing.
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

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(final View target) {
        if (target == null) {
            return;
        }
        int id = target.getId();
        // Play hands this playlist to the service, even if the service was playing another one,
        // and starts the playlist's current index, or 0 without a playlist.
        if (id == R.id.play) {
            int trackIndex = 0;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // If the service holds this playlist it moves to the previous track itself; otherwise
            // only the selection in this playlist moves and the list is redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // only the local selection moves, as a manual advance.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap always switches between the
            // two modes.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Taps cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its own
            // toast.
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
     * A default name is passed to getString, so this returns null only if the preferences object
     * itself is null; valueOf throws for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            // REPEAT_MODE is the key that setRepeatMode writes.
            String repeatModeStr = sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            // PLAYLIST_MODE is the key that setShuffleMode writes; the default is SEQUENTIAL.
            String mode = sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(mode);
        }

        return playlistMode;
    }

    private SharedPreferences getPrefs() {
        // A named file shared by every instance of this activity, unlike getPreferences used for
        // the list position, which is per activity class.
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // A stored preference takes precedence.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        // Since the preference lookup supplies a default, the playlist, service and SEQUENTIAL
        // fallbacks run only when no preferences object is available.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A stored preference takes precedence.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        // Same fallback order as the shuffle mode: playlist, then service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and to this playlist, updates the icon, stores the choice
     * and shows the message if one is given; menu selections pass null and show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Persist the set value
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference synchronously, so the next getRepeatMode call
                // already sees it.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF, and any unknown mode, shows the plain icon in the secondary colour; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                default:
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Switching to SHUFFLE reorders the playlist each time it is chosen, including when shuffle
     * was already on.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Only shuffle the service playlist if it differs from ours, which was shuffled above.
            boolean refreshContents = (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist)));
            if (refreshContents) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // Persist the set value
        SharedPreferences sharedPref = getPrefs();
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * notificationID is the kind of sound (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code; id is the track index. Without storage permission the request goes
     * through onRequestPermissionsResult, which reads the saved pending codes.
     */
    private void requestRingtoneSet(int notificationID, int id) {
        pendingRequestCode = notificationID;
        pendingTypeCode = id;

        int permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button asks for the permission with the saved kind
                                // as request code, so onRequestPermissionsResult can tell the
                                // three kinds apart.
                                ActivityCompat.requestPermissions(Audio622055.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Any button other than the positive one drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTypeCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTypeCode = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        notificationID);
            }
        }
        else {
            // Kinds other than 1, 2 and 3 set nothing but still clear the pending codes.
            switch (notificationID) {
                case 1:
                    setRingtoneOfType(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTypeCode = -1;
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // SHUFFLE only recolours the button and keeps its current drawable; SEQUENTIAL, and
            // any other mode, restores the shuffle icon in the secondary colour.
            switch (mode) {
                case SHUFFLE:
                    shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the write settings permission is granted at install time, so only newer
        // versions need the runtime check.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneIdle() {
        // True when there is no TelephonyManager or the device reports a phone type other than
        // NONE; it is false only on devices without a phone radio, such as a Wi-Fi-only tablet.
        TelephonyManager telephonyManager  = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Saves the pending request, then asks the user to open the system write settings screen for
     * this package; the screen returns with request code 50 to onActivityResult, which resumes the
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int id) {
        pendingRequestCode = requestCode;
        pendingTypeCode = id;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTypeCode = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTypeCode = -1;
            }
        }
        );
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setRingtoneOfType(int trackIndex, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, item present, not a
        // live stream, and phone capability for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are still set on devices without one.
                        if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type; its result comes back as a SetRingtoneReceiver
                            // broadcast.
                            Intent getSetRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                            getSetRingtoneServiceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                            getSetRingtoneServiceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            getSetRingtoneServiceIntent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(getSetRingtoneServiceIntent);
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The index is stored in the playlist first, then the item is taken from the adapter; an index
     * the adapter has no item for, or an unbound service, leaves playback untouched.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // While unbound, the same play intent is used to bind; serviceBinding keeps onStart
            // from binding a second time.
            if (!serviceBound) {
                serviceBinding = true;
                // Bind now if we're not bound yet.
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    @Override
    public void onItemClick(final int index)
    {
        // Negative indexes, such as -1 for a row without a position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the action in its group id (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the row index as its item id, which onContextItemSelected decodes. An invalid
     * index leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // Set the header to the item title, if any.
                    menu.setHeaderTitle(item.title);

                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs isPhoneIdle, so it is hidden on devices without a
                // phone radio.
                if (ringtoneAllowed && isPhoneIdle()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int currentIndex = item.getItemId();
        // An item id of -1 carries no row index, so the base class handles it.
        if (currentIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 first need the write settings permission and then storage permission;
            // each step can detour through a dialog and resume from onActivityResult or
            // onRequestPermissionsResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, currentIndex);
                    } else {
                        requestWriteSettingsPermission(1, currentIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, currentIndex);
                    } else {
                        requestWriteSettingsPermission(2, currentIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, currentIndex);
                    } else {
                        requestWriteSettingsPermission(3, currentIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null) {
                            String trackText = describeItem(audioItem);
                            if (trackText.length() == 0) {
                                // When the item gives no text the share names the station from
                                // currentResourceId.
                                trackText = getString(R.string.listening_to, StationNames.getName(this, currentResourceId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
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
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
                        // for pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download current item and play it afterwards
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    // Only cacheable items that are not live streams can be downloaded; anything
                    // else falls through without a message.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Separate request codes keep PendingIntents apart, since PendingIntent
                        // matching ignores extras and flags of 0 would otherwise return an earlier
                        // intent with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // After the download, this PendingIntent tells the playback service to
                        // play the chosen index, and carries the playlist id, the manager prefix,
                        // the title and a second PendingIntent that reloads the playlist file.
                        Intent afterDownloadIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                        afterDownloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", currentIndex);
                        afterDownloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            afterDownloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        afterDownloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622055_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            afterDownloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio622055_PlaylistManager.createLoadIntent(this, "Audio622055_playlist.json");
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPlaylistPending = PendingIntent.getService(this, loadRequestCode, loadPlaylistIntent, 0);
                        afterDownloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);

                        PendingIntent afterDownloadPending = PendingIntent.getService(this, requestCode, afterDownloadIntent, 0);
                        if (afterDownloadPending != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // autoplay on.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, afterDownloadPending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", afterDownloadPending);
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
            case 12: {
                // Queue for caching current item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    // Queued downloads use the same eligibility test as download-and-play but
                    // carry no follow-up intent and no autoplay.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download of current item
                if (playlist != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(currentIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; otherwise the entry does nothing.
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(currentIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(currentIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 18: {
                // Rewind to the start
                boolean cancel = false;
                // For the playing row the player seeks to 0 and the stored position is cleared;
                // for any other row only the stored position in the cache service is cleared. The
                // list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(currentIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        cancel = true;
                        if (cacheService != null) {
                            String url = playlist.getUri(currentIndex);
                            cacheService.setPlaybackPosition(url, 0);
                        }
                    }
                    else if (cacheService != null) {
                        String url = playlist.getUri(currentIndex);
                        cacheService.setPlaybackPosition(url, 0);
                        cancel = true;
                    }

                    if (cancel) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentIndex);
                    if (audioItem != null) {
                        // Deleting falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when their guards skipped the action.
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The settings screen's resultCode is ignored; the permission is checked again, and
            // when it is now granted the saved request continues.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTypeCode != -1) {
                        requestRingtoneSet(pendingRequestCode, pendingTypeCode);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTypeCode = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTypeCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTypeCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTypeCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending codes are cleared after every result, including unknown request codes.
        pendingRequestCode = -1;
        pendingTypeCode = -1;
    }

    /**
     * The intent carries only the file name, so the playlist is passed through the manager's
     * static current playlist, set before the service starts.
     */
    private void savePlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.action.SAVE", null, this, Audio622055_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622055_playlist.json");
        Audio622055_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown
                    // yet or it reads no_track, so an error message is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater; it stops by itself when playback ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call; each update replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls made by this class also trigger onProgressChanged with
                        // fromUser false, so only drags by the user seek; the time label follows
                        // the drag even when the service holds another playlist.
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

                // Show the appropriate play or pause button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Without a service holding this playlist the controls are reset to an idle look
                // with the no_track title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlinking();

                // Refresh the list so its status indicators are up to date.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible at a time; the pause button only while the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // Only show a pause button if the service is playing the current playlist.
        showPause = showPause && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void restoreListIndex() {
        // Restore the last position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Uses the activity's own preferences; 0 scrolls to the top when nothing was saved.
            int indexToRestore = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(indexToRestore);
            }
        }
    }

    private void saveListState() {
        // Save the list position and the player state.
        if (layoutManager != null) {
            // When no row is completely visible the result is -1, for example with one row taller
            // than the list, and position 0 is saved instead.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        // The player state and current index are stored alongside the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            // An expanded refresh action view marks an expansion in progress.
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item doesn't exist yet; start once it does.
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Also cancels a pending start, so a menu created later shows no animation.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share item is always shown in the bar with the share icon when sharing is
                // enabled, and removed otherwise.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // The item is kept only for expandable playlists; otherwise it is removed and the
            // field cleared so show and hide do nothing.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the progress if it was requested before the menu existed.
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses MivorioActivity's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so restoreListIndex
                // can return to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one they report not handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String trackText = "";
                // A prepared service supplies the text even when it plays another playlist, with
                // the URI appended for remote items; otherwise this playlist's current item is
                // described, and an empty result falls back to the station name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = describeItem(playlist.getCurrentItem());
                }
                String shareText = trackText.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, currentResourceId)) : trackText;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle entries report not handled, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem menuItem = shuffleMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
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
                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the track info dialog is up; otherwise the key is
        // left out and onCreate restores 0.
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

        // The refresh flags and status text let onCreate rebuild the menu and title after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation as a configuration change; onPause clears the flag.
        isRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void expandPlaylist() {
        // templateName and activityClassName must match the ones used for resource playlists in
        // onCreate, so both routes give the same playlist identity.
        Intent playlistManagerIntent = new Intent("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622055_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622055/playlist_77";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // A playlist with only name, source and modes is set as the manager's current one; the
        // manager fills it from the resource arrays and answers with PLAYLIST_EXPANDED or an ERROR
        // broadcast.
        Audio622055_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622055_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622055_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622055_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622055_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622055_playlist.json");
        // Saving is requested here, which is why the expanded branch of PlaylistManagerReceiver
        // does not call savePlaylist.
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);

        // The animation runs until the expanded or error broadcast arrives, or until onStop.
        showRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, not only when the activity is finishing.
        saveListState();
        isRetainingConfig = false;
    }

    private void applyThemeColors(int highlightColor) {
        // A highlight of -1 takes the control colour of the toolbar theme; without a toolbar theme
        // the accent keeps its previous value.
        if (highlightColor == -1) {
            // No highlight color. Use the toolbar theme's primary color, if any.
            int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, theme));
            }
        }
        else {
            accentColor = highlightColor;
        }

        // The secondary colour is an inactive variant of the accent when a toolbar theme exists,
        // otherwise the accent itself.
        secondaryColor = accentColor;
        int theme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, theme), accentColor);
        }

        // Tint the controls and texts in the highlight color, the mode indicators in the secondary color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * maxAgeMS limits how old the cached playlist file may be; callers pass 86400000 ms (24 hours)
     * or 0 when track info is involved. A PLAYLIST_NOT_LOADED answer makes the receiver expand the
     * playlist instead.
     */
    private void loadPlaylist(long maxAgeMS) {
        // ask the playlist manager to load the current cached playlist data
        Intent playlistManagerIntent = new Intent("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.action.LOAD", null, this, Audio622055_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622055_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(playlistManagerIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622055_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the views, restores saved state, reads the autoplay requests from the launch intent
     * and then picks the playlist source; services are bound later in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622055_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady uses to find
            // the control bar.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Records whether a track info fetch was under way before recreation.
        boolean havePreviousTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                havePreviousTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        Intent launchIntent = getIntent();
        boolean fromNotification = false;
        if (launchIntent != null) {
            // The autoplay index is read only on a fresh launch, so a recreation never replays it.
            autoPlayTrackIndex = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Starting at the first track is only for a fresh launch that did not come from a
        // notification.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        if (!Audio622055_PlaylistManager.isLoadingOrExpanding(this)) {
            // Nothing is loading or expanding yet: load the cached playlist, or build it from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622055_track_types, R.array.Audio622055_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Accept cached data up to a day old, unless track info is being shown.
                loadPlaylist(showingTrackInfo || havePreviousTrackInfo ? 0 : 86400000L);
            }
            else {
                // Non-expandable playlists are built here from resources, synchronously, with the
                // same templateName and activityClassName as expandPlaylist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.templateName = "Audio622055/playlist_77";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio622055_track_files, R.array.Audio622055_track_titles, R.array.Audio622055_track_descriptions, R.array.Audio622055_track_types);
                resourceExpander.source = Playlist.Source.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                // audioService is still null here since binding starts in onStart, so autoplay is
                // left to onServiceConnected.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is busy a recreated activity keeps its restored flags; only a
            // fresh launch works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622055_track_types, R.array.Audio622055_track_files);
                needRefresh = playlistExpandable;
            }

            // If we're expanding, animate the refresh action.
            if (Audio622055_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist; it then receives
        // the cache service, which may still be null.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622055));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        // Every new playlist gets a fresh cache sync.
        startCacheSync();

        restoreListIndex();

        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or is paused on another playlist. The
            // index is used up whether or not it played.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                boolean play = audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrentPlaylist);
                if (play) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without a start-of-list request nothing more is done.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean playlistIsCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                boolean play = audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrentPlaylist);
                if (play) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int highlightSwatch) {
        // A toolbar swatch of -1 leaves the control bar background unchanged; the highlight is
        // applied either way.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(highlightSwatch);
    }

    /**
     * serviceBound becomes true in onServiceConnected, serviceBinding as soon as bindService is
     * called; together they prevent a second bind before the first connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from bindService's return value, so it is true once the bind is accepted, before the
     * connection callback.
     */
    private boolean cacheBound;
    private AudioService audioService;

    @Override
    public void onStart() {
        super.onStart();

        // Reads the playback mode from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Bind if we're not already bound
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind uses the START action with player type 0.
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has not left one behind; onStop unregisters
        // and clears them all, so they live from start to stop.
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622055.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // bind to the cache service
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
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

        // Before the binding completes this shows the idle state with the no_track title.
        updateControls();
    }

    /**
     * Runs on a background thread and reads the activity's playlist and services through the
     * activity field; its Boolean result tells whether any cache record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622055 activity;

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // A cancelled task leaves the list alone, even if it changed records before stopping.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            final Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {

                // With caching off no file counts as present, so every completed record is marked
                // not completed and every DOWNLOADED record goes back to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isDownloaderEnabled();

                final AudioService playerService = activity.audioService;
                if (playerService != null) {
                    final boolean samePlaylist = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, and samePlaylist being false already keeps the mirroring step
                    // below from running.
                    AudioItem currentItem = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();

                    // Check each audio item to see if its caching status needs updating
                    int itemCount = currentPlaylist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentItemIsSame = audioItem.isSameTrack(currentItem);

                            // Sync the item's cache status, if it's in the cache
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    // A completed item stays completed only while caching is on and its file exists.
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A downloaded item becomes completed if its file exists, otherwise it is reset.
                                        boolean fileExists = false;
                                        if (cacheEnabled) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File file = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName);
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }

                                        if (!fileExists) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setCompleted(url, true);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state is the one read from the record at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;

                                // If we have items in the QUEUED state, start downloading them.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the service's current item of this playlist can be playing.
                                    if (!samePlaylist || !currentItemIsSame) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Mirror the current state of the audio service.
                            if (samePlaylist && currentItemIsSame) {
                                // The current item's record follows the player: STREAMING or
                                // PLAYING while it plays, PAUSED while paused; a stopped player
                                // leaves the record as it is.
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (playerService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check each audio item to see if its caching status needs updating
                    int itemCount = currentPlaylist.size();
                    // Without a bound player service only the file checks run; queued downloads
                    // and playing states are left alone.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            // Sync the item's cache status, if it's in the cache
                            String url = audioItem.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    // A completed item stays completed only while caching is on and its file exists.
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // A downloaded item becomes completed if its file exists, otherwise it is reset.
                                        boolean fileExists = false;
                                        if (cacheEnabled) {
                                            if (activity.cacheService != null) {
                                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                    File file = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName);
                                                    fileExists = file.exists();
                                                }
                                            }
                                        }

                                        if (fileExists) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist, in case the app closes.
        if (playlistExpandable && !Audio622055_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens when a bind was only requested, since bindService was already
        // called.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Both views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh animation; onRestart may start a new expansion.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch so its callback does not post dialogs to a finished
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Dialog 2 shows the track info and dialog 3 the progress while it is fetched; closing dialog
     * 2 clears showingTrackInfo so onCreate does not expect it after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling removes dialog 3, so the next showDialog(3) rebuilds it and
                // onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog; dialog 2 is filled from the trackInfo fields, and dialog 3 starts
     * fetching info for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section is shown with its heading and divider only when its text is
                // non-empty; otherwise all three views are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null) descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // Scroll to the last Y position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) descHeading.setVisibility(View.GONE);
                        if (descLine != null) descLine.setVisibility(View.GONE);
                        if (descText != null) descText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                // Fetch the info of the track that was selected.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A stream whose last fetch returned nothing is shown at once with empty
                        // metadata instead of being fetched again.
                        if (isNewHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            final TrackInfoListener callback = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(final StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }

                                public void onProgress(int progress) {

                                }
                            };

                            ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(callback);
                            this.metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});

                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        this.pendingTrackItem = item;

                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(final StreamMetadata info) {
                                // A null metadataTask means the fetch was cancelled or already
                                // answered, so the result is dropped.
                                if (metadataTask != null && handler != null) {
                                    metadataTask = null;
                                    pendingTrackItem = null;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            // Metadata fills artist, album and year; an empty
                                            // result shows only the item's title and description.
                                            if (info != null && info != StreamMetadata.empty()) {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = info.album;
                                                trackInfoArtist = info.artist;
                                                trackInfoYear = info.year;
                                                trackInfoDescription = item.description;
                                                trackInfoShoutcast = "";
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = item.description;
                                                trackInfoShoutcast = "";
                                            }

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            public void onProgress(int progress) {

                            }
                        };

                        if (item.isAsset()) {
                            // Open the asset
                            AssetInfoTask assetMetadataTask = new AssetInfoTask(callback);
                            metadataTask = assetMetadataTask;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                String assetPath = item.uri;
                                // A playlist folder is put in front of the asset path; for
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            } catch (IOException e) {
                                // When the asset cannot be opened the dialog still opens, showing
                                // only title and description.
                                e.printStackTrace();
                                metadataTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }

                            }
                        } else {
                            // Open the file
                            StreamInfoTask trackInfoTask = new StreamInfoTask(callback);
                            metadataTask = trackInfoTask;
                            trackInfoTask.execute(new String[] {item.uri});
                        }


                    }
                } else {
                    // Without a pending item, such as after recreation during a fetch, the
                    // progress dialog is only removed.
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
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status triggers a new expansion, a
        // SAVED status a reload accepting data up to 24 hours old.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622055_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Clears the task fields at once on the calling thread, then builds the dialog text on the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata streamInfo) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (streamInfo != null && streamInfo != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the stream is appended after a blank line; for
                        // example, item "Radio X" with song "Tune" gives "Radio X", an empty line,
                        // then "Tune".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? (item.title + newLine + newLine + streamInfo.getSongTitle()) : item.title;
                        // A status of 0 reads as offline; anything else reads as online.
                        String onlineStatus = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        String currentListeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine;
                        // The stream block lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = onlineStatus + currentListeners + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The URI is remembered only when the fetch returned no metadata, so the next
                    // request for it skips the network.
                    if (isNewHtml(item.uri) && (streamInfo == null || streamInfo == StreamMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml; for example, with lastBadHtml "a" the URI
     * "b" gives true, while "a" and null give false.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;
        if (html != null && !html.equals(lastBadHtml)) {
            newHtml = true;
        }

        return newHtml;
    }
}
