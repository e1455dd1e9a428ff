/*
 * Playback state lives in fields that are shared by the lifecycle callbacks, two service
 * connections and four local broadcast receivers. onStart binds AudioService and AudioCacheService
 * and registers the receivers, and onStop releases them again, so every service call here must
 * allow for a null service. The playlist reaches setupPlaylistView in one of two ways: it is built
 * directly in onCreate, or it arrives through PlaylistManagerReceiver after a load or expand
 * request. attachPlaylist and onServiceConnected then reconcile it with the list the service is
 * playing. CacheSyncTask recomputes each row's cache state in the background, and context menu
 * groups route ringtone, share, info, download and playback commands.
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
import android.content.res.Resources;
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
 * Track list screen for one audio playlist. It shows the tracks, sends play, pause, stop and seek
 * commands to AudioService, and mirrors the service's state through local broadcasts. The playlist
 * is built straight from resource arrays, or, when Playlist.isExpandable reports it expandable,
 * loaded, expanded and saved through Audio622073_PlaylistManager as Audio622073_playlist.json.
 */
public class Audio622073 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultFlag = true;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state and compared against
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Bound player. It is null until onServiceConnected runs and again after onDestroy, so every
     * caller checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bind
     * request still in flight. onStart skips binding when either is set, and onStop unbinds when
     * either is set, so a bind that has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set from the binder in cacheServiceConnection and cleared when that service disconnects.
     * While it is null, the download, queue and delete context menu cases send startService
     * intents instead, cancel does nothing, and CacheSyncTask skips all work.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private PlaylistLoadTask pendingLoader;

    /**
     * The current cache reconciliation task. startCacheSync cancels it before replacing it and
     * onStop cancels it; a cancelled task's onPostExecute redraws nothing.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated each time onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the info dialog's contents so they survive recreation.
     * showTrackInfo fills them, onSaveInstanceState stores them, and onCreate restores them before
     * the dialog is prepared again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is pending. It is parcelled on save, and a non-null restored value
     * makes onCreate request the playlist with a zero maximum age. onPrepareDialog reads it to
     * start the lookup.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose lookup gave no metadata. isNewFailure compares against it
     * so the same stream is not queried again. It is written to the instance state under the
     * LastBad7Html key.
     */
    volatile String lastFailedUrl;

    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and it is restored
     * from the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. Whichever of
     * setupPlaylistView and onServiceConnected first sees both a playlist and a service tries to
     * play track 0, then clears this flag.
     */
    private boolean autoPlayFirst;
    private static ParentChecker parentChecker = new ParentChecker();
    private boolean retainingInstance;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action's menu item, kept only when needRefreshAction is set. It is null until
     * the menu exists, which is why startRefreshAnimation may have to defer through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested while there was no menu item to animate.
     * onCreateOptionsMenu starts the animation once the item exists. The flag is also kept across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; its OK button and cancel both clear it. A restored
     * true value makes onCreate pass a zero maximum age to the playlist load.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background colour for the music controls bar, taken from the toolbar swatch's title colour.
     */
    private int toolbarColor;

    /**
     * Passed to StationNames.getName when the share text would otherwise be empty.
     */
    int shareSourceId = -1;

    /**
     * Second step of setting a sound. requestCode 1, 2 or 3 selects ringtone, notification or
     * alarm, and type carries the track position from the context menu item id. Both are parked in
     * permissionRequestCode and permissionRequestType so that onRequestPermissionsResult and
     * onActivityResult can finish the job later. If storage write access is already granted,
     * setRingtone runs at once. Otherwise the permission is requested, after a rationale dialog
     * when the platform says one is due. Every path that ends the request resets both fields to
     * -1.
     */
    private void setRingtoneWithPermission(int requestCode, int type) {
        permissionRequestCode = requestCode;
        permissionRequestType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining the rationale abandons the request. A value of -1 in
                                // both fields means no sound request is pending.
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The code sent here comes back in onRequestPermissionsResult,
                                // whose cases 1 to 3 pick the sound type from it again.
                                ActivityCompat.requestPermissions(Audio622073.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                return;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                };
                showConfirmDialog(prompt, listener, cancelListener);
            } else {
                // No rationale is needed, so the permission is requested directly. The result
                // arrives in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the code maps straight to a RingtoneManager type. A
            // code outside 1 to 3 sets nothing, but the pending fields are still cleared below.
            int setType;
            switch (requestCode) {
                case 1:
                    setType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(type, setType);
                    break;
                case 2:
                    setType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(type, setType);
                    break;
                case 3:
                    setType = RingtoneManager.TYPE_ALARM;
                    setRingtone(type, setType);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Asks Audio622073_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as an
     * extra. The outcome comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast
     * handled by PlaylistManagerReceiver. Callers pass either 86,400,000 ms (24 × 60 × 60 × 1000)
     * or 0.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.action.LOAD",
                null, this,
                Audio622073_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622073_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of an info lookup. It clears the task fields at once, then posts the
     * dialog work to the handler created with the activity, so the views are touched from that
     * thread. The dialog shows the item's own title and description plus any stream metadata in
     * info.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            Runnable proc = new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses and discards the progress dialog, so a later lookup
                    // builds it again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String metadata = "";
                    // The empty sentinel is compared by reference. Only the exact instance from
                    // StreamMetadata.empty() counts as "no info", and that case falls through to the
                    // plain title like null does.
                    if (info != null && info != StreamMetadata.empty()) {
                        String title = info.getSongTitle();
                        String ls = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune". An empty song title leaves just "Radio".
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + ls + ls + title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        String metadataStatus = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Builds five lines joined by the platform line separator: status, current
                        // and unique listeners, peak listeners, maximum listeners, and bitrate.
                        metadata = "" + metadataStatus
                                + ls + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + ls + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + ls + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + ls + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadata;
                    // Stream metadata carries no artist, album or year, so those fields are
                    // blanked and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description at the top; only recreation restores a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Remembers a live stream that produced no metadata, so isNewFailure skips the
                    // network the next time info for that stream is requested.
                    if (item.trackType.isLiveStream() && (info == null || info == StreamMetadata.empty())) {
                        lastFailedUrl = item.uri;
                    }
                }
            };
            handler.post(proc);
        }
    }

    /**
     * Created when the activity is constructed, so posted runnables run on the thread that built
     * the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up. Saved
     * state is read before the playlist decision, because showingTrackInfo and pendingInfoItem
     * choose the maximum age. The playlist is then either requested from the manager or built here
     * and shown immediately.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622073_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id in place instead of assigning it a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks keep views already found; updatePlayPauseButtons repeats the same lazy
        // lookup.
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the list's own size, which lets RecyclerView skip
        // re-measuring itself.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Local copies of the restored flags, used only to choose the maximum age below.
        boolean showingTrackInfo = false;
        boolean retainInstance = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // LastBad7Html is the key under which onSaveInstanceState stored lastFailedUrl.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup was running when the activity was torn down, so the playlist will be
            // requested with zero age.
            if (pendingInfoItem != null) {
                retainInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the status line before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack of -1 means no track was requested. A value of 0 or more is played
            // once the service and the playlist are both available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity, or one opened from a notification, never auto-plays the first
        // track.
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        // While the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is made here.
        if (!Audio622073_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622073_track_types, R.array.Audio622073_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long maxAge = 24L * 60 * 60 * 1000;
                // Restoring an open or pending track info view passes a zero age instead.
                if (showingTrackInfo || retainInstance) {
                    maxAge = 0L;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Template name, source, modes and activity class name are set the same way in
                // expandPlaylist, so both build paths describe the same playlist.
                expander.templateName = "Audio622073/playlist_86";
                expander = expander.fromResources(this,
                        R.array.Audio622073_track_files,
                        R.array.Audio622073_track_titles,
                        R.array.Audio622073_track_descriptions,
                        R.array.Audio622073_track_types);
                expander.source = Playlist.Source.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                Class<?> clazz = getClass();
                expander.activityClassName = clazz.getName();
                // A non-expandable playlist is built synchronously from resources, so the list is
                // shown right away without a round trip through the manager.
                playlist = expander.build();

                setupPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes these flags; after recreation, the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622073_track_types, R.array.Audio622073_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way keeps the refresh spinner going. The spinner is
            // deferred if the menu does not exist yet.
            if (Audio622073_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColor derive the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Shows the current playlist. It creates the adapter on first use and swaps the playlist into
     * it afterwards. It then hands the adapter the cache service, restarts cache reconciliation
     * and restores the saved scroll position. Pending auto-play runs only when both the playlist
     * and AudioService are present; otherwise onServiceConnected handles it. An explicit
     * AutoPlayTrack index takes precedence over playing track 0.
     */
    private void setupPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            int rowLayout = R.layout.audio_list_row_audio622073;
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, rowLayout);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        ((PlaylistAdapter) trackList.getAdapter()).setCacheService(audioCacheService);
        startCacheSync();

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.hasSameId(audioPlaylist);
                // && binds tighter than ||. This plays when the service is stopped, or when it is
                // paused on a different playlist, and never interrupts the service while it plays.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it played, so a later call cannot
                // start it again.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.hasSameId(audioPlaylist);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the two managed dialogs without content. onPrepareDialog runs on every showDialog and
     * fills in the data, so the same instance can be reused with new values.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while a lookup runs. Cancelling it cancels the
                // task, clears the pending item and discards the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;

            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the AlertDialog places it. The reference is
                // kept for onPrepareDialog and for the scroll offset saved in onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears showingTrackInfo, so the dialog is
                        // no longer saved as open.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, copies the trackInfo fields into the view. For the progress dialog,
     * starts the lookup for pendingInfoItem. A live stream goes to ShoutcastInfoTask unless its
     * uri already failed. An asset opens a file descriptor for AssetInfoTask, and any other track
     * goes to StreamInfoTask. Without a pending item, an error task is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View ruleView = trackInfoView.findViewById(R.id.artist_line);
                TextView dataView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows or hides its heading, rule and text together, so a missing
                // value leaves no empty heading behind.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (dataView != null) {
                        dataView.setText(trackInfoArtist);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (dataView != null) dataView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                ruleView = trackInfoView.findViewById(R.id.album_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (dataView != null) {
                        dataView.setText(trackInfoAlbum);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (dataView != null) dataView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                ruleView = trackInfoView.findViewById(R.id.year_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (dataView != null) {
                        dataView.setText(trackInfoYear);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (dataView != null) dataView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (dataView != null) {
                        dataView.setText(trackInfoShoutcast);
                        dataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (dataView != null) dataView.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                ruleView = trackInfoView.findViewById(R.id.description_line);
                dataView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (dataView != null) {
                        dataView.setText(trackInfoDescription);
                        dataView.setVisibility(View.VISIBLE);
                        View scrollView = trackInfoView.findViewById(R.id.scrollview);
                        final ScrollView descriptionScrollView = (ScrollView) scrollView;
                        if (descriptionScrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            descriptionScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    descriptionScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (dataView != null) dataView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Relies on the caller having set pendingInfoItem before calling showDialog.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose uri matches lastFailedUrl, or whose uri is null, skips
                    // the lookup. It shows the dialog with the empty metadata instance, which
                    // gives the plain title and no metadata.
                    if (isNewFailure(item.uri)) {
                        pendingInfoItem = item;
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(new TrackLookupCallback(this, item));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        StreamMetadata info = StreamMetadata.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    pendingInfoItem = item;
                    Audio622073TrackInfoCallback callback = new Audio622073TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            AssetFileDescriptor afd;
                            String fileName = item.uri;
                            // If we're using a playlist folder, don't forget to prepend fileName with the folder
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3". A null or empty folder opens the uri as given.
                                fileName = folder + "/" + fileName;
                            }
                            afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The asset could not be opened, so the lookup state is cleared and
                            // TrackInfoResetTask is posted; the return leaves no task running.
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoResetTask(this, item));
                            }
                            return;
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // No pending item exists, so an error task is posted instead of a lookup.
                handler.post(new Audio622073TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Returns false for a null url as well as for the remembered failure, so a stream without a
     * uri also takes the empty-info path.
     */
    private boolean isNewFailure(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    private int lastRotation = -1;

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown.
     * SEQUENTIAL maps to shuffle_mode_off and any other shuffle mode to shuffle_mode_on. Repeat
     * OFF leaves the default, repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes the share item when showShareAction is off, and removes the refresh item when no
     * refresh applies. A kept refresh item is stored so startRefreshAnimation can expand it, and a
     * deferred animation starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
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
     * Saves the list position on every pause so restoreScrollPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Writes the first fully visible row to the activity's private preferences. When there is a
     * playlist, it also writes the player state name and current index. NO_POSITION, returned when
     * no row is fully visible, is stored as 0. commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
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
     * Each registration is guarded by a null field or a flag, so a repeated onStart without onStop
     * does not register anything twice; onStop releases everything set up here. refreshPlaybackUi
     * runs at the end so the controls reflect whatever service state is known before the bind
     * completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding) {
            // Marked before binding so onStop unbinds even if onServiceConnected has not run yet.
            serviceBinding = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is the same value this screen writes into audioService.playerType with
            // every command.
            startServiceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // bind to the cache service
        if (!cacheServiceBound) {
            // The return value of bindService is stored, so a failed bind leaves cacheServiceBound
            // false and onStop does not unbind.
            cacheServiceBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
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

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already under way, then releases what onStart
     * set up. titleView and seekBar are dropped so the next lookups find the current views.
     * Blinking stops with the time text left visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio622073_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any unfinished lookup, then drops the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the live
     * view only while the dialog is shown. Otherwise TrackInfoScrollY is not written, and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
        // Marks recreation with retained state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs on return from the background with an expandable playlist. An EXPANDED status triggers
     * a fresh expansion, and SAVED requests a load with the 24-hour maximum age. Any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622073_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24L * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAgeMillis);
            }
        }
    }

    /**
     * A titleColor of -1 means no title colour was found, so the controls keep their background.
     * bodyColor is passed on, and -1 there likewise makes applyThemeColor derive the colour from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyColor);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for ringtones only, that a phone radio exists. The first
     * failure shows a toast. If all checks pass, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        // getSoundTypeName accepts only the three RingtoneManager types and throws
                        // for anything else.
                        String typeName = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio622073.this, SetRingtoneService.class);
                        AudioItem audioItem = track;
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The group id picks the action and the item id is the track position. Groups 1 to 3 set a
     * sound, first opening the settings-write screen when that permission is missing; group 4
     * shares and group 6 opens track info. Groups 11 to 19 download, queue, cancel, play, pause,
     * stop, rewind or delete. Every matched group returns true even when its guard stopped it.
     * Unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4:
                    if (showShareOption) {
                        // When the item yields no text, the share falls back to the listening_to
                        // text with the station name. getNowPlayingText returns "" only for an
                        // item with neither a title nor a uri.
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackName = getNowPlayingText(audioItem);
                                if (trackName.length() == 0) {
                                    String stationName = StationNames.getName(this, shareSourceId);
                                    trackName = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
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

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Set before showDialog because onPrepareDialog reads it to start the
                            // lookup.
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.trackType.isLiveStream()) {
                            // Download, then play. The cache service receives a PendingIntent for
                            // AudioService's play action carrying the track index, playlist id and
                            // manager prefix. It also carries a nested PendingIntent that reloads
                            // the saved playlist JSON. Two separate RequestCodes.next() values
                            // keep the two PendingIntents distinct.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String desiredTrack = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622073_PlaylistManager.getActionPrefix());
                            if (desiredTrack != null && !desiredTrack.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", desiredTrack);
                            }
                            Intent loadIntent = Audio622073_PlaylistManager.createLoadIntent(this, "Audio622073_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent,
                                    0);
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            boolean autoPlay = true;
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            // A null PendingIntent stops the download with a toast.
                            if (playPendingIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // With the service bound, the download starts directly. Otherwise
                                // the same request goes out as a DOWNLOAD intent that starts the
                                // service.
                                AudioCacheService service = audioCacheService;
                                if (service != null) {
                                    service.download(audioItem.uri, false, autoPlay, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", autoPlay);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.trackType.isLiveStream()) {
                            // Queues the download without auto-play; the unbound fallback sends
                            // AUTOPLAY false and no play intent.
                            AudioCacheService service = audioCacheService;
                            if (service == null) {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                service.queueDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause item
                    if (audioService != null && playlist != null) {
                        // Only the current track of the playlist the service is actually on can be
                        // paused; commands for other rows are ignored.
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playlistMatches = playlist.hasSameId(audioPlaylist);
                        if (playlistMatches && playlist.isCurrent(itemId)) {
                            // Same playlist - we CAN pause
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, Audio622073.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop item
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playlistMatches = playlist.hasSameId(audioPlaylist);
                        if (playlistMatches && playlist.isCurrent(itemId)) {
                            // Same playlist - we CAN stop
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, Audio622073.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Rewind. For the track the service is on, it seeks to 0 and resets the cached
                // position. For any other track, it only resets the cached position, and only when
                // the cache service is bound. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean playlistMatches = playlist.hasSameId(audioPlaylist);
                        if (playlistMatches && playlist.isCurrent(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(
                                        playlist.getUri(itemId),
                                        0);
                            }
                            dirty = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(
                                    playlist.getUri(itemId),
                                    0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly when the service is bound, otherwise through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Flipped on every blink tick. The tick applies the current value and then flips it, so the
     * time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Blinks the elapsed-time text while playback is paused. startBlinking and stopBlinking drive
     * it, and stopBlinking also forces the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int flags = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(flags);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, stores the service, refreshes the controls and reconciles playlists. If the
     * service holds a non-empty list with the same id, the activity adopts the service's instance.
     * If the service holds nothing, it receives this screen's list. A list with another id is left
     * alone. Any pending auto-play then runs, but only if the service is stopped, or paused on
     * another list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.hasSameId(audioPlaylist)) {
                        // Adopting the service's instance means index and state changes the
                        // service makes to that object are seen here too.
                        playlist = audioPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Examples: a stopped service gives true; paused on another playlist gives true;
                // paused on this one gives false; playing gives false, so nothing already playing
                // is interrupted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until the next
            // connect or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * selectFile is called before loadAndMerge, which is given this screen's cache file. The
     * adapter then receives the service so the rows can show cache state, and a sync starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio622073_cache.dat");

            // the rows show the tracks' cache state
            if ((trackList != null) && (trackList.getAdapter() != null)) {
                ((PlaylistAdapter) trackList.getAdapter()).setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, download, queue and delete fall back to intents, cancel
            // does nothing, and CacheSyncTask skips all work.
            audioCacheService = null;
            pendingLoader = null;
        }
    };

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * A single Toast reused by showToast, so rapid mode changes replace the text instead of
     * stacking toasts.
     */
    private Toast toast = null;

    /**
     * Tint for inactive indicators. applyThemeColor, which onCreate calls, replaces this initial
     * value.
     */
    private int secondaryColor = -536870913;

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

    /**
     * Named preferences file holding the shuffle mode under PLAYLIST_MODE and the repeat mode
     * under REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev731714.app796868.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. readRepeatModePref supplies OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks below are reached only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatModePref();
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
     * Same precedence as getRepeatMode: the stored preference, with SEQUENTIAL as its default,
     * comes before the playlist and the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleModePref();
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
     * Applies the mode to both this screen's playlist and the service's playlist, shuffling each
     * when SHUFFLE is chosen. When the two are the same instance, the second shuffle is skipped so
     * the order is not shuffled twice. The mode is then shown, saved, and toasted when a message
     * is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.isSameInstance(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE, the key that readShuffleModePref reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than through its
     * playlist's field. It is then applied to this screen's playlist and saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reconciles every track's cache record with the files on disk and the player's state, on a
     * background thread. A downloaded flag whose file is missing is cleared. A DOWNLOADED state
     * without the flag becomes completed or NONE, depending on the file. Queued items are queued
     * again when the downloader is enabled. A PLAYING or STREAMING record on a non-current track
     * becomes STOPPED. The current track takes PLAYING, STREAMING or PAUSED from the player.
     * onPostExecute redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute.
         */
        Audio622073 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When isCacheEnabled returns false, no file check is made, so storageOk stays
                // false and every downloaded record is marked incomplete.
                boolean storagePinned = CacheSettings.isCacheEnabled();
                boolean bypassPins = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean playlistMatches = currentPlaylist.hasSameId(playerService.getPlaylist());
                    // When the service plays another playlist, the current-track checks below are
                    // also gated on playlistMatches.
                    AudioItem currentItem = playlistMatches ? playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        // Checks for cancellation once per track, so a replaced or stopped task
                        // ends early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = currentPlaylist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.uri;
                            boolean sameAsCurrent = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                boolean storageOk = false;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Example: a record flagged downloaded whose file was removed is
                                // set incomplete, and its row redraws.
                                if (cacheItem.downloaded) {
                                    if (storagePinned) {
                                        if (activity.audioCacheService != null) {
                                            String cacheFileName = cacheItem.fileName;
                                            if (cacheFileName != null) {
                                                if (cacheFileName.length() > 0) {
                                                    File file = new File(activity.audioCacheService.getCacheDirectory(), cacheFileName);
                                                    if (file.exists()) {
                                                        storageOk = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!storageOk) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled
                                    // either way: completed if the file exists, otherwise reset to
                                    // NONE. changed is set in both cases.
                                    storageOk = false;
                                    if (storagePinned && activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null) {
                                            if (cacheFileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getCacheDirectory(), cacheFileName);
                                                if (file.exists()) {
                                                    storageOk = true;
                                                }
                                            }
                                        }
                                    }
                                    if (storageOk) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // With the downloader enabled, a QUEUED track that is cacheable
                                // and not live is queued again; that branch skips the
                                // stale-playing check.
                                if (bypassPins && currentState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else {
                                    // A record still marked playing or streaming for a track the
                                    // player is not on is reset to STOPPED.
                                    if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                        if (!playlistMatches || !sameAsCurrent) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The player's own state overrides the record for its current track. A
                            // stopped player leaves the record as set above.
                            if (playlistMatches && sameAsCurrent) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (playerService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and play states are left as
                    // recorded.
                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = currentPlaylist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                boolean storageOk = false;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storagePinned && activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null) {
                                            if (cacheFileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getCacheDirectory(), cacheFileName);
                                                if (file.exists()) {
                                                    storageOk = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!storageOk) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    storageOk = false;
                                    if (storagePinned && activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null) {
                                            if (cacheFileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getCacheDirectory(), cacheFileName);
                                                if (file.exists()) {
                                                    storageOk = true;
                                                }
                                            }
                                        }
                                    }
                                    if (storageOk) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task redraws nothing. The cast relies on doInBackground always returning
            // a Boolean.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Also records the text in statusText, which other methods compare against no_track and which
     * is saved across recreation.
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
     * Looks the view up lazily, so calls made before the controls exist have no effect.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Used when playback stops. It zeroes the progress and the elapsed text but leaves the total
     * time label unchanged.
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
     * Polls the player once a second. Each run sets the bar and the elapsed text, then reschedules
     * itself on the seek bar only while the service is playing, so pausing or stopping ends the
     * loop. Nulling seekBar in onStop also ends it at the next tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int seekPosition;
            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getCurrentPosition();
                    String currentLabel = "0:00";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentLabel = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                    }
                    setCurrentTimeText(currentLabel);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and this
     * screen's playlist is the service's. Example: the service playing another playlist still
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay = !playing || !isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * True when the service and the playlist both exist and the service's playlist has the same
     * id. The receivers and the seek bar use this to ignore playback of any other list.
     */
    private boolean isPlaylistActive() {
        boolean stationIsActive = audioService != null && playlist != null
                ? playlist.hasSameId(audioService.getPlaylist())
                : false;
        return stationIsActive;
    }

    /**
     * Redraws the controls from the service. If this playlist is active and the player is
     * prepared, it sets the bar maximum to the duration, fills in the times and title, and starts
     * the one-second progress loop while playing. If this playlist is inactive, everything resets
     * to no_track and blinking stops. seekBar is always looked up again because onStop drops it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    String title;
                    // The service's text replaces the title only when none is shown yet or it
                    // shows no_track, so a title set by a broadcast, such as an error, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    // A position or duration of -1 shows as 0:00, with the bar at 0.
                    int seekPosition = audioService.getCurrentPosition();
                    String currentLabel = "0:00";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentLabel = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentLabel);
                    int totalTime = audioService.getDuration();
                    String totalLabel = "0:00";
                    if (totalTime != -1) {
                        totalLabel = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(totalLabel);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only for the active playlist. setProgress
                        // calls from the progress loop arrive with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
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
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SHUFFLE tints the icon with primaryColor. Any other mode reaches the SEQUENTIAL branch
     * through default and gets secondaryColor; only that branch resets the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int toggledColor;
            switch (mode) {
                default:
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    toggledColor = secondaryColor;
                    break;

                case SHUFFLE:
                    toggledColor = primaryColor;
                    break;
            }
            indicatorView.setColorFilter(toggledColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain icon and differ
     * only in the final tint: secondary for off, primary for all.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int toggledColor;
            switch (mode) {
                default:
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    toggledColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    toggledColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    toggledColor = primaryColor;
                    break;
            }
            indicatorView.setColorFilter(toggledColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns null only when the preferences object is null. A stored name that is not a
     * RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            String modeName = playerPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Returns null only when the preferences object is null. An unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            String modeName = playerPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Hands the playlist to the manager through the static setCurrentPlaylist before starting the
     * SAVE request; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.action.SAVE",
                null, this, Audio622073_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622073_playlist.json");
        Audio622073_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track when the service plays the same list
    private void attachPlaylist(Playlist newPlaylist) {
        // If the service's list differs from this screen's and has a different id, the service
        // keeps it. Otherwise the current index is carried over first. The service's index is kept
        // while it still points at the service's current item; if not, the item is searched by
        // identity and then by uri. Example: index -1 while playing uri X, with X at 5 in the new
        // list, makes 5 current. With no service list, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.verify();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list before it is handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheSync();
            } else if ((trackList != null) && (trackList.getAdapter() != null)) {
                trackList.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheSyncTask; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads it immediately.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both swap in the manager's current
     * playlist, keep the user's shuffle and repeat modes, pass the list through attachPlaylist and
     * refresh the list view. LOADED also saves the list again and refreshes the controls.
     * NOT_LOADED starts an expansion, ERROR_EXPANDING stops the spinner, and SAVED is matched with
     * no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistMatches;
            Playlist.RepeatMode currentRepeatMode;
            Playlist.ShuffleMode currentShuffleMode;
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was empty
                // or on the old list's id.
                playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // Modes are read before the swap, preferences first, so the loaded list cannot
                // override the user's choice.
                currentRepeatMode = getRepeatMode();
                currentShuffleMode = getShuffleMode();
                Playlist cachePlaylist = Audio622073_PlaylistManager.getCurrentPlaylist();
                if (cachePlaylist != null) {
                    playlist = cachePlaylist;
                    Playlist currentPlaylist = playlist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    currentPlaylist = playlist;
                    attachPlaylist(currentPlaylist);

                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();
                    // When the service was empty or on this list, it also receives the new
                    // instance directly.
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistMatches = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                currentRepeatMode = getRepeatMode();
                currentShuffleMode = getShuffleMode();
                Playlist cachePlaylist = Audio622073_PlaylistManager.getCurrentPlaylist();
                if (cachePlaylist != null) {
                    playlist = cachePlaylist;
                    Playlist currentPlaylist = playlist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    currentPlaylist = playlist;
                    attachPlaylist(currentPlaylist);

                    setupPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that is not in PlaylistStatus.
                String statusText = intent.getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless this screen's playlist is the service's, so playback of
     * another list cannot change these controls. STATE_CHANGED updates the buttons, blinking and
     * bar, then redraws the rows. POSITION_CHANGED moves the bar, and the now-playing text and
     * error broadcasts set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                String intentValue;
                if ("com.mivorio.dev731714.app796868.broadcast.STATE_CHANGED".equals(action)) {
                    intentValue = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                    // A null or unknown state name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intentValue);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Clears a real title but leaves the no_track text in place.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTimeText(timeString);
                    }
                } else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Non-empty text that arrives while the player is stopped blanks the
                        // title, unless the title already shows no_track.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves this screen's cursor to index, pushes the playlist to the service and sends the play
     * action with TRACK_INDEX. Nothing is sent when the adapter has no item at that index or the
     * service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent startServiceIntent = new Intent(audioService.getPlayAction(),
                    null, Audio622073.this, audioService.getClass());
            startServiceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
            startService(startServiceIntent);
            // Dropping titleView makes refreshPlaybackUi replace the title with the service's
            // now-playing text.
            titleView = null;
            // If the connection was lost, binds again with the play intent; onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Below Android 6.0 (API 23), writing system settings needs no runtime grant, so the method
     * reports true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Hides the ringtone menu entry, and makes setRingtone refuse ringtones, when the device
     * reports no phone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Could be null if it isn't supported
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * -1 means no pending auto-play. The value comes from the launching intent and is consumed
     * once acted on.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 marks no pending sound request. Otherwise this holds 1 to 3, and permissionRequestType
     * holds the track position.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * First step when system settings cannot be written. It stores the request and asks for
     * confirmation; on OK, it opens the settings screen for this package with request code 50.
     * onActivityResult resumes with setRingtoneWithPermission if the grant was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        permissionRequestCode = requestCode;
        permissionRequestType = type;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        };
        showConfirmDialog(prompt, listener, cancelListener);
    }

    /**
     * Code 50 is the settings screen opened by requestWriteSettingsPermission. resultCode is
     * ignored and the grant is checked directly with canWriteSettings. Both pending values must be
     * set to continue; a refused grant clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a playlist with the same template, source, modes and activity name that onCreate
     * uses, without calling fromResources. It stores this as the manager's current playlist, then
     * asks the manager to fill it from the four resource arrays and to save it to the JSON file
     * afterwards. The refresh spinner starts now, and PlaylistManagerReceiver stops it on EXPANDED
     * or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev731714.app796868.Audio622073.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio622073_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.templateName = "Audio622073/playlist_86";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        Class<?> clazz = getClass();
        expander.activityClassName = clazz.getName();
        Playlist playlist = expander.build();
        Audio622073_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622073_track_files);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622073_track_titles);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622073_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622073_track_types);
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622073_playlist.json");
        expandIntent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622073_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A primaryColor of -1 derives the control colour from the toolbar theme attribute; when that
     * attribute is missing, the field keeps its earlier value. The parameter shadows the field,
     * hence the this. prefix. secondaryColor becomes the theme's inactive variant of it, or equals
     * it without a theme. Play, pause, previous, next, the title and both times get the primary
     * colour; the shuffle and repeat indicators get the secondary colour.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int toolbarTheme = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        View view;

        view = findViewById(R.id.play);
        if (view != null) {
            ImageView imageView = (ImageView) view;
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ImageView imageView = (ImageView) view;
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null) {
            TextView textView = (TextView) view;
            textView.setTextColor(this.primaryColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            TextView textView = (TextView) view;
            textView.setTextColor(this.primaryColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            ImageView imageView = (ImageView) view;
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            ImageView imageView = (ImageView) view;
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageView imageView = (ImageView) view;
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ImageView imageView = (ImageView) view;
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            TextView textView = (TextView) view;
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Expands the refresh item's action view, or defers through startProgressWhenReady until
     * onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shuffle items leave handled false, so the superclass also receives them after the mode
     * changes. Repeat items count as handled only when there is a playlist. Refresh saves the
     * scroll position first so the rebuilt list can return to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio622073.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Example: a prepared service showing "Tune" with a remote current item gives the
            // listening_to text for "Tune", a space, then the item's uri. Without a prepared
            // service, this screen's current item is formatted instead. An empty result falls back
            // to the station name.
            case R.id.share:
                String currentTrack = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrack = getNowPlayingText(playlist.getCurrentItem());
                }
                if (currentTrack.length() == 0) {
                    String stationName = StationNames.getName(this, shareSourceId);
                    currentTrack = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                this.startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Example: title "Song", artist "Ann", no album, genre "Jazz", url "u" gives "Song (Ann, Jazz)
     * u". An item without a title yields just its url. A non-empty result passes through the
     * listening_to format, and an empty one is returned as "".
     */
    private String getNowPlayingText(AudioItem item) {
        // Default is that there's no current track.
        String title = "";
        if (item != null) {
            String nowPlaying = item.title;
            String artist = item.artist;
            String album = item.album;
            String genre = item.genre;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                title = nowPlaying;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                if (haveArtist || haveAlbum || haveGenre) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveGenre) {
                            title += ", " + genre;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveGenre) {
                            title += ", " + genre;
                        }
                    } else if (haveGenre) {
                        title += genre;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Tint for active controls; applyThemeColor replaces this initial value.
     */
    private int primaryColor = -536870913;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the group id as its action and the track position as its item id, which
     * onContextItemSelected reads. Track info is offered only when the item exists, and the
     * ringtone entry also needs a phone type. An invalid position adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneOption && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * True only when external storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Codes 1 to 3 match those used by setRingtoneWithPermission, and permissionRequestType
     * supplies the track position. A denial, or the empty result array that an interrupted request
     * yields, sets nothing. The pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Flags that gate each context menu entry and the toolbar share action; nothing here changes
     * them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    private boolean showShareAction = true;

    /**
     * Play pushes the playlist to the service and resumes at the playlist's current index, or 0
     * without a playlist. Previous and next go to the service while this playlist is active;
     * otherwise they only move this screen's cursor and redraw. The shuffle indicator toggles, and
     * the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        Intent intent;
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent startServiceIntent = new Intent(audioService.getPlayAction(),
                        null, Audio622073.this, audioService.getClass());
                startServiceIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startServiceIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                startService(startServiceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, Audio622073.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, Audio622073.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null, Audio622073.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(),
                        null, Audio622073.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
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
            }
        }
    }

    /**
     * One listener serves both buttons and branches on which. The cancel listener covers back
     * presses and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
