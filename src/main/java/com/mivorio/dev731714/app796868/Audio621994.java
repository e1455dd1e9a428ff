/*
 * Drives a playlist screen for audio tracks: it lists the tracks in a RecyclerView, offers play,
 * pause, previous, next, shuffle and repeat controls, and mirrors a bound AudioService through
 * local broadcasts. The playlist is either built straight from resource arrays or, when those are
 * expandable, loaded, expanded and saved by Audio621994_PlaylistManager, whose result reaches
 * PlaylistManagerReceiver and replaces the playlist field. onStart binds the playback and cache
 * services and registers four receivers, and onStop undoes each, so callbacks touching
 * audioService or audioCacheService must allow for null. A row's context menu can set a track as a
 * system sound after the needed permissions, share it, drive the download cache, or open a track
 * info dialog filled by a background task. Shuffle and repeat modes are kept in shared
 * preferences, which take precedence over the playlist's own values.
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
 * The activity is handed to the adapter in refreshList for its callbacks and is registered in
 * onCreate as the click listener of the six control buttons, so row taps, row context menus and
 * button presses all land in methods of this class.
 */
public class Audio621994
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background color for the music controls bar, set in onToolbarSwatchReady; it keeps the int
     * default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and several paths compare it with the no_track string
     * to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Set by playbackConnection when the bind completes. onServiceDisconnected and onStop leave it
     * in place and only onDestroy clears it, so code running after an unbind still reaches the
     * last service object.
     */
    private AudioService audioService;
    /**
     * Registered in onStart for the service's state, text, position, track and error broadcasts;
     * onStop unregisters and nulls it, which lets the next onStart register a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service has been accepted or its connection has arrived;
     * onStop unbinds only while it is true and then clears it.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null before the connection arrives and after it is lost. Context
     * menu actions fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records. At most one is referenced at a time, because
     * startCacheSync cancels the previous task before starting another, and onStop cancels it too.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
     * its children and onSaveInstanceState reads its scroll offset while the dialog shows.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view; saved on recreation, applied after
     * layout by a posted scrollTo, and reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog. They are filled before showDialog(2), read by
     * onPrepareDialog and carried across recreation under the TrackInfo* bundle keys; a null or
     * empty one hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item whose info is being fetched while the progress dialog (id 3) shows.
     * onPrepareDialog(3) reads it to start the fetch, and it is parcelled as "GettingTrackInfo" so
     * a recreated activity can fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; set to null once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch gave null or the empty instance.
     * isNewTrackSource returns false for that uri, so reopening its info shows the dialog at once
     * without a new fetch. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays must go through
     * Audio621994_PlaylistManager; it turns on saving in onStop and reloading in onRestart, and is
     * saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to start once both a playlist and the service are present; set only
     * for a fresh launch that did not come from a notification, and cleared after the first
     * attempt.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null while the menu is not built or the refresh
     * action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested while refreshMenuItem was still null;
     * onCreateOptionsMenu starts it once the item exists. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh action in the options menu; it is set wherever the playlist is found to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it, and onSaveInstanceState saves the scroll offset only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. onServiceConnected may replace it with the object the
     * service returns, and PlaylistManagerReceiver replaces it with the manager's loaded playlist.
     */
    private Playlist playlist;
    private PlaylistLoadTask pendingLoadTask;
    /**
     * Views looked up lazily with findViewById and then cached; onStop drops seekBar and titleView
     * so both are looked up afresh after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to StationNames.getName when building the fallback share text.
     */
    int accentColor = -1;
    /**
     * Context menu request waiting for a permission answer (1 ringtone, 2 notification, 3 alarm),
     * or -1 when none.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row position of the track for the waiting request, as the code uses it, not a ringtone type;
     * -1 when none. Both pending fields are set together and cleared together once the request is
     * done or refused.
     */
    private int pendingRingtoneType = -1;
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the current one instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Control colors; applyThemeColors replaces both, called by onCreate with -1 and by
     * onToolbarSwatchReady with the toolbar's text color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound holds between onServiceConnected and an unbind or disconnect; bindRequested
     * marks a bind already asked for, so onStart and playTrack don't bind twice while the
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both its context menu entry and the matching handler in
     * onContextItemSelected, so clearing one removes that action entirely.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the options menu keeps the share action as an always-visible toolbar icon or
     * removes it.
     */
    private boolean shareMenuOption = true;
    /**
     * Visibility the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being built on the main thread, so runnables posted from fetch
     * callbacks run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes precedence
     * over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService: on connect it syncs the displayed state and playlist with the
     * service and may start autoplay; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the reference the binder carries; the result is null-checked
            // below before the playlist work uses it.
            Audio621994.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio621994.this.serviceBound = true;
            // Refreshes the controls first, so the seek bar, times and title reflect whatever the
            // service is already doing.
            Audio621994.this.updatePlaybackUi();
            // A service paused on this playlist makes the current time label start blinking at
            // once.
            if (Audio621994.this.audioService != null && Audio621994.this.isPlayingCurrentPlaylist()
                    && Audio621994.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio621994.this.startBlinking();
            }
            // If the service already holds a playlist with this id, its object replaces the local
            // one, so the list shows the service's index and state; if the service holds none or
            // an empty one, it is given this playlist. A service holding a different non-empty
            // playlist is left as it is.
            if (Audio621994.this.playlist != null && Audio621994.this.audioService != null) {
                Playlist servicePlaylist = Audio621994.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio621994.this.playlist.hasSameId(servicePlaylist)) {
                        Audio621994.this.playlist = servicePlaylist;
                        Audio621994.this.audioService.playerType = 0;
                        Audio621994.this.audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio621994.this.recyclerView.getAdapter();
                        // The adapter may not exist yet when the connection arrives before the
                        // first refreshList.
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio621994.this.audioService.setPlaylist(Audio621994.this.playlist);
                    Audio621994.this.audioService.playerType = 0;
                    Audio621994.this.audioService.setAutoResume(false);
                }
                // Autoplay runs only once both the playlist and the service are present, so
                // whichever arrives second starts it: this callback or refreshList after a load.
                // Like refreshList, this path checks the service state. An explicit
                // AutoPlayTrack index wins over the plain first-track request. Both flags are
                // cleared so playback starts at most once.
                boolean samePlaylist = Audio621994.this.playlist.hasSameId(Audio621994.this.audioService.getPlaylist());
                // && binds tighter than ||, so autoplay is allowed when the service is stopped, or
                // when it is paused on another playlist. Example: a service paused on this very
                // playlist gives false, so reopening the screen keeps that paused track instead of
                // restarting at track 0.
                boolean canAutoPlay = Audio621994.this.audioService.isStopped() || Audio621994.this.audioService.isPaused() && !samePlaylist;
                if (Audio621994.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio621994.this.playTrack(Audio621994.this.autoPlayTrack);
                    }
                    // Cleared even when canAutoPlay was false, so neither this callback nor
                    // refreshList tries again later.
                    Audio621994.this.autoPlayTrack = -1;
                    Audio621994.this.autoPlayPending = false;
                } else if (Audio621994.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Audio621994.this.playTrack(0);
                    }
                    Audio621994.this.autoPlayPending = false;
                }
            }
            Audio621994.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value.
            Audio621994.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio621994.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio621994.this.cacheBound = true;
            Audio621994.this.audioCacheService.selectFile("audio_cache.dat");
            Audio621994.this.audioCacheService.loadAndMerge("Audio621994_cache.dat");
            // the rows show the tracks' cache state
            if (Audio621994.this.recyclerView != null && Audio621994.this.recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) Audio621994.this.recyclerView.getAdapter()).setCacheService(Audio621994.this.audioCacheService);
            }
            // With audioCacheService now set, a sync can reconcile cache records; a task started
            // while it was null found nothing to check and returned false.
            Audio621994.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // With the service gone, later context menu actions use intents to AudioCacheService
            // and CacheSyncTask skips its checks.
            Audio621994.this.audioCacheService = null;
            Audio621994.this.pendingLoadTask = null;
        }
    };
    // Toggles the current time label to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies blinkVisible and then inverts it. Starting from false, the ticks
            // hide, show, hide, so the label flashes while paused; stopBlinking leaves it visible
            // again.
            if (Audio621994.this.currentTimeView != null) {
                if (Audio621994.this.blinkVisible) {
                    Audio621994.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio621994.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio621994.this.blinkVisible = !Audio621994.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time once a second while the service is playing; each run
     * reposts itself on the seek bar and stops reposting once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Audio621994.this.audioService != null) {
                if (Audio621994.this.seekBar != null) {
                    int position = Audio621994.this.audioService.getCurrentPosition();
                    // -1 is handled as no position: the bar is given -1, which a SeekBar clamps to
                    // its minimum, and the label shows 0:00.
                    if (position != -1) {
                        Audio621994.this.seekBar.setProgress(position);
                        Audio621994.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio621994.this.seekBar.setProgress(position);
                        Audio621994.this.setCurrentTime("0:00");
                    }
                    // Only a playing service keeps the loop alive; after a pause or stop,
                    // updatePlaybackUi or a Playing broadcast starts it again.
                    if (Audio621994.this.audioService.isPlaying()) {
                        Audio621994.this.seekBar.postDelayed(Audio621994.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title with artist, album and year in brackets, then the web link.
     * Title "Song" with artist "Ann" and year "1999" gives "Song (Ann, 1999)"; album "Live" alone
     * gives "Song (Live)"; year alone gives "Song (1999)". With no title the uri is used. A null
     * item, or one with neither, gives "", and any other text is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // The result starts empty, so a null item, or one with neither title nor uri, ends as ""
        // at the last line instead of a listening_to sentence.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of artist, album or year is present;
                // a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // With an artist, album and year follow after commas: artist "Ann", album
                    // "Live" and year "1999" give "Song (Ann, Live, 1999)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and their uri after the title, so the share text
                // carries the address; local items share only the title text.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Runs once the write-settings step is satisfied. It records the request in the pending
     * fields, then sets the sound at once when WRITE_EXTERNAL_STORAGE is held, or shows a
     * rationale dialog, or asks the system; onRequestPermissionsResult finishes the asking paths
     * with the same request codes 1 to 3.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = position;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while storage permission is
        // not yet held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale appears only when the system asks for an explanation first, typically
            // after an earlier refusal; its OK button then makes the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 BUTTON_POSITIVE; any other
                        // button also drops the pending request.
                        switch (which) {
                            case -2: {
                                Audio621994.this.pendingPermissionRequest = -1;
                                Audio621994.this.pendingRingtoneType = -1;
                                return;
                            }
                            case -1: {
                                // The request code comes from the pending field, which still holds
                                // requestCode unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audio621994.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio621994.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Audio621994.this.pendingPermissionRequest = -1;
                                Audio621994.this.pendingRingtoneType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio621994.this.pendingPermissionRequest = -1;
                        Audio621994.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request code to ringtone type: 1 gives 1 (ringtone), 2 gives 2 (notification), 3 gives 4
        // (alarm), matching getRingtoneLabel. Unknown codes set nothing.
        switch (requestCode) {
            case 1: {
                this.setRingtone(position, 1);
                break;
            }
            case 2: {
                this.setRingtone(position, 2);
                break;
            }
            case 3: {
                this.setRingtone(position, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Cleared because this path finishes the request; the asking paths clear them later in the
        // result callbacks.
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks Audio621994_PlaylistManager to load the playlist file, with maxAge under the
     * MAX_AGE_MILLISECS extra; onCreate and onRestart pass 86400000, which is 24 hours, and
     * onCreate passes 0 while track info is being restored. PlaylistManagerReceiver handles the
     * LOADED and NOT_LOADED broadcasts, the latter by expanding.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.action.LOAD", null, this, Audio621994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621994_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Prepares the dialog texts for a live stream. With usable metadata the stream's current song
     * follows the item title after a blank line, so title "Radio" and song "Tune" give "Radio", an
     * empty line, then "Tune", and the status text lists online state, listeners, peak, maximum
     * and bitrate on five lines. Artist, album and year are always cleared here.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata trackInfo) {
        String shoutcast;
        // Compared by reference, so only the exact instance StreamMetadata.empty() returns counts as
        // empty. Null or that instance leaves the stream status text blank.
        if (trackInfo != null && trackInfo != StreamMetadata.empty()) {
            // The platform line separator joins the lines of both texts.
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + separator + separator + trackInfo.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            // Without metadata the item's own title is used, and the empty status text makes
            // onPrepareDialog hide that section.
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the live stream listener when its fetch ends. The task and pending item are
     * dropped right away, then the dialog swap is posted to the handler so it runs on the UI
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one; the fields are filled before showDialog(2)
                    // because onPrepareDialog reads them.
                    Audio621994.this.removeDialog(3);
                    Audio621994.this.fillTrackInfo(audioItem, trackInfo);
                    Audio621994.this.trackInfoScrollY = 0;
                    Audio621994.this.showingTrackInfo = true;
                    Audio621994.this.showDialog(2);
                    Audio621994.this.isNewTrackSource(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive color; SHUFFLE keeps the current icon and
     * only switches to the primary color. Any other mode gets the inactive look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and, separately, to the service's playlist, then
     * retints the icon, stores the mode and toasts the message if there is one. Turning shuffle on
     * reorders each playlist once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service's playlist is the same instance as this.playlist, it was already
            // shuffled above, so it is not shuffled a second time; with no local playlist the
            // service's list is shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameInstance(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored as the enum constant's name; loadShuffleMode parses it with valueOf, so
                // renaming a constant makes values saved under the old name throw there.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read in the same tap.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * primary color, ALL_TRACKS the plain icon in the primary color; the filter set at the end
     * decides the final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, retints the icon, stores it and
     * optionally toasts. getRepeatMode reads the stored value first, so the stored copy is the one
     * the UI follows.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Same name-based storage as the shuffle mode; loadRepeatMode parses it with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers a back press.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist. Views are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists directly inside
     * the service's cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * False for null and for the uri stored in lastBadHtml; any other uri counts as new and gets a
     * fresh metadata fetch.
     */
    private boolean isNewTrackSource(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to let the app change system settings, which canWriteSettings requires on API
     * 23 and up before a sound can be set. OK opens the system MANAGE_WRITE_SETTINGS screen for
     * this package with request code 50 and onActivityResult continues from there; the other
     * button or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2: {
                        Audio621994.this.pendingPermissionRequest = -1;
                        Audio621994.this.pendingRingtoneType = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        Audio621994.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio621994.this.pendingPermissionRequest = -1;
                        Audio621994.this.pendingRingtoneType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio621994.this.pendingPermissionRequest = -1;
                Audio621994.this.pendingRingtoneType = -1;
            }
        });
    }

    // Keeps the current track of a newly loaded playlist in line with what the service is playing.
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // Nothing to line up when the service already holds this very instance. A service
                // whose playlist has a different id keeps its own and is not handed the loaded
                // one.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.hasSameId(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the one playing.
                    // Otherwise the playing item is searched in the loaded list by item, then by
                    // uri; a track that was at index 3 and now sits at index 5 gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves the loaded playlist's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs in the same-instance case too, so the loaded playlist always carries the
                // service's playback state.
                loadedPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, which gives it the loaded one.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 asks for the control color of the toolbar theme; any other value is used as is. With -1
     * and no toolbar theme, primaryColor keeps its previous value. secondaryColor is the theme's
     * inactive shade of primaryColor, or primaryColor itself without a theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, themeId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, themeId), this.primaryColor);
        }
        // The primary color tints the active controls and texts; the shuffle and repeat indicators
        // start in the secondary color, and their update methods retint them by mode.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and a phone radio for type 1. Each failure shows a long toast. On
     * success the item, playlist folder and type go to SetRingtoneService. ringtoneType must be 1,
     * 2 or 4, or getRingtoneLabel throws on the failure paths that name it.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Audio621994.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed on devices without one.
                    if (!this.isCellularAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, even when nothing can be played yet. With an
     * adapter item at that position and a connected service, it hands over this playlist, starts
     * the service with the play action and the index, then either binds or refreshes the controls.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoResume(false);
            // startService keeps the service running independently of this activity's binding and
            // delivers the play action with TRACK_INDEX.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Forces setTrackTitle to look the title view up again.
            this.titleView = null;
            // Not bound yet, as after onStop: bind with the same intent and let onServiceConnected
            // refresh the UI; otherwise refresh now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types to label strings: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1: {
                    labelId = R.string.ringtone;
                    break;
                }
                case 2: {
                    labelId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
                }
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return this.getString(labelId);
    }

    /**
     * statusText is updated even when the view is missing, so the text still survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Hands Audio621994_PlaylistManager a playlist built with the template name, automatic source,
     * the current modes and this class name, then asks it to expand from the four resource arrays
     * and save to the playlist file. The refresh animation runs until PlaylistManagerReceiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio621994_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.templateName = "Audio621994/playlist_34";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // The playlist goes through a static setter on the manager rather than as an intent extra,
        // and is set before the service is started.
        Audio621994_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621994_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621994_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621994_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621994_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621994_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list: creates the adapter on first use or swaps the playlist into
     * the existing one, attaches the cache service (possibly null), restarts the cache sync and
     * scrolls to the saved row. With a connected service it then runs the same autoplay rule as
     * onServiceConnected; otherwise the flags wait for that callback.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio621994));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        ((PlaylistAdapter) this.recyclerView.getAdapter()).setCacheService(this.audioCacheService);
        // A new playlist means the cache records must be checked again, so the previous sync is
        // cancelled and a new one started.
        this.startCacheSync();
        // The saved row comes from onPause or the refresh action, read from this activity's own
        // preferences.
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                // Stopped, or paused on a different playlist: the same rule as in
                // onServiceConnected.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Neither an explicit track nor a plain autoplay request: nothing to do, and no
                // flag changes.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file for shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins whenever preferences exist; the playlist's and then the service's mode
     * are used only if preferences are unavailable, and OFF is the last resort.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key reads as OFF; a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        return sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls so the saved row is in view; 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the call returns -1,
     * along with the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Also caches the seek bar if it was not looked up yet.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Compares playlist ids, not instances, so a reloaded copy of the same playlist still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for system settings, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as available; phone type 0 is PHONE_TYPE_NONE, as on a
     * device without a radio, which counts as not available and hides the ringtone entry.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, the state with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the request is remembered in refreshPending and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshPending = pending;
    }

    /**
     * Collapses the refresh action if present and drops any pending start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Redraws the playback controls from the service. With the service on this playlist the seek
     * bar is enabled and, once the service is prepared, gets the duration as its maximum, the
     * position, both times, a title if none is shown, and the progress loop while playing.
     * Otherwise everything returns to the idle state with the no_track title. Without a seek bar
     * in the layout nothing changes.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text was set, or no_track is shown, so an error or status text set by a
                    // broadcast stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second updater, which stops itself when playback ends.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Attached on every redraw; the new listener replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; setProgress calls from code arrive with fromUser false and are
                        // ignored.
                        if (fromUser && Audio621994.this.audioService != null) {
                            if (Audio621994.this.isPlayingCurrentPlaylist()) {
                                Audio621994.this.audioService.seekTo(progress);
                            }
                            Audio621994.this.setCurrentTime(TimeFormatter.format(progress));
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
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            // The time label must not be left hidden by a blink that was running.
            this.stopBlinking();
            // Rows are redrawn against the new idle state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter, then asks it to save to
     * the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.action.SAVE", null, this, Audio621994_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio621994_playlist.json");
        Audio621994_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Reads the effective modes, stored ones first, and retints both indicators.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio621994.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action and its item id is
     * the row position, which onContextItemSelected reads back: for row 7 the ringtone entry has
     * group 1 and id 7, and track info has group 6 and id 7. Nothing is added for a position
     * outside the playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info needs the item, so it is offered only when the row has one.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same rule setRingtone enforces.
            if (this.ringtoneMenuEnabled && this.isCellularAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title used for analytics events, the same string as the toolbar title set in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio621994_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when opening the system write-settings screen. If the
        // permission is now granted and a request is still pending, the flow goes on to the
        // storage permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingRingtoneType != -1) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingRingtoneType = -1;
            }
        }
        // Called for every request code so the base class still sees its own results.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the six control buttons; other ids and a null view are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio621994.getEventName();
                    this.getActivityTitleForAnalytics();
                }
                return;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    // Pause and stop only send the service action; nothing in the UI changes here.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            }
            case R.id.prev: {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local playlist's current index moves and the rows are
                // redrawn; nothing starts playing.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the effective
                // mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced
                // with a toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set when the menu was built; -1 goes to the base class.
        // The group id picks the action.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 is the track info entry, handled in the else branch at the end: it stores
            // the item and opens the progress dialog, whose preparation starts the fetch.
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneMenuEnabled) {
                            // Set-sound requests check the system-settings permission first;
                            // without it the write-settings dialog comes first, and
                            // onActivityResult resumes with the storage permission step.
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(1, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(2, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmMenuEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestRingtonePermission(3, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareMenuEnabled) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = this.buildNowPlayingText(audioItem);
                                    // An item that yields no text, with no title and no uri, falls
                                    // back to listening_to with the station name.
                                    String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    }
                    // Group 11 downloads a cacheable, non-live track and plays it afterwards. The
                    // play intent carries the row index, the playlist id, the title, the manager's
                    // action prefix and a pending load intent for the playlist file, and is
                    // wrapped in a PendingIntent handed to the download.
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX", Audio621994_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio621994_PlaylistManager.createLoadIntent(this, "Audio621994_playlist.json");
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise AudioCacheService is started with a
                                    // DOWNLOAD intent carrying the uri, the autoplay flag and the
                                    // pending play intent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", service);
                                        this.startService(downloadIntent);
                                    }
                                    Audio621994.getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Group 12 only queues the download; the intent path sends autoplay false.
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                this.audioCacheService.queueDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    // Group 13 cancels a download, and only through a bound cache service.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        Audio621994.getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    // Groups 16 and 17 pause or stop, but only when the service is on this
                    // playlist and the row is its current item; on any other row they do nothing.
                    case 16: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    // Group 18 rewinds the row: the current item of the playing playlist also
                    // seeks to 0, and a bound cache service stores 0 as the row's playback
                    // position. Rows are redrawn only if something was changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean updated = false;
                            if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                                this.audioService.playerType = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                                }
                                updated = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Group 19 deletes the cached file, directly or through a DELETE intent when
                    // the cache service is not bound.
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                    break;
                                }
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            // Every group handled above reports the item as consumed, even when its checks stopped
            // it early.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the views, restores saved state and reads the launch intent's autoplay extras, then
     * obtains the playlist: from the manager when the track list is expandable, built from
     * resources otherwise, or left to a manager run already in progress. Theme colors are applied
     * last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio621994_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With -1 as the inflated id, the inflated view keeps the id from its own layout.
            // onToolbarSwatchReady looks the controls up by R.id.music_controls. If inflation
            // yields nothing, the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in their fields because updatePlayPauseButtons toggles them
        // often; the other buttons are only wired to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when its rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending;
        // A saved bundle means recreation: dialog state, status title, refresh state and the
        // expandable flag come back from it.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was running counts as pending track info, which makes a load started
            // below pass 0 as its maximum age.
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The explicit track is honored only on a fresh start, never after recreation, so
            // rotating the screen does not restart playback.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Fresh launches autoplay track 0 unless they came from a notification.
        this.autoPlayPending = bundle == null && !fromNotification;
        // When the manager is not already loading or expanding, this screen starts the work
        // itself; otherwise the result arrives through PlaylistManagerReceiver.
        if (!Audio621994_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621994_track_types, R.array.Audio621994_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed while a track info dialog is shown or
                // pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio621994/playlist_34";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio621994_track_files, R.array.Audio621994_track_titles, R.array.Audio621994_track_descriptions, R.array.Audio621994_track_types);
                tracksBuilder.source = Playlist.Source.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the expandable flag cannot come from the bundle, so it is
                // computed here and the refresh action follows it.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621994_track_types, R.array.Audio621994_track_files);
            }
            if (Audio621994_PlaylistManager.isExpanding(this)) {
                // An expansion already running gets its refresh animation, stopped when
                // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.setupAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the control color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: id 2 is the track info dialog over trackInfoView, id 3 an
     * indeterminate progress dialog while info is fetched. Each is kept until removeDialog, and
     * onPrepareDialog runs every time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState read its
                // children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio621994.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio621994.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the pending
                // item so a recreation won't start it again, and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio621994.this.trackInfoTask != null) {
                            Audio621994.this.trackInfoTask.cancel(true);
                            Audio621994.this.trackInfoTask = null;
                            Audio621994.this.pendingTrackInfoItem = null;
                            Audio621994.this.removeDialog(3);
                        }
                    }
                });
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
     * Inflates the menu, then keeps or removes share and refresh by their flags. The refresh
     * action exists only when the playlist is expandable, and an animation requested before this
     * point is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuOption) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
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
     * Cancels the fetch, drops the service reference kept since onStop, and stops the blinker so
     * it no longer touches the label.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position, then expands the playlist from resources again;
            // refreshList scrolls back once the new list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio621994.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text: with a prepared service, its now-playing text inside listening_to, plus
            // the current item's uri for a remote track; otherwise the playlist's current item
            // through buildNowPlayingText. An empty result falls back to the station name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getName(this, this.accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle entries apply the mode and then report unhandled, so the base class
            // also receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items, including the shuffle entries, go on to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configRetained = false;
    }

    /**
     * For id 2 it fills the dialog from the trackInfo fields; for id 3 it starts the fetch for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section, artist, album, year, status and description, shows its
            // heading, divider and text only when its text is non-empty; otherwise all three views
            // are hidden, so a reused dialog drops sections left from an earlier track.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it happens
                        // after the dialog lays out the new text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio621994.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Chooses the fetch by kind of item: live streams query stream metadata, assets are
            // read through an asset file descriptor, and anything else goes to StreamInfoTask by
            // uri.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A stream whose last fetch failed is not queried again; the dialog shows at
                    // once with the empty metadata instance, which leaves the status text blank.
                    if (this.isNewTrackSource(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        // A null or empty result marks the source as returning unusable HTML.
                        TrackInfoListener streamListener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                                if (trackInfo == null || trackInfo == StreamMetadata.empty()) {
                                    Audio621994.this.lastBadHtml = audioItem.uri;
                                }
                                Audio621994.this.showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        // Kept in trackInfoTask so cancelling the dialog or destroying the
                        // activity cancels it.
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(streamListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TrackInfoListener listener = new TrackInfoListener() {

                    // A file's tags give its title (as the song title), album, artist and year.
                    @Override
                    public void onTrackInfoUpdated(StreamMetadata trackInfo) {
                        onTrackInfo(trackInfo.getSongTitle(), trackInfo.album, trackInfo.artist, trackInfo.year);
                    }

                    // Clears the fetch state, then posts the dialog swap to the UI thread. A tag
                    // title replaces the item's title only when non-empty; album, artist and year
                    // are shown as received, and the status section is blank for files.
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        Audio621994.this.trackInfoTask = null;
                        Audio621994.this.pendingTrackInfoItem = null;
                        if (Audio621994.this.handler != null) {
                            Audio621994.this.handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    Audio621994.this.removeDialog(3);
                                    Audio621994.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Audio621994.this.trackInfoAlbum = album;
                                    Audio621994.this.trackInfoArtist = artist;
                                    Audio621994.this.trackInfoYear = year;
                                    Audio621994.this.trackInfoShoutcast = "";
                                    Audio621994.this.trackInfoDescription = audioItem.description;
                                    Audio621994.this.trackInfoScrollY = 0;
                                    Audio621994.this.showingTrackInfo = true;
                                    Audio621994.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3". A null or empty folder, or no
                        // playlist yet, opens the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException for a missing path and for an asset stored
                        // compressed; the catch below then shows the dialog with the item's own
                        // data.
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException iOException) {
                        // The fallback shows the item's title and description through
                        // fillTrackInfo with the empty metadata instance.
                        iOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    Audio621994.this.removeDialog(3);
                                    Audio621994.this.fillTrackInfo(audioItem, StreamMetadata.empty());
                                    Audio621994.this.trackInfoScrollY = 0;
                                    Audio621994.this.showingTrackInfo = true;
                                    Audio621994.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No item to fetch: the progress dialog is removed in a posted runnable, after this
            // prepare call has returned.
            if (this.handler != null) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        Audio621994.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the effective shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request: codes 1, 2 and 3 set a ringtone, notification or
     * alarm sound for the saved row when the first result is granted (0). An empty result array,
     * as when the request is interrupted, sets nothing. The pending fields are cleared either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed by the manager's status:
     * EXPANDED expands again and SAVED reloads with a 24-hour limit; other statuses leave the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio621994_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the next onPause
        // clears it.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state under the keys onCreate reads back. The scroll
     * offset is read from the live view and written only while the track info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch still running is parcelled so onPrepareDialog(3) in the recreated activity can
        // start it again.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services and registers the four local receivers, each guarded
     * so a repeated call adds nothing twice, then redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        // bindRequested covers the gap between bindService and onServiceConnected, so a bind
        // already started by playTrack is not repeated.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START intent with player type 0 is used here only for binding; play requests
            // reach the service through startService.
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // bind to the cache service
        if (!this.cacheBound) {
            // The result of bindService, whether the bind was accepted, becomes cacheBound; 1 is
            // Context.BIND_AUTO_CREATE.
            this.cacheBound = this.bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null, this, AudioCacheService.class),
                    this.cacheConnection, 1);
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796868.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
        }
        // Redraws with whatever service reference is held, so the controls show something before
        // the new connection arrives.
        this.updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters the receivers. The
     * cached title and seek bar views are dropped and the refresh animation stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio621994_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds a completed or pending bind. The audioService reference is kept until onDestroy.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The next setTrackTitle and updatePlaybackUi look these views up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls bar background untouched; the text color always goes to
     * applyThemeColors, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout used as this activity's content view.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace this.playlist with the
     * manager's playlist, reapply the stored modes, line it up with the service and redraw; LOADED
     * also saves it and refreshes the controls. NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, so the service is compared with the
                // old playlist: no service, or one holding a different id, means it is not given
                // the new list here. A service with no playlist is still updated.
                if (Audio621994.this.audioService == null
                        || Audio621994.this.audioService.getPlaylist() != null && !Audio621994.this.audioService.getPlaylist().hasSameId(Audio621994.this.playlist)) {
                    updateService = false;
                }
                // The effective modes are read before the swap and applied to the loaded list, so
                // a reload keeps the modes the user picked.
                Playlist.RepeatMode repeatMode = Audio621994.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio621994.this.getShuffleMode();
                Playlist loadedPlaylist = Audio621994_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio621994.this.playlist = loadedPlaylist;
                    Audio621994.this.playlist.repeatMode = repeatMode;
                    Audio621994.this.playlist.shuffleMode = shuffleMode;
                    Audio621994.this.syncWithServicePlaylist(Audio621994.this.playlist);
                    Audio621994.this.refreshList();
                    Audio621994.this.updateModeIcons();
                    // The loaded list is written back to the playlist file right away.
                    Audio621994.this.savePlaylist();
                    if (updateService) {
                        Audio621994.this.audioService.setPlaylist(Audio621994.this.playlist);
                        Audio621994.this.audioService.playerType = 0;
                    }
                    Audio621994.this.updatePlaybackUi();
                    if (Audio621994.this.audioService != null && Audio621994.this.isPlayingCurrentPlaylist()
                            && Audio621994.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio621994.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio621994.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio621994.this.audioService == null
                        || Audio621994.this.audioService.getPlaylist() != null && !Audio621994.this.audioService.getPlaylist().hasSameId(Audio621994.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio621994.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio621994.this.getShuffleMode();
                Playlist loadedPlaylist = Audio621994_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio621994.this.playlist = loadedPlaylist;
                    Audio621994.this.playlist.repeatMode = repeatMode;
                    Audio621994.this.playlist.shuffleMode = shuffleMode;
                    Audio621994.this.syncWithServicePlaylist(Audio621994.this.playlist);
                    Audio621994.this.refreshList();
                    Audio621994.this.updateModeIcons();
                    if (updateService) {
                        Audio621994.this.audioService.setPlaylist(Audio621994.this.playlist);
                        Audio621994.this.audioService.playerType = 0;
                    }
                }
                // Stops the animation whether or not a playlist came back.
                Audio621994.this.stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796868.Audio621994.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that matches no PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio621994.this.stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                Audio621994.this.startCacheSync();
            } else if (Audio621994.this.recyclerView != null && Audio621994.this.recyclerView.getAdapter() != null) {
                Audio621994.this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the cache's status, downloaded, deleted and loaded broadcasts;
     * unregistered and nulled in onStop.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground reads it straight away.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service plays this playlist;
     * broadcasts arriving otherwise are ignored.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio621994.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and a zeroed position before
                    // playback actually starts.
                    case Preparing: {
                        if (Audio621994.this.audioService != null) {
                            Audio621994.this.setTrackTitle(Audio621994.this.audioService.getNowPlayingText());
                        }
                        Audio621994.this.updatePlayPauseButtons(true);
                        Audio621994.this.stopBlinking();
                        if (Audio621994.this.seekBar != null) {
                            Audio621994.this.seekBar.setProgress(0);
                        }
                        Audio621994.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the position and blanks the title, unless it already shows
                    // no_track.
                    case Stopped: {
                        Audio621994.this.resetProgress();
                        Audio621994.this.updatePlayPauseButtons(false);
                        Audio621994.this.stopBlinking();
                        if (Audio621994.this.statusText != null && !Audio621994.this.statusText.equals(Audio621994.this.getString(R.string.no_track))) {
                            Audio621994.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws everything, which also restarts the once-a-second updater.
                    case Playing: {
                        Audio621994.this.updatePlaybackUi();
                        Audio621994.this.updatePlayPauseButtons(true);
                        Audio621994.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the current time.
                    case Paused: {
                        Audio621994.this.updatePlayPauseButtons(false);
                        Audio621994.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = Audio621994.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position changes move the bar and label at once, without waiting for the next tick
            // of the updater.
            if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio621994.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    Audio621994.this.seekBar.setProgress(position);
                    Audio621994.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text shows no_track; while the service is stopped, a real text
            // becomes an empty title unless no_track is already shown.
            if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio621994.this.audioService != null && Audio621994.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio621994.this.statusText != null
                            && !Audio621994.this.statusText.equals(Audio621994.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio621994.this.getString(R.string.no_track);
                }
                Audio621994.this.setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED takes no action here.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio621994.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist row's cache record with the disk and with playback, off the UI
     * thread. A record flagged downloaded whose file is gone, or whose cache is disabled, is
     * marked incomplete; a DOWNLOADED state without the flag is completed if the file exists, else
     * reset to NONE. It returns whether anything changed, and onPostExecute redraws only then.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; the task reaches the playlist and both services
         * through it.
         */
        Audio621994 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Read once per run, so a settings change during a run takes effect on the next
                // sync.
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();
                AudioService playerService = this.activity.audioService;
                if (playerService != null) {
                    boolean isCurrentPlaylist = playlist.hasSameId(playerService.getPlaylist());
                    // Outside the playing playlist, rows are compared with AudioItem.empty()
                    // rather than the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked on every row, so a cancelled run stops early and
                    // onPostExecute draws nothing for it.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With the downloader enabled, a QUEUED row that can be cached and
                                // is not a live stream is queued again.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state its record is left alone.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk checks run: rows whose record
                    // agrees with the cache directory are skipped, and any correction counts as a
                    // change.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Only a finished, uncancelled run that changed something redraws, and only while the
            // list exists.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
