/*
 * Shows a fixed audio playlist built from resource arrays, plays it through a bound AudioService
 * and marks each row's cache state through a bound AudioCacheService. The list is either built at
 * once from the resources or fetched through the playlist manager service, whose loaded and
 * expanded broadcasts replace the playlist field and hand it to the audio service. Clicks and menu
 * picks become intents or calls on the audio, cache and ringtone services. Receivers registered in
 * onStart and removed in onStop carry playback and cache changes back into the display. Shuffle
 * and repeat modes persist in private preferences, and the track info dialog's state survives
 * recreation.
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

import com.mivorio.dev731714.app796868.AudioService.PlaybackState;
import com.mivorio.dev731714.app796868.CacheItem.CacheState;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;
import com.mivorio.dev731714.app796868.Playlist.Source;
import com.mivorio.dev731714.app796868.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio622014 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // ---- constants ----
    private static final String                     PLAYLIST_HASH = "Audio622014/playlist_51";
    /**
     * Intent extra for the player type. Every intent in this class that sets it passes 0, the same
     * value written to the service's playerType before each play.
     */
    private static final String                     EXTRA_PLAYER_TYPE = "com.mivorio.dev731714.app796868.extra.PLAYER_TYPE";
    /**
     * Extra naming the playlist position that the audio service's play action should start.
     * playTrack, the play button and the cache-then-play intent all set it.
     */
    private static final String                     EXTRA_TRACK_INDEX = "com.mivorio.dev731714.app796868.extra.TRACK_INDEX";
    /**
     * Name of the saved playlist file. The same name goes to the manager's load, expand and save
     * actions and to createLoadIntent, so all of them work on one file.
     */
    private static final String                     PLAYLIST_FILENAME = "Audio622014_playlist.json";
    /**
     * Extra key under which the manager receives PLAYLIST_FILENAME.
     */
    private static final String                     EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME";
    /**
     * Keys written in onSaveInstanceState and read back in onCreate. STATE_GETTING_TRACK_INFO
     * holds the parcelled pendingItem and is written only while a lookup is pending, and
     * STATE_LAST_BAD_7HTML holds lastBadUrl. The remaining keys hold the dialog text, the flags,
     * the dialog's scroll offset and the status text.
     */
    private static final String                     STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String                     STATE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String                     STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String                     STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String                     STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String                     STATE_TRACK_TITLE = "TrackInfoTitle";
    private static final String                     STATE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String                     STATE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String                     STATE_TRACK_YEAR = "TrackInfoYear";
    private static final String                     STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String                     STATE_TRACK_DESCRPTION = "TrackInfoDescription";
    private static final String                     STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String                     STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String                     STATE_STATUS_TEXT = "StatusText";
    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog builds the dialog
     * for each id and onPrepareDialog fills it.
     */
    private static final int                        DIALOG_TRACK_INFO = 2;
    private static final int                        DIALOG_WAITING_FOR_TRACK_INFO = 3;
    /**
     * Starting value of primaryColor and secondaryColor. onCreate ends with applyToolbarTheme(-1),
     * which replaces both when the toolbar theme attribute is set.
     */
    private static final int                        PRIMARY_COLOR_NOT_SET = 0xDFFFFFFF;
    /**
     * Launch intent extra that onCreate reads into autoPlayIndex. A missing extra reads as -1,
     * meaning no explicit track.
     */
    private static final String                     EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
    /**
     * Name of the private preferences file that holds the shuffle and repeat modes. The list
     * position and player state go instead to the activity's own getPreferences file.
     */
    private static final String                     SETTINGS_NAME = "com.mivorio.dev731714.app796868.AudioActivity";
    /**
     * Both keys store an enum's name() string, which loadShuffleModePref and loadRepeatModePref
     * read back with valueOf.
     */
    private static final String                     KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String                     KEY_REPEAT_MODE = "REPEAT_MODE";

    // permission request codes
    private static final int                        REQUEST_RINGTONE = 1;
    /**
     * Storage permission request codes, together with REQUEST_RINGTONE above. Each code is also
     * the type passed to applySoundWithPermission, so onRequestPermissionsResult maps a returned
     * code straight to a RingtoneManager sound type. The context menu passes the equal literals 1,
     * 2 and 3.
     */
    private static final int                        REQUEST_NOTIFICATION = 2;
    private static final int                        REQUEST_ALARM = 3;
    /**
     * Request code for the system write settings screen. onActivityResult matches it to resume a
     * stored sound request.
     */
    private static final int                        REQUEST_WRITE_SETTINGS = 50;

    // context menu groups
    private static final int                        CONTEXT_MENU_RINGTONE = 1;
    /**
     * Context menu group ids: the group picks the action, and the item id carries the playlist
     * position given in onCreateContextMenu. That method adds items only in the track info,
     * ringtone, notification, alarm and share groups. onContextItemSelected also has branches for
     * the cache and playback groups.
     */
    private static final int                        CONTEXT_MENU_NOTIFICATION = 2;
    private static final int                        CONTEXT_MENU_ALARM = 3;
    private static final int                        CONTEXT_MENU_SHARE = 4;
    private static final int                        CONTEXT_MENU_TRACK_INFO = 6;
    private static final int                        CONTEXT_MENU_CACHE_ON_PLAY = 11;
    private static final int                        CONTEXT_MENU_CACHE = 12;
    private static final int                        CONTEXT_MENU_CACHE_CANCEL = 13;
    private static final int                        CONTEXT_MENU_PLAY = 14;
    private static final int                        CONTEXT_MENU_PLAY_STREAM = 15;
    private static final int                        CONTEXT_MENU_PAUSE = 16;
    private static final int                        CONTEXT_MENU_STOP = 17;
    private static final int                        CONTEXT_MENU_STOP_NOT_CACHED = 18;
    private static final int                        CONTEXT_MENU_DELETE = 19;

    // ---- list item data ----
    int                                     sourceId = -1;
    /**
     * Explicit track to play once both a playlist and the service are present; -1 means none.
     * Whichever of onServiceConnected and refreshList first sees both consumes it and resets it to
     * -1, so it plays at most once.
     */
    private int                             autoPlayIndex;

    // ---- Playlist expansion ----
    private Playlist                        playlist;
    /**
     * True when Playlist.isExpandable reports that the resource arrays go through the manager
     * service. It decides the load in onCreate, the reload in onRestart and the save in onStop,
     * and it is carried in saved state.
     */
    private boolean                         playlistExpandable;

    // ---- track info ----
    boolean                                 showingTrackInfo;
    /**
     * trackTitle through trackDescription hold the text of the track info dialog. showTrackInfo or
     * the file lookup's listener fills them, onPrepareDialog reads them, and onSaveInstanceState
     * keeps them so a recreated dialog shows the same text. The showingTrackInfo field above marks
     * the dialog as open while they are in use.
     */
    String                                  trackTitle;
    String                                  trackAlbum;
    String                                  trackArtist;
    String                                  trackYear;
    String                                  trackShoutcast;
    String                                  trackDescription;
    /**
     * Vertical scroll offset of the dialog's description. onSaveInstanceState reads it from the
     * view while the dialog shows, onPrepareDialog reapplies it after layout, and every new lookup
     * result resets it to 0.
     */
    int                                     trackInfoScrollY;
    /**
     * Item whose info lookup is pending. The context menu sets it before showDialog, so
     * onPrepareDialog can start the lookup from it. Completion, failure and cancel clear it, and a
     * non-null value is parcelled into saved state.
     */
    AudioItem                               pendingItem;
    /**
     * The running lookup, kept so that the waiting dialog's cancel and onDestroy can call
     * cancel(true) on it.
     */
    TrackInfoTask                           infoTask;
    /**
     * Last live-stream URL whose lookup returned no metadata. A later lookup for the same URL
     * shows the dialog at once without a request. volatile makes a write on one thread visible to
     * reads on another.
     */
    volatile String                         lastBadUrl;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState. It is null until that dialog is first created.
     */
    private View                            trackInfoView;
    /**
     * Timer whose runnable switches the current time view on and off. It starts when playback
     * pauses on this list and is stopped by startTimeBlink and onDestroy.
     */
    private BlinkTimer                      blinkController;

    // ---- menus ----
    private MenuItem                        refreshItem;

    // ---- services ----
    private AudioService                    audioService;
    /**
     * serviceBinding is set just before bindService, and serviceBound is set once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * each bind is matched by one unbind.
     */
    private boolean                         serviceBound = false;
    private boolean                         serviceBinding = false;
    /**
     * Built once in the constructor and reused for every bind in onStart and playTrack and for
     * every unbind in onStop.
     */
    private ServiceConnection               audioConnection;

    /**
     * Cache service taken from the binder. It is null before connecting and after disconnecting,
     * and then delete and download requests go out as intents to AudioCacheService instead of
     * direct calls.
     */
    private AudioCacheService               cacheService;
    /**
     * Set from bindService's return value in onStart and again on connection. onStop unbinds and
     * clears it.
     */
    private boolean                         cacheServiceBound;
    private ServiceConnection               cacheConnection;
    /**
     * The one CacheSyncTask allowed to run. startCacheSync cancels the previous task before
     * starting another, and onStop cancels it.
     */
    private CacheSyncTask                   cacheTask;
    private PlaylistLoadTask                pendingLoader;

    /**
     * Obtained in onCreate. All four receivers are registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager           broadcastManager;
    private AudioServiceReceiver            audioServiceReceiver;
    private SetRingtoneReceiver             ringtoneReceiver;
    private PlaylistManagerReceiver         playlistReceiver;
    private AudioCacheServiceReceiver       cacheReceiver;

    // ---- UI ----
    private boolean                         autoPlayPending;
    /**
     * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
     * then starts the indicator and clears the flag. It is kept in saved state, so a recreation
     * during an expansion still shows progress.
     */
    private boolean                         startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set only for expandable lists and
     * carried in saved state.
     */
    private boolean                         needRefreshAction;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after every tick.
     */
    private boolean                         blinkVisible;
    /**
     * Display rotation captured at the end of onCreate; it is -1 until then.
     */
    private int                             lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which clears it.
     */
    private boolean                         configChanging;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored, and it is compared with the no_track string to decide whether a new title or a
     * blank may replace it.
     */
    private String                          statusText;

    /**
     * onCreate calls setHasFixedSize on this view without a null check, so the content layout must
     * contain R.id.recycler. playTrack, refreshPlaybackUi and the receivers also use it without a
     * check.
     */
    protected RecyclerView                  recyclerView;
    protected LinearLayoutManager           layoutManager;

    /**
     * These views are looked up lazily on first use. onStop clears titleView and seekBar, and
     * playTrack clears titleView, so they are found again after the layout may have changed.
     */
    private TextView                        totalTimeView;
    private TextView                        currentTimeView;
    private SeekBar                         seekBar;
    private TextView                        titleView;
    private ImageButton                     playButton;
    private ImageButton                     pauseButton;

    // ---- permissions ----
    private int                             permissionRequestCode = -1;
    /**
     * permissionRequestCode and pendingItemIndex remember one sound request across a permission
     * dialog or the write settings screen; -1 in both means none. Every completion, refusal or
     * cancel resets both.
     */
    private int                             pendingItemIndex = -1;

    // ---- player ----
    private PlaybackMode                    playerType = PlaybackMode.STREAM;

    // ---- theme ----
    private Toast                           toast = null;
    /**
     * Background colour applied to the music controls when the toolbar swatch arrives.
     */
    private int                             swatchColor;
    /**
     * primaryColor tints the playback controls, the time labels and active indicators, and
     * secondaryColor tints inactive indicators. applyToolbarTheme sets both.
     */
    private int                             primaryColor = PRIMARY_COLOR_NOT_SET;
    private int                             secondaryColor = PRIMARY_COLOR_NOT_SET;
    private static boolean                  flagEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with "material".
     */
    private static ParentChecker            themeChecker = new ParentChecker();

    /**
     * Feature switches. The first four decide which context menu entries are added and whether a
     * picked entry acts. shareMenuEnabled keeps or removes the toolbar share item.
     */
    private boolean                         ringtoneEnabled = true;
    private boolean                         notificationEnabled = true;
    private boolean                         alarmEnabled = true;
    private boolean                         shareEnabled = true;
    private boolean                         shareMenuEnabled = true;

    // ---- timer and task ----
    private final Handler                   mainHandler = new Handler();
    /**
     * Runnable that moves the seek bar once per second while the service plays; the constructor
     * builds it.
     */
    private Runnable                        progressUpdater;

    /**
     * Builds the two service connections and the two timer runnables once per instance. Every bind
     * and unbind during the activity's life uses these same objects.
     */
    public Audio622014() {
        super();
        autoPlayIndex = -1;
        blinkVisible = false;
        showingTrackInfo = false;

        // On connection the display is refreshed first, then the lists are reconciled, then any
        // pending autoplay runs, and last the shuffle and repeat indicators are restored. Autoplay
        // comes after reconciling so that its index refers to the list the service will play.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(
                    final ComponentName name,
                    final IBinder service
            ) {
                // The binder is expected to be a ServiceBinder. serviceReference.get() can yield null,
                // which is why audioService is checked again below.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                // Set before refreshPlaybackUi, which reads the service.
                serviceBound = true;
                refreshPlaybackUi();
                // A service paused on this list makes the time blink, as the Paused broadcast
                // would.
                if (audioService != null && isTrackPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }

                // If the list has not arrived yet, refreshList does the same autoplay once it
                // does.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service list is replaced by this one. playerType 0 and
                    // autoResume off are set each time this activity hands a list to the service.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service has no list, so set it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // Switch to the service's list if it holds the same tracks.
                        boolean listsSame = playlist.hasSameId(servicePlaylist);
                        // Adopting the service's own instance makes the activity and the service
                        // share one Playlist object, and the adapter is rebound to it. With a
                        // different id, each side keeps its own list.
                        if (listsSame) {
                            playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Autoplay is allowed when the service is stopped, or when it is paused on a
                    // list with another id. Example: paused on this list gives false, so a paused
                    // track is left alone; paused on another list gives true, and the new track
                    // starts.
                    boolean canAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                    // An explicit index takes priority over autoPlayPending. Both are cleared
                    // whether or not playback started, so a later reconnect does not play again.
                    if (autoPlayIndex >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
                // Restore the display from the service
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(
                    final ComponentName name) {
                // Only serviceBound is cleared here; audioService keeps its last value until
                // onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(
                    final ComponentName name,
                    final IBinder service
            ) {
                // The cache service is read from the binder's reference in the same way as the
                // audio service.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio622014_cache.dat");

                // the rows show the tracks' cache state
                if (recyclerView != null && recyclerView.getAdapter() != null) {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
                }
                // A sync pass checks the merged records against the files on disk and the player's
                // state, and it redraws the rows if anything changed.
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(
                    final ComponentName name) {
                // With the service gone, context menu deletes and downloads fall back to intents
                // aimed at AudioCacheService.
                cacheService = null;
                pendingLoader = null;
            }
        };

        // Each timer tick applies blinkVisible and then flips it, so the time alternates between
        // shown and hidden. Nothing happens until the time view has been looked up.
        blinkController = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Reads the service position, shows it, and schedules itself again one second later only
        // while the service plays. Once playback stops the chain ends, and refreshPlaybackUi or a
        // Playing broadcast starts it again.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text. With title "Intro", no album, artist "Band" and year "1999", the
     * middle part is "Intro (Band, 1999)". A web URL item gets a space and its URI appended. With
     * no title the URI alone is used, and a null item gives an empty part. A non-empty result goes
     * through the listening_to format string, and an empty one is returned as "".
     */
    private String describeItem(final AudioItem item) {
        // msg starts empty, so a null item, or an item with neither a title nor a URI, ends as "".
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist and year is
                // present, with the album first. Title "Intro", album "Live", artist "Band" and
                // year "1999" give "Intro (Live, Band, 1999)". Album "Live" with only a year gives
                // "Intro (Live, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String fmt = title + " (";
                    if (hasAlbum) {
                        fmt += album;
                        if (hasArtist) {
                            fmt += ", ";
                            fmt += artist;
                        }
                        if (hasYear) {
                            fmt += ", ";
                            fmt += year;
                        }
                    } else {
                        if (hasArtist) {
                            fmt += artist;
                            if (hasYear) {
                                fmt += ", ";
                                fmt += year;
                            }
                        } else if (hasYear) {
                            fmt += year;
                        }
                    }
                    fmt += ")";
                    title = fmt;
                }
                // Remote items get a space and their URI: "Intro (Band, 1999)" with URI u becomes
                // "Intro (Band, 1999) u". Local items share only the text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    msg = title + item.uri;
                } else {
                    msg = title;
                }
            } else {
                // With no title the URI alone is used; a null or empty URI leaves msg as "".
                msg = item.uri;
                if (msg == null || msg.length() <= 0) {
                    msg = "";
                } else {
                    msg = item.uri;
                }
            }
        }
        // An empty result returns "" rather than a formatted string, so callers can fall back to
        // the station name.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    /**
     * Stores the request before anything else, because the rationale dialog,
     * onRequestPermissionsResult and onActivityResult all read these fields later. With storage
     * write permission already granted it acts at once. Otherwise it asks for the permission with
     * the type as the request code, either directly or after a rationale dialog.
     */
    private void applySoundWithPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored code is passed, so the answer comes back under
                                    // the same type that started the request.
                                    ActivityCompat.requestPermissions(Audio622014.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                // Declining clears the stored request, so no later result acts on
                                // it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // No rationale is needed, so the system dialog is shown and its answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission granted
            switch (type) {
                // Each request code maps to its RingtoneManager type, and any other code does
                // nothing. The stored request is cleared in every case.
                case REQUEST_RINGTONE:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // reset to nothing
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved list file, passing the age limit along. onCreate
     * passes 0 while track info is showing or pending and one day otherwise, and onRestart passes
     * one day. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxMillisAgeForExpandedList) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.action.LOAD", null, this, Audio622014_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisAgeForExpandedList);

        startService(intent);
    }

    /**
     * Called from the live-stream lookup's callback and for a known bad URL. It clears the lookup
     * fields at once and posts the dialog work to mainHandler, so views change on the main thread
     * whichever thread calls it.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata ti) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The waiting dialog is removed first, so the info dialog replaces it.
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    String title;
                    String info;
                    // The comparison with StreamMetadata.empty() is by reference, so only that
                    // instance counts as no data.
                    if (ti != null && ti != StreamMetadata.empty()) {
                        // The item title and the song title are joined by two line separators, so
                        // "Morning" and "Tune" show as "Morning", a blank line, then "Tune". An
                        // empty song title leaves the item title alone.
                        String CR = System.getProperty("line.separator");
                        String ti_title = ti.getSongTitle();
                        if (ti_title.length() > 0) {
                            title = item.title + CR + CR + ti.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status reads as online. The remaining lines show the
                        // listener counts and bitrate as received.
                        info = getString(ti.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CR +
                                getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + CR +
                                getString(R.string.metadata_peak_listeners, ti.peakListeners) + CR +
                                getString(R.string.metadata_max_listeners, ti.maxListeners) + CR +
                                getString(R.string.metadata_bitrate, ti.bitrate);
                    } else {
                        title = item.title;
                        info = "";
                    }
                    // Only the title, status text and description are set here. Artist, album and
                    // year are blanked so that text from an earlier file lookup does not appear.
                    trackTitle = title;
                    trackShoutcast = info;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // When no metadata arrives for a URL other than the last bad one, that URL is
                    // recorded, so the next lookup for that stream skips the request.
                    if ((ti == null || ti == StreamMetadata.empty()) && isNewBadUrl(item.uri)) {
                        lastBadUrl = item.uri;
                    }
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor. SHUFFLE keeps whatever icon is already
     * set and uses primaryColor. Any other value falls back to the shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleState) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int color;
            switch (shuffleState) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // NOTE: This can be called when the menu is not active, so don't reference menu items here.
    private void setShuffleMode(ShuffleMode newMode, final String toastMsg) {
        // The activity's list gets the mode and is reshuffled on SHUFFLE. The service's list is
        // reshuffled separately only when it is a different object, so a shared instance is not
        // shuffled twice. The indicator, the saved preference and the optional toast follow.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else if (!servicePlaylist.isSameInstance(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        // save preference
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, newMode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in primaryColor. Other values fall back to the plain
     * icon in secondaryColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatState) {
        ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null) {
            int color;
            switch (repeatState) {
                case OFF:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through setRepeatMode, and the activity's list takes it as a
     * field. The indicator, the preference and the optional toast follow, as in setShuffleMode.
     */
    private void setRepeatMode(RepeatMode newMode, final String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        // save preference
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its button argument.
     * onCancel covers back presses and other cancels.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * The pause button shows only when the service reports playing and holds this list; otherwise
     * the play button shows. Example: a service playing another list leaves the play button
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isTrackPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }

        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null URL that differs from lastBadUrl, and false for null. With no
     * bad URL recorded yet, any non-null URL counts as new.
     */
    private boolean isNewBadUrl(String url) {
        if (url != null && !url.equals(lastBadUrl)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the request, then asks for confirmation before opening the system screen that grants
     * write settings to this package. The screen's result comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS, which resumes the request if permission was granted.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        // set this so we can test in onActivityResult
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * One Toast is created lazily and reused, and each call replaces its text. Null or empty
     * messages are ignored.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means primaryColor is derived from the toolbar theme attribute; when that
     * attribute is 0, primaryColor keeps its previous value. secondaryColor starts equal to
     * primaryColor and becomes the theme's inactive variant when the attribute is set. The colours
     * then tint each control that exists.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarMode = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarMode != 0) {
                primaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarMode));
                color = primaryColor;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarMode = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarMode != 0) {
            secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarMode), primaryColor);
        }
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        TextView tc = (TextView) findViewById(R.id.time_current);
        if (tc != null) {
            tc.setTextColor(primaryColor);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get secondaryColor here. updateShuffleIndicator and
        // updateRepeatIndicator switch active modes back to primaryColor.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid index, not a live
     * stream, and telephony for ringtones only. Each failure shows a long toast, and the storage
     * and live-stream toasts name the sound type. Passing every check starts SetRingtoneService
     * with the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; if the view is missing, the text is dropped without an
     * error.
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the list's current index first, even when nothing can play. Playback needs the
     * adapter's item at the index and a connected service; then the list is handed over and a play
     * intent carrying the index is started. recyclerView must already exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // force the title view to be looked up again
            titleView = null;
            // When not yet bound, binding lets onServiceConnected refresh the display; when bound,
            // the display is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns "audio_event": "Audio" in lower case plus "_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * anything else. Every caller here passes one of the three.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * statusText is set before the view check, so the text survives in saved state even when there
     * is no title view.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }

    }

    /**
     * Builds a template list with PLAYLIST_HASH, the current modes and this class name, and hands
     * it to the manager through setCurrentPlaylist. Then it starts the EXPAND action with the four
     * resource array ids and asks the manager to save after expanding. The progress indicator runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio622014_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.templateName = PLAYLIST_HASH;
        builder.source = Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The template is stored before startService, so it is already in place when the manager
        // handles the intent.
        Audio622014_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622014_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622014_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622014_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622014_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startProgressIndicator();
    }

    /**
     * Creates the adapter on the first call and rebinds it on later calls, then attaches the cache
     * service (possibly null), restarts the cache sync and restores the scroll. Last it applies
     * the same autoplay rules as onServiceConnected, for the case where the list arrives after the
     * service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622014));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheSync();
        // Always restore list position so it's correct on rotation, etc.
        restoreListPosition();
        // Example: a fresh launch with no index and a stopped service plays track 0. With the
        // service paused on a list of the same id nothing starts, but autoPlayPending is still
        // cleared.
        if (playlist != null && audioService != null) {
            boolean newListIsLoadedInService = playlist.hasSameId(audioService.getPlaylist());
            if (autoPlayIndex >= 0) {
                if (audioService.isStopped()) {
                    playTrack(autoPlayIndex);
                } else if (audioService.isPaused() && !newListIsLoadedInService) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !newListIsLoadedInService) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Private file named SETTINGS_NAME, shared by every instance of this activity.
     */
    private SharedPreferences getSettingsPreferences() {
        return this.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

    // Gets the repeat mode, but
    //     if it's not saved,
    //         if the playlist is loaded, get that
    //         else if the service is loaded, get that
    //         else use the default
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Gets the shuffle mode, but
    //     if it's not saved,
    //         if the playlist is loaded, get that
    //         else if the service is loaded, get that
    //         else use the default
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the saved mode, or OFF when none is saved. valueOf throws IllegalArgumentException
     * if the stored string names no RepeatMode constant.
     */
    private RepeatMode loadRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Works like loadRepeatModePref for shuffle, with SEQUENTIAL as the default.
     */
    private ShuffleMode loadShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSettingsPreferences();
        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf(settings.getString(KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row that saveListPosition stored, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first completely visible row, with NO_POSITION stored as 0. When a list exists it
     * also stores the list's player state name and current index. It runs in onPause and before a
     * refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service holds a list with the same id as this activity's list, whatever the
     * playback state. False when either the service or the list is missing.
     */
    private boolean isTrackPlaying() {
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M there is no runtime check for writing system settings, so this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false,
     * which hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the flag stays set
     * and onCreateOptionsMenu starts the indicator.
     */
    private void startProgressIndicator() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not start the indicator.
     */
    private void stopProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call. When the service holds this list, the bar is
     * enabled; once the service is prepared, the bar takes the duration as its max, the labels
     * show the position and total, and the one-second updater starts if playing. A seek listener
     * is installed and the buttons are set. Otherwise everything shows zero and no track, blinking
     * stops and the rows redraw.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isTrackPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view has been looked up, no text has been
                    // set, or the text reads no_track; any other text already shown stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String time;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    // A duration of -1 means none is known, and the total then shows "0:00".
                    int totalTime = audioService.getDuration();
                    time = (totalTime != -1 ?
                            TimeFormatter.format(totalTime) :
                            "0:00");
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. The service seeks only when it holds this list, while the
                // time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isTrackPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager is given the list through setCurrentPlaylist before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.action.SAVE", null, this, Audio622014_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio622014_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stops the blink timer and makes the current time visible. It does nothing before the time
     * view has been looked up.
     */
    private void startTimeBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Hands the freshly loaded list to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        // Compares the service's list with the playlist field, which the receivers have already
        // set to newList; when the two are equal, no index is copied. If they differ and the
        // service's list has another id, the method returns and the service keeps its list. With
        // the same id, the service's index is kept while its item still matches the service's
        // current item. Otherwise the current item is searched with indexOf, then by URI. Example:
        // service index 4 holding the current item gives newList index 4.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newList)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            // prefer ID to URI
                            trackIndex = newList.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, including when no index was
                // copied.
                newList.playerState = audioService.getPlaybackState();
            }
            // Reached with a missing service list, an equal one, or a same-id list after
            // reindexing; a list with another id has already returned.
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative positions, meaning no row, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(
            final ContextMenu menu,
            final int position) {
        // Positions outside the list add no entries. Each entry's item id is the position, which
        // onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony, and setTrackAsSound
        // refuses it without telephony too.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622014_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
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
    protected boolean isParentReachable() {
        // Decided by the shared checker with "material".
        return themeChecker.check(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data
    ) {
        // On return from the write settings screen, a granted permission and a stored request
        // resume through applySoundWithPermission, which still checks storage permission.
        // Otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    applySoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each button id maps to one service action or local change. Pause and stop need a connected
     * service, and with no service those clicks do nothing.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this list to the service and plays its current index, or index 0 when there
        // is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it holds this list. Otherwise only the
            // list's cursor moves and the rows redraw, with no playback started.
            if (isTrackPlaying()) {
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
        } else if (id == R.id.next) {
            if (isTrackPlaying()) {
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggle on or off
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle to next state
            RepeatMode currentMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (currentMode) {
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
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // An id of -1 is not a playlist position, so the item goes to the superclass. Every other
        // id is read as the position set in onCreateContextMenu.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null) {
                        // Save this so we can use it after the async task completes.
                        pendingItem = clickedItem;
                        // The lookup itself starts in onPrepareDialog once this dialog is shown.
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // canWriteSettings is true below Build.VERSION_CODES.M or once granted, and
                    // then the request goes straight to the storage check. Otherwise the system
                    // write settings screen is offered first.
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String msg;
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(itemId);
                        if (clickedItem != null) {
                            // An empty description falls back to the station name for sourceId.
                            msg = describeItem(clickedItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null) {
                        // Deletion goes straight to the bound service when there is one, and as a
                        // DELETE intent otherwise.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", clickedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(clickedItem.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_ON_PLAY:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    // Only cacheable, non-live items qualify. A play intent for this position is
                    // built, carrying the list id, the manager prefix, the title and a
                    // PendingIntent that reloads the saved list. That intent is wrapped in its own
                    // PendingIntent and sent with the download request, either directly to the
                    // service or through a DOWNLOAD intent with AUTOPLAY set.
                    if (clickedItem != null && clickedItem.isCacheable()) {
                        if (!clickedItem.trackType.isLiveStream()) {
                            int uid = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = clickedItem.title;
                            intent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, itemId);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio622014_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio622014_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent callback = PendingIntent.getService(this, uid, intent, 0);
                            if (callback != null) {
                                if (cacheService != null) {
                                    cacheService.download(clickedItem.uri, false, true, callback);
                                } else {
                                    intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", clickedItem.uri);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", callback);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null && clickedItem.isCacheable()) {
                        if (!clickedItem.trackType.isLiveStream()) {
                            // Without the service the download goes out as an intent with AUTOPLAY
                            // false; with the service the item is queued.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", clickedItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.queueDownload(clickedItem.uri);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CACHE_CANCEL:
                // Cancelling needs the bound service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem clickedItem = playlist.getItem(itemId);
                    if (clickedItem != null) {
                        cacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            // Both play entries take the same playTrack path.
            case CONTEXT_MENU_PLAY_STREAM:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the current item of a list the service holds.
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP_NOT_CACHED:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = false;
                    if (playlist.hasSameId(audioService.getPlaylist())) {
                        isCurrent = playlist.isCurrent(itemId);
                    }
                    // Resets the saved playback position to 0. For the current item of this list
                    // the service also seeks to 0. For other items only the cache record is reset,
                    // which needs the cache service. The rows redraw when anything changed.
                    boolean changeDisplay = isCurrent;
                    if (isCurrent) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }
                        changeDisplay = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                            changeDisplay = true;
                        }
                    }
                    if (changeDisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Groups without a branch go to the superclass; every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The controls are inflated and wired, the list view is set up, saved state is restored and
     * the launch intent is read. Then the playlist is loaded through the manager or built from
     * resources. Ads, rotation and theme colours come last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622014_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id it has in its own layout file.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // build the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use setHasFixedSize(true) for better performance
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // True when the dialog was showing, or a lookup was pending, before recreation; it makes
        // the load below ask for age 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_7HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString(STATE_TRACK_TITLE);
            trackAlbum = savedInstanceState.getString(STATE_TRACK_ALBUM);
            trackArtist = savedInstanceState.getString(STATE_TRACK_ARTIST);
            trackYear = savedInstanceState.getString(STATE_TRACK_YEAR);
            trackShoutcast = savedInstanceState.getString(STATE_TRACK_SHOUTCAST);
            trackDescription = savedInstanceState.getString(STATE_TRACK_DESCRPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // If there's an intent containing a track index, play it.
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is armed only on a fresh launch that did not come from a
        // notification. A recreation or a notification tap leaves playback alone.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // If the manager is idle, an expandable list is loaded from its saved file, and a plain
        // list is built at once from the four resource arrays and shown. If the manager is busy,
        // no second request starts. A fresh launch then works out playlistExpandable again, and an
        // expansion in progress shows the progress indicator.
        if (!Audio622014_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622014_track_types, R.array.Audio622014_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxMsAge = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    // 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day. With track info
                    // showing or pending the age stays 0.
                    maxMsAge = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxMsAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.templateName = PLAYLIST_HASH;
                expander = expander.fromResources(this, R.array.Audio622014_track_files, R.array.Audio622014_track_titles, R.array.Audio622014_track_descriptions, R.array.Audio622014_track_types);
                expander.source = Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // The built list carries the saved modes, and refreshList attaches it and handles
                // autoplay.
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622014_track_types, R.array.Audio622014_track_files);
                // ONLY required for expandable playlists.
                needRefreshAction = playlistExpandable;
            }
            if (Audio622014_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * showDialog calls this once per id, and the dialog is then reused until removeDialog. Both
     * dialogs depend on fields set before showDialog: the track text for the info dialog and
     * pendingItem for the waiting dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear showingTrackInfo, so saved state
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAITING_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the lookup and forgets the item. With no
                        // lookup running, the dialog is simply cancelled.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is shown as an always-visible action with its
        // icon; otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem sM = menu.findItem(R.id.share);
            if (sM != null) {
                sM.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sM != null) {
                    sM.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sM.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a progress request made before
        // this point starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressIndicator();
            }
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
     * The lookup is cancelled, the references to the pending item and the service are dropped, and
     * the blink timer is stopped before the superclass tears down.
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
        Intent intent;

        int itemId = item.getItemId();
        // The scroll position is saved before the list is rebuilt.
        if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items are consumed only when a list exists; otherwise they go to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle items leave handled false, so after the change the item also goes to the
            // superclass.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.share) {
            String checkMsg = "";
            // With a prepared service, the share text is its now playing text, unless that reads
            // no_track, plus the URI of a remote current item. Otherwise the list's current item
            // is described, and an empty result falls back to the station name.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    checkMsg = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (checkMsg.length() > 0) {
                        checkMsg += " ";
                    }
                    checkMsg += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // use the selected item when no service is running
                checkMsg = describeItem(playlist.getCurrentItem());
            }

            if (checkMsg.length() == 0) {
                checkMsg = getString(R.string.listening_to, StationNames.getName(this, sourceId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, checkMsg);
            startActivity(intent);
            handled = true;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved each time the activity leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For track info, each of artist, album, year,
     * status text and description shows its heading, divider and text only when the text is
     * non-empty, and hides all three otherwise. An empty title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            tv.setText(trackTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section has a separate heading view so it can be hidden when the text is empty.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAITING_FOR_TRACK_INFO:
                // Starts the lookup for pendingItem. Live streams use ShoutcastInfoTask, but a URL
                // equal to lastBadUrl is answered with StreamMetadata.empty() and no request is made.
                // Assets are read through an AssetFileDescriptor, and all other items use
                // StreamInfoTask. Each task is kept in infoTask so it can be cancelled.
                if (pendingItem != null) {
                    final AudioItem trackItem = pendingItem;
                    if (trackItem.trackType.isLiveStream()) {
                        if (isNewBadUrl(trackItem.uri)) {
                            pendingItem = trackItem;
                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfoUpdated(StreamMetadata info) {
                                    showTrackInfo(trackItem, info);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            // was an ignored bad url.
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = trackItem;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoUpdated(StreamMetadata tags) {
                                // A title from the tags wins, otherwise the item's title is used.
                                // Album, artist and year are taken as given, possibly null, and
                                // onPrepareDialog hides the empty ones.
                                String title = tags.title;
                                String album = tags.album;
                                String artist = tags.artist;
                                String year = tags.year;
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                trackTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                                trackAlbum = album;
                                trackArtist = artist;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                // Asset files may live in a folder, so prefix it to the path.
                                String fn = trackItem.uri;
                                // Folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
                                // empty folder opens the URI unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fn = folder + "/" + fn;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fn);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A missing asset ends the wait with no info dialog. The removal
                                // is posted, so it runs after this preparation returns.
                                infoTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no item pending, the waiting dialog is removed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entry that matches the current shuffle mode
     * and repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean sequential = (getShuffleMode() == ShuffleMode.SEQUENTIAL);
                item = subMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch(mode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant applies the stored item with the matching type, and a refusal or an empty result
        // does nothing. The stored request is cleared for every code, including codes passed to
        // the superclass.
        switch (requestCode) {
        case REQUEST_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // clear values
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. An EXPANDED manager status expands
        // again, SAVED reloads with a one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622014_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only while a lookup is pending, and onCreate reads its presence
        // as a pending lookup.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_7HTML, lastBadUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the view only while the dialog shows. Otherwise the key
        // is left out, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_TITLE, trackTitle);
        outState.putString(STATE_TRACK_ALBUM, trackAlbum);
        outState.putString(STATE_TRACK_ARTIST, trackArtist);
        outState.putString(STATE_TRACK_YEAR, trackYear);
        outState.putString(STATE_TRACK_SHOUTCAST, trackShoutcast);
        outState.putString(STATE_TRACK_DESCRPTION, trackDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // playerType is read from preferences again each time the activity starts.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binds with the START action only when no bind is done or underway; onServiceConnected
        // then fills the display.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered once per start and removed in onStop, so a null
        // field means it is not registered.
        if (audioServiceReceiver == null) {
            IntentFilter priFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            priFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            priFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            priFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            priFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            priFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, priFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter priFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            priFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            priFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, priFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter priFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            priFilter.addAction("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            priFilter.addAction("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            priFilter.addAction("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            priFilter.addAction("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.broadcast.ERROR");
            priFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, priFilter);
            }
        }
        // bind to the cache service
        if (!cacheServiceBound) {
            // bindService's result is stored, so a failed bind is tried again on the next start.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter priFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            priFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            priFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            priFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            priFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, priFilter);
        }

        // Shows the idle state, or whatever the service already holds, before any broadcast
        // arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters every receiver, forgets the cached views and
     * stops the progress indicator. Each step undoes one from onStart, so the next start binds and
     * registers again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio622014_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primary) {
        // A swatch of -1 leaves the controls' background as it is; the primary colour is applied
        // either way.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(primary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for status changes, downloads, deletions and loads, and removed in
     * onStop. LocalBroadcastManager delivers on the main thread, so the receiver can redraw the
     * list directly.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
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
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // activity must be set before execute, since doInBackground reads every field through it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Handles playback broadcasts from the audio service. Everything is ignored unless the service
     * holds this list, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            String action = intent.getAction();
            if (!isTrackPlaying()) {
                // ignore events if they're not for me.
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing shows the now playing text and the pause button, and zeroes the
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the position and shows the play button; the title is blanked
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing reads the service again, which also restarts the one-second updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change.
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
                // An empty text shows no_track. With the service stopped, a non-empty text becomes
                // blank unless no_track is already shown. Example: a stopped service showing
                // "Song" that receives "Song" blanks the title.
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do; the state change broadcast updates the display.
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each row's cache record with the files on disk, the cache
     * settings and the player state, and returns whether any record changed. It reads the
     * activity's fields through activity and stops between rows once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622014 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean prefEnable = CacheSettings.isCacheEnabled();
                boolean prefAutocache = CacheSettings.isDownloaderEnabled();

                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    // canDelete is true when the service holds this list. Only then is the
                    // service's current item compared; otherwise AudioItem.empty() is compared.
                    boolean canDelete = currentPlaylist.hasSameId(playerService.getPlaylist());
                    AudioItem cur = (canDelete ? playerService.getCurrentItem() : AudioItem.empty());
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem ai = currentPlaylist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String path = ai.uri;

                        boolean isCur = ai.isSameTrack(cur);
                        if (activity.cacheService.containsItem(path)) {
                            CacheItem ci = activity.cacheService.getCacheItem(path);
                            // A record marked downloaded whose file is gone, or with caching
                            // turned off, is marked as not completed.
                            if (ci.downloaded) {
                                if (!(prefEnable && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists())) {
                                    // The local file is gone or caching is off, so stop using it.
                                    activity.cacheService.setCompleted(path, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheState.DOWNLOADED) {
                                if (prefEnable && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists()) {
                                    activity.cacheService.setCompleted(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheState state = ci.state;

                            // With auto-caching on, a QUEUED item that is cacheable and not live
                            // is queued again.
                            if (prefAutocache && state == CacheState.QUEUED) {
                                if (ai.isCacheable()) {
                                    if (!ai.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(ai.uri);
                                    }
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!canDelete || !isCur)) {
                                activity.cacheService.setStatus(path, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track on this list takes STREAMING, PLAYING or
                        // PAUSED from the service. When the service is neither playing nor paused,
                        // that record is left as it is.
                        if (canDelete && isCur) {
                            CacheState cs;
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    cs = CacheState.STREAMING;
                                } else {
                                    cs = CacheState.PLAYING;
                                }
                            } else if (playerService.isPaused()) {
                                cs = CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setStatus(path, cs);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player service only the file checks run.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem ai = currentPlaylist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        String path = ai.uri;

                        if (activity.cacheService.containsItem(path)) {
                            CacheItem ci = activity.cacheService.getCacheItem(path);
                            if (ci.downloaded) {
                                if (!(prefEnable && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists())) {
                                    activity.cacheService.setCompleted(path, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheState.DOWNLOADED) {
                                if (prefEnable && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getFilePath(ci.fileName)).exists()) {
                                    activity.cacheService.setCompleted(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows redraw only when the pass finished without cancellation and changed
            // something.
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
     * Handles manager broadcasts. LOADED and EXPANDED both adopt the manager's list with the saved
     * modes, sync it into the service and refresh the rows and indicators. LOADED also saves the
     * list and refreshes the playback display, while EXPANDED stops the progress indicator.
     * NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if the service is playing this playlist, hand it the loaded one.
                boolean doPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

                // The modes are read before playlist is replaced and are then set on the new list,
                // so the new list follows the saved choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio622014_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // doPlay was computed against the previous list, so a service that had no
                    // list, or had one with the same id, receives the new instance again after
                    // syncServicePlaylist.
                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isTrackPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file, the list is rebuilt from resources through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean doPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio622014_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (doPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The progress indicator stops even when the manager supplied no list.
                stopProgressIndicator();
            } else if ("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev731714.app796868.Audio622014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must name a PlaylistStatus constant. Only ERROR_EXPANDING acts,
                    // by stopping the progress indicator.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts while the activity is started;
     * neither branch acts here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
