/*
 * Runs a playlist screen for audio tracks. It binds an audio playback service and an audio cache
 * service, gets its playlist from a playlist manager service or builds it from resources, and
 * keeps the list, seek bar and play controls in step with broadcasts from those services. The
 * playlist field is the shared state: receivers replace it, refreshPlaylistView pushes it into the
 * adapter, and syncPlaylistWithService and playTrackAt hand it to the player. onStart binds the
 * services and registers the receivers, and onStop undoes both, so every UI path must allow either
 * service to be null. Context menu actions set ringtones after permission checks, fetch track info
 * into managed dialogs and drive cache downloads.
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

import java.io.File;
import java.io.IOException;

/**
 * The adapter built in refreshPlaylistView receives this activity in all three listener roles:
 * button clicks, row clicks and row context menus.
 */
public class Audio622114 extends MivorioActivity implements
        View.OnClickListener
        , PlaylistAdapter.ItemClickListener
        , PlaylistAdapter.ContextMenuListener
{
    /**
     * Sentinel for "no fixed color". applyThemeColors reads -1 as a request to take the control
     * color from the toolbar theme, and onToolbarSwatchReady skips painting the control bar when
     * the swatch background equals it.
     */
    private static final int TOOLBAR_COLOR = -1;

    /**
     * Private preferences file that holds only the shuffle and repeat modes. The list scroll
     * position and player state go to getPreferences instead, under separate keys.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796868.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These codes name the pending ringtone action and are also used as permission request codes.
     * setRingtoneWithStoragePermission and onRequestPermissionsResult map them to RingtoneManager
     * types, so they must stay distinct from each other and from REQUEST_WRITE_SETTINGS.
     */
    private static final int PENDING_REQUEST_CODE_RINGTONE = 1;
    private static final int PENDING_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PENDING_REQUEST_CODE_ALARM = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the row position.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Evaluates to "audio_event".
     */
    private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";
    private static boolean defaultEnabled = true;
    /**
     * Passed to StationNames.getName to build share text when no track text is available. Nothing
     * in this class changes it from -1.
     */
    int defaultIconId = -1;
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Every receiver in this class is registered here, so they receive only broadcasts sent within
     * the app.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The ringtone action and row waiting on a permission result. Both are -1 when nothing is
     * pending, and each outcome of the permission flow (grant, denial, cancel, dismiss) resets
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private Playlist playlist;
    private PlaylistLoadTask playbackHolder;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;
    /**
     * Colors for active and inactive controls. applyThemeColors may replace them from the toolbar
     * theme or the toolbar swatch before the indicators are tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    protected RecyclerView recyclerView;
    /**
     * serviceBound turns true when the connection callback runs. bindingService marks a bind call
     * already made, so onStart and playTrackAt do not bind again. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * These flags gate which context menu entries are added and which selected actions run.
     * Nothing in this class sets them to false.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean isRetaining;
    /**
     * Records a refresh spinner requested before the options menu exists. onCreateOptionsMenu
     * starts the spinner once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the menu. playlistExpandable records whether the
     * track resources describe an expandable playlist. Both are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * The last text written to the track title. Other code compares it with the no_track string to
     * decide whether service text may replace it.
     */
    private String statusText;
    /**
     * Flipped on each blinker tick so that the current time flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field initialization of the activity, so runnables posted to it run on the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * These view references are looked up lazily. onStop clears trackTitleView and seekBar so that
     * they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private AudioCacheService cacheService;
    /**
     * Holds the return value of the bindService call in onStart, not the result of the connection
     * callback. It stays set until onStop unbinds.
     */
    private boolean cacheBound;
    private int displayRotation = -1;
    /**
     * shouldAutoPlay asks for the first track to start once both the playlist and the service are
     * ready. When autoPlayTrack is 0 or more, it names a specific track from the launching intent
     * and takes precedence over shouldAutoPlay.
     */
    private boolean shouldAutoPlay;
    private int autoPlayTrack = -1;
    private AudioService audioService;
    /**
     * Reconciles the newly bound playback service with this screen's playlist, then handles any
     * pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // This runs before the playlist reconciliation below, so the controls first reflect
            // whatever list the service held at bind time.
            refreshPlayerUi();
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty list with this playlist's id, that list is adopted,
            // with its order and current index. If the service has no tracks, it is given this
            // screen's list. If it holds a different list, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist plist = audioService.getPlaylist();
                if (plist != null && plist.size() != 0) {
                    if (playlist.hasSameId(plist)) {
                        playlist = plist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(plist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // Auto play needs the service stopped, or paused on a different list. For example,
                // if the service is paused on this same list, the user's paused track is kept and
                // nothing starts.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.hasSameId(audioService.getPlaylist()));
                // Both flags are cleared whether or not playback started, so a later rebind never
                // plays again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }
            // Runs last so the indicators reflect the modes of whichever list was kept.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Once the cache service binds, it receives the two cache file names, is attached to the
     * adapter and triggers a first cache check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // Both calls happen in this order before any cache update runs: the shared file name
            // first, then this screen's file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio622114_cache.dat");
            // The rows show the tracks' cache state.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
            }
            // The first pass over the playlist starts as soon as the cache service is usable. A
            // later LOADED broadcast starts another pass.
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
            playbackHolder = null;
        }
    };
    /**
     * Each tick flips the current time view between visible and invisible. stopBlinking forces the
     * view back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Polls the service's position every second and reschedules itself only while the service is
     * playing, so it stops on its own after a pause or stop. refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int soFar = audioService.getCurrentPosition();
                    // A position of -1 means none is known, and the label then reads 0:00.
                    if (soFar != -1) {
                        seekBar.setProgress(soFar);
                        setCurrentTimeText(TimeFormatter.format(soFar));
                    }
                    else {
                        seekBar.setProgress(soFar);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };
    /**
     * The fields below back the track info dialog. showTrackInfo fills them, and
     * onSaveInstanceState saves them so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * trackInfoItem is the row whose info is being fetched, and trackInfoTask is the fetch in
     * progress. The task is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream that returned no metadata. Through isNewBadHtml it stops a
     * repeat fetch for that uri. It is saved across recreation.
     */
    volatile String lastBadHtml;
    private CacheUpdateTask cacheTask;

    private static String getEventName() {
        return EVENT_NAME;
    }

    /**
     * Builds "title (artist, album, year)" from only the parts that are present, appends the uri
     * for remote items and wraps the result in listening_to. For example, title Song, album LP,
     * year 1999 and no artist gives "Song (LP, 1999)". A title with none of the three parts gives
     * just "Song".
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackInfo = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", ";
                            trackInfo += album;
                        }
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackInfo += album;
                            if (hasYear) {
                                trackInfo += ", ";
                                trackInfo += year;
                            }
                        }
                        else {
                            if (hasYear) {
                                trackInfo += year;
                            }
                        }
                    }
                    trackInfo += ")";
                }
                // Remote items also get their uri, after one space.
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            }
            else {
                // Without a title, the uri alone is used with no brackets. With neither, the text
                // is "".
                if (item.uri != null && item.uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // Returns "" instead of a wrapped empty string. Callers test for this to fall back to a
        // station name.
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * The pending action is stored first so the dialog callbacks and onRequestPermissionsResult
     * can find it. ringtoneType here is one of the PENDING_REQUEST_CODE values, not a
     * RingtoneManager type.
     */
    private void setRingtoneWithStoragePermission(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We have asked before but it was denied. Explain to the user
                // why we should have the permission.
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Using the pending code as the permission request code sends the
                                // result to the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio622114.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // We have not asked before. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // With the permission already held, the pending code is mapped to a RingtoneManager
            // type and the action runs at once. An unknown code does nothing, but the pending
            // state is still cleared.
            switch (ringtoneType) {
                case PENDING_REQUEST_CODE_RINGTONE:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PENDING_REQUEST_CODE_NOTIFICATION:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PENDING_REQUEST_CODE_ALARM:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back,
     * or a touch outside the dialog, goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. onCreate passes 0 when a track info dialog is being restored and one day
     * otherwise. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.action.LOAD", null,
                this, Audio622114_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622114_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the info task listeners when a fetch ends. The task fields are cleared at once,
     * and the dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata status) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    // Only the shared empty instance is compared by reference. Any other metadata
                    // of a live stream is formatted, even if its fields are blank.
                    boolean hasInfo = status != null && status != StreamMetadata.empty();
                    // A live stream with metadata gets its song title after a blank line, plus a
                    // status block of online state, listeners, peak, maximum and bitrate, one per
                    // line.
                    if (hasInfo && item.trackType.isLiveStream()) {
                        String strSep = System.getProperty("line.separator");
                        trackTitle = status.getSongTitle().length() > 0 ? item.title + strSep + strSep
                                + status.getSongTitle() : item.title;
                        String listenersText = getString(R.string.metadata_status_online);
                        // A status of 0 means offline, and any other value means online.
                        if (status.status == 0) {
                            listenersText = getString(R.string.metadata_status_offline);
                        }
                        String currentListenersText = getString(
                                R.string.metadata_current_listeners, status.currentListeners,
                                status.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners,
                                status.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners,
                                status.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, status.bitrate);
                        shoutcastText = listenersText + strSep + currentListenersText + strSep
                                + peakListenersText + strSep + maxListenersText + strSep + bitrateText;
                    }
                    else {
                        // Otherwise there is no status block and the item's own title is used.
                        shoutcastText = "";
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcastText;
                    // Without metadata these are blank, and onPrepareDialog hides their sections.
                    trackArtist = hasInfo ? status.artist : "";
                    trackAlbum = hasInfo ? status.album : "";
                    trackYear = hasInfo ? status.year : "";
                    trackDescription = item.description;
                    // A file's artist, album and year come from its tags; sections left empty stay
                    // hidden in this dialog. The scroll offset restarts at the top for the new
                    // track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog on first use and runs onPrepareDialog each time
                    // it is shown. onPrepareDialog reads the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that returned no metadata is remembered. Asking again for the
                    // same uri then shows the empty dialog without a fetch.
                    if (!hasInfo && item.trackType.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }

            });
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, saves it and may show a
     * toast. The service's list is shuffled separately only when it is a different instance, so a
     * single shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist plist = audioService != null ? audioService.getPlaylist() : null;
        if (plist != null) {
            plist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !plist.isSameInstance(playlist) : true)) {
                plist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which loadSavedShuffleMode turns back with valueOf. A
                // stored name that matches no constant makes valueOf throw.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Active modes are tinted primaryColor and inactive ones secondaryColor. Shuffle on keeps the
     * current drawable and only changes its tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: // Default to sequential
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat one switches to the repeat-one icon. Off and all share the repeat icon and differ
     * only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ColorInfo.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: // Default to "off"
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode call rather than
     * through a field on the service's list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both modes are read through the getters, so the saved preferences decide what is shown.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Handles player broadcasts only while the service is playing this screen's playlist, so
     * events for another list never move these controls.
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
                // valueOf needs the extra to hold an exact PlaybackState name. A missing or
                // unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Preparing shows the pause button early and resets the position to zero
                    // before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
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
                        // On stop the title is cleared unless it already reads no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev731714.app796868.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // blanked unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }

        }

    }

    /**
     * Looks the bar up if it was dropped, then shows position zero.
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
     * Every title write goes through here, so statusText matches what is shown even when the view
     * cannot be found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True only when the service and the playlist both exist and hasSameId matches. Most UI
     * updates are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Sets the index, hands the list to the service and sends it a PLAY intent with the index.
     * Nothing happens if the adapter has no item at that index or the service is not yet bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next title write look it up again.
                trackTitleView = null;
                // If the connection has not reported yet, bind with the same intent. Otherwise
                // refresh the controls at once.
                if (!serviceBound) {
                    bindingService = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Registered in onStart for four cache actions and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache file's records are checked against the files on disk; any other
            // change redraws the rows' cache state.
            if ("com.mivorio.dev731714.app796868.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheUpdate();
            } else if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Starts a new CacheUpdateTask; one still running is cancelled first.
     */
    private void startCacheUpdate() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        // The task reads the activity's playlist and services through this field.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play sends the list's current index, or 0 without a playlist. Without a
                    // bound service the button does nothing.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When this list is not the one playing, prev and next only move the list's own
                // index and redraw the rows. They do not start playback.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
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
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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
                    break;

                // Shuffle toggles between its two states, each with its own toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles from off to one track, then all tracks, then back to off.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                    break;

            }
        }

    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked for and this list is
     * the one playing. For example, a Playing broadcast for this list shows pause, and every other
     * case shows play.
     */
    private void updatePlayPauseButtons(boolean startPlaying) {
        boolean isPlayingCurrentPlaylist = startPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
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
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context _context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }

    /**
     * A loaded file replaces the list. A missing file starts an expansion. An expansion result
     * replaces the list and stops the spinner. An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist. It stays true only when the service is bound and holds either no
                // list or a list with the same id.
                boolean shouldPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    shouldPlay = false;
                }
                // The saved modes override any modes stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622114_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving right after a load writes back the list with the modes just applied.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file exists, so the list is built from the resource arrays through an
                // expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    shouldPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622114_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent
                        .getStringExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    // valueOf needs an exact PlaylistStatus name. Only ERROR_EXPANDING is acted
                    // on.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /* Hands the given playlist to the audio service, keeping the service's current track selected. */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service holds a different list with the same id, the track it is on is found in
        // the new list. The service's index is used if it still points at the current item;
        // otherwise the item is searched for, then its uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        // Returning here skips setPlaylist, so a service holding a list with
                        // another id keeps that list.
                        return;
                    }
                    int idx = servicePlaylist.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            idx = newPlaylist.indexOf(item);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            idx = -1;
                        }
                    }
                    // An index that was not found stays -1 and is not applied, so the new list
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // The new list takes on the service's playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use. It then starts a
     * cache check, restores the scroll position and may start auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        boolean listAlreadyExists = recyclerView.getAdapter() != null;
        if (!listAlreadyExists) {
            recyclerView.setAdapter(new PlaylistAdapter(this
                    , this, this, playlist, R.layout.audio_list_row_audio622114));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setCacheService(cacheService);
        startCacheUpdate();
        // Scrolls to the row position saved by saveListState.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Auto play runs only while the service is stopped, or paused on a different list.
            // In every case the flags are cleared, so a later reload never plays.
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.hasSameId(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            }
            else if (shouldAutoPlay) {
                boolean isPlayingCurrentPlaylist = playlist.hasSameId(audioService
                        .getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrackAt(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Seeds the manager with a template playlist carrying the current modes. It then asks the
     * manager to fill the list from the track resource arrays and save it to the playlist file.
     * The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622114_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.templateName = "Audio622114/playlist_105";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager works on this shared current playlist, so it must be set before the intent
        // is started.
        Audio622114_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622114_track_files);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622114_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622114_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622114_track_types);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622114_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The list to save is handed over through setCurrentPlaylist, not through the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.action.SAVE", null,
                this, Audio622114_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796868.PlaylistManager.extra.FILENAME", "Audio622114_playlist.json");
        Audio622114_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests from this screen use codes 1 to 3. A grant runs the stored action on
     * pendingItemIndex, and a denial or an empty result drops it. The pending state is cleared on
     * every path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PENDING_REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case PENDING_REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case PENDING_REQUEST_CODE_ALARM:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the write settings screen, a grant resumes the pending action through the
     * storage permission check. A refusal drops the pending action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resyncs every control from the service. When this list is playing and prepared, the bar's
     * maximum is the duration and both times come from the service. Otherwise the bar is disabled,
     * both times read 0:00 and the title reads no_track.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean isPlayingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();
        if (isPlayingCurrentPlaylist) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // Service text replaces the title only when no title has been shown or the title
                // still reads no_track, so an error message already shown is kept.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int soFar = audioService.getCurrentPosition();
                if (soFar != -1) {
                    seekBar.setProgress(soFar);
                    setCurrentTimeText(TimeFormatter.format(soFar));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second poll, which keeps rescheduling itself while the service
                // is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. It seeks only for user drags while this list
            // is playing, but updates the time label for any user drag while a service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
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
            // Play or pause follows the service's actual playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            // With no list playing, all rows are redrawn to drop any stale play state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Paired with stopBlinking. The Paused broadcast and the service connection start the blink.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops only when the time view is known, and forces it visible so that a stop mid-blink does
     * not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file of that name
     * exists in the cache directory.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Background pass over the playlist that reconciles cache records with the files on disk and
     * with what the player is doing. If anything changed, it redraws the rows on the UI thread. It
     * reads activity fields and calls the cache service from the background thread.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {

        Audio622114 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changesMade = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With caching off, keepCached is false, so every record marked downloaded is
                // unmarked.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloaderEnabled();
                AudioService playerService = activity.audioService;
                if (playerService != null) {
                    boolean isPlayingTheList = currentPlaylist
                            .hasSameId(playerService.getPlaylist());
                    // When another list is playing, current is an empty item, so no row counts as
                    // the current track.
                    AudioItem current = isPlayingTheList ? playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    // isCancelled is checked for each track, so startCacheUpdate and onStop can
                    // end the pass between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(current);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cache = activity.cacheService.getCacheItem(uri);
                                // A downloaded record whose file is missing, or any downloaded
                                // record with caching off, loses its downloaded flag.
                                if (cache.downloaded) {
                                    if (!(keepCached && activity.isCachedFilePresent(cache.fileName))) {
                                        activity.cacheService.setCompleted(uri, false);
                                        changesMade = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFilePresent(cache.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.CacheState state = cache.state;
                                // With auto download on, queued items are handed to queueDownload
                                // again if they can be cached and are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingTheList || !isCurrentTrack)) {
									/* In case service was not shut down properly, any tracks marked as playing or streaming
									 * which are not the current track should be marked as stopped.
									 */
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                            // The current track's status comes from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // it alone.
                            if (isPlayingTheList && isCurrentTrack) {
                                AudioCacheService service = activity.cacheService;
                                CacheItem.CacheState newStatus;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                    service.setStatus(uri, newStatus);
                                    changesMade = true;
                                }
                                else if (playerService.isPaused()) {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                    service.setStatus(uri, newStatus);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the downloaded-flag checks run. Play states are left
                    // as they are.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cache = activity.cacheService.getCacheItem(uri);
                                if (cache.downloaded) {
                                    if (!(keepCached && activity.isCachedFilePresent(cache.fileName))) {
                                        activity.cacheService.setCompleted(uri, false);
                                        changesMade = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFilePresent(cache.fileName)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return changesMade;
        }

        @Override
        protected void onPostExecute(Boolean changesMade) {
            // A cancelled pass never touches the adapter.
            if (!isCancelled()) {
                if (changesMade) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * False for null, and for the uri that last returned no stream metadata.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for a ringtone, that the device has a phone radio. Only
     * then does it start SetRingtoneService with the item, the list's folder and the type. Each
     * failed check shows its own toast.
     */
    private void setAsRingtoneOrSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796868.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than ringtone, notification or alarm throws, so callers must pass one of
     * those three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int res = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(res);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A radio is assumed when no telephony service is returned. Otherwise PHONE_TYPE_NONE means
     * the device has none.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            // Repeat items count as handled only when a playlist exists. Shuffle items are never
            // marked handled, so they also reach the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Share prefers the service's now playing text, plus the uri of a remote current item.
            // Without a prepared service it builds text from the list's current item. With nothing
            // at all, it names the station for defaultIconId.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    int iconId = defaultIconId;
                    String stationName = StationNames.getName(this, iconId);
                    msg = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;

            // Refresh saves the scroll position first, because the list is reloaded through
            // expansion and the scroll is restored from that save.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. With a playlist it also
     * saves the player state and current index. restoreListScroll reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int idx = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A saved preference always wins. The fallbacks to the playlist, the service and SEQUENTIAL
     * apply only when getPrefs returns null, because loadSavedShuffleMode maps a missing key to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as for shuffle: a missing key already yields OFF, so the fallbacks apply only
     * without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns null only when there are no preferences. An absent key gives SEQUENTIAL. A stored
     * name must match a constant, or valueOf throws.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeKey = prefs.getString(PREF_PLAYLIST_MODE, null);
            if (modeKey == null) {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            else {
                mode = Playlist.ShuffleMode.valueOf(modeKey);
            }
        }
        return mode;
    }

    /**
     * An absent key gives OFF. A stored name that matches no RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeKey = prefs.getString(PREF_REPEAT_MODE, null);
            if (modeKey == null) {
                mode = Playlist.RepeatMode.OFF;
            }
            else {
                mode = Playlist.RepeatMode.valueOf(modeKey);
            }
        }
        return mode;
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists, the request
     * is deferred through startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also cancels any deferred request, so a menu created later shows no spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Fills the track info dialog from the saved fields. For the progress dialog it starts the
     * fetch whose result later shows the track info dialog.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is set in onCreateDialog. Without it, or without the showing flag,
                // the dialog is left as it is.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider and text) shows only when its value is non-empty
                // and is set to GONE otherwise. The same pattern repeats for album, year, stream
                // status and description.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll position is restored only with a description. The call is
                        // posted so it runs after layout. trackInfoScrollY is 0 for a new track
                        // and the saved offset after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A live stream fetches stream status unless this uri last returned
                        // nothing; in that case the empty info is shown at once.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            final AudioItem audioItem = item;
                            TrackInfoListener onComplete = new TrackInfoListener() {

                                @Override
                                public void onTrackInfoUpdated(StreamMetadata status) {
                                    // A null result becomes empty metadata, so showTrackInfo
                                    // always receives an object.
                                    if (status == null) {
                                        status = StreamMetadata.empty();
                                    }
                                    showTrackInfo(audioItem, status);
                                }

                            };
                            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(onComplete);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {audioItem.uri});
                        }
                        else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        final AudioItem audioItem = item;
                        TrackInfoListener onComplete = new TrackInfoListener() {

                            @Override
                            public void onTrackInfoUpdated(StreamMetadata status) {
                                if (status == null) {
                                    status = StreamMetadata.empty();
                                }
                                showTrackInfo(audioItem, status);
                            }

                        };
                        // Assets are opened from the list's folder, or from the asset root when
                        // the folder is null or empty. For example, folder music and uri a.mp3
                        // open music/a.mp3.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(onComplete);
                            trackInfoTask = assetTask;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String name = uri;
                                if (!(folder == null || "".equals(folder))) {
                                    name = folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(name)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String msg = getString(R.string.unable_to_get_track_info, audioItem.uri);
                                            Toast.makeText(Audio622114.this, msg, Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }
                            }
                        }
                        else {
                            // Any other item has its info read from its uri by StreamInfoTask.
                            StreamInfoTask urlTask = new StreamInfoTask(onComplete);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[] {audioItem.uri});
                        }
                    }
                }
                else {
                    // With no item, the progress dialog is removed and no_current_track is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio622114.this, R.string.no_current_track, Toast.LENGTH_LONG)
                                    .show();
                            }

                        });
                    }
                }
                break;
        }
    }

    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Each entry uses its action as the group id and the row position as the item id, and
     * onContextItemSelected decodes both. A null item still gets the action entries, under a
     * generic title. The ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String header = item.title;
                menu.setHeaderTitle(header);
                menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position. An id of -1 goes straight to the superclass.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The chosen item is stored before showDialog, because onPrepareDialog reads it to
            // start the fetch.
            case CONTEXT_MENU_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Ringtone, notification and alarm first need write settings permission, then go
            // through the storage check. The request code tells the later steps which sound type
            // to set.
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(PENDING_REQUEST_CODE_RINGTONE, pos);
                    }
                    else {
                        requestWriteSettingsPermission(PENDING_REQUEST_CODE_RINGTONE, pos);
                    }
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(PENDING_REQUEST_CODE_NOTIFICATION, pos);
                    }
                    else {
                        requestWriteSettingsPermission(PENDING_REQUEST_CODE_NOTIFICATION, pos);
                    }
                }
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(PENDING_REQUEST_CODE_ALARM, pos);
                    }
                    else {
                        requestWriteSettingsPermission(PENDING_REQUEST_CODE_ALARM, pos);
                    }
                }
                break;

            // Share builds text for the chosen row and falls back to the station name when that
            // text is empty.
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            String msg = buildNowPlayingText(selectedItem);
                            if (msg.length() == 0) {
                                int iconId = defaultIconId;
                                String stationName = StationNames.getName(this, iconId);
                                msg = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem selectedItemDAP = playlist.getItem(pos);
                    if (selectedItemDAP != null && selectedItemDAP.isCacheable()
                            && !selectedItemDAP.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist pListDAP = playlist;
                        String title = selectedItemDAP.title;

                        // The PendingIntent wraps a complete PLAY request carrying the list id,
                        // the manager prefix, an optional title and a PendingIntent that reloads
                        // the playlist file. It is handed to the cache download as its autoplay
                        // action.
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796868.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
                        if (pListDAP != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_ID", pListDAP.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622114_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796868.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio622114_PlaylistManager.createLoadIntent(this, "Audio622114_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntentDAP = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntentDAP != null) {
                            // With the cache service bound it is called directly. Otherwise a
                            // DOWNLOAD intent starts the service with autoplay on.
                            if (cacheService != null) {
                                cacheService.download(
                                        selectedItemDAP.uri, false, true,
                                        pendingIntentDAP);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItemDAP.uri);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY_INTENT", pendingIntentDAP);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            case 12: // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
                        // When the service is unbound, a DOWNLOAD intent with autoplay off is
                        // sent. When it is bound, the uri is queued directly.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                    }
                }
                break;

            // Cancels the row's download only when the cache service is bound; otherwise nothing
            // happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Both ids play the row through the same path as a row click.
            case 14:
            case 15: // play
                playTrackAt(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resetting the current track also seeks the player to 0. Any other row only has its
            // stored position zeroed, which needs the cache service. Rows redraw only when
            // something was reset.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    boolean isCurrentTrack = playlist.hasSameId(audioService.getPlaylist())
                            && playlist.isCurrent(pos);
                    if (isCurrentTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                        }
                        progressReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file directly when the service is bound, or through a
            // DELETE intent otherwise.
            case 19: // delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev731714.app796868.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796868.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the pending action, then on OK opens the system screen for this package's write
     * settings permission. onActivityResult resumes from REQUEST_WRITE_SETTINGS. Cancel or dismiss
     * drops the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // We do not have this permission. Explain to the user why we should have the permission.
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri names the app whose permission the system screen shows.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796868"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }

        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reuses one Toast, so quick mode changes replace its text instead of queueing new toasts.
     * Empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Below Android 6.0 there is no runtime check for this permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622114_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and the list and restores the dialog and status state. It then waits
     * for a load or expansion already running, asks the manager to load the saved playlist, or
     * builds a fixed playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622114_activity_title);
        // The control bar is a ViewStub inflated with music_controls. If inflation returns no
        // view, the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root's own id in place.
            // onToolbarSwatchReady looks the root up by that id.
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Set when a pending track info fetch was saved. It forces a fresh playlist load with a
        // maximum age of 0.
        boolean trackInfoDialogRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoDialogRestored = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Auto play applies only to a fresh start: autoPlayTrack comes from the intent,
            // otherwise the first track plays unless the screen was opened from a notification.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // If the manager is already busy, its broadcast delivers the list. The spinner is shown
        // only for an expansion.
        if (Audio622114_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this
                        , R.array.Audio622114_track_types
                        , R.array.Audio622114_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio622114_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            // Expandable playlists are loaded from the saved file with a maximum age, and their
            // result arrives by broadcast. Other playlists are built at once from the resource
            // arrays and bound to the list.
            playlistExpandable = Playlist.isExpandable(this
                    , R.array.Audio622114_track_types
                    , R.array.Audio622114_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = showingTrackInfo || trackInfoDialogRestored
                        ? 0
                        : DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.templateName = "Audio622114/playlist_105";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(
                        this
                        , R.array.Audio622114_track_files
                        , R.array.Audio622114_track_titles
                        , R.array.Audio622114_track_descriptions
                        , R.array.Audio622114_track_types);
                tracksBuilder.source = Playlist.Source.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme until a swatch arrives.
        applyThemeColors(TOOLBAR_COLOR);
    }

    /**
     * Derives a primary color and an inactive secondary color and tints every control: buttons,
     * times and title use primary, and the shuffle and repeat indicators use secondary. -1 means
     * read the control color from the toolbar theme; any other value becomes primary.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int attr = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ColorInfo.getControlColor(ColorInfo.getThemedContext(this, attr));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme's inactive
        // shade when the toolbar theme attribute resolves.
        secondaryColor = primaryColor;
        int attr = ColorInfo.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ColorInfo.getInactiveColor(ColorInfo.getThemedContext(this, attr), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
        if (bgColor != TOOLBAR_COLOR) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds both services, registers the four receivers and refreshes the controls. Each step is
     * skipped if already done, and onStop reverses all of them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackMode(this);
        // The START action binds without a track index. The connection callback does the playlist
        // work.
        if (!serviceBound && !bindingService) {
            bindingService = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796868.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796868.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound with its START action.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.mivorio.dev731714.app796868.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796868.Audio622114.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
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
        refreshPlayerUi();
    }

    /**
     * On return to an expandable playlist, an expanded list is expanded again and a saved one is
     * reloaded with a one-day maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio622114_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Keeps share as an always-shown action when enabled, and keeps refresh only when it is
     * needed. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem;
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                modeItem = submenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int modeItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = submenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds each managed dialog once. showDialog reuses it until removeDialog, and
     * onPrepareDialog fills it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears the flag, so the saved state
                                // records it as closed.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next show builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Saves the scroll position and player state each time the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        isRetaining = false;
    }

    /**
     * Saves the track info and status fields that onCreate reads back. The dialog's scroll offset
     * is read from its view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache task, unbinds both services and unregisters every receiver. Cached view references
     * are dropped and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Audio622114_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindingService is included so that a bind whose callback never arrived is still undone.
        if (serviceBound || bindingService) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any info fetch and stops the blinker before the activity goes away. audioService is
     * dropped so that late callbacks find no service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }
}
