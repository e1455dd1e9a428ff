/*
 * Shows a list of audio tracks in a RecyclerView, plays them through a bound AudioService and
 * shows each row's download state through a bound AudioCacheService. onCreate either builds the
 * list straight from resource arrays or asks a playlist-manager service to load it; that service
 * answers by local broadcast, and the loaded or expanded list is adopted, pushed to the audio
 * service and shown. onStart binds both services and registers four receivers, and onStop may save
 * the list, cancels the cache check and undoes each binding and registration. The playlist field,
 * the two service references and the pendingType/pendingPosition pair are shared across these
 * callbacks, so most methods first check them for null or -1. Track details go from a context-menu
 * choice through a progress dialog and a background info task to a details dialog.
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
 * Implements PlaylistAdapter's row-click and row context-menu callbacks; refreshPlaylistView
 * creates the adapter and passes this activity to it three times, together with the current list
 * and the row layout.
 */
public class Audio621998 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String SCREEN_NAME = "Audio";
    /**
     * Request code for the system write-settings screen; onActivityResult acts on this code alone
     * and hands any other to the superclass.
     */
    private static final int PERMISSION_ACTIVITY = 50;
    /**
     * File name sent with every load, save and expand request to the playlist manager, and used to
     * build the reload intent attached to download-and-play.
     */
    private static final String FILENAME = "Audio621998_playlist.json";
    private static final String PLAYERSTATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String VISIBLE_TOP_PREF = "listIndex";
    private static final String ACTIVITY_NAME = "com.mivorio.dev731714.app796868.AudioActivity";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String LAST_HTML_KEY = "LastBad7Html";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Context-menu group ids. Each entry's item id carries the row position instead, so
     * onContextItemSelected reads the action from getGroupId and the row from getItemId.
     * CM_RINGTONE, CM_NOTIFICATION and CM_ALARM also serve as permission request codes, which is
     * how onRequestPermissionsResult knows which sound to set.
     */
    private static final int CM_RINGTONE = 1;
    private static final int CM_NOTIFICATION = 2;
    private static final int CM_ALARM = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_TRACK_INFO = 6;
    private static final int CM_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_CACHE_DOWNLOAD = 12;
    private static final int CM_CACHE_CANCEL = 13;
    private static final int CM_PLAY = 14;
    private static final int CM_CURRENT = 15;
    private static final int CM_PLAYER_PAUSE = 16;
    private static final int CM_PLAYER_STOP = 17;
    private static final int CM_RESET_POSITION = 18;
    private static final int CM_CACHE_DELETE = 19;
    /**
     * 24 times 3,600,000 ms is 86,400,000 ms, the age limit passed to normal playlist loads in
     * onCreate and onRestart.
     */
    private static final long TWENTY_FOUR_HOURS = 3600000L * 24L;
    private static boolean enabled = true;
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * Created with the activity on its main thread, so runnables posted from the info tasks'
     * listener run on that thread, where dialogs and views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Not assigned in this class; it is read only as the argument to StationNames.getName when
     * share text falls back to a default.
     */
    int nowPlayingIndex = -1;
    private AudioService audioService;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int toolbarColor;
    /**
     * The sound action and row waiting for a permission answer; -1 in both means nothing is
     * pending. They carry the choice across the system permission dialog or the write-settings
     * screen, and each outcome of those flows resets them to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * True when the resource arrays say the list has to be built by the playlist manager; it gates
     * saving in onStop and reloading in onRestart, and is kept across recreation.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Color.WHITE (0xFFFFFFFF) minus 0x20000000 gives 0xDFFFFFFF, white with its alpha lowered
     * from 0xFF to 0xDF. Both colors keep this value until applyToolbarColors finds a theme or
     * palette color.
     */
    private int primaryColor = Color.WHITE - 0x20000000;
    private int secondaryColor = Color.WHITE - 0x20000000;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound only when the
     * connection arrives; onStart skips binding while either is set, and onStop unbinds when
     * either is, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set in onCreate for a fresh start that did not come from a notification. Whichever of
     * refreshPlaylistView and onServiceConnected first finds both the list and the service ready
     * plays row 0 and clears the flag.
     */
    private boolean startFromFirst;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Set when the framework asks to retain state across a configuration change; onPause clears it
     * again.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * refreshInProgress remembers a request to show refresh progress made while the refresh menu
     * item did not yet exist; needsRefresh decides whether the refresh item stays in the options
     * menu at all. Both are saved with the instance.
     */
    private boolean refreshInProgress;
    private boolean needsRefresh;
    private SeekBar seekBar;
    /**
     * Blink phase: each BlinkTimer tick applies it to the current-time view and then flips it, so
     * the time shows on one tick and hides on the next.
     */
    private boolean titleVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text put into the title view, kept even when the view is missing and saved with the
     * instance. Several places compare it with the no_track string to decide whether a title may
     * be overwritten or blanked.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * State of the track details dialog (id 2): whether it is up, the text of each section and its
     * scroll offset. All of it is saved in onSaveInstanceState and read back in onCreate, so the
     * dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose details are being fetched and the task fetching them; both are set only while
     * progress dialog 3 waits, and showTrackInfo, a cancel or onDestroy clears them.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * URI of the last live stream for which no metadata came back; onPrepareDialog skips a new
     * fetch for that same URI. The volatile modifier makes a write on one thread visible to reads
     * on another.
     */
    volatile String lastHtml;
    /**
     * On connection the service is taken from the binder and the player UI redrawn; when a list is
     * already loaded the service is given or aligned with it and any pending autoplay runs. A
     * disconnect only clears the bound flag, so audioService keeps its last reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused track from this list starts the blinking time display at once, the same as
            // a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) blinkController.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it is handed our list, with player type 0 and
                // auto-resume off, so a track paused by a loss of audio focus does not resume on
                // its own.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Worked out after the hand-over above: a service just given this list counts only
                // when stopped, while a service paused on a different list may be taken over. A
                // service paused on this same list is left paused.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index from the launch intent takes priority over
                // startFromFirst. Both are consumed here even when canAutoPlay is false, so
                // autoplay is attempted once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    if (canAutoPlay)
                        playTrack(0);
                    startFromFirst = false;
                }
            }
            // The buttons reflect the saved modes, which fall back to the list or the service only
            // when no preferences object exists.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Loads the cache records, gives the cache service to the adapter so rows can draw cache
     * state, then starts a check of those records against the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio621998_cache.dat");
            // the rows show the tracks' cache state
            if (recyclerView != null && recyclerView.getAdapter() != null)
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
            // startCacheSync needs audioCacheService set first; the task's work is skipped while
            // it is null.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            resourceLoader = null;
            // The adapter is also told the service is gone, so rows stop querying it.
            audioCacheService = null;
            if (recyclerView != null && recyclerView.getAdapter() != null)
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(null);
        }
    };
    private int autoPlayTrack = -1;
    /**
     * Each tick toggles the current-time text between visible and invisible. It is started when
     * playback pauses and stopped by stopTitleBlink, which also leaves the text visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) return;
            currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
            titleVisible = !titleVisible;
        }
    });
    private int displayRotation = -1;
    private PlaylistLoadTask resourceLoader;
    private CacheSyncTask cacheSyncTask;
    /**
     * Moves the seek bar and the time text to the service's position once a second. It reposts
     * itself only while the service is playing, so the updates end on their own after a pause or
     * stop. A position of -1 shows 0:00.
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
                if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails the
     * check, which setAsSound reports to the user before anything else.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Gives "audio_event": the screen name "Audio" in lower case followed by the suffix.
     */
    private static String getEventName() {
        return SCREEN_NAME.toLowerCase() + "_event";
    }

    /**
     * Worked example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A web url is
     * then appended after a space. With no title, only the uri is used. A non-empty result is
     * passed through the listening_to format, and an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) nowPlayingText += ", " + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) nowPlayingText = item.uri;
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Second step of the set-as-sound flow, reached once writing settings is allowed: records the
     * action and row, then checks storage write permission. When granted it acts at once;
     * otherwise the action id becomes the request code, so onRequestPermissionsResult can tell
     * which sound to set, and pendingPosition supplies the row.
     */
    private void applyWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType still equals type here, so the request code
                                        // matches the one used by the no-rationale path below.
                                        ActivityCompat.requestPermissions(Audio621998.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No rationale needed, so just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is granted, so we can do the thing.
            switch (type) {
                // Only the three sound actions act here; any other type just clears the pending
                // values.
                case CM_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CM_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CM_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear pending values
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list from FILENAME, passing the age
     * limit in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long expiryMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.action.LOAD",
                null, this, Audio621998_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", FILENAME);
        loadIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiryMillisecs);
        startService(loadIntent);
    }

    /**
     * Called from an info task's listener, or directly from onPrepareDialog; it clears the fetch
     * state at once and posts the dialog switch to the handler. There progress dialog 3 is
     * removed, the fields for dialog 2 are filled and dialog 2 is shown, which makes
     * onPrepareDialog copy those fields into its views.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Without stream info, only the item title is shown; a file's info carries its
                    // tags instead.
                    boolean hasInfo = info != null && info != StreamMetadata.empty();
                    if (!hasInfo || !item.trackType.isLiveStream()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String
                                dividerNl = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes below the item title after
                        // two line breaks, e.g. "Radio" and "Song" give "Radio", a blank line,
                        // then "Song".
                        trackTitle = info.getSongTitle().length() > 0 ?
                                item.title + dividerNl + dividerNl + info.getSongTitle() : item.title;
                        // A status of 0 reads as offline and any other value as online; the
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + dividerNl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + dividerNl
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + dividerNl
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + dividerNl
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    // Artist, album and year come from a file's tags; left empty, onPrepareDialog
                    // hides their sections.
                    trackArtist = hasInfo ? info.artist : "";
                    trackAlbum = hasInfo ? info.album : "";
                    trackYear = hasInfo ? info.year : "";
                    // The description always comes from the playlist item and the scroll offset is
                    // reset, so a newly filled dialog opens at the top.
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio621998.this.showDialog(2);
                    // A live stream that gave no metadata is remembered, so the next request for
                    // the same URI shows the item alone without a new fetch; see isNewHtml.
                    if (!hasInfo && item.trackType.isLiveStream()) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for any non-null URI other than lastHtml, e.g. with lastHtml "x" it gives true for "y"
     * and false for "x"; null is never new, so a live item without a URI shows without a fetch.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * False without a bound cache service or a file name; otherwise it asks the cache service for
     * the file's path and checks the disk. CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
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
     * Of the two buttons present, pause shows only when playing is true and the service's list is
     * this screen's list, and play shows in every other case. Both views are looked up once and
     * then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean forPlaylist = (playing && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the primary color and SEQUENTIAL with the secondary color; only
     * SEQUENTIAL and unknown modes also reset the drawable.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int buttonColor = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonColor = secondaryColor;
                    break;
                case SHUFFLE:
                    buttonColor = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is set on both our list and the service's list. When they are the same object, the
     * first shuffle already reordered it and isSameInstance stops a second one. A separate service
     * copy is shuffled on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Turning shuffle on reorders the loaded list at once; turning it off only changes the
        // mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = playlist != null && servicePlaylist.isSameInstance(playlist);
                if (!sameList) servicePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);
        // Committed under PLAYLIST_MODE_PREF, the value getShuffleMode reads first, so the menu
        // and buttons show the new mode straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the secondary color; ALL_TRACKS and ONE_TRACK use the primary color, ONE_TRACK with
     * its own repeat-one icon. Unknown modes fall back to the plain icon in the secondary color.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int buttonColor = secondaryColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonColor = secondaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    buttonColor = primaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    buttonColor = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the loaded list, redraws the button and commits it to
     * REPEAT_MODE_PREF, the value getRepeatMode reads first. A toast shows only for a non-empty
     * message, so the menu choices, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Compares ids, not instances, so a reloaded copy of the same list still counts as the one the
     * service plays; false without a service or a loaded list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * First step when writing settings is not allowed: stores the action and row and, once the
     * user agrees, opens the system write-settings screen for this package. onActivityResult with
     * PERMISSION_ACTIVITY then resumes with applyWithPermission.
     */
    private void handleWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, PERMISSION_ACTIVITY);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Makes the service use the given playlist, keeping the current track when both lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing changes without a service or a new list.
        if (audioService == null || newPlaylist == null) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.verify();
            // The service's list is compared with the playlist field, which the callers have just
            // set to newPlaylist. A differing list with another id is left in place and the method
            // returns, so the service goes on with its own list.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.hasSameId(newPlaylist)) return;
                // The service's current row is kept only if its item is the one actually playing;
                // otherwise the playing item is looked up in the new list, first as an item, then
                // by URI. Example: row 3 holds a different item from the one playing, which sits
                // at row 5 of the new list, so the new list's current row becomes 5.
                int trackIndex = servicePlaylist.getCurrentIndex();
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null) {
                        trackIndex = newPlaylist.indexOf(nowPlaying);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
            }
            // The new list takes over the service's playback state so its recorded state matches
            // what the service is doing.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        // Also reached when the service had no list, which then simply receives the new one.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    /**
     * A single Toast is created on first use and reused with new text for each message; null or
     * empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The view is looked up once and cached; calls made before the controls exist do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 asks for the control color of the toolbar theme, and without a toolbar theme
     * the previous primary color stays. The secondary color is the theme's inactive form of the
     * primary one, or the primary itself without a theme. As an int Color.WHITE is also -1, so a
     * white palette text color takes the theme path.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1)
        {
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ColorInfo.getInactiveColor(
                    ColorInfo.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        // Music Controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The two indicators start in the secondary color; updateShuffleButton and
        // updateRepeatButton switch an active one to the primary color.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * The checks run in order and each failure shows a long toast and stops: external storage
     * mounted, a loaded list, a valid row, not a live stream, and telephony for ringtones. The
     * item, the list's folder and the type then go to SetRingtoneService, whose outcome arrives at
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!Audio621998.isExternalStorageMounted()) {
            Toast.makeText(
                    Audio621998.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem selectedItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }
        } else {
            // Without a list there is nothing to look up; an invalid row instead leaves
            // selectedItem null and fails the next check.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (selectedItem == null) {
            Toast
                    .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (selectedItem.trackType.isLiveStream()) {
            Toast.makeText(
                    Audio621998.this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    Audio621998.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their display names for the toasts above; any other
     * type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Marks the row current, hands the whole list to the service and starts it at that row; if the
     * service is not yet bound the same intent is used to bind. The adapter's item only confirms
     * the row exists, so a row without an item stops here after its index was already set.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerUi write the new track's
            // text instead of keeping the old title.
            titleView = null;
            if (!serviceBound) {
                // serviceBinding stops onStart from binding a second time while this bind is
                // pending.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Puts a list built from the template name, the saved modes and this class name into the
     * manager's static setLoadedPlaylist slot, then sends the ids of the four resource arrays with
     * an expand request. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * refresh action shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio621998_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio621998/playlist_38";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio621998_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621998_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621998_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621998_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621998_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", FILENAME);
        // The expand request carries SAVE_AFTER_EXPANDING, and the EXPANDED branch of
        // PlaylistManagerReceiver makes no savePlaylist call of its own, unlike the LOADED branch.
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current list, then hands
     * it the cache service, starts a cache check and scrolls to the saved row. When list and
     * service both exist it also runs pending autoplay under the rule onServiceConnected uses:
     * play only if the service is stopped, or paused on another list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio621998);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (plAdapter != null) plAdapter.setPlaylist(playlist);
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();
        restoreListPosition();
        // Autoplay needs both; whichever of this method and onServiceConnected runs later with
        // both present performs it.
        if (playlist == null || audioService == null) return;
        // Check autoplay settings
        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (startFromFirst) {
            boolean sameList = playlist.hasSameId(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
        } else {
            return;
        }
        startFromFirst = false;
    }

    /**
     * Holds the shuffle and repeat modes in a file named ACTIVITY_NAME, separate from the file
     * getPreferences gives, where the scroll row is kept.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(ACTIVITY_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; loadRepeatMode returns null only when no preferences object
     * exists, and only then do the list, the service and finally OFF serve. A mode never saved
     * reads as OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A stored name matching no RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE_PREF,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * SEQUENTIAL when nothing is saved; a stored name matching no ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE_PREF,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        int firstVisible = prefs.getInt(VISIBLE_TOP_PREF, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(firstVisible);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible and NO_POSITION
     * (-1) comes back. The list's player state name and current row go into the same commit.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) first = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putInt(VISIBLE_TOP_PREF, first);
        if (playlist != null) {
            editor.putString(PLAYERSTATE_PREF, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Negative positions such as NO_POSITION (-1) are ignored; any other row starts playing
     * through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The row goes in as each entry's item id and the
     * action as its group id, so long-pressing row 4 and choosing Share yields group 4 (CM_SHARE)
     * and item 4. An invalid row gets an empty menu, and a null item gets a generic header with no
     * track-info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; hasTelephony treats a missing
            // TelephonyManager as present.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(CM_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CM_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CM_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CM_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The toolbar title set in onCreate uses the same string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621998_activity_title);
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
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio; a null TelephonyManager counts as
     * telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On return from the write-settings screen the permission is read again rather than relying on
     * resultCode. If granted and an action is pending the flow goes on to the storage check,
     * otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
        switch (requestCode) {
            case PERMISSION_ACTIVITY:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        applyWithPermission(pendingType, pendingPosition);
                    }
                } else {
                    // Clear pending values and cancel
                    pendingType = -1;
                    pendingPosition = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music-control buttons. Play, pause and stop go to the service as intents;
     * previous and next go to the service only when it plays this list, and otherwise just move
     * this list's current row and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this list to the service first, so the service switches to it
                    // even if it was playing another, and starts at the list's current row, or at
                    // 0 when no list is loaded.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Each tap steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (currentMode) {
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
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row, see onCreateContextMenu; NO_POSITION (-1) goes to the
        // superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // Track info stores the item and shows progress dialog 3; onPrepareDialog for that dialog
        // starts the fetch.
        if (item.getGroupId() == CM_TRACK_INFO) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Sound actions need writing settings first and storage write permission second; each step
        // may detour through a system screen and resume from onActivityResult or
        // onRequestPermissionsResult.
        switch (item.getGroupId()) {
            case CM_RINGTONE:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        applyWithPermission(CM_RINGTONE, position);
                    } else {
                        handleWriteSettingsPermission(CM_RINGTONE, position);
                    }
                }
                break;
            case CM_NOTIFICATION:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        applyWithPermission(CM_NOTIFICATION, position);
                    } else {
                        handleWriteSettingsPermission(CM_NOTIFICATION, position);
                    }
                }
                break;
            case CM_ALARM:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        applyWithPermission(CM_ALARM, position);
                    } else {
                        handleWriteSettingsPermission(CM_ALARM, position);
                    }
                }
                break;
            case CM_SHARE: {
                if (showShareMenu) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                // When the item yields no text, sharing falls back to the
                                // listening_to format around StationNames.getName for
                                // nowPlayingIndex.
                                nowPlayingText =
                                        getString(
                                                R.string.listening_to,
                                                StationNames.getName(this, nowPlayingIndex));

                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case CM_CACHE_DOWNLOAD_AND_PLAY: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                // Only remote items that are not live streams can be cached
                if (!audioItem.isRemote() || audioItem.trackType.isLiveStream()) break;
                // Each PendingIntent gets its own request code from RequestCodes.next, since
                // PendingIntents with equal intents and the same request code are shared rather
                // than kept apart.
                int id = RequestCodes.next();
                String title = audioItem.title;
                // The play intent is built now and handed with the download as the autoplay
                // intent, so it carries the row, player type, list id, manager prefix, title and a
                // PendingIntent that reloads the list from FILENAME.
                Intent playIntent = new Intent(
                        "com.mivorio.dev731714.app796868.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra(
                        "com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio621998_PlaylistManager.getPrefsPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                }
                Intent loadIntent = Audio621998_PlaylistManager.createLoadIntent(this, FILENAME);
                playIntent.putExtra(
                        "com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                            .show();
                    break;
                }
                // A bound cache service gets the download directly; otherwise a DOWNLOAD intent
                // starts the cache service with the same URI and autoplay intent.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
                            pendingIntent);
                    startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CM_CACHE_DOWNLOAD: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                // Only remote items that are not live streams can be cached
                if (!audioItem.isRemote() || audioItem.trackType.isLiveStream()) break;
                // Queued without autoplay; the unbound path sends AUTOPLAY false with the URI.
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(audioItem.uri);
                } else {
                    Intent downloadIntent =
                            new Intent(
                                    "com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            case CM_CACHE_CANCEL: {
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist == null || audioCacheService == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            case CM_PLAY:
            case CM_CURRENT:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current one of the list the service
            // plays; any other row is ignored. Auto-resume is switched off first.
            case CM_PLAYER_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                    boolean isCurrent = samePlaylist && playlist.isCurrent(position);
                    if (isCurrent) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CM_PLAYER_STOP:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                    boolean isCurrent = samePlaylist && playlist.isCurrent(position);
                    if (isCurrent) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CM_RESET_POSITION: {
                // For the playing row the service is also rewound to 0; with a bound cache service
                // the row's saved playback position is reset to 0, and rows are redrawn whenever
                // something changed.
                if (audioService == null || playlist == null) break;
                boolean changedCacheState = false;
                boolean samePlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (samePlaylist && playlist.isCurrent(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    // Rewind the current track
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                    }
                    changedCacheState = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                    changedCacheState = true;
                }
                // If changed, notify
                if (changedCacheState) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                break;
            }
            // The same bound or unbound split as downloading: without a bound cache service a
            // DELETE intent carries the URI.
            case CM_CACHE_DELETE: {
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                } else {
                    Intent deleteIntent = new Intent(
                            "com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the music controls from a stub, wires the buttons and list, restores dialog and
     * refresh state, then either starts a playlist load or builds the list from resources.
     * Autoplay is decided here but runs later, once both the list and the service are ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621998_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the id from the inflated layout on the new view instead of replacing
            // it.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            // A saved details dialog or a saved pending fetch marks track info as active, which
            // changes the load age chosen below.
            trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoActive;
            lastHtml = savedInstanceState.getString(LAST_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) trackInfoActive = true;
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored status text goes straight back into the title view.
            if (statusText != null) setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        boolean playOnCreate = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            playOnCreate = intent.getBooleanExtra("fromNotification", false);
        }
        // startFromFirst is true only for a fresh start with no saved state that did not come from
        // a notification, so reopening from the notification leaves current playback alone.
        playOnCreate = (savedInstanceState == null && !playOnCreate);
        startFromFirst = playOnCreate;
        // While the manager reports it is still loading, no new load is started; the expandable
        // check is redone only without saved state, and refresh progress is shown if an expansion
        // is running.
        if (!Audio621998_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621998_track_types,
                    R.array.Audio621998_track_files);
            boolean needsPlaylistLoad = playlistExpandable;
            if (needsPlaylistLoad) {
                // A normal start accepts a saved list up to 24 hours old; with the details dialog
                // being restored, 0 is passed instead.
                long expiryMillisecs = (!showingTrackInfo && !trackInfoActive) ?
                        TWENTY_FOUR_HOURS : 0;
                needsRefresh = true;
                startPlaylistLoad(expiryMillisecs);
            } else {
                // A list that needs no manager is built at once from the four resource arrays with
                // the saved modes, and shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = "Audio621998/playlist_38";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio621998_track_files,
                        R.array.Audio621998_track_titles,
                        R.array.Audio621998_track_descriptions,
                        R.array.Audio621998_track_types);
                resourceExpander.source = Playlist.Source.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {

            if (savedInstanceState == null) {
                needsRefresh = Playlist.isExpandable(this, R.array.Audio621998_track_types,
                        R.array.Audio621998_track_files);
                playlistExpandable = needsRefresh;
            }
            if (Audio621998_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies palette
        // colors.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track details dialog, whose view is kept in trackInfoView for
     * onPrepareDialog to fill, and 3 is the progress dialog shown while details load. Both OK and
     * cancel on dialog 2 clear showingTrackInfo, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2: {
                trackInfoView =
                        LayoutInflater.from(Audio621998.this).
                                inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(
                        Audio621998.this)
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
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(Audio621998.this);
                result = dialog;
                dialog.setMessage(
                        getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops a running fetch, and removeDialog
                        // discards the dialog so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * The share item is pinned as an action when showShareAction is set. The refresh item stays
     * only when the list needs the playlist manager, and a progress request made before the menu
     * existed is replayed now through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater =
                getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info fetch is cancelled and the service reference dropped; the blink timer is
     * stopped so it no longer touches the time view.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String shareText;
        Intent sendIntent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                shareText = "";
                // While the service has a prepared track its now-playing text is shared, unless it
                // is the no_track placeholder, followed by the URI of a remote item; otherwise the
                // list's current row is described with buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0) {
                        if (!playingTitle.equals(
                                getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, playingTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Example: nothing prepared and no current row leave shareText empty, so the
                // default listening_to text is shared instead.
                if (shareText.length() == 0) {
                    // No selected track - default to app
                    shareText = getString(
                            R.string.listening_to, StationNames.getName(this, nowPlayingIndex));
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            // The visible row is saved before the expansion replaces the list, so
            // refreshPlaylistView can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row is saved on each pause, so restoreListPosition reads the last position seen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Refills a managed dialog before it is shown. For 2 each section appears only with text; for
     * 3 the info task that suits the item is chosen and started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The title falls back to track_has_no_title. The artist, album, year, stream
                // status and description sections each have a heading, a line and a text view, all
                // hidden when that text is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) text.setVisibility(View.VISIBLE);
                        if (text != null) text.setText(trackArtist);
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) text.setVisibility(View.VISIBLE);
                        if (text != null) text.setText(trackAlbum);
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) text.setVisibility(View.VISIBLE);
                        if (text != null) text.setText(trackYear);
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) text.setVisibility(View.VISIBLE);
                        if (text != null) text.setText(trackShoutcast);
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) text.setVisibility(View.VISIBLE);
                        if (text != null) text.setText(trackDescription);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Now it's laid out, position the scroll
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingItem;
                // With no item to fetch for, the progress dialog is removed through the handler
                // once this call has returned.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                // Live streams use ShoutcastInfoTask on the URI unless that URI already gave no
                // metadata; other items use AssetInfoTask for bundled assets and StreamInfoTask
                // otherwise. Each task reports through a listener that calls showTrackInfo.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfoUpdated(StreamMetadata info) {
                                        showTrackInfo(item, info);
                                    }
                                };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }
                            };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the list's folder when one is set, e.g.
                            // folder "a" and uri "b.mp3" open "a/b.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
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
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the CM_ action chosen, see applyWithPermission; on a grant the sound is
     * set for pendingPosition. A refusal does nothing, and the pending values are cleared whatever
     * the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case CM_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CM_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CM_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear pending values
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * When the activity comes back from being stopped, an expanded list is expanded again and a
     * saved one reloaded with the 24-hour limit; any other manager status starts nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio621998_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(TWENTY_FOUR_HOURS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track details state and the refresh flags read back in onCreate. The scroll offset
     * is read from the dialog's scroll view only while the dialog is showing; otherwise the key is
     * left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A fetch in progress is saved as its item, and onCreate treats its presence as track info
        // still being active.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        savedInstanceState.putString(LAST_HTML_KEY, lastHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshInProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needsRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the audio service, registers each receiver once (a non-null field means registered),
     * binds the cache service and redraws the controls. BIND_AUTO_CREATE creates a service that is
     * not yet running.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start, so a changed preference applies when the screen comes back.
        playerType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // bind to the cache service
        if (!cacheServiceBound) {
            // bindService returns false when binding fails, so the flag stays false and the bind
            // is tried again on the next start.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                    "com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction(
                    "com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Redraws with whatever service reference is held; onServiceConnected redraws again once
        // the connection arrives.
        updatePlayerUi();
    }

    /**
     * Undoes onStart: the list is saved when it needs the manager and no save is running, the
     * cache check is cancelled, both services are unbound and the receivers unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio621998_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        audioCacheService = null;
        if (recyclerView != null && recyclerView.getAdapter() != null)
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(null);
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // The cached seek bar and title view are dropped so they are looked up afresh on the next
        // start.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A palette background of -1 leaves the controls' background as it is; the text color goes to
     * applyToolbarColors, where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteBackColor, int paletteTextColor) {
        if (paletteBackColor != -1) {
            toolbarColor = paletteBackColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(paletteTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With the refresh menu item present its action view is expanded at once; otherwise
     * refreshInProgress stays true until onCreateOptionsMenu replays the call.
     */
    private void showRefreshAction() {
        refreshInProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        refreshInProgress = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Redraws the controls from the service. With no service, or one playing another list,
     * everything resets to the no-track state and the rows are redrawn. Otherwise it sets the seek
     * range from the duration, the position and times, keeps a title already showing unless it is
     * the no-track text, starts the once-a-second updater while playing, and installs the seek
     * listener.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track)
            );
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // playTrack clears titleView, which forces the new now-playing text here even when a
            // title is showing.
            if (titleView != null && statusText != null &&
                    !statusText.equals(
                            getString(R.string.no_track)
                    )) {
                // Don't change the title
            } else {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String text;
            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }
            setCurrentTimeText(text);
            int total = audioService.getDuration();
            // A duration of -1 shows 0:00.
            text = total != -1 ? TimeFormatter.format(total) : "0:00";
            setTotalTimeText(text);
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        } else {
            seekBar.setProgress(0);
        }
        // A user drag always updates the time text, but seeks the service only while it plays this
        // list.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());

    }

    /**
     * Puts the current list into the manager's static setLoadedPlaylist slot and asks it to save
     * under FILENAME; the save request carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.action.SAVE",
                null,
                this,
                Audio621998_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", FILENAME);
        Audio621998_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Records the text in statusText even when the view is missing, so it is saved with the
     * instance and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The blink may stop in its hidden phase, so the time view is forced visible afterwards.
     */
    private void stopTitleBlink() {
        if (blinkController == null || currentTimeView == null) return;
        blinkController.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the ringtone service's outcome; neither the success nor the error action changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // All good - nothing to do
            }
            else if("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported to the user
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls, but only while the service plays
     * this screen's list; broadcasts arriving while another list plays are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopping blanks the title unless it already reads no_track, so the
                        // stopped track's name leaves the screen.
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track)
                                )) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Preparing:
                        // Preparing already shows pause, since updatePlayPauseButtons(true) passes
                        // the own-list check here.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                    }
                    break;
                    case Paused:
                        // Paused switches to the play button and starts the blinking time; Playing
                        // and Stopped stop it again.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) blinkController.start();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) return;
                int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION",
                        0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text arriving while stopped blanks the
                // title instead, unless no_track is showing. Example: stopped with the title ""
                // and "Song" arriving, the title stays empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's list with
     * the saved modes and push it to the service; LOADED also saves it and redraws the player.
     * NOT_LOADED falls back to a full expansion, an expansion error hides the refresh progress,
     * and PLAYLIST_SAVED is received but changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the field is replaced: true when the service has no list or
                // plays the one being replaced, so the service is moved onto the new list below.
                boolean serviceWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio621998_PlaylistManager.getLoadedPlaylist();
                // The manager fills this static slot; an empty slot leaves the current list and UI
                // as they are.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    savePlaylist();
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio621998_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev731714.app796868.Audio621998.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must hold a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, hiding the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status, download, delete and load broadcasts
     * and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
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
     * Non-null while registered; onStart sets it and onStop clears it.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The task keeps this activity and reads its fields from a background thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Walks the loaded list on a background thread and corrects each track's cache record against
     * the cache settings, the files on disk and what the audio service plays. It returns true when
     * anything changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio621998 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist pl = activity.playlist;
            if (pl != null && activity.audioCacheService != null) {
                // Read once per run, so a settings change applies from the next sync.
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean enableDownloads = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean samePlaylist = pl.hasSameId(playerService.getPlaylist());
                    // For another list the current item is AudioItem.empty(), and the samePlaylist
                    // checks below keep it from counting as playing.
                    AudioItem currentItem = samePlaylist
                            ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = pl.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = pl.getItem(i);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        boolean isNowPlaying = item.isSameTrack(currentItem);
                        // Check the status of all cache items in this playlist
                        if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // A record flagged downloaded whose file is missing, or any downloaded
                            // record while caching is off, is marked not completed. Example:
                            // caching disabled with the file still on disk still gives
                            // setCompleted(false).
                            if (cacheItem.downloaded) {
                                if (!(enableCache && activity.cacheFileExists(cacheItem.fileName))) {
                                    // File doesn't exist - mark item as not restorable
                                    activity.audioCacheService.setCompleted(itemUri, false);
                                    result = true;
                                }

                            } else {
                                // A record not flagged downloaded but in state DOWNLOADED is
                                // settled: completed when caching is on and the file exists,
                                // otherwise reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(itemUri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                            // Restart pending downloads
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are queued again only when downloads are enabled
                            // and the item is a remote track that is not a live stream.
                            if (enableDownloads &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A record left as PLAYING or STREAMING for a track the service is
                                // not playing is set to STOPPED.
                                if (!samePlaylist || !isNowPlaying) {
                                    // Marked as playing or streaming but it is not the current item
                                    activity.audioCacheService
                                            .setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The playing track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused. In any other service state it is left
                        // as it is and does not count as a change.
                        if (samePlaylist && isNowPlaying) {
                            // Set the cache item state to what it is in the audio service
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    activity.audioCacheService
                                            .setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService
                                            .setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (playerService.isPaused()) {
                                activity.audioCacheService
                                        .setStatus(itemUri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without an audio service only the downloaded-file checks run; no playback
                    // state is written.
                    int count = pl.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = pl.getItem(i);
                        if (item == null) continue;
                        String itemUri = item.uri;
                        if (activity.audioCacheService.containsItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded) {
                                if (!(enableCache && activity.cacheFileExists(cacheItem.fileName))) {
                                    // File doesn't exist - mark item as not restorable
                                    activity.audioCacheService.setCompleted(itemUri, false);
                                    result = true;
                                }
                                continue;
                            }
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (enableCache && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setCompleted(itemUri, true);
                            } else {
                                activity.audioCacheService
                                        .setStatus(itemUri, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path; rows are redrawn only for a run that
            // was not cancelled and changed something.
            Boolean haveResult = (Boolean) result;
            if (!isCancelled() && haveResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
