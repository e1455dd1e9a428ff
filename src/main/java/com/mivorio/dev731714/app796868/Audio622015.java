/*
 * Runs an audio playlist screen. Tracks are shown in a RecyclerView through PlaylistAdapter,
 * playback is driven by binding to AudioService and sending it action intents, and downloads are
 * tracked by binding to AudioCacheService. The Playlist in this.playlist is either built at once
 * from resource arrays or produced asynchronously by Audio622015_PlaylistManager, whose
 * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap in a new list, sync it with the service
 * and redraw the rows. onStart binds both services and registers four local broadcast receivers,
 * and onStop unbinds and unregisters them, so bindings and receivers exist only between those
 * calls. Many controls, and the AudioService receiver, first check that the service's playlist has
 * this screen's playlist id.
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
import android.text.format.DateUtils;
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
import com.mivorio.dev731714.app796868.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app796868.Playlist.Source;
import com.mivorio.dev731714.app796868.Playlist.RepeatMode;
import com.mivorio.dev731714.app796868.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio622015 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed-dialog API. showDialog creates each dialog once through
     * onCreateDialog and refreshes it through onPrepareDialog on every show. GETTING_TRACK_INFO
     * starts the metadata fetch, and TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened in requestWriteSettingsPermission.
     * onActivityResult matches it to resume the pending sound change.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;
    /**
     * These three values serve both as pendingPermissionType and as the request code passed to
     * requestPermissions. onRequestPermissionsResult can therefore tell from the code which sound
     * type to set. They are compared in switch statements, so they must stay distinct.
     */
    private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
    /**
     * Context menu group ids. The group picks the action in onContextItemSelected, while the item
     * id carries the row's list position, so every item added for a row uses that row's position
     * as its id.
     */
    private static final int MENU_ITEM_GROUP_SET_RINGTONE = 1;
    private static final int MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_ITEM_GROUP_SHARE = 4;
    private static final int MENU_ITEM_GROUP_SHOW_TRACK_INFO = 6;
    private static final int MENU_ITEM_GROUP_DOWNLOAD_TRACK_IMMEDIATELY = 11;
    private static final int MENU_ITEM_GROUP_DOWNLOAD_TRACK = 12;
    private static final int MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_GROUP_PLAY = 14;
    private static final int MENU_ITEM_GROUP_ENSURE_PLAY = 15;
    private static final int MENU_ITEM_GROUP_PAUSE = 16;
    private static final int MENU_ITEM_GROUP_STOP = 17;
    private static final int MENU_ITEM_GROUP_RESET = 18;
    private static final int MENU_ITEM_GROUP_DELETE_TRACK_FROM_DEVICE = 19;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one instance is shared by every Audio622015 in the process. isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted from showTrackInfo and onPrepareDialog therefore run there and can touch dialogs and
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the last text passed to setTitleText, even when the title view is missing. Several
     * checks compare it with the no_track string, and onSaveInstanceState stores it so onCreate
     * can restore the title.
     */
    private String statusText;
    /**
     * Passed to StationNames.getName to build fallback share text when no track text can be built.
     * Nothing in this class changes it from -1.
     */
    int titleSourceIndex = -1;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * screen's, and it carries out any auto-play that onCreate requested but refreshList could not
     * perform without a service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder returned by AudioService must be a ServiceBinder, and the object it
            // references is cast to AudioService. A binder of any other type throws
            // ClassCastException here.
            Audio622015.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio622015.this.serviceBound = true;
            // Controls are refreshed before the playlist is reconciled, so this first update
            // reflects whatever list the service already holds.
            Audio622015.this.updateControls();

            // When the service is already paused on this screen's list, the elapsed time blinks,
            // the same signal the Paused broadcast gives.
            if (null != Audio622015.this.audioService && Audio622015.this.isCurrentPlaylistActive() && Audio622015.this.audioService.getPlaybackState() == PlaybackState.Paused)
                Audio622015.this.startBlinking();

            // Reached only once the local playlist exists. While it is still loading, the
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED handler does the matching later.
            if (null != Audio622015.this.playlist && null != Audio622015.this.audioService) {
                Playlist temp = Audio622015.this.audioService.getPlaylist();
                // There are three outcomes. If the service holds a non-empty list with the same
                // id, its instance replaces the local one, so both share the current index and
                // state. If it holds no list or an empty one, the local list is handed to it. If
                // it holds a non-empty list with another id, that list is left untouched.
                if (null != temp && temp.size() != 0) {
                    if (Audio622015.this.playlist.hasSameId(temp)) {
                        Audio622015.this.playlist = temp;
                        Audio622015.this.audioService.playerType = 0;
                        Audio622015.this.audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio622015.this.recyclerView.getAdapter();
                        if (null != playlistAdapter)
                            playlistAdapter.setPlaylist(temp);
                    }
                } else {
                    Audio622015.this.audioService.setPlaylist(Audio622015.this.playlist);
                    Audio622015.this.audioService.playerType = 0;
                    Audio622015.this.audioService.setAutoResume(false);
                }

                // Auto-play takes over only a stopped service or one paused on a different list. A
                // service that is playing anything, or is paused on this list, keeps going, so
                // reopening the screen does not restart a track paused here.
                boolean canAutoPlay = Audio622015.this.audioService.isStopped()
                        || (Audio622015.this.audioService.isPaused()
                        && !Audio622015.this.playlist.hasSameId(Audio622015.this.audioService.getPlaylist()));
                // An explicit AutoPlayTrack from the launch intent takes precedence over the
                // generic auto-play of track 0. Both flags are cleared whether or not playback
                // started, so a later reconnect does not try again.
                if (Audio622015.this.autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        Audio622015.this.playTrack(Audio622015.this.autoPlayTrack);
                    Audio622015.this.autoPlayTrack = -1;
                    Audio622015.this.autoPlayPending = false;
                } else if (Audio622015.this.autoPlayPending) {
                    if (canAutoPlay)
                        Audio622015.this.playTrack(0);
                    Audio622015.this.autoPlayPending = false;
                }
            }

            // Indicators are set after the service is known because getShuffleMode and
            // getRepeatMode fall back to the service when preferences and playlist are
            // unavailable.
            Audio622015.this.updateShuffleIndicator(Audio622015.this.getShuffleMode());
            Audio622015.this.updateRepeatIndicator(Audio622015.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps pointing at the last instance until
            // onDestroy sets it to null.
            Audio622015.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, which holds the per-track download records. The records
     * must be loaded before rows can show cache state, so the connect handler loads them, passes
     * the service to the adapter and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio622015.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio622015.this.cacheBound = true;
            // selectFile runs before loadAndMerge. The second call takes the file name specific to
            // this screen, while the first takes the shared cache file name.
            Audio622015.this.cacheService.selectFile("audio_cache.dat");
            Audio622015.this.cacheService.loadAndMerge("Audio622015_cache.dat");
            // the rows show the tracks' cache state
            if (null != Audio622015.this.recyclerView && null != Audio622015.this.recyclerView.getAdapter())
                ((PlaylistAdapter) Audio622015.this.recyclerView.getAdapter()).setCacheService(Audio622015.this.cacheService);
            // Started after cacheService is assigned, because the task reads activity.cacheService
            // and skips all reconciliation while it is null.
            Audio622015.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With cacheService cleared, the download and delete menu actions start
            // AudioCacheService with intents instead of calling it directly.
            Audio622015.this.cacheService = null;
            Audio622015.this.cacheLoader = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Each tick toggles the elapsed-time text between visible and invisible, and textVisible holds
     * the state to apply next. stopBlinking stops the timer and forces the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != Audio622015.this.currentTimeView) {
                Audio622015.this.currentTimeView.setVisibility(Audio622015.this.textVisible ? View.VISIBLE : View.INVISIBLE);
                Audio622015.this.textVisible = !Audio622015.this.textVisible;
            }
        }
    });
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is set once AudioService connects. bindRequested is set as soon as a bind is
     * issued, so onStart does not bind twice while a connection is pending, and onStop unbinds
     * even before any connect callback. cacheBound holds the result of bindService, not of a
     * connect callback.
     */
    private boolean serviceBound, cacheBound, bindRequested;
    /**
     * Background reconciliation of cache records. startCacheSync cancels and replaces it, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Polls the service once a second while it is playing. Each run reposts itself through the
     * seek bar only if playback continues, so the loop ends on its own once the service pauses or
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((null != Audio622015.this.audioService) && (null != Audio622015.this.seekBar)) {
                int position = Audio622015.this.audioService.getCurrentPosition();
                // getCurrentPosition yields -1 when no position is available. The bar still
                // receives that value, and the label shows 0:00.
                if (-1 != position) {
                    Audio622015.this.seekBar.setProgress(position);
                    Audio622015.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio622015.this.seekBar.setProgress(position);
                    Audio622015.this.setCurrentTimeText("0:00");
                }

                if (Audio622015.this.audioService.isPlaying())
                    Audio622015.this.seekBar.postDelayed(Audio622015.this.progressUpdater, 1000);
            }
        }
    };
    /**
     * State of the track info dialog. showTrackInfo fills it, onSaveInstanceState saves it, and
     * onCreate reads it back, so the dialog can be rebuilt with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata fetch is pending. onSaveInstanceState saves it as
     * GettingTrackInfo, and onCreate uses its presence to force a fresh playlist load with a max
     * age of 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned no information. isNewErrorPage
     * compares against it, so asking again for the same stream skips the fetch and shows the empty
     * dialog at once. It survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * autoPlayPending asks for track 0 to start once both a playlist and the service exist.
     * playlistExpandable selects the asynchronous load path. configChanging is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean autoPlayPending, playlistExpandable, configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * progressWhenReady remembers a refresh animation requested before the options menu existed.
     * needRefresh decides whether the refresh menu item is kept.
     */
    private boolean progressWhenReady, needRefresh;
    private Playlist playlist;
    private PlaylistLoadTask cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Sound type and track position waiting on a permission step; both are -1 when nothing is
     * pending. They are set together, and cleared together when a dialog is declined or cancelled,
     * when a permission result arrives, or once the change has been carried out.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    boolean showingTrackInfo;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Tint colors for the controls. applyToolbarColors overwrites both: primary for active
     * controls, secondary for inactive indicators.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    private int toolbarColor;
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
    private boolean textVisible = false;
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is reset to -1 once refreshList or the service connection has acted on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the lowercase event key "audio_event". Callers in this class discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static and given the activity because CacheSyncTask calls it from a background thread. It
     * returns false when no cache service is bound or the file name is null or empty. Otherwise it
     * returns whether that name exists as a file in the cache directory.
     */
    private static boolean isCachedFile(Audio622015 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Builds share text for a track. A title is followed by the non-empty artist, album and year
     * in brackets: title Song, artist Band and year 1999 give "Song (Band, 1999)", and Song with
     * only year 1999 gives "Song (1999)". A remote item then gets its URI appended after a space.
     * Without a title, the URI is used alone. Empty text returns an empty string rather than the
     * listening_to wrapper, so callers can choose their own fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (null != item) {
            if (null != item.title && item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                // Only titled remote items get the URI appended. The untitled branch below already
                // uses the URI as the whole text.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (null != item.uri && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a sound, taken once write-settings access is available. The pending
     * type and track are stored first because the permission result arrives later in
     * onRequestPermissionsResult, which reads the track from pendingPermissionTrack. When storage
     * permission is already granted, the sound is set at once and the pending pair is cleared.
     */
    private void ensureStoragePermissionAndSet(int type, final int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                    != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown, the request is made only after
                // the user confirms the dialog. Declining or cancelling clears the pending pair,
                // so a later result cannot be applied to an outdated track.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type, and
                                    // onRequestPermissionsResult dispatches on it.
                                    ActivityCompat.requestPermissions(Audio622015.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Audio622015.this.pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio622015.this.pendingPermissionType = -1;
                                    Audio622015.this.pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio622015.this.pendingPermissionType = -1;
                            Audio622015.this.pendingPermissionTrack = -1;
                        }
                    });
                } else {
                    // When no rationale is needed, the permission is requested directly, with the
                    // type as the request code.
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                            type);
                }
            } else {
                int ringtoneType;
                // A type other than the three storage request codes matches no case. Nothing is
                // set, but the pending pair is still cleared below.
                switch (type) {
                    case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                        ringtoneType = RingtoneManager.TYPE_RINGTONE;
                        this.setAsSound(track, ringtoneType);
                        break;
                    case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                        ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                        this.setAsSound(track, ringtoneType);
                        break;
                    case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                        ringtoneType = RingtoneManager.TYPE_ALARM;
                        this.setAsSound(track, ringtoneType);
                        break;
                }

                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
    }

    /**
     * Asks Audio622015_PlaylistManager to load the saved playlist file. onCreate passes 0 while a
     * track info dialog is being restored and a day otherwise, and onRestart passes a day. The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.action.LOAD", null, this, Audio622015_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622015_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Receives the result of a metadata task and shows the info dialog. The task and pending item
     * are cleared at once, so onSaveInstanceState no longer records a fetch in progress. The
     * dialog work is posted to the main-thread handler, which removes the progress dialog and
     * fills the fields that onPrepareDialog reads before showDialog is called.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (null != this.handler) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio622015.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String data;
                    // StreamMetadata.empty() is compared by reference. Only a stream's result other
                    // than that instance adds the stream status block; a file's gives its tags.
                    boolean hasInfo = trackInfo != null && trackInfo != StreamMetadata.empty();
                    if (hasInfo && item.trackType.isLiveStream()) {
                        // Stream lines are joined with the platform line separator. The current
                        // song title, when present, follows the station title after a blank line.
                        String crlf = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio622015.this.trackInfoTitle = item.title + crlf + crlf + trackInfo.getSongTitle();
                        } else {
                            Audio622015.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online string and zero selects the offline
                        // string. Listener counts and bitrate follow on separate lines.
                        data = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        data += crlf
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        Audio622015.this.trackInfoTitle = item.title;
                        data = "";
                    }

                    Audio622015.this.trackInfoShoutcast = data;
                    // Artist, album and year come from a file's tags; otherwise they are blanked so
                    // values from a previously shown track do not reappear in the dialog.
                    Audio622015.this.trackInfoArtist = hasInfo ? trackInfo.artist : "";
                    Audio622015.this.trackInfoAlbum = hasInfo ? trackInfo.album : "";
                    Audio622015.this.trackInfoYear = hasInfo ? trackInfo.year : "";
                    Audio622015.this.trackInfoDescription = item.description;
                    Audio622015.this.trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog so that onPrepareDialog fills the
                    // view; it is also saved for recreation.
                    Audio622015.this.showingTrackInfo = true;
                    Audio622015.this.showDialog(DIALOG_TRACK_INFO);
                    // A live stream that returned no information records its URI. The next request
                    // for the same stream then goes straight to an empty dialog through
                    // isNewErrorPage.
                    if (!hasInfo && item.trackType.isLiveStream()) {
                        Audio622015.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sequential shows the plain shuffle icon in the inactive color. Shuffle keeps the current
     * drawable and switches to the active color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (null != button) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and then to the service's list. When both references are
     * the same object, the second shuffle is skipped so the order is not shuffled twice; a
     * separate service list is shuffled on its own. The mode is then shown, saved as PLAYLIST_MODE
     * with a synchronous commit, and announced when a message is given. Menu selections pass null
     * and stay silent.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (null != this.playlist) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (null != this.audioService)
            servicePlaylist = this.audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            // With no local playlist, the null check yields true, so the service's list is
            // shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE
                    && (null != this.playlist ? !servicePlaylist.isSameInstance(this.playlist) : true))
                servicePlaylist.shuffle();
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0)
            this.showToast(message);
    }

    /**
     * Off shows the repeat icon in the inactive color. One track shows the repeat-one icon and All
     * tracks the repeat icon, both in the active color applied at the end.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (null != view) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its own setter, while the local list's field is
     * written directly. The mode is then saved as REPEAT_MODE, which loadRepeatMode reads back.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (null != this.audioService)
            this.audioService.setRepeatMode(repeatMode);

        if (null != this.playlist)
            this.playlist.repeatMode = repeatMode;

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0)
            this.showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. A back press
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only while playing and while the service holds this screen's list;
     * in every other case the play button is shown. Button references are looked up lazily because
     * they come from the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isAttached = isPlaying && this.isCurrentPlaylistActive();
        if (null == this.playButton) {
            View view = this.findViewById(R.id.play);
            this.playButton = (ImageButton) view;
        }

        if (null != this.playButton) {
            if (isAttached)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (null == this.pauseButton) {
            View view = this.findViewById(R.id.pause);
            this.pauseButton = (ImageButton) view;
        }

        if (null != this.pauseButton) {
            if (isAttached)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true for a non-null URI that differs from the last stream that returned no
     * information. A null URI gives false, so the caller shows the empty dialog without starting a
     * fetch.
     */
    private boolean isNewErrorPage(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when WRITE_SETTINGS is not yet granted. After the user
     * confirms, it opens the system screen for this package. The pending pair stays set until
     * onActivityResult checks whether access was granted.
     */
    private void requestWriteSettingsPermission(int type, final int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                                Audio622015.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio622015.this.pendingPermissionType = -1;
                                Audio622015.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio622015.this.pendingPermissionType = -1;
                        Audio622015.this.pendingPermissionTrack = -1;
                    }
                });
    }

    // Brings the service's playlist state (current track, playback state) over to a newly loaded playlist.
    private void syncPlaylistWithService(Playlist newList) {
        // Nothing happens until both a service and a new list exist. From then on the service
        // adopts the new list, unless it is already playing a list with another id.
        if (null != this.audioService && null != newList) {
            Playlist activePlaylist = this.audioService.getPlaylist();
            if (null != activePlaylist) {
                Playlist.verify();
                // When the service's list equals the list shown until now, its position is not
                // copied; only the playback state is. Otherwise the service's list must carry the
                // new list's id, or the method returns and leaves the service alone.
                if (!activePlaylist.isEqualTo(this.playlist)) {
                    if (!activePlaylist.hasSameId(newList))
                        return;

                    // The service list's index is trusted only while it still points at the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first by item equality and then by URI. For example, if the
                    // service's index is 3 but its current item now sits at position 5 of the
                    // reloaded list, indexOf returns 5 and the new list starts there.
                    int index = activePlaylist.getCurrentIndex();
                    if (-1 == index || !AudioItem.areSame(activePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newList.indexOf(currentItem);
                            if (-1 == index)
                                index = newList.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new list's own current index
                    // in place.
                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }

                // The new list inherits the service's playback state, so the rows can render it.
                newList.playerState = this.audioService.getPlaybackState();
            }

            // Reached whenever the service holds no list, holds the local list, or holds a list
            // of the new one's id. The service always ends up holding newList with playerType reset
            // to 0.
            this.audioService.setPlaylist(newList);
            this.audioService.playerType = 0;
        }
    }

    /**
     * One Toast is created lazily and reused. Each new message replaces the text on that toast
     * instead of queueing another toast.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == this.toast)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (null != this.toast) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the control colors. A swatch text color of -1 means none is available, so the
     * toolbar theme's control color is used; if the theme attribute is missing as well,
     * primaryColor keeps its previous value. The secondary color is the theme's inactive variant
     * of the primary, or equals the primary when there is no theme. Play, pause, title, times,
     * previous and next get the primary color; the shuffle and repeat indicators get the
     * secondary.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int colorTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                swatchTextColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, colorTheme));
                this.primaryColor = swatchTextColor;
            }
        } else {
            this.primaryColor = swatchTextColor;
        }

        this.secondaryColor = this.primaryColor;
        int colorTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            this.secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, colorTheme), this.primaryColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (null != imageView)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (null != imageView)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (null != textView)
            textView.setTextColor(this.primaryColor);

        textView = (TextView) this.findViewById(R.id.time_current);
        if (null != textView)
            textView.setTextColor(this.primaryColor);

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (null != imageView)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.next);
        if (null != imageView)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (null != imageView)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (null != imageView)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) this.findViewById(R.id.time_total);
        if (null != textView)
            textView.setTextColor(this.primaryColor);
    }

    /**
     * The checks run in this order: external storage mounted, a playlist present, a valid track,
     * not a live stream, and telephony available when the type is ringtone. Each failure shows a
     * long toast. On success, SetRingtoneService is started with the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int track, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (null != this.playlist) {
                if (this.playlist.isValidIndex(track))
                    item = this.playlist.getItem(track);
                else
                    item = null;

                if (null != item) {
                    if (item.trackType.isLiveStream()) {
                        Toast
                                .makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                this.getSoundTypeName(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it. If the view is missing, the call does nothing.
     */
    private void setTotalTimeText(String text) {
        if (null == this.totalTimeView) {
            View view = this.findViewById(R.id.time_total);
            this.totalTimeView = (TextView) view;
        }

        if (null != this.totalTimeView)
            this.totalTimeView.setText(text);
    }

    /**
     * Starts a track by list position. The local cursor moves first, but the item is read from the
     * adapter, so nothing plays before refreshList has created one, or while no service is
     * connected. The service receives the local list, auto-resume off and a play intent carrying
     * the index. If it is not yet bound, a bind is issued with the same intent, and
     * onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        if (null != this.playlist)
            this.playlist.setCurrentIndex(index);

        // recyclerView is assigned in onCreate, so this method must not run earlier.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (null != playlistAdapter)
            item = (AudioItem) playlistAdapter.getItem(index);

        if (null != item && null != this.audioService) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next updateControls replace the title and
            // the next setTitleText look the view up again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (null == this.currentTimeView) {
            View view = this.findViewById(R.id.time_current);
            this.currentTimeView = (TextView) view;
        }

        if (null != this.currentTimeView)
            this.currentTimeView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(res);
    }

    /**
     * statusText is updated even when the view is absent, so later checks and the saved state see
     * the latest title.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (null == this.titleView) {
            View view = this.findViewById(R.id.track_title);
            this.titleView = (TextView) view;
        }

        if (null != this.titleView)
            this.titleView.setText(text);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. Unlike onCreate,
     * this expander does not call fromResources. It builds a list carrying the template name,
     * source, modes and class name, stores that list as the manager's current playlist, and passes
     * the array ids in the intent. The manager saves after expanding, and the PLAYLIST_EXPANDED
     * handler installs the result and stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio622015_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.templateName = "Audio622015/playlist_52";
        expander.source = Source.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio622015_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622015_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622015_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622015_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622015_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622015_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Binds this.playlist to the list view. The adapter is created on the first call and reused
     * afterwards with the new list. The cache service, which may be null, is attached, a cache
     * sync is started, and the saved scroll position is restored. Pending auto-play runs only when
     * both a playlist and a service exist; otherwise the flags stay set so that onServiceConnected
     * can act on them.
     */
    private void refreshList() {
        if (null == this.recyclerView)
            return;

        if (null == this.recyclerView.getAdapter()) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio622015
            );
            this.recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (null != playlistAdapter)
                playlistAdapter.setPlaylist(this.playlist);
        }
        ((PlaylistAdapter) this.recyclerView.getAdapter()).setCacheService(this.cacheService);
        this.startCacheSync();

        this.restoreListPosition();
        if (null != this.playlist && null != this.audioService) {
            if (this.autoPlayTrack >= 0) {
                boolean sameServicePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                // The || binds looser than the &&. Playback starts if the service is stopped, or if
                // it is paused on a different playlist. A paused list with this one's id is
                // left paused.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameServicePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here, leaving autoPlayPending
                // unchanged.
                if (!this.autoPlayPending)
                    return;

                boolean sameServicePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameServicePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences file that holds the repeat and shuffle modes. restoreListPosition and
     * saveListPosition use the activity's own preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority order: stored preference, then playlist, then service, then Off. Because
     * loadRepeatMode supplies Off as its default, the fallbacks apply only when
     * getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = this.loadRepeatMode();

        if (null == repeatMode) {
            if (null != this.playlist)
                repeatMode = this.playlist.repeatMode;
            else if (null != this.audioService)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference (default Sequential), then playlist, then service,
     * then Sequential.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = this.loadShuffleMode();
        if (null == shuffleMode) {
            if (null != this.playlist)
                shuffleMode = this.playlist.shuffleMode;
            else if (null != this.audioService)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (null != prefs) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getAudioPreferences();
        if (null != prefs) {
            // An unknown stored name makes valueOf throw, as in loadRepeatMode.
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    /**
     * Scrolls back to the first fully visible row saved by saveListPosition, or to row 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int pos = prefs.getInt("listIndex", 0);
            if (null != this.layoutManager) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), along with the playlist's
     * playback state name and current index. Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (null != this.layoutManager) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == pos)
                pos = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", pos);
                    if (null != this.playlist) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Most UI updates and every AudioServiceReceiver broadcast are gated on this. The activity's
     * list must have the service's list's id, not merely be non-null.
     */
    private boolean isCurrentPlaylistActive() {
        return (null != this.audioService) && (null != this.playlist) && (this.playlist.hasSameId(this.audioService.getPlaylist()));
    }

    /**
     * Explicit user approval for WRITE_SETTINGS exists only from API 23 on, so earlier releases
     * return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a device that reports phone
     * type none loses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Storage counts as available only in the mounted read-write state; read-only media fail this
     * check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu. Until then the request is stored in
     * progressWhenReady and replayed there.
     */
    private void startRefreshAnimation() {
        if (null != this.refreshItem) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Rebuilds the control strip from the service. The seek bar is looked up afresh on every call
     * because onStop clears it. Without a service playing this screen's list, everything resets to
     * zero and no_track, and the rows redraw. Otherwise the bar range and times come from the
     * service once it is prepared, a seek listener is installed, and the buttons follow the
     * playing state.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (null != this.seekBar) {
            if (null == this.audioService || !this.isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // title is set, or the title shows no_track. Text already set by a broadcast
                    // is therefore kept; playTrack and onStop clear titleView to force the
                    // replacement.
                    if (null == this.titleView || null == this.statusText || this.statusText.equals(this.getString(R.string.no_track)))
                        this.setTitleText(this.audioService.getNowPlayingText());

                    int position = this.audioService.getCurrentPosition();
                    if (-1 != position) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    String timeText;
                    if (-1 != duration)
                        timeText = TimeFormatter.format(duration);
                    else
                        timeText = "0:00";

                    this.setTotalTimeText(timeText);
                    // Starts the once-a-second progress loop; progressUpdater stops reposting when
                    // playback ends.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this screen's list. The time
                        // label follows the drag even while another list is playing.
                        if (fromUser && null != Audio622015.this.audioService) {
                            if (Audio622015.this.isCurrentPlaylistActive())
                                Audio622015.this.audioService.seekTo(progress);

                            Audio622015.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setter rather than through the intent,
     * so setCurrentPlaylist is called before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.action.SAVE", null, this, Audio622015_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622015_playlist.json");
        Audio622015_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (null != this.blinker)
            this.blinker.start();
    }

    private void stopBlinking() {
        // Stopping the timer and restoring visibility happen only once the time view has been
        // looked up; the restore matters because a tick may have left the text hidden.
        if (null != this.blinker && null != this.currentTimeView) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A tap on a row plays that row's position. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        this.playTrack(index);

        Audio622015.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu, with the row position as every item's id. Track info is offered
     * only for a non-null item, the ringtone entry only on devices with telephony, and the other
     * entries according to their enable flags. An invalid position adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (null != this.playlist && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_GROUP_SHOW_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony())
                menu.add(MENU_ITEM_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (this.notificationEnabled)
                menu.add(MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);

            if (this.alarmEnabled)
                menu.add(MENU_ITEM_GROUP_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);

            if (this.shareEnabled)
                menu.add(MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio622015_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio622015.navigationHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. If access was granted and a sound
     * change is pending, it continues with the storage-permission step; otherwise the pending pair
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1)
                    this.ensureStoragePermissionAndSet(this.pendingPermissionType, this.pendingPermissionTrack);
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control strip buttons by view id.
     */
    @Override
    public void onClick(View button) {
        if (null == button)
            return;

        int id = button.getId();
        if (id == R.id.play) {
            // Play always hands this screen's list to the service and plays its current index,
            // taking over from any other list the service held.
            if (null != this.audioService) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = 0;
                if (null != this.playlist)
                    trackIndex = this.playlist.getCurrentIndex();

                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio622015.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != this.audioService) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (null != this.audioService) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this list. Otherwise only the
            // local cursor moves and the rows redraw, without starting playback.
            if (this.isCurrentPlaylistActive()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (null != this.playlist) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistActive()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (null != this.playlist) {
                this.playlist.next(AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast.
            ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
                this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            else
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles Off, One track, All tracks, then back to Off.
            RepeatMode repeatMode = this.getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu. The group id selects the action, and the
     * item id is the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int itemId = item.getItemId();
        // Context items added by onCreateContextMenu use the track position as their item id.
        // An id of -1 therefore belongs to someone else and goes to the superclass.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Setting a sound first needs write-settings access. With it, the storage-permission step
        // runs directly; without it, the system screen is requested first. Disabled types do
        // nothing.
        if (groupId == MENU_ITEM_GROUP_SET_RINGTONE) {
            if (this.ringtoneEnabled) {
                if (this.canWriteSettings()) {
                    this.ensureStoragePermissionAndSet(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, itemId);
                } else {
                    this.requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, itemId);
                }
            }
        } else if (groupId == MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND) {
            if (this.notificationEnabled) {
                if (this.canWriteSettings()) {
                    this.ensureStoragePermissionAndSet(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, itemId);
                } else {
                    this.requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, itemId);
                }
            }
        } else if (groupId == MENU_ITEM_GROUP_SET_ALARM_SOUND) {
            if (this.alarmEnabled) {
                if (this.canWriteSettings()) {
                    this.ensureStoragePermissionAndSet(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND, itemId);
                } else {
                    this.requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND, itemId);
                }
            }
        } else if (groupId == MENU_ITEM_GROUP_SHARE) {
            Intent intent = null;
            if (this.shareEnabled) {
                if (null != this.playlist) {
                    audioItem = this.playlist.getItem(itemId);
                    if (null != audioItem) {
                        // When neither a title nor a URI yields text, the station name from
                        // StationNames is used.
                        String text = this.buildNowPlayingText(audioItem);

                        if (text.length() == 0)
                            text = this.getString(R.string.listening_to,
                                    StationNames.getName(this, this.titleSourceIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            if (null != intent)
                this.startActivity(intent);
        } else if (groupId != MENU_ITEM_GROUP_SHOW_TRACK_INFO) {
            switch (groupId) {
                // Download and play: the PendingIntent given to the cache service as the autoplay
                // intent starts AudioService's PLAY action on this row. It carries the playlist
                // id, the manager's action prefix, the title, and a PendingIntent wrapping the
                // manager's load intent for this screen's playlist file.
                case MENU_ITEM_GROUP_DOWNLOAD_TRACK_IMMEDIATELY:
                    if (null != this.playlist) {
                        audioItem = this.playlist.getItem(itemId);
                        // Only cacheable items that are not live streams qualify; other items are
                        // ignored without a message.
                        if (null != audioItem && audioItem.isCacheable() &&
                                !audioItem.trackType.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                            if (null != playlist)
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);

                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622015_PlaylistManager.getActionPrefix());

                            if (null != title && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);

                            Intent loadIntent = Audio622015_PlaylistManager.createLoadIntent(this, "Audio622015_playlist.json");
                            // Each PendingIntent takes a fresh RequestCodes value. An earlier
                            // PendingIntent with a matching intent and the same code would
                            // otherwise be reused with its old extras.
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (null != pendingIntent) {
                                // A bound cache service is called directly. Otherwise
                                // AudioCacheService is started with a DOWNLOAD intent that carries
                                // the same autoplay PendingIntent.
                                if (null != this.cacheService) {
                                    this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }

                                Audio622015.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download without autoplay. When the cache service is not bound, the same
                // fallback to a service intent applies.
                case MENU_ITEM_GROUP_DOWNLOAD_TRACK:
                    if (null != this.playlist) {
                        audioItem = this.playlist.getItem(itemId);
                        if (null != audioItem && audioItem.isCacheable() &&
                                !audioItem.trackType.isLiveStream()) {
                            if (null == this.cacheService) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.cacheService.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing is sent.
                case MENU_ITEM_GROUP_CANCEL_DOWNLOAD:
                    if (null != this.playlist && null != this.cacheService) {
                        audioItem = this.playlist.getItem(itemId);
                        if (null != audioItem) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_ITEM_GROUP_PLAY:
                case MENU_ITEM_GROUP_ENSURE_PLAY:
                    this.playTrack(itemId);
                    Audio622015.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this list and the row is its
                // current track, so another row's menu cannot interrupt playback.
                case MENU_ITEM_GROUP_PAUSE:
                    if (null != this.audioService && null != this.playlist
                            && this.playlist.hasSameId(this.audioService.getPlaylist())
                            && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case MENU_ITEM_GROUP_STOP:
                    if (null != this.audioService && null != this.playlist
                            && this.playlist.hasSameId(this.audioService.getPlaylist())
                            && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                // Reset rewinds the service when the row is the current track on this list.
                // Whenever a cache service exists, it also zeroes the stored position for the
                // row's URI. The rows redraw only if something changed.
                case MENU_ITEM_GROUP_RESET:
                    if (null != this.audioService && null != this.playlist) {
                        boolean itemChanged = false;
                        if (this.playlist.hasSameId(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (null != this.cacheService)
                                this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                            itemChanged = true;
                        } else if (null != this.cacheService) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                            itemChanged = true;
                        }

                        if (itemChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (null != adapter)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file directly through a bound service, or by starting the
                // service with a DELETE intent.
                case MENU_ITEM_GROUP_DELETE_TRACK_FROM_DEVICE:
                    if (null != this.playlist) {
                        audioItem = this.playlist.getItem(itemId);
                        if (null != audioItem) {
                            if (null == this.cacheService) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            } else {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass.
                    return super.onContextItemSelected(item);
            }
        } else if (null != this.playlist) {
            // Track info only records the item and shows the progress dialog; onPrepareDialog
            // reads trackInfoItem and starts the fetch.
            audioItem = this.playlist.getItem(itemId);
            if (null != audioItem) {
                this.trackInfoItem = audioItem;
                this.showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }

        return true;
    }

    /**
     * Sets up the screen and decides how the playlist arrives. The controls stub is inflated and
     * its buttons are wired to onClick, the saved dialog and title state is restored, and the
     * auto-play extras are read. If the manager is not already loading, an expandable list is
     * loaded asynchronously while a fixed list is built here at once. If the manager is loading,
     * only flags are set and the broadcasts deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio622015_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id given in its own layout file.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (null == inflated)
                viewStub.setVisibility(View.GONE);
        }

        if (null == this.playButton) {
            View view = this.findViewById(R.id.play);
            this.playButton = (ImageButton) view;
        }

        if (null != this.playButton)
            this.playButton.setOnClickListener(this);

        if (null == this.pauseButton) {
            View view = this.findViewById(R.id.pause);
            this.pauseButton = (ImageButton) view;
        }

        if (null != this.pauseButton)
            this.pauseButton.setOnClickListener(this);

        View view = this.findViewById(R.id.prev);
        ImageButton imageButton = (ImageButton) view;
        if (null != imageButton)
            imageButton.setOnClickListener(this);

        view = this.findViewById(R.id.next);
        imageButton = (ImageButton) view;
        if (null != imageButton)
            imageButton.setOnClickListener(this);

        view = this.findViewById(R.id.indicator_shuffle);
        imageButton = (ImageButton) view;
        if (null != imageButton)
            imageButton.setOnClickListener(this);

        view = this.findViewById(R.id.indicator_repeat);
        imageButton = (ImageButton) view;
        if (null != imageButton)
            imageButton.setOnClickListener(this);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // recyclerView is expected in audio_main; later code uses it without null checks.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (null != this.statusText)
                this.setTitleText(this.statusText);

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean startingFromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a recreated screen does not
            // restart playback.
            if (savedInstanceState == null)
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startingFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Generic auto-play is requested only on a fresh launch that did not come from the
        // notification. Opening the screen from the notification leaves playback as it is.
        this.autoPlayPending = savedInstanceState == null && !startingFromNotification;
        boolean refreshPlaylist = false;
        if (!Audio622015_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622015_track_types,
                    R.array.Audio622015_track_files);

            if (this.playlistExpandable) {
                this.needRefresh = true;
                // While a track info dialog is shown or pending, the playlist is reloaded with a
                // max age of 0 instead of a day.
                refreshPlaylist = this.showingTrackInfo || gettingTrackInfo;
                this.loadPlaylistService(refreshPlaylist ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A list that cannot be expanded is built synchronously from the resource arrays.
                // The template name must match the one used in expandPlaylist.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.templateName = "Audio622015/playlist_52";
                expander = expander.fromResources(this, R.array.Audio622015_track_files,
                        R.array.Audio622015_track_titles,
                        R.array.Audio622015_track_descriptions,
                        R.array.Audio622015_track_types);
                expander.source = Source.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622015_track_types,
                        R.array.Audio622015_track_files);

                // A restored activity keeps its saved flags, while a fresh one recomputes them
                // while the manager works.
                this.needRefresh = this.playlistExpandable;
            }

            // While the manager is expanding, the refresh animation runs until PLAYLIST_EXPANDED
            // or an ERROR_EXPANDING status arrives.
            if (Audio622015_PlaylistManager.isExpanding(this))
                this.startRefreshAnimation();
        }

        // Makes the volume keys adjust music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (null != display)
            this.displayRotation = display.getRotation();

        // Initial colors come from the theme; onToolbarSwatchReady may recolor the controls later.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. The activity keeps each one across shows, so content is set
     * in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task, clears the pending item
                // and discards the dialog, so the next show builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio622015.this.trackInfoTask != null) {
                            Audio622015.this.trackInfoTask.cancel(true);
                            Audio622015.this.trackInfoTask = null;
                            Audio622015.this.trackInfoItem = null;
                            Audio622015.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording the dialog as shown.
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio622015.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio622015.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item
     * exists only when needRefresh is set; an animation requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefresh is set only for expandable lists, so fixed lists never show the refresh
        // item.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
                this.startRefreshAnimation();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task, drops the service reference and stops the blinker before
     * the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (null != this.trackInfoTask) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the scroll position before rebuilding.
     * Shuffle selections report unhandled so the superclass also sees them, and repeat selections
     * need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        RepeatMode repeatMode;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                Audio622015.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Share text prefers the service's now-playing text (ignoring no_track), plus the URI
            // of a remote current item. Without a prepared service it uses the local current item,
            // and with no text at all it falls back to the station name.
            case R.id.share: {
                String text = "";
                AudioItem currentItem;
                if (null != this.audioService && this.audioService.isPrepared()) {
                    String temp = this.audioService.getNowPlayingText();
                    if (null != temp && temp.length() > 0 &&
                            !temp.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, temp);
                    }

                    currentItem = this.audioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.uri;
                    }
                } else if (null != this.playlist && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = this.getString(R.string.listening_to, StationNames.getName(this, this.titleSourceIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_on ?
                        ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;

                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (null != this.playlist) {
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            repeatMode = RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            break;
                        default:
                            repeatMode = RepeatMode.OFF;
                            break;
                    }

                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (null != this.audioService) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configChanging = false;
    }

    /**
     * On each show, fills the track info view. For the progress dialog, it instead starts the
     * metadata fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // A section's heading, rule and text appear only when its value is non-empty;
            // otherwise all three are hidden. This keeps the reused dialog view from showing an
            // older track's section.
            if (this.showingTrackInfo && null != this.trackInfoView) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (null != textView)
                    textView.setText(null != this.trackInfoTitle && this.trackInfoTitle.length() > 0 ?
                            this.trackInfoTitle :
                            this.getString(R.string.track_has_no_title));

                View titleView = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (null != this.trackInfoArtist && this.trackInfoArtist.length() > 0) {
                    if (null != titleView)
                        titleView.setVisibility(View.VISIBLE);
                    if (null != line)
                        line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != titleView)
                        titleView.setVisibility(View.GONE);
                    if (null != line)
                        line.setVisibility(View.GONE);
                    if (null != textView)
                        textView.setVisibility(View.GONE);
                }

                titleView = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (null != this.trackInfoAlbum && this.trackInfoAlbum.length() > 0) {
                    if (null != titleView)
                        titleView.setVisibility(View.VISIBLE);
                    if (null != line)
                        line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != titleView)
                        titleView.setVisibility(View.GONE);
                    if (null != line)
                        line.setVisibility(View.GONE);
                    if (null != textView)
                        textView.setVisibility(View.GONE);
                }

                titleView = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (null != this.trackInfoYear && this.trackInfoYear.length() > 0) {
                    if (null != titleView)
                        titleView.setVisibility(View.VISIBLE);
                    if (null != line)
                        line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != titleView)
                        titleView.setVisibility(View.GONE);
                    if (null != line)
                        line.setVisibility(View.GONE);
                    if (null != textView)
                        textView.setVisibility(View.GONE);
                }

                titleView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != this.trackInfoShoutcast && this.trackInfoShoutcast.length() > 0) {
                    if (null != titleView)
                        titleView.setVisibility(View.VISIBLE);
                    if (null != line)
                        line.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != titleView)
                        titleView.setVisibility(View.GONE);
                    if (null != line)
                        line.setVisibility(View.GONE);
                    if (null != textView)
                        textView.setVisibility(View.GONE);
                }

                titleView = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (null != this.trackInfoDescription && this.trackInfoDescription.length() > 0) {
                    if (null != titleView)
                        titleView.setVisibility(View.VISIBLE);
                    if (null != line)
                        line.setVisibility(View.VISIBLE);

                    if (null != textView) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description is laid out.
                        // trackInfoScrollY is the offset saved before recreation, or 0 for a new
                        // dialog.
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (null != scroll) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Audio622015.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != titleView)
                        titleView.setVisibility(View.GONE);
                    if (null != line)
                        line.setVisibility(View.GONE);
                    if (null != textView)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // There are three fetch paths. A live stream uses ShoutcastInfoTask unless it failed
            // last time, a bundled asset is read through an AssetFileDescriptor, and anything else
            // goes to StreamInfoTask. Each path sets trackInfoTask so cancelling the dialog can
            // stop it.
            final AudioItem item = this.trackInfoItem;
            if (null != item) {
                if (item.trackType.isLiveStream()) {
                    if (this.isNewErrorPage(item.uri)) {
                        this.trackInfoItem = item;
                        TrackInfoListener consumer = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                Audio622015.this.showTrackInfo(item, trackInfo);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(consumer);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // The same stream returned nothing before, so the empty result is shown
                    // directly, and showTrackInfo treats it as having no information.
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                this.trackInfoItem = item;
                TrackInfoListener consumer = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfoUpdated(StreamMetadata trackInfo) {
                        Audio622015.this.showTrackInfo(item, trackInfo);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(consumer);
                    this.trackInfoTask = task;
                    try {
                        String itemUri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Builds the asset path by joining the playlist folder and the item URI
                        // with a slash: folder music and URI a.mp3 give music/a.mp3. With no
                        // folder, or an empty one, the URI is used alone.
                        String path = null != folder && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and the
                        // progress dialog removed, and no info dialog is shown.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (null != this.handler) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio622015.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }

                StreamInfoTask task = new StreamInfoTask(consumer);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, nothing is fetched and the progress dialog is removed.
            if (null != this.handler) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio622015.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        if (null != item) {
            submenu = item.getSubMenu();
            if (null != submenu) {
                ShuffleMode shuffleMode = this.getShuffleMode();
                int modeId = R.id.shuffle_mode_off;
                if (shuffleMode != ShuffleMode.SEQUENTIAL)
                    modeId = R.id.shuffle_mode_on;

                item = submenu.findItem(modeId);
                if (null != item)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            submenu = item.getSubMenu();
            if (null != submenu) {
                RepeatMode repeatMode = this.getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(modeId);
                if (null != item)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type that was pending. A grant sets that sound for
     * pendingPermissionTrack; a denial or empty result does nothing. The pending pair is cleared
     * afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * On return from the background, an expandable list follows the manager's stored status: it
     * re-expands after an expansion, and reloads the saved file after a save.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622015_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                this.loadPlaylistService(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and title state for recreation. The description's scroll offset is read from
     * the live view only while the info dialog is showing; otherwise it is not written, and
     * onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != this.trackInfoItem)
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && null != this.trackInfoView) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (null != view) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with the START action and player type 0, unless a bind is already
     * active or pending. It then registers the audio, ringtone, playlist and cache receivers,
     * binds the cache service, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, and onStop clears them after unregistering, so
        // each onStart registers one of each.
        if (null == this.audioReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (null != this.audioReceiver)
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
        }

        if (null == this.ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (null != this.ringtoneReceiver)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        if (null == this.playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistReceiver)
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        // bind to the cache service
        if (!this.cacheBound)
            this.cacheBound = this.bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, Context.BIND_AUTO_CREATE);

        if (null == this.cacheReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        this.updateControls();
    }

    /**
     * Mirrors onStart. An expandable list is saved unless a save is already running, the cache
     * task is cancelled, both services are unbound, and the receivers are unregistered. Cached
     * view references are cleared so they are looked up again, and the refresh animation stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio622015_PlaylistManager.isSaving(this))
                this.savePlaylist();
        }

        if (null != this.cacheTask) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // bindRequested also covers a bind whose connect callback has not arrived; that connection
        // is still registered and is unbound too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (null != this.audioReceiver) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (null != this.ringtoneReceiver) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (null != this.playlistReceiver) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (null != this.cacheReceiver) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatchColor of -1 leaves the controls' background unchanged. applyToolbarColors likewise
     * treats a text color of -1 as absent and falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (null != layout)
                layout.setBackgroundColor(this.toolbarColor);
        }
        this.applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the cache service's status-change, downloaded, deleted and loaded
     * broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                Audio622015.this.startCacheSync();
            else if (null != Audio622015.this.recyclerView && null != Audio622015.this.recyclerView.getAdapter())
                Audio622015.this.recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (null != this.cacheTask)
            this.cacheTask.cancel(true);
        this.cacheTask = new CacheSyncTask();
        // The task reads playlist, cacheService and audioService through this field on its
        // background thread.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Reflects AudioService broadcasts in the controls. Every broadcast is dropped unless the
     * service plays this screen's list, so events from another list never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio622015.this.isCurrentPlaylistActive())
                return;

            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the bar and the time, shows play and stops blinking. A real
                    // title is blanked, while no_track is kept.
                    case Stopped:
                        if (null == Audio622015.this.seekBar)
                            Audio622015.this.seekBar = (SeekBar) Audio622015.this.findViewById(R.id.seekbar);

                        if (null != Audio622015.this.seekBar)
                            Audio622015.this.seekBar.setProgress(0);

                        Audio622015.this.setCurrentTimeText("0:00");
                        Audio622015.this.updatePlayPauseButtons(false);
                        Audio622015.this.stopBlinking();
                        if (null != Audio622015.this.statusText &&
                                !Audio622015.this.statusText.equals(Audio622015.this.getString(R.string.no_track))) {
                            Audio622015.this.setTitleText("");
                        }
                        break;
                    // Preparing shows the title from the service and the pause button, and zeroes
                    // the bar and time.
                    case Preparing:
                        if (null != Audio622015.this.audioService) {
                            String title = Audio622015.this.audioService.getNowPlayingText();
                            Audio622015.this.setTitleText(title);
                        }

                        Audio622015.this.updatePlayPauseButtons(true);
                        Audio622015.this.stopBlinking();
                        if (null != Audio622015.this.seekBar)
                            Audio622015.this.seekBar.setProgress(0);

                        Audio622015.this.setCurrentTimeText("0:00");
                        break;
                    // Playing rebuilds the whole control strip, which also starts the progress
                    // loop.
                    case Playing:
                        Audio622015.this.updateControls();
                        Audio622015.this.updatePlayPauseButtons(true);
                        Audio622015.this.stopBlinking();
                        break;
                    // Paused shows play and makes the time blink.
                    case Paused:
                        Audio622015.this.updatePlayPauseButtons(false);
                        Audio622015.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows redraw after every state change, so each row shows its track's state.
                RecyclerView.Adapter adapter = Audio622015.this.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, as between onStop and the next updateControls.
                if (null != Audio622015.this.seekBar) {
                    int seek = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    Audio622015.this.seekBar.setProgress(seek);
                    Audio622015.this.setCurrentTimeText(TimeFormatter.format(seek));
                }
            } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped and a real title is
                // shown, incoming text blanks the title instead of replacing it.
                if (text == null || text.length() == 0) {
                    text = Audio622015.this.getString(R.string.no_track);
                } else if (null != Audio622015.this.audioService) {
                    if (Audio622015.this.audioService.getPlaybackState() == PlaybackState.Stopped && null != Audio622015.this.statusText &&
                            !Audio622015.this.statusText.equals(Audio622015.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }

                Audio622015.this.setTitleText(text);
            } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (null != text) {
                    Audio622015.this.setTitleText(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for every track against the files in the cache
     * directory, the cache settings and the current playback, on a background thread. It returns
     * whether any record changed, so onPostExecute redraws the rows only then. The loops check
     * isCancelled on every step, so startCacheSync or onStop can end them early.
     */
    class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio622015 activity;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean changed = false;
            Playlist currentPlaylist = this.activity.playlist;
            if (null != currentPlaylist && null != this.activity.cacheService) {
                // With offline use disabled, every downloaded record is marked incomplete below,
                // whatever is on disk.
                boolean offlineAllowed = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isDownloaderEnabled();
                AudioService playerService = this.activity.audioService;
                if (null != playerService) {
                    boolean isPlaying = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // Only a service playing this list contributes its current item; otherwise
                    // AudioItem.empty() is compared, and isPlaying stays false, so no row is given
                    // a playback state.
                    AudioItem currentItem = (isPlaying) ? playerService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();

                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            CacheState state;
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record flagged as downloaded whose file is gone, or whose
                                    // offline use is disabled, is marked incomplete. Conversely, a
                                    // record in the DOWNLOADED state without the flag is completed
                                    // when its file exists and reset to NONE when it does not.
                                    if (!offlineAllowed || !Audio622015.isCachedFile(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (offlineAllowed && Audio622015.isCachedFile(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                state = cacheItem.state;
                                // With the automatic downloader on, queued tracks that are
                                // cacheable and not streams go to the download queue. A track left
                                // in PLAYING or STREAMING that is no longer the current track on
                                // this list is set to STOPPED.
                                if (autoCache && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        this.activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isPlaying ||
                                        !isCurrentTrack)) {
                                    this.activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record unchanged.
                            if (isPlaying && isCurrentTrack) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        state = CacheState.STREAMING;
                                        this.activity.cacheService.setStatus(uri, state);
                                        changed = true;
                                    } else {
                                        state = CacheState.PLAYING;
                                        this.activity.cacheService.setStatus(uri, state);
                                        changed = true;
                                    }
                                } else if (playerService.isPaused()) {
                                    state = CacheState.PAUSED;
                                    this.activity.cacheService.setStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only file reconciliation runs. continue skips tracks that
                    // need no change, so those tracks do not set changed.
                    int size = currentPlaylist.size();

                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (null != item) {
                            String uri = item.uri;
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!offlineAllowed || !Audio622015.isCachedFile(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setCompleted(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (offlineAllowed && Audio622015.isCachedFile(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (null != this.activity.playlist) {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task never redraws, so only the newest task started by startCacheSync
            // updates the rows.
            if (!this.isCancelled() && changed) {
                if (null != this.activity.recyclerView) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs new lists.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before this.playlist is replaced below, so it compares the service's
                // list with the list this screen showed until now. It is true when a service is
                // bound and either holds no playlist or holds one with the old local list's id. For
                // example, if the service is playing another screen's list, it is false and that
                // list is left alone.
                boolean autoStart = !(null == Audio622015.this.audioService
                        || null != Audio622015.this.audioService.getPlaylist()
                        && !Audio622015.this.audioService.getPlaylist().hasSameId(Audio622015.this.playlist));

                // Modes are read from preferences before the new list replaces the old one, then
                // applied to it, so a loaded file cannot override the stored choice.
                RepeatMode repeatMode = Audio622015.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio622015.this.getShuffleMode();

                Playlist temp = Audio622015_PlaylistManager.getCurrentPlaylist();
                if (null != temp) {
                    Audio622015.this.playlist = temp;
                    Audio622015.this.playlist.repeatMode = repeatMode;
                    Audio622015.this.playlist.shuffleMode = shuffleMode;
                    // The sync runs before refreshList, so the rows open with the service's
                    // current index and state.
                    Audio622015.this.syncPlaylistWithService(Audio622015.this.playlist);

                    Audio622015.this.refreshList();
                    Audio622015.this.updateShuffleIndicator(Audio622015.this.getShuffleMode());
                    Audio622015.this.updateRepeatIndicator(Audio622015.this.getRepeatMode());
                    // The loaded list is saved back through the manager.
                    Audio622015.this.savePlaylist();

                    // autoStart, computed before the swap, lets the service adopt the new list
                    // when it held none or held this screen's old list.
                    if (autoStart) {
                        Audio622015.this.audioService.setPlaylist(Audio622015.this.playlist);
                        Audio622015.this.audioService.playerType = 0;
                    }

                    Audio622015.this.updateControls();
                    if (null != Audio622015.this.audioService && Audio622015.this.isCurrentPlaylistActive() && Audio622015.this.audioService.getPlaybackState() == PlaybackState.Paused)
                        Audio622015.this.startBlinking();
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built from the resource arrays.
                Audio622015.this.expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without a save, because expandPlaylist asked
                // the manager to save after expanding.
                boolean autoStart = !(null == Audio622015.this.audioService
                        || null != Audio622015.this.audioService.getPlaylist()
                        && !Audio622015.this.audioService.getPlaylist().hasSameId(Audio622015.this.playlist));

                RepeatMode repeatMode = Audio622015.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio622015.this.getShuffleMode();

                Playlist expandedPlaylist = Audio622015_PlaylistManager.getCurrentPlaylist();
                if (null != expandedPlaylist) {
                    Audio622015.this.playlist = expandedPlaylist;
                    Audio622015.this.playlist.repeatMode = repeatMode;
                    Audio622015.this.playlist.shuffleMode = shuffleMode;
                    Audio622015.this.syncPlaylistWithService(Audio622015.this.playlist);

                    Audio622015.this.refreshList();
                    Audio622015.this.updateShuffleIndicator(Audio622015.this.getShuffleMode());
                    Audio622015.this.updateRepeatIndicator(Audio622015.this.getRepeatMode());

                    if (autoStart) {
                        Audio622015.this.audioService.setPlaylist(Audio622015.this.playlist);
                        Audio622015.this.audioService.playerType = 0;
                    }
                }

                // The animation stops even when no list was delivered.
                Audio622015.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622015.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (null != statusText) {
                    // An unknown status name makes valueOf throw. Only ERROR_EXPANDING has an
                    // effect: it stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio622015.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
